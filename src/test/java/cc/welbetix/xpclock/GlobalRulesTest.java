/*
 * Checks the rules behind the Global page under Robolectric. It covers how GlobalTimeline.Track
 * cuts a market session into spans on one local day of the clock's zone, and how GlobalMath works
 * out sun times, display ranges, occurrences, parsed times and UTC offsets. It also covers how
 * GlobalStore loads, migrates, copies and recovers saved clocks, and how presets, places and
 * section order resolve. The static helpers turn spans into fractional hours, test whether a
 * Bangkok wall time falls inside a track, and read private timeline fields by reflection. The
 * store test writes to the application's shared preferences, so each of its steps relies on what
 * the steps before it stored.
 */
package cc.welbetix.xpclock;

import static org.junit.Assert.*;

import android.content.Context;
import java.lang.reflect.Field;
import java.time.*;
import java.util.*;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Global page rests on: timeline tracks, solar and session maths, the store, presets and places. */
@RunWith(RobolectricTestRunner.class)
public class GlobalRulesTest {
    /**
     * Bangkok has a fixed offset and no daylight saving, so any shift in the tracks below comes
     * from the market's own zone.
     */
    static final ZoneId BKK = ZoneId.of("Asia/Bangkok");
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reads the text as a wall-clock time in the given zone; for example 09:00 in Bangkok becomes
     * 02:00 UTC on the same day.
     */
    static Instant at(String local, ZoneId z) { return LocalDateTime.parse(local).atZone(z).toInstant(); }
    /**
     * Flattens spans into start, end pairs of hours measured from the start of the day, so a span
     * from midnight to 04:00 reads as 0 and 4, and one running to the next midnight ends at 24.
     */
    static List<Float> hours(List<GlobalMath.Span> spans, LocalDate day, ZoneId z) {
        List<Float> out = new ArrayList<>();
        for (GlobalMath.Span s : spans) { out.add(GlobalMath.hour(s.start, day, z)); out.add(GlobalMath.hour(s.end, day, z)); }
        return out;
    }
    /**
     * Always reads the time as Bangkok wall time, so it fits only tracks built for BKK, as every
     * track passed to it is.
     */
    static boolean open(GlobalTimeline.Track t, String local) {
        for (GlobalMath.Span s : t.spans) if (s.contains(at(local, BKK))) return true;
        return false;
    }
    /**
     * The field is looked up on MarketTimelineView, so the object passed in must be an instance of
     * that class, as the GlobalTimeline objects below are.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = MarketTimelineView.class.getDeclaredField(name); f.setAccessible(true); return f.get(o);
    }
    static List<String> names(List<GlobalData.Market> l) { return l.stream().map(m -> m.name).collect(Collectors.toList()); }

    @Test public void tracksSplitOvernightSessionsAndPlacesOpenByTheirSpans() throws Exception {
        // The first session of the New York market is its regular 09:30–16:00 session.
        GlobalData.Market nyse = GlobalData.nyse(); GlobalData.Session regular = nyse.sessions.get(0);
        // NYSE 09:30-16:00 New York is 21:30-04:00 in Bangkok: Monday's session ends on Tuesday's
        // Bangkok day, which also holds Tuesday's start; after the US DST change it opens an hour earlier.
        LocalDate tue = LocalDate.of(2026, 3, 3);
        // The overnight session is cut at Bangkok midnight into two spans, listed in time order:
        // the tail of Monday's session, then the start of Tuesday's.
        assertEquals(Arrays.asList(0f, 4f, 21.5f, 24f), hours(new GlobalTimeline.Track(ctx, nyse, regular, tue, BKK).spans, tue, BKK));
        // On the Sunday no New York session starts on Saturday or Sunday, and Friday's tail ends
        // early on Saturday in Bangkok, so the day is empty.
        assertTrue(new GlobalTimeline.Track(ctx, nyse, regular, LocalDate.of(2026, 3, 8), BKK).spans.isEmpty());
        LocalDate mon = LocalDate.of(2026, 3, 9);
        // After the change, 09:30 in New York is 13:30 UTC, which is 20:30 in Bangkok. No tail
        // shows before it, because the New York day before is a Sunday.
        assertEquals(Arrays.asList(20.5f, 24f), hours(new GlobalTimeline.Track(ctx, nyse, regular, mon, BKK).spans, mon, BKK));
        // Start 1320 and end 120 are minutes, 22:00 and 02:00. The end is before the start, so the
        // session runs past midnight in its own zone and each day gets a 0–2 tail and a 22–24
        // start.
        GlobalData.Market night = new GlobalData.Market("Night", "Asia/Bangkok").session("Late", 1320, 120);
        assertEquals(Arrays.asList(0f, 2f, 22f, 24f), hours(new GlobalTimeline.Track(ctx, night, night.sessions.get(0), tue, BKK).spans, tue, BKK));
        // Turning the session off removes both of its spans.
        night.sessions.get(0).enabled = false;
        assertTrue(new GlobalTimeline.Track(ctx, night, night.sessions.get(0), tue, BKK).spans.isEmpty());

        // A place is open from the first minute of a span up to, not including, its last.
        GlobalData.Market office = GlobalPlaces.templates().get(0);
        // Built without a session, the track holds every session of the place. The office
        // template's hours have a gap over midday, which is why 12:00 and 12:30 are closed.
        GlobalTimeline.Track monday = new GlobalTimeline.Track(ctx, office, LocalDate.of(2026, 3, 2), BKK);
        assertTrue(open(monday, "2026-03-02T09:00") && open(monday, "2026-03-02T16:59"));
        assertFalse(open(monday, "2026-03-02T08:59") || open(monday, "2026-03-02T12:00") || open(monday, "2026-03-02T12:30") || open(monday, "2026-03-02T17:00"));
        // The template's day mask, 63 as asserted further down, leaves Sunday out, so Sunday has
        // no spans.
        assertTrue(new GlobalTimeline.Track(ctx, office, LocalDate.of(2026, 3, 1), BKK).spans.isEmpty());

        // The page timeline: every market's sessions in the clock's zone, and daylight even where the
        // sun neither rises nor sets.
        GlobalTimeline line = new GlobalTimeline(ctx, GlobalData.bangkok(), LocalDate.of(2026, 3, 2));
        // The timeline keeps one bar per session across all of the preset's markets.
        List<?> bars = (List<?>) field(line, "sessions");
        assertEquals(13, bars.size());
        // The third bar is a morning session from 10:00 to 12:30, stored as fractional hours 10.0
        // and 12.5.
        MarketTimelineView.Session morning = (MarketTimelineView.Session) bars.get(2);
        assertEquals("SET/Morning 10.0-12.5", morning.market + "/" + morning.name + " " + morning.start + "-" + morning.end);
        // Near the equator, sunrise and sunset stay close to 06:30 and 18:24, so each window
        // allows 0.4 hours.
        float rise = (float) field(line, "sunrise"), set = (float) field(line, "sunset");
        assertTrue(rise > 6.3f && rise < 6.7f && set > 18.2f && set < 18.6f);
        GlobalData.Clock tromso = new GlobalData.Clock("Tromsø", "Tromsø", "Norway", 69.6492, 18.9553, "Europe/Oslo");
        GlobalTimeline polarNight = new GlobalTimeline(ctx, tromso, LocalDate.of(2026, 12, 21));
        GlobalTimeline midnightSun = new GlobalTimeline(ctx, tromso, LocalDate.of(2026, 6, 21));
        // Polar night comes out as a zero-length daylight bar at 0, and midnight sun as a bar over
        // the whole 0–24 day.
        assertEquals(Arrays.asList(0f, 0f, 0f, 24f), Arrays.asList(field(polarNight, "sunrise"), field(polarNight, "sunset"), field(midnightSun, "sunrise"), field(midnightSun, "sunset")));
    }

    @Test public void sunTimesSessionRangesParsingAndOffsets() {
        ZoneId london = ZoneId.of("Europe/London");
        GlobalMath.Sun sun = GlobalMath.sun(LocalDate.of(2026, 6, 21), london, 51.5074, -0.1278);
        // Rise and set must lie within two minutes of the expected London midsummer times. The day
        // length must lie within 180 s of 16 h 38 min, which is 59880 s.
        assertTrue(Math.abs(Duration.between(at("2026-06-21T04:43", london), sun.rise).getSeconds()) < 120);
        assertTrue(Math.abs(Duration.between(at("2026-06-21T21:21", london), sun.set).getSeconds()) < 120);
        assertEquals(16 * 3600 + 38 * 60, sun.daylightSeconds, 180);
        // Comparing the list with its sorted copy proves the eight events run in this order: dawn,
        // morning golden hour, rise, evening golden hour, set, dusk. A null among them would make
        // the sort throw.
        List<Instant> order = Arrays.asList(sun.dawn, sun.goldenAmStart, sun.rise, sun.goldenAmEnd, sun.goldenPmStart, sun.set, sun.goldenPmEnd, sun.dusk);
        List<Instant> sorted = new ArrayList<>(order); Collections.sort(sorted);
        assertEquals(sorted, order);
        GlobalMath.Sun polar = GlobalMath.sun(LocalDate.of(2026, 12, 21), ZoneId.of("Europe/Oslo"), 69.6492, 18.9553);
        // In polar night there is no rise, no set and no daylight, yet dawn still has a time while
        // the end of the morning golden hour does not.
        assertTrue(polar.rise == null && polar.set == null && polar.daylightSeconds == 0 && polar.dawn != null && polar.goldenAmEnd == null);
        // London's 23-hour DST day near the pole is daylight throughout, sampled over its own length.
        assertEquals(23 * 3600, GlobalMath.sun(LocalDate.of(2026, 3, 29), london, 89, 0).daylightSeconds);

        GlobalData.Market nyse = GlobalData.nyse(); GlobalData.Session regular = nyse.sessions.get(0);
        // Seen from Bangkok, the end falls on the next day and carries the +1d mark; in the
        // market's own zone the range shows plain.
        assertEquals("21:30–04:00 +1d", GlobalMath.displayRange(nyse, regular, LocalDate.of(2026, 3, 3), BKK));
        assertEquals("09:30–16:00", GlobalMath.displayRange(nyse, regular, LocalDate.of(2026, 3, 3), ZoneId.of("America/New_York")));
        GlobalData.Market night = new GlobalData.Market("Night", "UTC").session("Late", 1320, 1440);
        night.days = 0;
        // With no market days, the range comes out in the market's own times, 22:00–24:00, and not
        // as Bangkok's 05:00–07:00.
        assertEquals("22:00–24:00", GlobalMath.displayRange(night, night.sessions.get(0), LocalDate.of(2026, 3, 3), BKK));
        night.days = 127;
        // Mask 127 sets all seven day bits. Asking for one day yields one span, and its end minute
        // 1440 becomes midnight at the start of the next UTC day.
        List<GlobalMath.Span> spans = GlobalMath.occurrences(night, night.sessions.get(0), LocalDate.of(2026, 3, 3), 1);
        assertEquals(at("2026-03-04T00:00", ZoneOffset.UTC), spans.get(0).end);
        night.sessions.get(0).days = 0b10; // Tuesday only, within the market's days
        // Over the seven days from Monday, the Tuesday-only session occurs once.
        assertEquals(1, GlobalMath.occurrences(night, night.sessions.get(0), LocalDate.of(2026, 3, 2), 7).size());
        night.enabled = false;
        // Turning the market off hides the session even though its own mask still holds Tuesday.
        assertTrue(GlobalMath.occurrences(night, night.sessions.get(0), LocalDate.of(2026, 3, 2), 7).isEmpty());

        // The result is minutes since midnight, here 7 × 60 + 30 = 450. 23:59 gives 1439, the
        // largest value this accepts, even though stored sessions may end at 1440.
        assertEquals(450, GlobalMath.parseTime("07:30"));
        assertEquals(1439, GlobalMath.parseTime("23:59"));
        // Each string must throw IllegalArgumentException; fail names the string that got through.
        for (String bad : new String[]{"7:30", "07:3", "0730", "24:00", "12:60", "ab:cd"})
            try { GlobalMath.parseTime(bad); fail(bad); } catch (IllegalArgumentException expected) {}
        assertEquals("UTC+00:00", GlobalMath.offset(ZoneId.of("UTC"), Instant.EPOCH));
        assertEquals("UTC+05:30", GlobalMath.offset(ZoneId.of("Asia/Kolkata"), Instant.EPOCH));
        // New York in July is on daylight time, so the offset is −04:00.
        assertEquals("UTC-04:00", GlobalMath.offset(ZoneId.of("America/New_York"), at("2026-07-01T12:00", ZoneOffset.UTC)));
    }

    @Test public void storeMigratesPlacesInfersPresetsAndRecoversFromBadData() throws Exception {
        // With nothing stored, load returns the three default clocks, and the Bangkok clock comes
        // with four places.
        List<GlobalData.Clock> first = GlobalStore.load(ctx);
        assertEquals(Arrays.asList("Bangkok", "Xinchang", "New York"), first.stream().map(c -> c.name).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Northwind Office", "Big C Khlong Sam", "Lotus's Khlong Luang", "Makro Khlong Luang"), names(first.get(0).places));
        // A removed Bangkok clock is not brought back.
        GlobalStore.save(ctx, first.subList(1, 3));
        // Only the two remaining clocks load back after saving without Bangkok.
        assertEquals(2, GlobalStore.load(ctx).size());

        // Older data: no presetKey, no places array, place settings kept by name.
        GlobalData.Clock bangkok = GlobalData.bangkok(); bangkok.id = "b";
        // The city, padded and in lower case, still maps to the new_york preset key after
        // migration.
        GlobalData.Clock home = new GlobalData.Clock("Home", " new york ", "US", 0, 0, "UTC"); home.id = "h";
        JSONArray old = new JSONArray();
        for (GlobalData.Clock c : Arrays.asList(bangkok, home)) { JSONObject o = GlobalStore.write(c); o.remove("presetKey"); old.put(o); }
        ctx.getSharedPreferences(GlobalStore.PREF, 0).edit().clear().putString("clocks", old.toString()).apply();
        // Place settings are keyed by clock id, then by kind (added, hidden, closed, order), then
        // by place name.
        ctx.getSharedPreferences("global_disclosures", 0).edit().putBoolean("b/places/added/Future Park Rangsit", true)
                .putBoolean("b/places/added/Lotus's Khlong Luang", false).putBoolean("b/places/hidden/Big C Khlong Sam", true)
                .putBoolean("b/places/closed/Makro Khlong Luang", true)
                .putString("b/places/order", "[\"Makro Khlong Luang\",\"Future Park Rangsit\"]").apply();
        List<GlobalData.Clock> migrated = GlobalStore.load(ctx);
        assertEquals(2, migrated.size());
        assertEquals("bangkok|new_york", migrated.get(0).presetKey + "|" + migrated.get(1).presetKey);
        List<GlobalData.Market> places = migrated.get(0).places;
        // The two names in the saved order come first, then the other default places in template
        // order. The place stored as added false is dropped, the one stored as added true is
        // brought in, and the hidden one stays.
        assertEquals(Arrays.asList("Makro Khlong Luang", "Future Park Rangsit", "Northwind Office", "Big C Khlong Sam"), names(places));
        // A hidden place is kept but switched off.
        assertFalse(places.get(3).enabled);
        // Mask 96 sets bits 5 and 6. Bit 1 is Tuesday, as the earlier test shows, so these are
        // Saturday and Sunday.
        assertEquals(96, places.get(1).sessions.get(2).days);
        // The closed setting, stored under the place's name, is now found under the place's id.
        assertTrue(ctx.getSharedPreferences("global_disclosures", 0).getBoolean("b/places/closed/" + places.get(0).id, false));
        assertTrue(migrated.get(1).placesInitialized && migrated.get(1).places.isEmpty());
        // Place ids are written back on migration, so a second load gives the same ids.
        assertEquals(places.get(0).id, GlobalStore.load(ctx).get(0).places.get(0).id);

        // A copy is deep and has its own id.
        GlobalData.Clock copy = GlobalStore.copy(migrated.get(0));
        // Changing the copy's session leaves the original at 570, which is 09:30.
        copy.markets.get(0).sessions.get(0).start = 0;
        assertNotEquals(copy.id, migrated.get(0).id);
        assertEquals(570, migrated.get(0).markets.get(0).sessions.get(0).start);

        // Unreadable data, an unknown zone or a time out of range falls back to the defaults and keeps a copy;
        // a session may end at 24:00 (1440); missing masks default to Mon-Fri markets and every-day sessions.
        JSONObject good = GlobalStore.write(home);
        good.put("markets", new JSONArray("[{name:M,zone:GMT,sessions:[{name:S,start:0,end:1440}]}]"));
        // The four inputs are cut-off JSON, an empty array, an end of 1441 and an unknown zone. An
        // empty list is also treated as bad data.
        String[] bad = {"[{", "[]", "[" + good.toString().replace("1440", "1441") + "]", "[" + good.toString().replace("\"GMT\"", "\"Mars\"") + "]"};
        for (String raw : bad) {
            ctx.getSharedPreferences(GlobalStore.PREF, 0).edit().putString("clocks", raw).apply();
            // Each input falls back to the three defaults and keeps the raw string, exactly as
            // stored, under recovery_copy.
            assertEquals(raw, 3, GlobalStore.load(ctx).size());
            assertEquals(raw, ctx.getSharedPreferences(GlobalStore.PREF, 0).getString("recovery_copy", null));
        }
        ctx.getSharedPreferences(GlobalStore.PREF, 0).edit().putString("clocks", "[" + good + "]").apply();
        GlobalData.Market m = GlobalStore.load(ctx).get(0).markets.get(0);
        // Missing masks load as 31 for the market (Monday to Friday) and 127 for the session
        // (every day), and an end of 1440 is kept.
        assertEquals("31 127 1440", m.days + " " + m.sessions.get(0).days + " " + m.sessions.get(0).end);
    }

    @Test public void presetsPlacesAndSectionOrder() {
        GlobalData.Clock bangkok = GlobalData.bangkok();
        // Each case gives the index of the clock that matches the preset, or -1. A match comes
        // from the name in any case and padding, from the city, or from the coordinates with the
        // zone; a 0.01° shift in latitude is enough to miss.
        Object[][] cases = {
                {new GlobalData.Clock("Home", "Town", "TH", 0, 0, "UTC"), -1},
                {new GlobalData.Clock(" BANGKOK ", "Town", "TH", 0, 0, "UTC"), 0},
                {new GlobalData.Clock("Home", "bangkok", "TH", 0, 0, "UTC"), 0},
                {new GlobalData.Clock("Home", "Town", "TH", 13.76, 100.50, "Asia/Bangkok"), 0},
                {new GlobalData.Clock("Home", "Town", "TH", 13.77, 100.50, "Asia/Bangkok"), -1},
        };
        for (Object[] c : cases) assertEquals(((GlobalData.Clock) c[0]).name, c[1], GlobalData.findPreset(Collections.singletonList((GlobalData.Clock) c[0]), bangkok));
        GlobalData.Clock keyed = new GlobalData.Clock("Home", "Town", "TH", 0, 0, "UTC"); keyed.presetKey = "bangkok";
        // A presetKey alone is enough for a match.
        assertEquals(0, GlobalData.findPreset(Collections.singletonList(keyed), bangkok));
        assertEquals(-1, GlobalData.findPreset(Collections.singletonList(new GlobalData.Clock("A", "B", "C", 0, 0, "UTC")), new GlobalData.Clock("Q", "Q", "Q", 9, 9, "Asia/Tokyo")));

        List<GlobalData.Clock> clocks = GlobalData.defaults();
        // The preset is appended as a new clock, and its index, 3, is returned.
        assertEquals(3, GlobalData.restorePreset(clocks, bangkok));
        GlobalData.Clock restored = clocks.get(3);
        restored.markets.get(0).sessions.get(0).start = 0;
        // The restored clock is a deep copy with new ids for the clock and its markets, so editing
        // it left the preset's 570 unchanged.
        assertTrue(restored != bangkok && !restored.id.equals(bangkok.id) && !restored.markets.get(0).id.equals(bangkok.markets.get(0).id));
        assertEquals("bangkok 570", restored.presetKey + " " + bangkok.markets.get(0).sessions.get(0).start);
        assertFalse(GlobalData.addBangkokIfMissing(clocks));
        List<GlobalData.Clock> none = new ArrayList<>(Collections.singletonList(keyed));
        // Although the keyed clock matches the preset through findPreset, addBangkokIfMissing
        // still appends a Bangkok clock, so the two do not use the same test.
        assertTrue(GlobalData.addBangkokIfMissing(none) && none.size() == 2);
        GlobalData.moveToFirst(none, none.get(1));
        assertEquals("Bangkok", none.get(0).name);
        // A clock belongs to the places if it carries the bangkok key or its city reads Bangkok in
        // any case; the second default clock does not.
        assertTrue(GlobalPlaces.belongsTo(keyed) && GlobalPlaces.belongsTo(new GlobalData.Clock("x", "BANGKOK", "", 0, 0, "UTC"))
                && !GlobalPlaces.belongsTo(clocks.get(1)));

        List<GlobalData.Market> t = GlobalPlaces.templates();
        assertEquals(9, t.size());
        // The first template's mask 63 means Monday to Saturday; the last one's 31 means Monday to
        // Friday.
        assertEquals("63 31", t.get(0).days + " " + t.get(8).days);
        GlobalData.Market future = t.get(7);
        String[] expected = {"10:30–21:30", "10:30–22:00", "10:00–22:00", "10:00–22:00"};
        // This template's hours vary across Thursday to Sunday because different sessions cover
        // different days; the weekend hours come from the session whose mask is 96.
        for (int i = 0; i < 4; i++) { // Thu 2026-03-05 to Sun 2026-03-08
            LocalDate day = LocalDate.of(2026, 3, 5 + i);
            assertEquals(expected[i], GlobalPlaces.hours(future, day));
        }
        // Each template shows "Closed today" on the one day its mask leaves out.
        assertEquals("Closed today", GlobalPlaces.hours(t.get(0), LocalDate.of(2026, 3, 8)));
        assertEquals("Closed today", GlobalPlaces.hours(t.get(8), LocalDate.of(2026, 3, 7)));
        assertTrue(GlobalPlaces.forDay(LocalDate.of(2026, 3, 8)).get(0).sessions.isEmpty());
        // The arguments are start and end pairs in minutes, 20:00–01:00 and 09:00–10:00. With the
        // second one off, only the first shows, and because it crosses midnight it carries +1d.
        GlobalData.Market late = GlobalPlaces.place("Late", 1200, 60, 540, 600);
        late.sessions.get(1).enabled = false;
        assertEquals("20:00–01:00 +1d", GlobalPlaces.hours(late, LocalDate.of(2026, 3, 8)));
        assertTrue(GlobalPlaces.includedByDefault("Makro Khlong Luang") && !GlobalPlaces.includedByDefault("Future Park Rangsit"));

        // resolve drops unknown and repeated names and appends any section left out. With places
        // off it returns markets alone, and an empty list gives the default order, markets then
        // places.
        assertEquals(Arrays.asList("places", "markets"), GlobalSectionOrder.resolve(Arrays.asList("places", "x", "places"), true));
        assertEquals(Arrays.asList("markets"), GlobalSectionOrder.resolve(Arrays.asList("places", "markets"), false));
        assertEquals(Arrays.asList("markets", "places"), GlobalSectionOrder.resolve(Collections.emptyList(), true));
    }
}
