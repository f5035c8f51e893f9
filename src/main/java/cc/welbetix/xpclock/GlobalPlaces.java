/*
 * Builds a fixed set of Bangkok-area places as single-zone markets whose sessions depend on the
 * weekday, and formats their hours as text. templates builds template copies that encode the same
 * weekly variation in day masks instead. GlobalStore uses belongsTo, templates and
 * includedByDefault during place migration.
 */
package cc.welbetix.xpclock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public final class GlobalPlaces {
    public static boolean belongsTo(GlobalData.Clock clock) {
        return "bangkok".equals(clock.presetKey) || "Bangkok".equalsIgnoreCase(clock.name) || "Bangkok".equalsIgnoreCase(clock.city);
    }

    // Times are given as pairs of open/close minutes after midnight.
    static GlobalData.Market place(String name, int... minutes) {
        GlobalData.Market place = new GlobalData.Market(name, "Asia/Bangkok"); place.days = 127;
        for (int i = 0; i < minutes.length; i += 2) place.session("Open", minutes[i], minutes[i + 1]);
        return place;
    }

    public static List<GlobalData.Market> forDay(LocalDate day) {
        List<GlobalData.Market> places = new ArrayList<>();
        // ISO weekday, 1 for Monday through 7 for Sunday.
        int weekday = day.getDayOfWeek().getValue();
        // List order matters: templates reaches entries 0, 7 and 8 by index.
        places.add(weekday == 7 ? place("Northwind Office") : place("Northwind Office", 540, 720, 780, 1020));
        places.add(place("Big C Khlong Sam", 540, 1320));
        places.add(place("Lotus's Khlong Luang", 480, 1260));
        places.add(place("Makro Khlong Luang", 330, 1380));
        places.add(place("Go Wholesale Rangsit", 360, 1320));
        places.add(place("Home Pro Rangsit", 510, 1320));
        places.add(place("Index Living Mall Rangsit", 600, 1200));
        // Opens at 10:30 Monday to Friday and 10:00 at weekends; closes at 21:30 Monday to
        // Thursday and 22:00 Friday to Sunday.
        places.add(place("Future Park Rangsit", weekday <= 5 ? 630 : 600, weekday <= 4 ? 1290 : 1320));
        places.add(weekday >= 6 ? place("Company Template A") : place("Company Template A", 540, 720, 780, 960));
        return places;
    }

    public static boolean includedByDefault(String name) {
        return "Northwind Office".equals(name) || "Big C Khlong Sam".equals(name)
                || "Lotus's Khlong Luang".equals(name) || "Makro Khlong Luang".equals(name);
    }

    public static List<GlobalData.Market> templates() {
        // The list is built from a fixed Monday so that the weekday sessions exist, and masks then
        // restrict them: 63 is Monday–Saturday and 31 is Monday–Friday.
        List<GlobalData.Market> places = forDay(LocalDate.of(2026, 8, 31));
        places.get(0).days = 63; places.get(8).days = 31;
        GlobalData.Market future = places.get(7); future.sessions.clear();
        future.session("Mon–Thu", 630, 1290).session("Friday", 630, 1320).session("Weekend", 600, 1320);
        // 15 is Monday–Thursday, 16 is Friday and 96 is Saturday plus Sunday.
        future.sessions.get(0).days = 15; future.sessions.get(1).days = 16; future.sessions.get(2).days = 96;
        return places;
    }

    public static String hours(GlobalData.Market place, LocalDate day) {
        StringJoiner joiner = new StringJoiner(" · ");
        int bit = 1 << (day.getDayOfWeek().getValue() - 1);
        // A session is shown only if it is enabled and its weekday bit is set in both the place
        // and session masks.
        for (GlobalData.Session session : place.sessions) if (session.enabled && (place.days & session.days & bit) != 0)
            joiner.add(GlobalMath.time(session.start) + "–" + GlobalMath.time(session.end) + (session.end <= session.start ? " +1d" : ""));
        return joiner.length() == 0 ? "Closed today" : joiner.toString();
    }

    /**
     * Lists every session without checking enabled flags or day masks.
     */
    public static String hours(GlobalData.Market place) {
        if (place.sessions.isEmpty()) return "Closed today";
        StringJoiner joiner = new StringJoiner(" · ");
        for (GlobalData.Session session : place.sessions) joiner.add(GlobalMath.time(session.start) + "–" + GlobalMath.time(session.end));
        return joiner.toString();
    }
    private GlobalPlaces() {}
}
