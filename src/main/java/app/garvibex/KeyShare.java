package app.garvibex;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API key travels between installs as a small password-encrypted JSON file. The
 * passphrase is stretched with PBKDF2 (HMAC-SHA-256) into an AES-GCM key, so a wrong
 * passphrase fails the GCM tag check instead of yielding garbage.
 */
final class KeyShare {

    /**
     * Iteration count for new files; each file records its own count, and read uses that count.
     */
    static final int ROUNDS = 150_000;
    /** Smallest accepted passphrase length. */
    static final int MIN_PASS = 6;

    private KeyShare() {}

    /**
     * The 256-bit output gives an AES-256 key.
     */
    static byte[] derive(String pass, byte[] salt, int rounds) throws GeneralSecurityException {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return f.generateSecret(new PBEKeySpec(pass.toCharArray(), salt, rounds, 256)).getEncoded();
    }

    /** Encrypts {id, secret} with the passphrase and writes the key-share file to {@code out}. */
    static void write(String id, String secret, String pass, OutputStream out) throws IOException {
        try {
            out.write(envelope(id, secret, pass).toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Writes a bus watchlist file: the plain line list plus the encrypted key share. */
    static void writeBusWatch(List<String[]> lines, String id, String secret, String pass, OutputStream out)
            throws IOException {
        try {
            JSONArray la = new JSONArray();
            for (String[] l : lines)
                la.put(new JSONObject().put("line", l[0]).put("name", l.length > 1 ? l[1] : ""));
            JSONObject o = new JSONObject()
                    .put("app", "GarviBex").put("kind", "busWatch").put("version", 1)
                    .put("lines", la).put("key", envelope(id, secret, pass));
            out.write(o.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The {id, secret} PBKDF2/AES-GCM envelope object (shared by key-share and bus-watchlist files). */
    private static JSONObject envelope(String id, String secret, String pass) throws IOException {
        try {
            // Salt and IV are fresh on every call, so writing the same key twice gives different
            // files and never reuses a GCM IV under one key.
            SecureRandom rnd = new SecureRandom();
            byte[] salt = new byte[16], iv = new byte[12];
            rnd.nextBytes(salt);
            rnd.nextBytes(iv);

            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(derive(pass, salt, ROUNDS), "AES"),
                    new GCMParameterSpec(128, iv));
            // Only id and secret are encrypted; the header fields stay readable so read can
            // recognise the file before deriving a key.
            byte[] plain = new JSONObject().put("id", id).put("secret", secret)
                    .toString().getBytes(StandardCharsets.UTF_8);

            return new JSONObject()
                    .put("app", "GarviBex").put("kind", "vtkey").put("version", 1)
                    .put("rounds", ROUNDS)
                    .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(c.doFinal(plain), Base64.NO_WRAP));
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * There are three outcomes. ok() means the key is present; notAKeyFile means a foreign or
     * damaged file; neither means the tag check failed, which indicates a wrong passphrase.
     */
    static final class Result {
        final String id, secret;          // null unless ok()
        final boolean notAKeyFile;        // true when the file isn't one of ours / is corrupt
        Result(String id, String secret, boolean notAKeyFile) {
            this.id = id; this.secret = secret;
            this.notAKeyFile = notAKeyFile;
        }
        boolean ok() { return id != null; }
    }

    /** Decrypts a key-share file. Only I/O errors throw; other failures come back as a result. */
    static Result read(InputStream in, String pass) throws IOException {
        // Bounded read so a huge/garbage file can't exhaust memory.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0 && bo.size() < 64 * 1024) bo.write(buf, 0, n);
        JSONObject o;
        try {
            o = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new Result(null, null, true);
        }
        // This is checked before any key derivation, so unrelated JSON files never cost a PBKDF2
        // run.
        if (!"GarviBex".equals(o.optString("app")) || !"vtkey".equals(o.optString("kind")))
            return new Result(null, null, true);
        try {
            // Files without rounds are read with the current default. Counts outside 10,000 to
            // 1,000,000 are refused, so a file cannot demand an excessive derivation.
            int rounds = o.optInt("rounds", ROUNDS);
            if (rounds < 10_000 || rounds > 1_000_000) return new Result(null, null, true);
            byte[] salt = Base64.decode(o.getString("salt"), Base64.DEFAULT);
            byte[] iv = Base64.decode(o.getString("iv"), Base64.DEFAULT);
            byte[] data = Base64.decode(o.getString("data"), Base64.DEFAULT);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(derive(pass, salt, rounds), "AES"),
                    new GCMParameterSpec(128, iv));
            JSONObject k = new JSONObject(new String(c.doFinal(data), StandardCharsets.UTF_8));
            String id = k.optString("id", "").trim(), secret = k.optString("secret", "").trim();
            // If decryption succeeds but id or secret is blank after trimming, the file is
            // reported as not a key file rather than as a wrong passphrase.
            if (id.isEmpty() || secret.isEmpty()) return new Result(null, null, true);
            return new Result(id, secret, false);
        } catch (AEADBadTagException e) {
            return new Result(null, null, false);   // tag check failed: wrong passphrase
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            return new Result(null, null, true);    // structurally not a valid key file
        }
    }
}
