/*
 * Holds one card record with its type, text fields, star rating, rows and attachments, and
 * converts it to and from JSON. fromJson normalises what it reads: unknown types become INFO,
 * codes are trimmed and upper-cased, and stars are clamped to 0..5. A card whose title and code
 * are both empty is returned as null. matches is a case-insensitive substring filter over the
 * card's fields and its rows.
 */
package app.garvibex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** One card: an airport, a stop list or a bare info card - same shape, different fields used. */
final class Card {

    static final int AIRPORT = 0;
    static final int INFO = 1;
    static final int STOP = 2;

    /**
     * Every new object gets a fresh id; fromJson replaces it only when the JSON carries a
     * non-empty one.
     */
    String id = Tools.newId();
    int type = INFO;
    String title = "";
    String code = "";     // airport code or stop letter
    String group = "";    // group for an info card; area for a stop
    String text = "";
    String zone = "";     // optional airport zone
    int stars;
    List<Item> items = new ArrayList<>();
    List<Attach> files = new ArrayList<>();
    long added = System.currentTimeMillis();

    /**
     * A null or blank query matches every card. Otherwise the trimmed, lowercased query is
     * searched in one joined string, so " AB " looks for "ab" across title, code, group, text and
     * each row's label and value.
     */
    boolean matches(String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        StringBuilder all = new StringBuilder().append(title).append(' ').append(code).append(' ')
                .append(group).append(' ').append(text);
        for (Item item : items) {
            // SECRET values are left out of the search
            all.append(' ').append(item.label).append(' ').append(item.value != null && item.kind != Item.SECRET ? item.value : "");
        }
        return all.toString().toLowerCase(Locale.ROOT).contains(q);
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", id).put("type", type).put("title", title).put("code", code)
                .put("group", group).put("text", text).put("stars", stars)
                .put("items", Item.toJson(items)).put("files", Attach.toJson(files))
                .put("added", added);
        // zone is written only when set, and fromJson reads a missing zone as an empty string.
        if (!zone.isEmpty()) {
            o.put("zone", zone);
        }
        return o;
    }

    static Card fromJson(JSONObject o) {
        if (o == null) {
            return null;
        }
        Card card = new Card();
        String id = o.optString("id", "");
        if (!id.isEmpty()) {
            card.id = id;
        }
        int type = o.optInt("type", INFO);
        card.type = type == AIRPORT ? AIRPORT : type == STOP ? STOP : INFO;
        card.title = o.optString("title", "").trim();
        card.code = o.optString("code", "").trim().toUpperCase(Locale.ROOT);
        card.group = o.optString("group", "").trim();
        card.text = o.optString("text", "").trim();
        card.zone = o.optString("zone", "").trim();
        card.stars = Math.max(0, Math.min(5, o.optInt("stars", 0)));
        card.items = Item.fromJson(o.optJSONArray("items"));
        card.files = Attach.fromJson(o.optJSONArray("files"));
        // A missing timestamp keeps the creation time of this new object.
        card.added = o.optLong("added", card.added);
        // The card is fully built before this check, so one with only text or rows still comes
        // back as null.
        if (card.title.isEmpty() && card.code.isEmpty()) {
            return null;
        }
        return card;
    }
}
