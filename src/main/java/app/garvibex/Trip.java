/*
 * Holds one trip, with its name, note, rows, attachments and flight legs, plus a generated id and
 * creation time. It converts to and from JSON and supports a case-insensitive substring search
 * over its text fields.
 */
package app.garvibex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Trip {

    /**
     * A fresh id per instance; fromJson replaces it when the stored JSON has one.
     */
    String id = Tools.newId();
    String name = "";
    String note = "";
    List<Item> items = new ArrayList<>();
    List<Attach> files = new ArrayList<>();
    List<Leg> legs = new ArrayList<>();
    long added = System.currentTimeMillis();

    /** Osuuko haku */
    boolean matches(String q) {
        // A null or blank query matches every trip.
        if (q == null || q.trim().isEmpty()) return true;
        String s = q.trim().toLowerCase(Locale.ROOT);
        // Fields are joined with single spaces, so a query can span two fields. Example: name
        // "Rome" and note "May" match "rome may".
        StringBuilder all = new StringBuilder().append(name).append(' ').append(note);
        // rivin arvo ohitetaan, kun rivin laji on SECRET
        for (Item i : items) all.append(' ').append(i.label).append(' ')
                .append(i.kind == Item.SECRET ? "" : i.value);
        for (Leg l : legs) all.append(' ').append(l.flight).append(' ').append(l.airline)
                .append(' ').append(l.from).append(' ').append(l.to).append(' ').append(l.booking);
        return all.toString().toLowerCase(Locale.ROOT).contains(s);
    }

    JSONObject toJson() throws JSONException {
        JSONArray lg = new JSONArray();
        for (Leg l : legs) lg.put(l.toJson());
        return new JSONObject()
                .put("id", id).put("name", name).put("note", note)
                .put("items", Item.toJson(items))
                .put("files", Attach.toJson(files))
                .put("legs", lg)
                .put("added", added);
    }

    /**
     * Null input gives null. A missing id or "added" keeps the generated value, and text fields
     * are trimmed. Legs that parse to null are dropped rather than failing the whole trip.
     */
    static Trip fromJson(JSONObject o) {
        if (o == null) return null;
        Trip t = new Trip();
        String id = o.optString("id", "");
        if (!id.isEmpty()) t.id = id;
        t.name = o.optString("name", "").trim();
        t.note = o.optString("note", "").trim();
        t.items = Item.fromJson(o.optJSONArray("items"));
        t.files = Attach.fromJson(o.optJSONArray("files"));
        JSONArray lg = o.optJSONArray("legs");
        if (lg != null) for (int i = 0; i < lg.length(); i++) {
            Leg l = Leg.fromJson(lg.optJSONObject(i));
            if (l != null) t.legs.add(l);
        }
        t.added = o.optLong("added", t.added);
        return t;
    }
}
