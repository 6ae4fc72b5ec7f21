package app.garvibex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One attached file (a picture or a PDF) of a card or a trip; the bytes live in Att's folder. */
final class Attach {

    static final String PDF = "application/pdf";

    /** Names the stored file, so it must stay a plain file name. */
    String id = Tools.newId();
    /** What the user sees; the display name at import, or a rename. */
    String name = "";
    /** Decided from the file's header at import (Att). */
    String mime = "image/*";
    /** Recognised text: null = never read, "" = read, no text. */
    String ocr;

    boolean isPdf() { return PDF.equals(mime); }

    /** id + extension from the type, e.g. "k3x9q.jpg"; the zip backup stores the file under this name. */
    String fileName() {
        String ext = mime.substring(mime.lastIndexOf('/') + 1).replaceAll("[^a-z0-9]", "");
        return id + "." + (ext.isEmpty() || ext.equals("jpeg") ? "jpg" : ext);
    }

    static JSONArray toJson(List<Attach> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (Attach at : list) {
            JSONObject o = new JSONObject().put("id", at.id).put("name", at.name).put("mime", at.mime);
            // Written only once read, so a missing key reads back as "never read".
            if (at.ocr != null) o.put("ocr", at.ocr);
            a.put(o);
        }
        return a;
    }

    static List<Attach> fromJson(JSONArray a) {
        List<Attach> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Attach at = new Attach();
            at.id = o.optString("id", "");
            // Without an id the file cannot be found, so the entry is dropped.
            if (at.id.isEmpty()) continue;
            at.name = o.optString("name", "").trim();
            at.mime = o.optString("mime", at.mime);
            at.ocr = o.isNull("ocr") ? null : o.optString("ocr", "");
            out.add(at);
        }
        return out;
    }
}
