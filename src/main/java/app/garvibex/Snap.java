package app.garvibex;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved search: a screenshot and the journeys behind it, kept on this device.
 */
final class Snap {

    /**
     * Every new instance gets a fresh id; fromJson keeps a stored non-empty id instead.
     */
    String id = Tools.newId();
    /** What the user called it. Empty until named. */
    String name = "";
    String when = "";
    String note = "";
    String routeJson = "";
    String chosen = "";
    /**
     * fromJson falls back to this creation time when "created" is missing.
     */
    long created = System.currentTimeMillis();
    /** Whether a screenshot accompanies this. */
    boolean shot;
    /** How many journeys were saved. */
    int count;

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "snap");
        // A failed mkdirs is not reported; the later file write will fail instead.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * The screenshot and data files share the id, so one id finds both.
     */
    File shotFile(Context c) { return new File(dir(c), id + ".png"); }

    File dataFile(Context c) { return new File(dir(c), id + ".json"); }

    /** A key that identifies a journey by its times and end stops. */
    static String key(Vt.Journey j) {
        // Joins the four parts with '|'. Two journeys with the same times and end stops give the
        // same key.
        return j.dep() + "|" + j.arr() + "|" + j.firstStop() + "|" + j.lastStop();
    }


    /** Write the journeys and, if given, the screenshot to disk. */
    void write(Context c, List<Vt.Journey> journeys, Bitmap screenshot) throws IOException {
        // The JSON is written first; if that throws, count and shot keep their old values.
        try {
            byte[] data = new JSONObject()
                    .put("journeys", JourneyJson.toJson(journeys))
                    .toString().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream o = new FileOutputStream(dataFile(c))) {
                o.write(data);
            }
        } catch (JSONException e) { throw new IOException(e); }
        this.count = journeys.size();
        // Reset first, so a missing screenshot or a failed compress leaves this false.
        this.shot = false;
        if (screenshot != null) {
            try (FileOutputStream o = new FileOutputStream(shotFile(c))) {
                // PNG is lossless, so the quality value 100 has no effect.
                shot = screenshot.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
    }

    /** The journeys a saved search was taken from. Empty if the file is gone or broken. */
    List<Vt.Journey> journeys(Context c) {
        File f = dataFile(c);
        if (!f.isFile()) return new ArrayList<>();
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            return JourneyJson.fromJson(
                    new JSONObject(new String(b, StandardCharsets.UTF_8))
                            .optJSONArray("journeys"));
        } catch (IOException | JSONException e) {
            return new ArrayList<>();
        }
    }

    void deleteFiles(Context c) {
        // Delete results are ignored; files that are already gone are fine.
        shotFile(c).delete();
        dataFile(c).delete();
    }

    // ===== JSON =====

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id).put("name", name).put("when", when).put("note", note)
                .put("route", routeJson).put("chosen", chosen)
                .put("created", created).put("shot", shot).put("count", count);
    }

    static Snap fromJson(JSONObject o) {
        if (o == null) return null;
        Snap s = new Snap();
        String id = o.optString("id", "");
        if (!id.isEmpty()) s.id = id;
        // Only name, when and note are trimmed; route and chosen are kept as stored.
        s.name = o.optString("name", "").trim();
        s.when = o.optString("when", "").trim();
        s.note = o.optString("note", "").trim();
        s.routeJson = o.optString("route", "");
        s.chosen = o.optString("chosen", "");
        s.created = o.optLong("created", s.created);
        s.shot = o.optBoolean("shot", false);
        s.count = o.optInt("count", 0);
        // An entry without a name is dropped as null.
        return s.name.isEmpty() ? null : s;
    }
}
