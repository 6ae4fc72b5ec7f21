package app.garvibex;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain-text log of searches and what came back, kept in the app's own storage.
 */
final class SearchLog {

    /**
     * Every entry starts with this marker and last() finds entries by searching for it, so a
     * logged line that contains it is counted as an entry start.
     */
    private static final String MARK = "===== ";
    /**
     * Trimming starts only above KEEP + 50 000 = 250 000 characters and drops about 50 000, so the
     * log settles near 200 000.
     */
    private static final int KEEP = 200_000;

    private static final StringBuilder buf = new StringBuilder();
    private static final Map<String, String> names = new HashMap<>();
    private static final Map<String, String> fixed = new HashMap<>();
    /**
     * While a thread has a list here, its add() lines go to that list and never reach the buffer
     * or the file.
     */
    private static final ThreadLocal<List<String>> capture = new ThreadLocal<>();

    private SearchLog() {}

    private static File file;

    static synchronized void init(Context c) {
        // Only the first call counts; later calls, even with another Context, change nothing.
        if (file != null) return;
        file = new File(c.getFilesDir(), "searchlog.txt");
        try {
            if (file.exists()) {
                buf.append(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ignored) {
            // A failed read leaves the buffer empty, but the file stays set, so new lines are
            // still appended to it.
            buf.setLength(0);
        }
    }

    /** The app version, for the top of the log. */
    static String version(Context c) {
        try {
            PackageInfo pi = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            return pi.versionName + " (build " + pi.versionCode + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    /** Remember a place name for a gid, so the log can show it next to the id. */
    static synchronized void name(String gid, String name) {
        if (gid != null && !gid.isEmpty() && name != null && !name.isEmpty()) {
            names.put(gid, name);
        }
    }

    /** "Göteborg Nils Ericson Terminal [areaId:9021014002060000]" - human first, id to rule out mix-ups. */
    static synchronized String nameOf(String gid) {
        String n = names.get(gid);
        return n == null ? gid : n + " [" + gid + "]";
    }

    /** Just the place name, without the id - for showing to the user. */
    static synchronized String plain(String gid) {
        String n = names.get(gid);
        return n == null ? "" : n;
    }

    /** Remember that an id was replaced by another one, which takes over its name. */
    static synchronized void resolve(String bad, String good) {
        // resolved() looks up only one step, so a replacement that is itself replaced later is not
        // followed.
        fixed.put(bad, good);
        // The new id takes over the old id's name, if it had one, and replaces any name it had.
        name(good, plain(bad));
    }

    /** The id to use for this one: the replacement if one was learned, else the id itself. */
    static synchronized String resolved(String gid) {
        String f = fixed.get(gid);
        return f == null ? gid : f;
    }

    /** Start a new search entry. */
    static synchronized void begin(String label) {
        append(MARK + stamp() + "  " + label);
    }

    /** Start collecting lines on this thread instead of writing them to the log. */
    static void startCapture() {
        capture.set(new ArrayList<>());
    }

    /** Stop and return whatever was collected on this thread. */
    static List<String> endCapture() {
        List<String> l = capture.get();
        capture.remove();
        // Never null: an empty list if capture was not started on this thread.
        return l == null ? new ArrayList<>() : l;
    }

    static synchronized void add(String line) {
        List<String> c = capture.get();
        if (c != null) {
            c.add(line);
        } else {
            append("  " + line);
        }
    }

    private static String stamp() {
        return LocalDateTime.now(Vt.SE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Callers hold the class lock, because every caller is synchronized.
     */
    private static void append(String line) {
        buf.append(line).append('\n');
        if (buf.length() > KEEP + 50_000) {
            // Too long: drop roughly the first 50 000 characters, at a line break, and rewrite the file.
            int cut = buf.indexOf("\n", 50_000);
            buf.delete(0, cut >= 0 ? cut + 1 : 50_000);
            save();
            return;
        }
        // Otherwise just append to the end of the file.
        if (file == null) return;
        try (FileOutputStream o = new FileOutputStream(file, true)) {
            o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    private static void save() {
        if (file == null) return;
        try (FileOutputStream o = new FileOutputStream(file, false)) {
            o.write(buf.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /** The last {@code entries} searches, capped at {@code maxChars}. */
    static synchronized String last(int entries, int maxChars) {
        String all = buf.toString();
        int from = all.length();
        for (int n = 0; n < entries; n++) {
            // With from at 0, lastIndexOf gets -1 and finds nothing, so the walk stops at the
            // start.
            int k = all.lastIndexOf(MARK, from - 1);
            if (k < 0) { from = 0; break; }
            from = k;
        }
        // Zero or a negative count returns the whole log.
        if (entries <= 0) from = 0;
        String out = all.substring(Math.max(0, from));
        if (out.length() > maxChars) {
            // For example, 3000 characters capped at 1000 gives "...\n" plus the last 1000
            // characters, 1004 in all.
            out = "...\n" + out.substring(out.length() - maxChars);
        }
        return out;
    }

    static synchronized boolean isEmpty() {
        return buf.length() == 0;
    }

    static synchronized void clear() {
        buf.setLength(0);
        // This also empties the file on disk.
        save();
    }

    /** Test-only: reset the log to an empty in-memory state and detach it from disk. */
    static synchronized void resetForTest() {
        buf.setLength(0);
        names.clear();
        fixed.clear();
        // Per-thread capture lists are untouched.
        file = null;
    }
}
