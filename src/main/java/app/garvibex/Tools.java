/*
 * Parses and formats loose text values. normTime and normDate turn many spellings into "HH:mm" and
 * ISO dates, and date and when build java.time values on top of them. duration and signedDuration
 * format minute counts, and digits, looksLikeUrl and looksLikePhone sort free text into kinds. All
 * members are static and nothing mutable is kept; the compiled patterns and the Collator are
 * shared by every caller.
 */
package app.garvibex;

import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small pure helpers: ids, names in Swedish order, dates, times and durations. */
final class Tools {
    private Tools() {}

    /** Swedish order for names and lines: å, ä, ö after z. */
    static final Collator SV = Collator.getInstance(new Locale("sv", "SE"));

    // "7", "7:05", "07.05", "7h05", "0705", "705".
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})(?:[:.h]?(\\d{2}))?");
    // Year first: "2024-03-05", "2024/3/5", "2024.3.5".
    private static final Pattern DATE_YMD = Pattern.compile("(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})");
    /**
     * Eight digits with no separator, read as yyyyMMdd: "20240305" gives 2024, 03 and 05.
     */
    private static final Pattern DATE_COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
    // Day first, as TicketParser reads numeric dates: "5.3.2024", "05/03/24".
    private static final Pattern DATE_DMY = Pattern.compile("(\\d{1,2})[./](\\d{1,2})[./](\\d{4}|\\d{2})");

    /** A fresh id, safe in file names and sync keys. */
    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** "" when blank or unreadable, else "HH:mm" (00:00..23:59). Idempotent. */
    static String normTime(String s) {
        if (s == null) return "";
        // matches() needs the whole string, so "7:05 am" fails. "705" works by backtracking:
        // \d{1,2} first takes "70", the two-digit minutes then fail on "5", and the match settles
        // on 7 and 05, giving "07:05".
        Matcher m = TIME.matcher(s.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) return "";
        int h = Integer.parseInt(m.group(1));
        int min = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        // The pattern allows up to 99:99, so the range is checked here; "24" or "7:60" give "".
        if (h > 23 || min > 59) return "";
        return String.format(Locale.ROOT, "%02d:%02d", h, min);
    }

    /** "" when blank or unreadable, else ISO yyyy-MM-dd. Two-digit years are 20yy. */
    static String normDate(String s) {
        if (s == null) return "";
        String t = s.trim();
        Matcher m;
        int y, mo, d;
        // m is reassigned inside the condition, so when the year-first form fails, the groups read
        // below belong to the compact matcher.
        if ((m = DATE_YMD.matcher(t)).matches() || (m = DATE_COMPACT.matcher(t)).matches()) {
            y = Integer.parseInt(m.group(1));
            mo = Integer.parseInt(m.group(2));
            d = Integer.parseInt(m.group(3));
        } else if ((m = DATE_DMY.matcher(t)).matches()) {
            y = Integer.parseInt(m.group(3));
            // Only two-digit years are shifted: "05/03/24" gives 2024-03-05, while a four-digit
            // year is kept as written.
            if (y < 100) y += 2000;
            mo = Integer.parseInt(m.group(2));
            d = Integer.parseInt(m.group(1));
        } else {
            return "";
        }
        // LocalDate.of refuses 31 February and month 13.
        try { return LocalDate.of(y, mo, d).toString(); } catch (RuntimeException e) { return ""; }
    }

    /** The date, or null when it does not parse. */
    static LocalDate date(String s) {
        String n = normDate(s);
        // normDate has already produced ISO text or "", so LocalDate.parse cannot fail here.
        return n.isEmpty() ? null : LocalDate.parse(n);
    }

    /** Date and time; a date without a readable time is that day's start. Null without a date. */
    static LocalDateTime when(String date, String time) {
        LocalDate d = date(date);
        if (d == null) return null;
        String t = normTime(time);
        // normTime yields "HH:mm", which LocalTime.parse accepts as is.
        return t.isEmpty() ? d.atStartOfDay() : d.atTime(LocalTime.parse(t));
    }

    /** "45 min", "2 h", "1 h 05 min"; negative values get a minus sign. */
    static String duration(long minutes) {
        // Formats the absolute value and puts U+2212 in front: -90 gives "−1 h 30 min".
        if (minutes < 0) return "\u2212" + duration(-minutes);
        long h = minutes / 60, m = minutes % 60;
        if (h == 0) return m + " min";
        if (m == 0) return h + " h";
        // Minutes are padded only in the mixed form: 65 gives "1 h 05 min", 120 gives "2 h" and 45
        // gives "45 min".
        return String.format(Locale.ROOT, "%d h %02d min", h, m);
    }

    /** duration with its sign always shown: "+3 h 30 min", "−2 h". */
    static String signedDuration(long minutes) {
        // Zero counts as non-negative, so 0 gives "+0 min".
        return minutes < 0 ? duration(minutes) : "+" + duration(minutes);
    }

    /** One ★ per star, 0..5; "" for none. */
    static String stars(int n) {
        // The count is clamped before repeat, so -3 gives "" and 9 gives five stars.
        return "\u2605".repeat(Math.max(0, Math.min(5, n)));
    }

    /** One entry per line. */
    static String join(List<String> lines) {
        return String.join("\n", lines);
    }

    /** The digits of a phone number, keeping a leading +. */
    static String digits(String s) {
        if (s == null) return "";
        String t = s.trim();
        // Only a + at the very start is kept. "+46 (0)31-12" gives "+4603112", and any later + is
        // dropped with the other non-digits.
        StringBuilder sb = new StringBuilder(t.startsWith("+") ? "+" : "");
        for (int i = 0; i < t.length(); i++) {
            if (Character.isDigit(t.charAt(i))) sb.append(t.charAt(i));
        }
        return sb.toString();
    }

    static boolean looksLikeUrl(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        // The whitespace test stops a sentence that merely begins with a link from counting as
        // one.
        return (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("www."))
                && !v.matches(".*\\s.*");
    }

    /**
     * A value that starts with 0 or + and is 6 to 15 digits once spaces, dashes, slashes and
     * brackets are dropped. Times ("07:30") and dates ("01.05.2024") keep their ':' or '.' and fail.
     * The label is not consulted.
     */
    static boolean looksLikePhone(String label, String value) {
        if (value == null) return false;
        String v = value.trim();
        if (!v.startsWith("0") && !v.startsWith("+")) return false;
        // Spaces, brackets, slashes and dashes are removed, and then an optional + and 6 to 15
        // digits must be all that is left. "031-12 34 56" becomes "031123456" and passes.
        return v.replaceAll("[\\s()/-]", "").matches("\\+?\\d{6,15}");
    }
}
