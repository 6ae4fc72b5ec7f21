package app.garvibex;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

/** Airport code → time zone: a built-in table, overridden by the zone an airport card carries. */
final class AirportZones {
    private AirportZones() {}

    private static final Map<String, String> TABLE = new HashMap<>();

    static {
        // Each zone is followed by its codes; the codes are the ones TicketParser knows, plus DPS.
        String[][] t = {
                {"Europe/Stockholm", "GOT", "ARN", "BMA", "NYO"},
                {"Europe/Copenhagen", "CPH"},
                {"Europe/Oslo", "OSL", "BGO"},
                {"Europe/Helsinki", "HEL"},
                {"Europe/London", "LHR", "LGW", "STN", "LTN", "LCY", "MAN", "EDI"},
                {"Europe/Paris", "CDG", "ORY", "BVA", "NCE", "LYS", "MRS"},
                {"Europe/Istanbul", "IST", "SAW", "AYT", "ADB", "DLM", "BJV", "ESB"},
                {"Europe/Moscow", "SVO", "DME", "VKO", "LED"},
                {"Europe/Berlin", "FRA", "MUC", "BER", "HAM", "DUS"},
                {"Europe/Amsterdam", "AMS"},
                {"Europe/Brussels", "BRU"},
                {"Europe/Zurich", "ZRH", "GVA"},
                {"Europe/Vienna", "VIE"},
                {"Europe/Warsaw", "WAW"},
                {"Europe/Riga", "RIX"},
                {"Europe/Tallinn", "TLL"},
                {"Europe/Vilnius", "VNO"},
                {"Europe/Prague", "PRG"},
                {"Europe/Budapest", "BUD"},
                {"Europe/Athens", "ATH", "HER", "RHO"},
                {"Europe/Madrid", "MAD", "BCN", "AGP", "PMI", "ALC"},
                {"Europe/Lisbon", "LIS", "OPO"},
                {"Europe/Rome", "FCO", "MXP", "VCE"},
                {"Asia/Dubai", "DXB", "AUH"},
                {"Asia/Qatar", "DOH"},
                {"America/New_York", "JFK", "EWR", "ATL"},
                {"America/Los_Angeles", "LAX", "SFO"},
                {"America/Chicago", "ORD"},
                {"Asia/Bangkok", "BKK"},
                {"Asia/Singapore", "SIN"},
                {"Asia/Hong_Kong", "HKG"},
                {"Asia/Seoul", "ICN"},
                {"Asia/Tokyo", "NRT", "HND"},
                {"Asia/Shanghai", "PEK", "PVG"},
                {"Asia/Kolkata", "DEL", "BOM"},
                {"Africa/Cairo", "CAI"},
                {"Asia/Jerusalem", "TLV"},
                {"Asia/Nicosia", "LCA", "PFO"},
                {"Asia/Makassar", "DPS"},
        };
        for (String[] row : t)
            for (int i = 1; i < row.length; i++) TABLE.put(row[i], row[0]);
    }

    /** The built-in zone of an airport code, or "" when the code is blank or unknown. */
    static String builtIn(String code) {
        if (code == null) return "";
        String z = TABLE.get(code.trim().toUpperCase(Locale.ROOT));
        return z == null ? "" : z;
    }

    /** True when the zone id is one java.time knows. */
    static boolean valid(String zone) {
        if (zone == null) return false;
        try {
            ZoneId.of(zone.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The zones of the built-in table, each once, sorted. */
    static List<String> commonZones() {
        return new ArrayList<>(new TreeSet<>(TABLE.values()));
    }

    /**
     * Code → zone: an airport card's own valid zone first, then the built-in one, else null.
     * The cards are copied now, so later changes to the list do not show.
     */
    static Function<String, ZoneId> resolver(List<Card> cards) {
        List<Card> own = new ArrayList<>(cards);
        return code -> {
            if (code == null) return null;
            String c = code.trim();
            for (Card k : own)
                if (k.type == Card.AIRPORT && k.code.equalsIgnoreCase(c) && !k.zone.isEmpty() && valid(k.zone))
                    return ZoneId.of(k.zone.trim());
            String z = builtIn(c);
            return z.isEmpty() ? null : ZoneId.of(z);
        };
    }
}
