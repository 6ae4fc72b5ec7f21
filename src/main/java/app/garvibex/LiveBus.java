package app.garvibex;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// محاسبات ردیابی زندهٔ وسیلهٔ نقلیهٔ عمومی: فاصله، بازهٔ زنده‌بودن، کادر نقشه و انتخاب وسیلهٔ خودِ کاربر.
final class LiveBus {
    private LiveBus() {}

    // فاصلهٔ دو مختصات به متر (هاورساین).
    static double meters(double la1, double lo1, double la2, double lo2) {
        // This is the mean Earth radius in metres.
        double r = 6371000;
        double f1 = Math.toRadians(la1), f2 = Math.toRadians(la2);
        double df = f2 - f1;
        double dl = Math.toRadians(lo2 - lo1);
        double a = Math.sin(df / 2) * Math.sin(df / 2)
                + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // The clamp keeps rounding error from pushing asin above 1, which would return NaN.
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // بخشِ غیرپیاده با مختصات معتبر، از چهل‌وپنج دقیقه پیش از حرکت تا پنج دقیقه پس از رسیدن، زنده است.
    static boolean liveNow(Vt.Part p, LocalDateTime now) {
        if (p.walk || p.cancelled || p.dep == null || p.arr == null) return false;
        // A latitude of exactly 0 is treated as a missing coordinate. Longitude is not checked.
        if (p.fromLat == 0 || p.toLat == 0) return false;
        // Both ends are inclusive. A part running 10:00–11:00 is live from 09:15 through 11:05.
        return !now.isBefore(p.dep.minusMinutes(45)) && !now.isAfter(p.arr.plusMinutes(5));
    }

    // کادر دربرگیرندهٔ مبدأ و مقصد با حاشیه: {کمینهٔ عرض، کمینهٔ طول، بیشینهٔ عرض، بیشینهٔ طول}.
    static double[] box(Vt.Part p) {
        // The longitude margin is twice the latitude margin, 0.6 degrees on each side.
        double pad = 0.3;
        double minLa = Math.min(p.fromLat, p.toLat) - pad;
        double maxLa = Math.max(p.fromLat, p.toLat) + pad;
        double minLo = Math.min(p.fromLon, p.toLon) - pad * 2;
        double maxLo = Math.max(p.fromLon, p.toLon) + pad * 2;
        return new double[]{minLa, minLo, maxLa, maxLo};
    }

    // هم‌خط: یکی از شناسه‌های خط با خط یا نام وسیله بخواند، یا نام خط بخش با خط وسیله.
    private static boolean sameLine(Vt.Vehicle v, Vt.Part p) {
        for (String id : p.lineIds) {
            if (id.isEmpty()) continue;
            if (id.equalsIgnoreCase(v.line) || id.equalsIgnoreCase(v.name)) return true;
        }
        return !p.designation.isEmpty() && p.designation.equalsIgnoreCase(v.line);
    }

    // هم‌سو: یکی از دو جهت دیگری را دربرگیرد؛ جهتِ نامعلوم مانع نیست.
    private static boolean sameWay(Vt.Vehicle v, Vt.Part p) {
        String a = v.direction.toLowerCase(Locale.ROOT);
        String b = p.direction.toLowerCase(Locale.ROOT);
        // If either direction is empty, the vehicle counts as heading the same way.
        if (a.isEmpty() || b.isEmpty()) return true;
        // This is substring matching, so "central" matches "central station" in either order.
        return a.contains(b) || b.contains(a);
    }

    // نامزدها: وسیله‌های هم‌خطِ هم‌سو، و اگر هیچ‌کدام هم‌سو نبود همهٔ هم‌خط‌ها.
    static List<Vt.Vehicle> candidates(List<Vt.Vehicle> all, Vt.Part p) {
        List<Vt.Vehicle> line = new ArrayList<>();
        List<Vt.Vehicle> same = new ArrayList<>();
        for (Vt.Vehicle v : all) {
            if (!sameLine(v, p)) continue;
            line.add(v);
            if (sameWay(v, p)) same.add(v);
        }
        // If no vehicle on the line matches the direction, every vehicle on the line is returned.
        // If none match the line, the result is empty.
        return same.isEmpty() ? line : same;
    }

    // موقعیت مورد انتظار در این لحظه: درون‌یابی خطی میان مبدأ و مقصد بر پایهٔ زمانِ گذشته از حرکت.
    static double[] expected(Vt.Part p, LocalDateTime now) {
        double frac = 0;
        // With missing times, or before departure, frac stays 0 and the origin is returned. For
        // 10:00–10:40, the time 10:10 gives 0.25.
        if (p.dep != null && p.arr != null && now.isAfter(p.dep)) {
            // The total is at least 1 second, so an arrival equal to departure cannot divide by
            // zero. After arrival, frac is capped at 1.
            long total = Math.max(1, Duration.between(p.dep, p.arr).getSeconds());
            long done = Duration.between(p.dep, now).getSeconds();
            frac = Math.min(1.0, (double) done / total);
        }
        double la = p.fromLat + (p.toLat - p.fromLat) * frac;
        double lo = p.fromLon + (p.toLon - p.fromLon) * frac;
        return new double[]{la, lo};
    }

    // نزدیک‌ترین نامزد به موقعیت مورد انتظار؛ بی‌نامزد ← null.
    static Vt.Vehicle mine(List<Vt.Vehicle> cand, Vt.Part p, LocalDateTime now) {
        double[] exp = expected(p, now);
        Vt.Vehicle best = null;
        double bd = Double.MAX_VALUE;
        for (Vt.Vehicle v : cand) {
            double d = meters(v.lat, v.lon, exp[0], exp[1]);
            // The strict < keeps the first of equally near vehicles. An empty list returns null.
            if (d < bd) { bd = d; best = v; }
        }
        return best;
    }

    // فاصلهٔ کوتاه‌نویس: زیر ۹۵۰ متر به متر (گرد به ده)، وگرنه به کیلومتر.
    static String km(double m) {
        // For example, 234 gives "230 m" and 947 gives "950 m". Anything from 950 up, such as
        // 1234, gives "1.2 km".
        if (m < 950) return (Math.round(m / 10) * 10) + " m";
        return String.format(Locale.ROOT, "%.1f km", m / 1000.0);
    }
}
