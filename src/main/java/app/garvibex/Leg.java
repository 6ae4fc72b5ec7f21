/*
 * Holds one flight segment as plain string fields and converts it to and from a flat JSON object.
 * toJson writes the fields unchanged, while fromJson normalizes on read: it trims most text,
 * upper-cases both airport codes and leaves dates and times untouched.
 */
package app.garvibex;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** One flight segment of a trip. */
final class Leg {

    /**
     * Each new Leg gets an id from Tools.newId; fromJson replaces it only with a non-empty stored
     * id.
     */
    String id = Tools.newId();
    String airline = "";
    String flight = "";
    String from = "";        // airport code, stored upper-case
    String to = "";
    String depDate = "";
    String depTime = "";
    String arrDate = "";
    String arrTime = "";
    String terminal = "";
    String gate = "";
    String seat = "";
    String booking = "";
    String note = "";

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id).put("airline", airline).put("flight", flight)
                .put("from", from).put("to", to)
                .put("depDate", depDate).put("depTime", depTime)
                .put("arrDate", arrDate).put("arrTime", arrTime)
                .put("terminal", terminal).put("gate", gate).put("seat", seat)
                .put("booking", booking).put("note", note);
    }

    static Leg fromJson(JSONObject o) {
        if (o == null) return null;
        Leg l = new Leg();
        String id = o.optString("id", "");
        if (!id.isEmpty()) l.id = id;
        l.airline = o.optString("airline", "").trim();
        l.flight = o.optString("flight", "").trim();
        // Locale.ROOT keeps the upper-casing independent of the device locale.
        l.from = o.optString("from", "").trim().toUpperCase(Locale.ROOT);
        l.to = o.optString("to", "").trim().toUpperCase(Locale.ROOT);
        // Dates and times are copied without trimming, so stray spaces survive a round trip.
        l.depDate = o.optString("depDate", "");
        l.depTime = o.optString("depTime", "");
        l.arrDate = o.optString("arrDate", "");
        l.arrTime = o.optString("arrTime", "");
        l.terminal = o.optString("terminal", "").trim();
        l.gate = o.optString("gate", "").trim();
        l.seat = o.optString("seat", "").trim();
        l.booking = o.optString("booking", "").trim();
        l.note = o.optString("note", "").trim();
        return l;
    }
}
