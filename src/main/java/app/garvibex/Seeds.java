/*
 * Builds the default cards for a fresh install and returns them as one list from cards(): seven
 * airport cards, three general info cards, the on-demand traffic card for Götene and three stop
 * cards for Nils Ericson terminal, in that order. Small factory helpers fill in the Card fields
 * for each kind of card. Every card gets a fixed id that starts with "seed-" and comes from its
 * code, its title or a constant, so the same seed always carries the same id.
 */
package app.garvibex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The starter cards a fresh install needs, kept in one place.
 */
final class Seeds {

    private Seeds() {}

    private static Card airport(String title, String code, int stars, String site) {
        Card c = new Card(); c.type = Card.AIRPORT; c.title = title; c.code = code; c.stars = stars;
        c.zone = AirportZones.builtIn(code);
        // The id is the lower-cased code, so "GOT" gives "seed-got". Locale.ROOT keeps the
        // lower-casing the same whatever the device language is.
        c.id = "seed-" + code.toLowerCase(Locale.ROOT);
        c.items.add(new Item("Website", site, Item.LINK));
        return c;
    }

    private static Card info(String title, String group, String text) {
        Card c = new Card(); c.title = title; c.group = group; c.text = text;
        // The id is the title lower-cased with spaces turned into hyphens, so "Long-term parking"
        // becomes "seed-long-term-parking". Two info cards with the same title would get the same
        // id.
        c.id = "seed-" + title.toLowerCase(Locale.ROOT).replace(" ", "-");
        return c;
    }

    /** The id of the on-demand traffic card. */
    static final String GOTENE_ID = "seed-gotene-nartrafik";

    static Card gotene() {
        Demand d = Demand.gotene();
        Card c = info("Götene närtrafik", "Transport",
                "On-demand traffic between the countryside and the towns: you are picked up at "
                        + "the door (inside the approved area) and driven to one of the stops "
                        + "below, or the other way. You book a time window by phone and are told "
                        + "the exact time when you book. A ride can be shared with others, which "
                        + "makes it longer - and the car may go round by Hällekis first.");
        // Replaces the id that info() built from the accented title with GOTENE_ID, so this card's
        // id is that constant.
        c.id = GOTENE_ID;
        c.items.add(new Item("Book (Västtrafik)", d.phone, Item.PHONE));
        c.items.add(new Item("Booking hours",
                "Mon-Fri 06-22, Sat-Sun 08-22. Book at least 1 hour before the window starts.", Item.TEXT));
        StringBuilder w = new StringBuilder();
        // Joins the time windows with three spaces and swaps each hyphen for an en dash. A window
        // list of "06-07" and "08-09" reads "06–07   08–09". The first append adds no separator
        // because the builder is still empty at that point.
        for (String x : d.windows) w.append(w.length() == 0 ? "" : "   ").append(x.replace("-", "–"));
        c.items.add(new Item("Time windows (every day)",
                w + "   (00:30–01:30 only the night to Saturday and Sunday)", Item.TEXT));
        StringBuilder s = new StringBuilder();
        // Uses the same join pattern with a comma separator, and turns each stop code into a
        // display name through Demand.stopName.
        for (String x : d.stops) s.append(s.length() == 0 ? "" : ", ").append(Demand.stopName(x));
        c.items.add(new Item("Stops", s.toString(), Item.TEXT));
        c.items.add(new Item("Tickets",
                "The ordinary tickets work (not account top-up). Buy in Västtrafik To Go or from the driver.", Item.TEXT));
        c.items.add(new Item("More", "https://www.vasttrafik.se/reseplanering/anropsstyrd-trafik/nartrafik/gotene/", Item.LINK));
        return c;
    }

    /** The three stops at Nils Ericson terminal, as stop cards. */
    static List<Card> stops() {
        List<Card> out = new ArrayList<>();
        // All three stop cards get the group "Nils Ericson terminal" from stop(), and they use
        // fixed ids rather than ids built from their titles.
        out.add(stop("seed-stop-akareplatsen", "Åkareplatsen", "Å",
                "The stop with the sign Å, near Nils Ericson terminal."));
        out.add(stop("seed-stop-nils-ericson", "Nils Ericson", "N",
                "The stop with the sign N, at Nils Ericson terminal. The exact stop name "
                        + "may be a longer one - press Edit to correct it."));
        out.add(stop("seed-stop-brunnsparken", "Brunnsparken", "B",
                "The stop with the sign B, near Nils Ericson terminal."));
        return out;
    }

    private static Card stop(String id, String title, String letter, String text) {
        // code holds the letter on the stop sign.
        Card c = new Card(); c.type = Card.STOP; c.id = id; c.title = title; c.code = letter;
        c.group = "Nils Ericson terminal"; c.text = text;
        return c;
    }

    /** The full starter list. */
    static List<Card> cards() {
        List<Card> out = new ArrayList<>();
        out.add(airport("Göteborg", "GOT", 5, "https://www.swedavia.se/landvetter/"));
        out.add(airport("Stockholm", "ARN", 5, "https://www.swedavia.se/arlanda/"));
        out.add(airport("Moskva", "SVO", 5, "https://svo.aero"));
        out.add(airport("Antalya", "AYT", 3, "https://www.antalya-airport.com"));
        out.add(airport("Istanbul", "IST", 3, "https://www.istairport.com"));
        out.add(airport("Paris", "CDG", 2, "https://www.parisaeroport.fr"));
        out.add(airport("London", "LHR", 2, "https://www.heathrow.com"));
        out.add(info("Passport", "Documents",
                "Add the passport number as a row marked Secret, the expiry date, and a photo of the passport page under Pictures and PDFs."));
        out.add(info("Taxi", "Transport",
                "Add the taxi phone numbers here, one row each (a row that starts with 0 or + gets Call and Message buttons)."));
        out.add(info("Long-term parking", "Parking",
                "Add the phone number, the address and what to do when you land (for example: call when you have the luggage)."));
        // The order of the returned list follows the order of these calls: airports, then the
        // three info cards, the Götene card and finally the stops.
        out.add(gotene());
        out.addAll(stops());
        return out;
    }


}
