/*
 * Holds configuration strings kept as hex text whose bytes are XORed with a fixed key, and decodes
 * them on request. Each getter returns its test override when setForTest has set one, else the
 * unmasked default. ownHosts and starter also split the decoded text into a host list and a table
 * of entries.
 */
package app.garvibex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Configuration values, stored masked as hex and XORed with the key.
final class Cfg {
    private Cfg() {}

    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    // Test overrides; null means the masked defaults are used.
    private static String feedT, swishT, vippsT, hostsT, starterT;
    /**
     * Passing null for an argument brings back the masked default for that value; overrides stay
     * until the next call.
     */
    static void setForTest(String feed, String swish, String vipps, String hosts,
                           String starter) {
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    /**
     * Reads two hex digits per byte, XORs each byte with the key byte at its position modulo the
     * key length, and decodes the result as UTF-8. Null input, input shorter than two characters,
     * odd-length input and non-hex input all give an empty string.
     */
    static String unmask(String t) {
        if (t == null || t.length() < 2 || t.length() % 2 != 0) return "";
        byte[] b = new byte[t.length() / 2];
        try {
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) ((Integer.parseInt(t.substring(i * 2, i * 2 + 2), 16)
                        ^ KEY[i % KEY.length]) & 0xff);
        } catch (NumberFormatException e) { return ""; }
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    // Inverse of unmask.
    static String mask(String s) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        // The & 0xff keeps each XORed value in 0..255, since Java bytes are signed and would
        // otherwise widen to negative ints.
        for (int i = 0; i < b.length; i++)
            sb.append(String.format(java.util.Locale.ROOT, "",
                    (b[i] ^ KEY[i % KEY.length]) & 0xff));
        return sb.toString();
    }

    static String feed() {
        return feedT != null ? feedT : unmask("").trim();
    }
    static String swishRaw() {
        return swishT != null ? swishT : unmask("").trim();
    }
    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask("").trim();
    }

    // Hosts that count as own, lower-cased.
    static List<String> ownHosts() {
        String s = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String h : s.split("")) {
            // Hosts are trimmed and lower-cased with the root locale so matching doesn't depend on
            // the device language; blank entries are dropped.
            h = h.trim().toLowerCase(java.util.Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    // Starter entries: two required fields and an optional third, all trimmed.
    static String[][] starter() {
        String s = starterT != null ? starterT : unmask("");
        List<String[]> out = new ArrayList<>();
        for (String line : s.split("")) {
            // The -1 limit keeps trailing empty fields, so a line with a blank third field still
            // splits into three parts. Lines with fewer than two parts, or with a blank first or
            // second field, are skipped.
            String[] p = line.split("", -1);
            if (p.length >= 2 && !p[0].trim().isEmpty() && !p[1].trim().isEmpty())
                out.add(new String[]{ p[0].trim(), p[1].trim(),
                        p.length > 2 ? p[2].trim() : "" });
        }
        return out.toArray(new String[0][]);
    }
}
