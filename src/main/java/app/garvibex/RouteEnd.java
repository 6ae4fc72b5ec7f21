package app.garvibex;

import org.json.JSONException;
import org.json.JSONObject;

/** One end of a route: a stop, a tagged place or a demand place. */
final class RouteEnd {

    /**
     * Never null; the constructor maps null to "".
     */
    final String name, gid, demand, place, placeName;

    RouteEnd(String name, String gid, String demand, String place, String placeName) {
        this.name = name == null ? "" : name;
        this.gid = gid == null ? "" : gid;
        this.demand = demand == null ? "" : demand;
        this.place = place == null ? "" : place;
        this.placeName = placeName == null ? "" : placeName;
    }

    /** the end as a display name: demand first, then tagged place, then stop */
    String label() { return !demand.isEmpty() ? demand : !placeName.isEmpty() ? placeName : name; }

    /** same end = same stop gid, same demand and same name */
    boolean same(RouteEnd o) {
        // The tagged place is ignored, so ends that differ only in place or placeName count as the
        // same.
        return o != null && gid.equals(o.gid) && demand.equals(o.demand) && name.equals(o.name);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("gid", gid)
                .put("demand", demand).put("place", place).put("placeName", placeName);
    }

    static RouteEnd fromJson(JSONObject o) {
        if (o == null) return null;
        RouteEnd e = new RouteEnd(o.optString("name", "").trim(), o.optString("gid", "").trim(),
                o.optString("demand", "").trim(), o.optString("place", "").trim(),
                o.optString("placeName", "").trim());
        // Ends with neither a gid nor a demand are dropped on read, and endsFrom skips them.
        return e.gid.isEmpty() && e.demand.isEmpty() ? null : e;
    }
}
