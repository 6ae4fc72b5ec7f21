/*
 * Pulls travel details out of free ticket or confirmation text and groups them into draft flight
 * legs. scan runs one regex per field type over the whole text and normalises each hit: flight
 * numbers lose leading zeros, times become 24-hour, dates become ISO and airport codes get OCR
 * corrections. Each hit becomes a Tok tagged with its type and character offset, and the tokens
 * are sorted by offset with near-duplicates dropped. draftLegs then cuts the sorted tokens into
 * one segment per flight number. fill reads each segment by position: the first and second time,
 * date and airport become departure and arrival.
 */
package app.garvibex;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TicketParser {

  /**
   * Token type tags stored in Tok.type. Their numeric order also breaks ties when two tokens start
   * at the same offset.
   */
  static final int FLIGHT = 0, TIME = 1, DATE = 2, AIRPORT = 3;
  static final int BOOKING = 4, SEAT = 5, TERMINAL = 6, GATE = 7;

  /**
   * Only the three-letter stem is captured. The date patterns swallow any trailing letters, so
   * "October" yields "oct" and "maj"/"okt" cover Swedish spellings.
   */
  private static final String MON = "(jan|feb|mar|apr|may|maj|jun|jul|aug|sep|oct|okt|nov|dec)";

  private static final Map<String, String> AIRLINES = new HashMap<>();

  // Two-letter words that look like carrier codes but are not flights
  // ("NO 123", "ID 4567"...).
  private static final Set<String> NOT_AIRLINES = new HashSet<>(Arrays.asList(
      "ID", "NO", "NR", "ON", "AT", "OF", "IN", "IS", "IT", "TV", "PM", "AM", "PS"));

  static {
    // Flat code/name pairs, so the array length must stay even or the loop below reads past the
    // end.
    String[] l = {
      "TK", "Turkish Airlines", "PC", "Pegasus", "SK", "SAS", "DY", "Norwegian",
      "D8", "Norwegian", "LH", "Lufthansa", "BA", "British Airways",
      "AF", "Air France", "KL", "KLM", "SU", "Aeroflot", "S7", "S7 Airlines",
      "FR", "Ryanair", "W6", "Wizz Air", "U2", "easyJet", "LX", "Swiss",
      "OS", "Austrian", "AY", "Finnair", "EW", "Eurowings", "LO", "LOT",
      "AZ", "ITA Airways", "IB", "Iberia", "VY", "Vueling", "TP", "TAP Air Portugal",
      "SN", "Brussels Airlines", "EY", "Etihad", "EK", "Emirates",
      "QR", "Qatar Airways", "AA", "American Airlines", "DL", "Delta",
      "UA", "United", "SQ", "Singapore Airlines", "VF", "AJet", "XQ", "SunExpress",
      "BT", "airBaltic", "HV", "Transavia", "EI", "Aer Lingus",
      "A3", "Aegean", "MS", "EgyptAir", "LY", "El Al", "DP", "Pobeda",
      "FV", "Rossiya", "UT", "UTair", "N4", "Nordwind", "6E", "IndiGo",
      "TO", "Transavia France", "BY", "TUI", "OR", "TUI fly", "DE", "Condor",
      "SV", "Saudia", "QS", "Smartwings", "KM", "Air Malta", "OU", "Croatia Airlines"
    };
    for (int i = 0; i < l.length; i += 2) AIRLINES.put(l[i], l[i + 1]);
  }

  /**
   * Airports recognised when they stand bare in the text. scan copies this set before adding
   * per-call extras, so the extras never leak into later calls.
   */
  static final Set<String> AIRPORTS = new HashSet<>(Arrays.asList(
      "GOT", "ARN", "BMA", "NYO", "CPH", "OSL", "BGO", "HEL",
      "LHR", "LGW", "STN", "LTN", "LCY", "MAN", "EDI",
      "CDG", "ORY", "BVA", "NCE", "LYS", "MRS",
      "IST", "SAW", "AYT", "ADB", "DLM", "BJV", "ESB",
      "SVO", "DME", "VKO", "LED",
      "FRA", "MUC", "BER", "HAM", "DUS",
      "AMS", "BRU", "ZRH", "GVA", "VIE", "WAW", "RIX", "TLL", "VNO",
      "PRG", "BUD", "ATH", "MAD", "BCN", "AGP", "PMI", "ALC",
      "LIS", "OPO", "FCO", "MXP", "VCE",
      "DXB", "DOH", "AUH", "JFK", "EWR", "LAX", "SFO",
      "ORD", "ATL", "BKK", "SIN", "HKG", "ICN", "NRT", "HND",
      "PEK", "PVG", "DEL", "BOM", "CAI", "TLV", "LCA", "PFO", "HER", "RHO"));

  /**
   * The code is a letter plus letter/digit or a digit plus letter, optionally followed by a normal
   * or non-breaking space. The lookarounds reject matches inside longer alphanumeric runs, so
   * "TK1234X" gives nothing.
   */
  private static final Pattern FLIGHT_RE = Pattern.compile(
      "(?<![A-Za-z0-9])([A-Z][A-Z0-9]|[0-9][A-Z])[ \\u00A0]?(\\d{1,4})(?![0-9A-Za-z])");
  // Times: colon or "h" separator with an optional AM/PM suffix.
  private static final Pattern TIME_RE = Pattern.compile(
      "(?<![0-9:.])([01]?[0-9]|2[0-3])[\\:h]([0-5][0-9])(?![0-9:])(?:\\s?([AaPp])\\.?[Mm]\\.?)?");
  /**
   * Out-of-range parts such as month 13 still match here and are dropped later by iso.
   */
  private static final Pattern DATE_ISO = Pattern.compile(
      "(?<![0-9])(\\d{4})-(\\d{2})-(\\d{2})(?![0-9])");
  /**
   * Day comes first. "05/03/24" becomes 2024-03-05, while "12/25/2024" fails in iso because 25 is
   * not a month, and is skipped.
   */
  private static final Pattern DATE_NUM = Pattern.compile(
      "(?<![0-9])(\\d{1,2})[./](\\d{1,2})[./](\\d{4}|\\d{2})(?![0-9])");
  // "12 OCT 2024" / "12 MAY" (EN or SV month abbreviations, optional year).
  // Digits followed by a time separator are not taken as the year.
  private static final Pattern DATE_DM = Pattern.compile(
      "(?i)(?<![0-9])(\\d{1,2})(?:st|nd|rd|th)?[\\s-]*" + MON
          + "[a-z]*\\.?(?:[\\s,.-]*(\\d{4}|\\d{2})(?![0-9:]|[hH][0-9]))?");
  /**
   * Month-first form such as "Oct 12, 2024". The year is taken only when it has four digits.
   */
  private static final Pattern DATE_MD = Pattern.compile(
      "(?i)(?<![a-z])" + MON + "[a-z]*\\.?\\s(\\d{1,2})(?:st|nd|rd|th)?(?![0-9:])(?:,?\\s(\\d{4}))?");
  private static final Pattern AIRPORT_RE = Pattern.compile(
      "(?<![A-Za-z])([A-Z]{3})(?![A-Za-z])");
  // Any 3-letter uppercase code in parentheses, e.g. "(NYO)", counts as an airport.
  // Parenthesised codes with digit/letter confusables are checked against the
  // known airports after correction.
  private static final Pattern AIRPORT_PAREN = Pattern.compile("\\(([A-Z]{3})\\)");
  /**
   * Also matches plain-letter codes, but scan only keeps hits whose letters actually changed.
   */
  private static final Pattern AIRPORT_PAREN_FUZZY = Pattern.compile("\\(([A-Z0-9]{3})\\)");
  // Booking reference after its label (English and Swedish labels).
  private static final Pattern BOOKING_RE = Pattern.compile(
      "(?i:booking\\s*(?:reference|ref\\.?|code|number|no\\.?)"
          + "|reservation\\s*(?:code|number)"
          + "|confirmation\\s*(?:code|number)?"
          + "|pnr|record\\s*locator"
          + "|bokningsnummer|bokningsreferens|bokningskod)\\s*[\\:#-]?\\s*"
          + "([A-Z0-9]{5,8})\\b");
  // Structured ticket fields with their labels.
  private static final Pattern SEAT_RE = Pattern.compile(
      "(?i:seat|plats|sitzplatz)\\s*[\\:#-]?\\s*(\\d{1,2}[A-K])\\b");
  private static final Pattern TERMINAL_RE = Pattern.compile(
      "(?i:terminal)\\s*[\\:#-]?\\s*([A-Z0-9]{1,2})\\b");
  private static final Pattern GATE_RE = Pattern.compile(
      "(?i:gate|utgång)\\s*[\\:#-]?\\s*([A-Z]?\\d{1,3}[A-Z]?)\\b");

  /**
   * pos is the offset in the scanned text. For labelled fields and parenthesised airports it
   * points at the captured value, not at the label or parenthesis.
   */
  static final class Tok {
    final int type, pos;
    final String value;
    Tok(int t, int p, String v) { type = t; pos = p; value = v; }
  }

  static final class Found {
    final List<Tok> all;
    Found(List<Tok> a) { all = a; }
    /**
     * Distinct values in first-seen order. Since scan sorts the tokens, that is text order.
     */
    List<String> values(int type) {
      Set<String> s = new LinkedHashSet<>();
      for (Tok t : all) if (t.type == type) s.add(t.value);
      return new ArrayList<>(s);
    }
    boolean isEmpty() { return all.isEmpty(); }
  }

  private TicketParser() {}

  /**
   * Looks up the first two characters. "TK12" gives "Turkish Airlines"; null, short or unknown
   * codes give "".
   */
  static String airlineName(String flight) {
    if (flight == null || flight.length() < 2) return "";
    String n = AIRLINES.get(flight.substring(0, 2));
    return n != null ? n : "";
  }

  /**
   * Returns 1–12, or 0 for an unknown stem, which iso then rejects.
   */
  private static int month(String m) {
    String k = m.toLowerCase(Locale.ROOT);
    String[] names = {"jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec"};
    if (k.equals("maj")) return 5;
    if (k.equals("okt")) return 10;
    for (int i = 0; i < names.length; i++) if (names[i].equals(k)) return i + 1;
    return 0;
  }

  /**
   * LocalDate.of throws on impossible dates such as 31 Feb. That becomes "", which every caller
   * treats as no date.
   */
  private static String iso(int y, int m, int d) {
    try { return LocalDate.of(y, m, d).toString(); } catch (RuntimeException e) { return ""; }
  }

  /**
   * Two-digit years are taken as 20xx ("24" gives 2024). A missing year group falls back to the
   * caller's hint.
   */
  private static int year(String g, int hint) {
    if (g == null) return hint;
    int y = Integer.parseInt(g);
    return y < 100 ? y + 2000 : y;
  }

  /**
   * Every pattern scans the whole text independently, so one stretch can yield several tokens. The
   * sort and dedupe at the end reconcile them.
   */
  static Found scan(String text, int yearHint, Set<String> extraAirports) {
    List<Tok> out = new ArrayList<>();
    if (text == null || text.isEmpty()) return new Found(out);
    Matcher m;

    m = FLIGHT_RE.matcher(text);
    while (m.find()) {
      String code = m.group(1);
      // Strips leading zeros but keeps at least one digit: "0012" becomes "12", "0" stays "0".
      String num = m.group(2).replaceFirst("^0+(?=\\d)", "");
      // Known carriers always count. Other codes must be two letters with a
      // 3+ digit number and must not be a common word ("NO 28", "ID 04").
      if (AIRLINES.containsKey(code)
          || (Character.isLetter(code.charAt(0))
              && Character.isLetter(code.charAt(1))
              && num.length() >= 3
              && !NOT_AIRLINES.contains(code))) {
        // The stored value has no space, e.g. "TK 0012" becomes "TK12".
        out.add(new Tok(FLIGHT, m.start(), code + num));
      }
    }
    m = TIME_RE.matcher(text);
    while (m.find()) {
      // With a suffix, "6:05 PM" becomes 18:05 and "12:05 AM" becomes 00:05. Without one the hour
      // is kept, and "9h30" becomes "09:30".
      int h = Integer.parseInt(m.group(1));
      String ap = m.group(3);
      if (ap != null) {
        boolean pm = ap.equalsIgnoreCase("p");
        if (pm && h < 12) h += 12; // 6:00 PM
        if (!pm && h == 12) h = 0; // 12:05 AM
      }
      String t = String.format(Locale.ROOT, "%02d:%s", h, m.group(2));
      out.add(new Tok(TIME, m.start(), t));
    }
    m = DATE_ISO.matcher(text);
    while (m.find()) {
      String d = iso(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
          Integer.parseInt(m.group(3)));
      if (!d.isEmpty()) out.add(new Tok(DATE, m.start(), d));
    }
    m = DATE_NUM.matcher(text);
    while (m.find()) {
      String d = iso(year(m.group(3), yearHint), Integer.parseInt(m.group(2)),
          Integer.parseInt(m.group(1)));
      if (!d.isEmpty()) out.add(new Tok(DATE, m.start(), d));
    }
    m = DATE_DM.matcher(text);
    while (m.find()) {
      int mo = month(m.group(2));
      String d = iso(year(m.group(3), yearHint), mo, Integer.parseInt(m.group(1)));
      if (!d.isEmpty()) out.add(new Tok(DATE, m.start(), d));
    }
    m = DATE_MD.matcher(text);
    while (m.find()) {
      String d = iso(year(m.group(3), yearHint), month(m.group(1)), Integer.parseInt(m.group(2)));
      if (!d.isEmpty()) out.add(new Tok(DATE, m.start(), d));
    }

    // Per-call union of the built-in airports and the caller's extras; a null extras set is
    // allowed.
    Set<String> known = new HashSet<>(AIRPORTS);
    if (extraAirports != null) known.addAll(extraAirports);
    m = AIRPORT_RE.matcher(text);
    while (m.find()) {
      if (known.contains(m.group(1))) out.add(new Tok(AIRPORT, m.start(), m.group(1)));
    }
    m = AIRPORT_PAREN.matcher(text);
    while (m.find()) out.add(new Tok(AIRPORT, m.start(1), m.group(1)));
    // Digit/letter OCR fixes inside parens: 1→I, 0→O, 5→S
    m = AIRPORT_PAREN_FUZZY.matcher(text);
    while (m.find()) {
      // For example "(G0T)" becomes "GOT". This is kept only if GOT is known and differs from the
      // raw text.
      String fixed = m.group(1).replace('1', 'I').replace('0', 'O').replace('5', 'S');
      if (!fixed.equals(m.group(1)) && known.contains(fixed))
        out.add(new Tok(AIRPORT, m.start(1), fixed));
    }

    addAll(out, BOOKING_RE, text, BOOKING);
    addAll(out, SEAT_RE, text, SEAT);
    addAll(out, TERMINAL_RE, text, TERMINAL);
    addAll(out, GATE_RE, text, GATE);

    // Offset order is what the segment logic in draftLegs relies on. Equal offsets fall back to
    // the type constant so the order stays deterministic.
    Collections.sort(out, (a, b) -> a.pos != b.pos
        ? Integer.compare(a.pos, b.pos) : Integer.compare(a.type, b.type));
    // A bare code and the same code in parentheses share an offset, because both use the letters'
    // start. The dedupe therefore keeps one of them.
    return new Found(dedupeSamePlace(out));
  }

  /**
   * Records the offset of the captured value, so a label and its value never share a position.
   */
  private static void addAll(List<Tok> out, Pattern p, String text, int type) {
    Matcher m = p.matcher(text);
    while (m.find()) out.add(new Tok(type, m.start(1),
        m.group(1).toUpperCase(Locale.ROOT)));
  }

  // Different patterns can find the same token at (nearly) the same place; keep one.
  private static List<Tok> dedupeSamePlace(List<Tok> in) {
    // Quadratic scan. The first token in sorted order wins, and a later one with the same type and
    // value within one character is dropped.
    List<Tok> out = new ArrayList<>();
    for (Tok t : in) {
      boolean dup = false;
      for (Tok o : out) {
        if (o.type == t.type && o.value.equals(t.value)
            && Math.abs(o.pos - t.pos) <= 1) { dup = true; break; }
      }
      if (!dup) out.add(t);
    }
    return out;
  }

  /**
   * Returns the n-th value of a type in [from, to), or null if there are fewer. With distinct set,
   * repeats are skipped, so two identical dates count once.
   */
  private static String nth(List<Tok> all, int type, int from, int to, int n, boolean distinct) {
    List<String> vals = new ArrayList<>();
    for (Tok t : all) if (t.type == type && t.pos >= from && t.pos < to
        && (!distinct || !vals.contains(t.value))) vals.add(t.value);
    return n < vals.size() ? vals.get(n) : null;
  }

  private static String first(List<Tok> all, int type, int from, int to) {
    for (Tok t : all) if (t.type == type && t.pos >= from && t.pos < to) return t.value;
    return null;
  }

  /**
   * Because the list is sorted, this is the nearest value before pos.
   */
  private static String lastBefore(List<Tok> all, int type, int pos) {
    String r = null;
    for (Tok t : all) if (t.type == type && t.pos < pos) r = t.value;
    return r;
  }

  private static boolean has(List<Tok> all, int type, int from, int to) {
    return first(all, type, from, to) != null;
  }

  private static String or(String s) { return s == null ? "" : s; }

  /**
   * With no flight numbers, a single leg with an empty flight is made, but only if some time or
   * airport was found. Otherwise the list is empty, which also covers null or empty text.
   */
  static List<Leg> draftLegs(String text, int yearHint, Set<String> extraAirports) {
    Found f = scan(text, yearHint, extraAirports);
    List<Leg> out = new ArrayList<>();
    List<Tok> flights = new ArrayList<>();
    for (Tok t : f.all) if (t.type == FLIGHT) flights.add(t);
    int len = text == null ? 0 : text.length();
    if (flights.isEmpty()) {
      if (has(f.all, TIME, 0, len) || has(f.all, AIRPORT, 0, len))
        out.add(fill(f.all, "", 0, len));
      return out;
    }
    int prevEnd = 0;
    for (int i = 0; i < flights.size(); i++) {
      int from = flights.get(i).pos;
      // A segment runs from this flight's offset up to the next flight's, or to the end of the
      // text.
      int to = i + 1 < flights.size() ? flights.get(i + 1).pos : len;
      // A segment without times of its own is widened back to just after the
      // times the previous leg took.
      if (!has(f.all, TIME, from, to)) from = prevEnd;
      out.add(fill(f.all, flights.get(i).value, from, to));
      prevEnd = to;
      // Moves prevEnd to just past the second time used in this segment. Example: flights at 0 and
      // 50 and times at 10, 20, 30 give prevEnd 21, so a time-less next segment restarts at 21 and
      // takes the 30 as its departure.
      int used = 0;
      for (Tok t : f.all)
        if (t.type == TIME && t.pos >= from && t.pos < to && used++ < 2) prevEnd = t.pos + 1;
    }
    return out;
  }

  /**
   * Fields missing from the segment come back as "" instead of null.
   */
  private static Leg fill(List<Tok> all, String flight, int from, int to) {
    Leg l = new Leg();
    l.flight = flight;
    l.airline = airlineName(flight);
    l.depTime = or(nth(all, TIME, from, to, 0, false));
    l.arrTime = or(nth(all, TIME, from, to, 1, false));
    l.depDate = or(nth(all, DATE, from, to, 0, true));
    l.arrDate = or(nth(all, DATE, from, to, 1, true));
    // With no date in the segment, the nearest date before it applies, such as a single date
    // printed above several legs.
    if (l.depDate.isEmpty()) l.depDate = or(lastBefore(all, DATE, from));
    l.from = or(nth(all, AIRPORT, from, to, 0, true));
    // The first two distinct airports are origin and destination, so an airport repeated within
    // the segment is not taken as the arrival.
    l.to = or(nth(all, AIRPORT, from, to, 1, true));
    // Prefer the booking reference within the segment; otherwise take the
    // first one anywhere in the text.
    l.booking = or(first(all, BOOKING, from, to));
    if (l.booking.isEmpty()) l.booking = or(first(all, BOOKING, 0, Integer.MAX_VALUE));
    // Seat, terminal and gate come only from the segment and have no fallback, unlike the booking
    // reference.
    l.seat = or(first(all, SEAT, from, to));
    l.terminal = or(first(all, TERMINAL, from, to));
    l.gate = or(first(all, GATE, from, to));
    return l;
  }
}
