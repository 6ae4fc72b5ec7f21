/*
 * Holds one weekly recurring departure, optionally a boarding window and a pin time, with its
 * weekday mask, and round-trips it through JSON. title and nextDue both test weekdays through
 * onDay. fromJson normalizes each time string with Tools.normTime, masks days to seven bits and
 * rejects entries without a start time. nextDue normalizes time again before parsing it as HH:mm.
 */
package app.garvibex;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One weekly recurring departure (or a boarding window when winEnd is set). */
final class Fav {
    String id;
    String label;        // free text
    String time;         // HH:mm
    String winEnd;       // boarding window end; "" = fixed departure
    String pin;          // HH:mm ("" = none)
    int days;            // bit0 = Monday .. bit6 = Sunday; 0 = every day
    boolean reversed;
    List<String> lines = new ArrayList<>();

    Fav() { id = Tools.newId(); label = ""; time = ""; winEnd = ""; pin = ""; }

    /**
     * Monday maps to bit 0 because getValue runs 1..7; e.g. days 0b0000101 matches Monday and
     * Wednesday.
     */
    boolean onDay(DayOfWeek d) { return days == 0 || (days & (1 << (d.getValue() - 1))) != 0; }
    boolean isWindow() { return !winEnd.isEmpty(); }

    String title() {
        if (!label.isEmpty()) return label;
        StringBuilder sb = new StringBuilder();
        // Day names appear only for a partial selection; 0 and 0x7F both mean every day and add
        // nothing.
        if (days != 0 && days != 0x7F) {
            for (DayOfWeek d : DayOfWeek.values()) {
                if (onDay(d)) sb.append(sb.length() == 0 ? "" : ", ")
                        .append(d.getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            }
            sb.append(' ');
        }
        return sb.toString() + (isWindow() ? time + "–" + winEnd : time);
    }

    /** Next due time no earlier than 20 minutes before `now` (within a week); null if nothing upcoming. */
    LocalDateTime nextDue(LocalDateTime now) {
        String hhmm = Tools.normTime(time);
        if (hhmm.isEmpty()) return null;
        // Eight tries reach the same weekday a week later, so a Monday-only 08:00 entry checked
        // Monday at 09:00 still finds next Monday.
        for (int plus = 0; plus < 8; plus++) {
            LocalDate day = now.toLocalDate().plusDays(plus);
            if (!onDay(day.getDayOfWeek())) continue;
            LocalDateTime t = day.atTime(Integer.parseInt(hhmm.substring(0, 2)),
                    Integer.parseInt(hhmm.substring(3)));
            // The 20-minute grace keeps a just-passed departure current: at 08:10 a time of 08:00
            // returns today 08:00, while at 08:30 it moves on to tomorrow.
            if (!t.isBefore(now.minusMinutes(20))) return t;
        }
        return null;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id).put("label", label).put("time", time)
                .put("winEnd", winEnd).put("pin", pin)
                .put("days", days).put("reversed", reversed)
                .put("lines", new JSONArray(lines));
    }

    static Fav fromJson(JSONObject o) {
        if (o == null) return null;
        Fav f = new Fav();
        String id = o.optString("id", "");
        if (!id.isEmpty()) f.id = id;
        f.label = o.optString("label", "").trim();
        f.time = Tools.normTime(o.optString("time", ""));
        f.winEnd = Tools.normTime(o.optString("winEnd", ""));
        f.pin = Tools.normTime(o.optString("pin", ""));
        f.days = o.optInt("days", 0) & 0x7F;
        f.reversed = o.optBoolean("reversed", false);
        JSONArray ls = o.optJSONArray("lines");
        for (int k = 0; ls != null && k < ls.length(); k++) {
            String l = ls.optString(k, "").trim();
            if (!l.isEmpty() && !f.lines.contains(l)) f.lines.add(l);
        }
        // A missing or malformed time makes the whole entry null, so callers must skip nulls.
        return f.time.isEmpty() ? null : f;
    }
}
