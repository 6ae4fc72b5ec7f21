/*
 * Derives two keys from one family secret and uses one of them to seal and open sync records.
 * part() stretches the secret once through KeyShare.derive, caches the result in MASTER, then runs
 * HMAC-SHA256 over a label. accessKey hex-encodes the "access" output. encrypt and decrypt use the
 * "record" output as a 256-bit AES-GCM key. Every device must use the same secret, SALT and
 * labels, so changing any of them makes every stored record unreadable.
 */
package app.garvibex;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Family-sync records. The pairing secret is stretched once with KeyShare's PBKDF2 (a fixed salt,
 * so every device of a family gets the same result) and split by label into the server's access
 * key and the AES-GCM record key. The server sees only the access key and cannot open records.
 */
final class SyncCrypto {

    private static final byte[] SALT = "garvibex-sync".getBytes(StandardCharsets.UTF_8);
    /** Stretched secret per secret, so PBKDF2 runs once per pairing, not per record. */
    private static final Map<String, byte[]> MASTER = new HashMap<>();

    private SyncCrypto() {}

    /**
     * Always 32 bytes, an HMAC-SHA256 of the label under the stretched secret. Two labels give two
     * unrelated keys from one stretch, so the access key sent to the server is not the record key.
     */
    private static byte[] part(String secret, String label) throws GeneralSecurityException {
        byte[] m;
        // The lookup and the derive share one lock, so two threads asking for the same new secret
        // derive it only once. Other callers wait while PBKDF2 runs.
        synchronized (MASTER) {
            m = MASTER.get(secret);
            if (m == null) MASTER.put(secret, m = KeyShare.derive(secret, SALT, KeyShare.ROUNDS));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(m, "HmacSHA256"));
        return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
    }

    /** Hex key for the X-Sync-Key header; "" (which the server refuses) if it cannot be made. */
    static String accessKey(String secret) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lower-case digits, so the key is
            // always 64 characters; byte -1 becomes "ff".
            for (byte b : part(secret, "access")) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // round() calls this outside its try, so nothing may escape.
            return "";
        }
    }

    /** Base64 of IV ‖ ciphertext+tag, with a fresh 12-byte IV on every call as in KeyShare. */
    static String encrypt(String secret, String plain) throws GeneralSecurityException {
        // GCM must not repeat an IV under one key. A random IV per call keeps two encryptions of
        // the same text apart, and it is stored in front of the ciphertext for decrypt to read.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(part(secret, "record"), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The layout is 12 IV bytes, then the ciphertext with the 16-byte tag that doFinal
        // appends; decrypt reads it back at these offsets.
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The plain text, or null for anything that does not open (bad Base64, too short, wrong key). */
    static String decrypt(String secret, String enc) {
        try {
            byte[] in = Base64.decode(enc, Base64.DEFAULT);
            // 12 IV bytes plus a 16-byte tag is the shortest valid record, an empty plain text;
            // anything shorter cannot hold both.
            if (in.length < 12 + 16) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(part(secret, "record"), "AES"),
                    new GCMParameterSpec(128, in, 0, 12));
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A wrong key fails the tag check; TravelSync counts every null as a failed open.
            return null;
        }
    }
}
