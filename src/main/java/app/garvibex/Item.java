/*
 * Holds a labelled value with a rendering kind and converts lists of them to and from a compact
 * JSON array. The constructor trims both strings and turns null into empty, so later checks can
 * rely on non-null text.
 */
package app.garvibex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One line: an optional label and a value. */
final class Item {
    static final int AUTO = 0, PHONE = 1, LINK = 2, TEXT = 3, SECRET = 4;
    String label;
    String value;
    int kind;

    Item(String label, String value, int kind) {
        this.label = label == null ? "" : label.trim();
        this.value = value == null ? "" : value.trim();
        this.kind = kind;
    }

    /** The rendering kind, AUTO resolved from the value. */
    int shownKind() {
        // An explicit kind wins; for AUTO a URL-like value is tested before a phone, so a value
        // matching both shows as a link.
        if (kind != AUTO) return kind;
        if (Tools.looksLikeUrl(value)) return LINK;
        if (Tools.looksLikePhone(label, value)) return PHONE;
        return TEXT;
    }

    // --- JSON ---

    static JSONArray toJson(List<Item> items) throws JSONException {
        JSONArray a = new JSONArray();
        for (Item it : items) {
            a.put(new JSONObject().put("l", it.label).put("v", it.value).put("k", it.kind));
        }
        return a;
    }

    static List<Item> fromJson(JSONArray a) {
        List<Item> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Item it = new Item(o.optString("l", ""), o.optString("v", ""),
                    Math.max(AUTO, Math.min(SECRET, o.optInt("k", AUTO))));
            // Rows empty in both fields are dropped.
            if (!it.label.isEmpty() || !it.value.isEmpty()) out.add(it);
        }
        return out;
    }

    static List<Item> copy(List<Item> list) {
        List<Item> out = new ArrayList<>();
        for (Item it : list) out.add(new Item(it.label, it.value, it.kind));
        return out;
    }
}
