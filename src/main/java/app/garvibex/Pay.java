package app.garvibex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Start a payment in an installed payment app. Swish is opened through a pay
 * link carrying the number and message; Vipps and MobilePay get the number on
 * the clipboard and are then launched.
 */
final class Pay {

    static final String SWISH_PKG = "se.bankgirot.swish";

    /** Digits only, with a leading 0 or 0046 turned into 46; empty if it is not a valid number. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < raw.length(); i++)
            if (Character.isDigit(raw.charAt(i))) b.append(raw.charAt(i));
        String n = b.toString();
        // Example: "070-123 45 67" becomes "0701234567", then "46701234567", which has 11 digits
        // and passes the check below.
        if (n.startsWith("0046")) n = n.substring(2); // 0046xxx → 46xxx
        else if (n.startsWith("0")) n = "46" + n.substring(1); // 07x → 467x
        // The check requires 46 followed by 8 to 10 digits, so 10 to 12 digits in all. Anything
        // else returns "", and callers treat "" as "no number configured".
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** The same number with a leading "+". */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        // This reuses the Swedish normalisation, so only a number that passes swishNumber gets the
        // "+".
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Keeps at most 50 letters, digits and a few punctuation characters. */
    static String cleanMessage(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // The cap is checked before each append, so at most 50 characters are kept. Disallowed
        // characters are skipped, not counted.
        for (int i = 0; i < s.length() && b.length() < 50; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        // Trimming happens after the cap, so the result can be shorter than 50.
        return b.toString().trim();
    }

    /** The https Swish link: the number is required, the message is optional. */
    static String swishUrl(String raw, String message) {
        String number = swishNumber(raw);
        if (number.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + number
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** The swish:// deep link with the payment as JSON data. */
    static String swishDataUrl(String raw, String message) {
        String number = swishNumber(raw);
        if (number.isEmpty()) return "";
        String msg = cleanMessage(message);
        StringBuilder json = new StringBuilder("{\"version\":1,\"payee\":{\"value\":\"")
                .append(number).append("\",\"editable\":false}");
        if (!msg.isEmpty())
            json.append(",\"message\":{\"value\":\"")
                    .append(msg.replace("\\", "").replace("\"", ""))
                    .append("\",\"editable\":false}");
        json.append("}");
        // The whole JSON object is encoded as a single query value.
        return "swish://payment?data=" + Uri.encode(json.toString());
    }

    static boolean installed(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException | RuntimeException e) { return false; }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /**
     * Try to open Swish. The number is never put on the clipboard here — Swish
     * gets it from the link. 0 = opened, 1 = Swish isn't installed, 2 = nothing would open.
     */
    static int openSwish(Activity a, String message) {
        String link = swishUrl(Cfg.swishRaw(), message);
        if (link.isEmpty()) return 2;
        // Checking the app first lets "not installed" (1) be told apart from "no handler for the
        // link" (2).
        if (!installed(a, SWISH_PKG)) return 1;
        // Try the https link first, then the deep link.
        String[] links = { link, swishDataUrl(Cfg.swishRaw(), message) };
        for (String lnk : links) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(lnk));
                i.setPackage(SWISH_PKG);
                a.startActivity(i);
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) {
                // try the next format
            }
        }
        return 2;
    }

    /**
     * Vipps and MobilePay have no pay link, so the number is copied for the
     * customer instead. 0 = handed over, 1 = nothing installed, 2 = failed.
     */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The array order sets the preference: the first installed app wins.
        for (String p : VIPPS_PKGS)
            if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // Marked sensitive on Android 13 and up.
        copySensitive(a, number);
        try { a.startActivity(launch); return 0; }
        catch (ActivityNotFoundException | SecurityException e) { return 2; }
    }

    private static void copySensitive(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive flag is only set on API 33 and up; older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extras);
        }
        cm.setPrimaryClip(clip);
    }

    static final String[] VIPPS_PKGS = { "no.dnb.vipps", "dk.danskebank.mobilepay" };

    private Pay() { }
}
