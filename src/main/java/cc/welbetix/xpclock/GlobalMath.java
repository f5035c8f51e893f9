/*
 * Computes sun positions and sun event times. It also turns market sessions, stored as weekday
 * masks plus minutes after local midnight, into concrete spans of instants. elevation is the
 * primitive that sun samples once a minute. occurrences expands sessions day by day in the
 * market's own zone, and daySpans and displayRange both call it from one market day before the
 * target, then clip or format the result in a display zone. The remaining helpers convert between
 * minutes, HH:mm text, fractional hours and UTC offset labels.
 */
package cc.welbetix.xpclock;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GlobalMath {
    /**
     * Half-open interval: contains is true at start and false at end, so back-to-back spans never
     * both contain the same instant.
     */
    public static class Span {
        public final Instant start, end;
        public Span(Instant start, Instant end) { this.start = start; this.end = end; }
        public boolean contains(Instant now) { return !now.isBefore(start) && now.isBefore(end); }
    }

    /**
     * Each event instant stays null when its elevation level is never crossed that day, as in
     * polar day or night.
     */
    public static class Sun {
        public Instant rise, set, dawn, dusk, goldenAmStart, goldenAmEnd, goldenPmStart, goldenPmEnd;
        public long daylightSeconds;
    }

    // Solar elevation angle in degrees for the given instant and position.
    public static double elevation(Instant instant, double lat, double lon) {
        // g is the fractional-year angle in radians, shifted by the UTC hour so that noon UTC
        // falls on the whole day count; eqTime comes out in minutes and decl in radians.
        ZonedDateTime utc = instant.atZone(ZoneOffset.UTC);
        double hour = utc.getHour() + utc.getMinute() / 60.0 + utc.getSecond() / 3600.0;
        double g = 2 * Math.PI / utc.toLocalDate().lengthOfYear() * (utc.getDayOfYear() - 1 + (hour - 12) / 24.0);
        double eqTime = 229.18 * (0.000075 + .001868 * Math.cos(g) - .032077 * Math.sin(g)
                - .014615 * Math.cos(2 * g) - .040849 * Math.sin(2 * g));
        double decl = .006918 - .399912 * Math.cos(g) + .070257 * Math.sin(g)
                - .006758 * Math.cos(2 * g) + .000907 * Math.sin(2 * g)
                - .002697 * Math.cos(3 * g) + .00148 * Math.sin(3 * g);
        // True solar time in minutes divided by four gives degrees, and subtracting 180 makes the
        // hour angle; for example, 12:00 UTC at longitude 0 with eqTime 0 gives 720 / 4 − 180 = 0,
        // so the sun is on the meridian.
        double solarTime = (60 * hour + eqTime + 4 * lon) / 4 - 180;
        double h = Math.toRadians(solarTime), p = Math.toRadians(lat);
        double sin = Math.sin(p) * Math.sin(decl) + Math.cos(p) * Math.cos(decl) * Math.cos(h);
        // Clamping keeps asin defined when rounding pushes the sine just past ±1.
        return Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, sin))));
    }

    // Samples the elevation once a minute and interpolates the threshold crossings.
    public static Sun sun(LocalDate date, ZoneId zone, double lat, double lon) {
        Sun sun = new Sun();
        // The window runs from local midnight to the next local midnight, so a DST change day
        // samples 23 or 25 hours.
        Instant start = date.atStartOfDay(zone).toInstant();
        Instant end = date.plusDays(1).atStartOfDay(zone).toInstant();
        // Index 0 (−0.833°) gives rise and set, index 1 (−6°) gives dawn and dusk, and indexes 2
        // (−4°) and 3 (6°) bound the golden hours.
        double[] levels = {-.833, -6, -4, 6}; Instant[] rising = new Instant[4]; Instant[] setting = new Instant[4];
        Instant lastTime = start; double lastSun = elevation(start, lat, lon);
        // The end instant itself is sampled, so a crossing in the last minute is still found.
        for (Instant time = start.plusSeconds(60); !time.isAfter(end); time = time.plusSeconds(60)) {
            double elevation = elevation(time, lat, lon);
            for (int i = 0; i < levels.length; i++) {
                double level = levels[i];
                if ((lastSun < level && elevation >= level) || (lastSun >= level && elevation < level)) {
                    // Linear interpolation inside the minute: going from −1° to −0.5° across level
                    // −0.833 gives 0.167 × 60 / 0.5 ≈ 20 seconds after lastTime. The divisor
                    // cannot be zero, because a crossing needs the two samples on opposite sides
                    // of the level.
                    long seconds = Math.round((level - lastSun) * 60 / (elevation - lastSun));
                    Instant crossing = lastTime.plusSeconds(seconds);
                    // Direction comes from whether the sun climbed; a later crossing in the same
                    // direction overwrites an earlier one.
                    if (elevation > lastSun) rising[i] = crossing; else setting[i] = crossing;
                }
            }
            // Daylight adds whole minutes spent at or above −0.833°, plus the interpolated part of
            // any minute in which the sun crosses that level.
            if (lastSun >= -.833 && elevation >= -.833) sun.daylightSeconds += 60;
            else if (lastSun < -.833 && elevation >= -.833) sun.daylightSeconds += Math.round((elevation + .833) * 60 / (elevation - lastSun));
            else if (lastSun >= -.833 && elevation < -.833) sun.daylightSeconds += Math.round((lastSun + .833) * 60 / (lastSun - elevation));
            lastTime = time; lastSun = elevation;
        }
        sun.rise = rising[0]; sun.set = setting[0]; sun.dawn = rising[1]; sun.dusk = setting[1];
        // Morning golden hour runs from rising through −4° to rising through 6°; the evening one
        // mirrors it on the setting side.
        sun.goldenAmStart = rising[2]; sun.goldenAmEnd = rising[3];
        sun.goldenPmStart = setting[3]; sun.goldenPmEnd = setting[2];
        return sun;
    }

    /**
     * Returns an empty list when the market or the session is disabled. Otherwise it builds one
     * span, in the market's zone, for each day in range whose weekday bit is set in both masks.
     */
    public static List<Span> occurrences(GlobalData.Market market, GlobalData.Session session, LocalDate first, int days) {
        List<Span> out = new ArrayList<>(); if (!market.enabled || !session.enabled) return out;
        ZoneId zone = ZoneId.of(market.zone);
        for (int i = 0; i < days; i++) {
            // Day mask: bit 0 is Monday, bit 6 is Sunday.
            LocalDate day = first.plusDays(i); int bit = 1 << (day.getDayOfWeek().getValue() - 1);
            if ((market.days & session.days & bit) == 0) continue;
            ZonedDateTime openZoned = day.atTime(session.start / 60, session.start % 60).atZone(zone);
            // An end at or before the start closes the next day: 22:00–02:00 (1320, 120) opens on
            // day and closes at 02:00 the day after, and equal start and end give a 24-hour span.
            LocalDate closeDate = session.end <= session.start ? day.plusDays(1) : day;
            // 1440 stands for the following midnight, which atTime cannot express, so it is built
            // from the next day's start.
            ZonedDateTime closeZoned = session.end == 1440
                    ? day.plusDays(1).atStartOfDay(zone)
                    : closeDate.atTime(session.end / 60, session.end % 60).atZone(zone);
            out.add(new Span(openZoned.toInstant(), closeZoned.toInstant()));
        }
        return out;
    }

    /**
     * Keeps only occurrences that overlap the display-zone day [start, end) and clips each one to
     * that day.
     */
    public static List<Span> daySpans(GlobalData.Market market, GlobalData.Session session, LocalDate day, ZoneId display) {
        Instant start = day.atStartOfDay(display).toInstant();
        Instant end = day.plusDays(1).atStartOfDay(display).toInstant();
        List<Span> out = new ArrayList<>();
        // Starting one market day early and covering four days catches overnight sessions from the
        // previous day, as well as zone offsets that move the display day across market dates.
        LocalDate firstSource = start.atZone(ZoneId.of(market.zone)).toLocalDate().minusDays(1);
        for (Span span : occurrences(market, session, firstSource, 4)) {
            if (span.end.isAfter(start) && span.start.isBefore(end)) {
                out.add(new Span(span.start.isBefore(start) ? start : span.start, span.end.isAfter(end) ? end : span.end));
            }
        }
        return out;
    }

    public static String displayRange(GlobalData.Market market, GlobalData.Session session, LocalDate displayDate, ZoneId display) {
        Instant displayStart = displayDate.atStartOfDay(display).toInstant();
        LocalDate firstSource = displayStart.atZone(ZoneId.of(market.zone)).toLocalDate().minusDays(1);
        Span span = null;
        // Sixteen days from one day early leaves room for masks that skip many weekdays. The first
        // span still running at display midnight is taken, even if it began the day before.
        for (Span candidate : occurrences(market, session, firstSource, 16)) {
            if (candidate.end.isAfter(displayStart)) { span = candidate; break; }
        }
        // With no matching occurrence, the stored session minutes are shown as they are, with +1d
        // for overnight sessions.
        if (span == null) return time(session.start) + "–" + time(session.end) + (session.end <= session.start ? " +1d" : "");
        ZonedDateTime start = span.start.atZone(display);
        ZonedDateTime end = span.end.atZone(display);
        // The suffix counts display-zone calendar days between open and close; for example, 22:00
        // to 02:00 gives +1d.
        long days = ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate());
        return start.format(DateTimeFormatter.ofPattern("HH:mm")) + "–"
                + end.format(DateTimeFormatter.ofPattern("HH:mm"))
                + (days > 0 ? " +" + days + "d" : "");
    }

    public static float hour(Instant value, LocalDate day, ZoneId zone) {
        // The next midnight would otherwise read as 0, so it maps to 24 and a span ending at day
        // end reaches the full width; 13:30 gives 13.5.
        if (value.equals(day.plusDays(1).atStartOfDay(zone).toInstant())) return 24;
        LocalTime time = value.atZone(zone).toLocalTime();
        return time.getHour() + time.getMinute() / 60f + time.getSecond() / 3600f;
    }

    /**
     * 1440 formats as 24:00.
     */
    public static String time(int m) { return String.format(Locale.US, "%02d:%02d", m / 60, m % 60); }
    public static int parseTime(String value) {
        // Only exact two-digit hours and minutes within 00:00–23:59 pass, so 24:00 is rejected;
        // 07:05 returns 425.
        if (!value.matches("\\d{2}:\\d{2}")) throw new IllegalArgumentException("Use HH:mm");
        String[] p = value.split(":"); int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
        if (h > 23 || m > 59) throw new IllegalArgumentException("Use 00:00–23:59");
        return h * 60 + m;
    }
    public static String offset(ZoneId zone, Instant now) {
        // The zero offset's id is Z, so it is replaced to give every label the UTC±hh:mm form.
        String id = zone.getRules().getOffset(now).getId(); return "UTC" + (id.equals("Z") ? "+00:00" : id);
    }
    private GlobalMath() {}
}
