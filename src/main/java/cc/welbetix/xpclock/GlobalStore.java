/*
 * Persists clocks as one JSON array string under the clocks key of the global_dashboard
 * preferences. load reads them through loadExisting, adds the Bangkok clock once, migrates
 * per-name place settings into each clock's places list once, and saves the result. write and read
 * mirror each other field by field. readItems and writeItems handle markets and places alike, and
 * copy reuses the same round trip.
 */
package cc.welbetix.xpclock;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GlobalStore {
    public static final String PREF = "global_dashboard";

    public static List<GlobalData.Clock> load(Context c) {
        List<GlobalData.Clock> clocks = loadExisting(c);
        // The flag is set only after the updated list is saved, so a Bangkok clock the user later
        // removes is not brought back on later loads.
        if (!c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("bangkok_v1", false)) {
            GlobalData.addBangkokIfMissing(clocks); save(c, clocks);
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("bangkok_v1", true).apply();
        }
        // One-time migration of place settings stored by name into per-clock place lists.
        for (GlobalData.Clock clock : clocks) {
            // placesInitialized is set for every clock after one pass, so migration runs once per
            // clock; clocks other than Bangkok just keep an empty list.
            if (clock.placesInitialized) continue;
            SharedPreferences prefs = c.getSharedPreferences("global_disclosures", Context.MODE_PRIVATE);
            if (GlobalPlaces.belongsTo(clock)) {
                List<GlobalData.Market> templates = GlobalPlaces.templates();
                List<String> order = GlobalAccordion.savedOrder(c, clock.id + "/places");
                // Names found in the saved accordion order come first, in that order; the others
                // go last and keep template order, since List.sort is stable.
                templates.sort(Comparator.comparingInt(place -> order.contains(place.name) ? order.indexOf(place.name) : Integer.MAX_VALUE));
                for (GlobalData.Market place : templates) {
                    // A place is added when its added flag is set, which defaults to
                    // includedByDefault; its hidden flag becomes enabled = false.
                    if (prefs.getBoolean(clock.id + "/places/added/" + place.name, GlobalPlaces.includedByDefault(place.name))) {
                        place.enabled = !prefs.getBoolean(clock.id + "/places/hidden/" + place.name, false);
                        clock.places.add(place);
                        // The closed state is copied from the name-keyed entry to an id-keyed one,
                        // so it follows the place by id.
                        prefs.edit().putBoolean(clock.id + "/places/closed/" + place.id, prefs.getBoolean(clock.id + "/places/closed/" + place.name, false)).apply();
                    }
                }
            }
            clock.placesInitialized = true;
        }
        // Saving here writes the places arrays, so later loads restore placesInitialized from the
        // stored data.
        save(c, clocks);
        return clocks;
    }

    private static List<GlobalData.Clock> loadExisting(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String raw = prefs.getString("clocks", null);
        // On first run the defaults are saved at once.
        if (raw == null) { List<GlobalData.Clock> d = GlobalData.defaults(); save(c, d); return d; }
        try {
            List<GlobalData.Clock> clocks = new ArrayList<>(); JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) clocks.add(read(a.getJSONObject(i)));
            // An empty array is treated like unreadable data and falls through to recovery.
            if (!clocks.isEmpty()) return clocks;
        } catch (Exception ignored) {}
        // Keep the unreadable data before falling back to defaults.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("recovery_copy", raw).apply();
        // Any parse failure lands here, including bad zones or times rejected by read. The
        // defaults are not saved here, but the final save in load overwrites the clocks key,
        // leaving recovery_copy as the only copy of the old data.
        return GlobalData.defaults();
    }

    public static GlobalData.Clock copy(GlobalData.Clock source) {
        // The JSON round trip gives a deep copy with a new clock id; its markets and places keep
        // their own ids.
        try { GlobalData.Clock copy = read(write(source)); copy.id = UUID.randomUUID().toString(); return copy; }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static void save(Context c, List<GlobalData.Clock> clocks) {
        // JSONException is rethrown unchecked, so callers need not handle it.
        JSONArray a = new JSONArray(); try { for (GlobalData.Clock clock : clocks) a.put(write(clock)); }
        catch (JSONException e) { throw new IllegalStateException(e); }
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("clocks", a.toString()).apply();
    }

    static JSONObject write(GlobalData.Clock clock) throws JSONException {
        JSONObject o = new JSONObject(); o.put("id", clock.id).put("presetKey", clock.presetKey)
                .put("name", clock.name).put("city", clock.city).put("country", clock.country)
                .put("latitude", clock.latitude).put("longitude", clock.longitude).put("zone", clock.zone);
        o.put("markets", writeItems(clock.markets));
        // places is written only after initialization; read uses its presence to restore
        // placesInitialized, so a clock saved before migration is migrated on the next load.
        if (clock.placesInitialized) o.put("places", writeItems(clock.places));
        return o;
    }

    static JSONArray writeItems(List<GlobalData.Market> items) throws JSONException {
        JSONArray out = new JSONArray(); for (GlobalData.Market item : items) {
            JSONObject j = new JSONObject(); j.put("id", item.id).put("name", item.name).put("zone", item.zone)
                    .put("days", item.days).put("enabled", item.enabled).put("note", item.note).put("source", item.source);
            JSONArray sessions = new JSONArray(); for (GlobalData.Session s : item.sessions)
                sessions.put(new JSONObject().put("name", s.name).put("start", s.start).put("end", s.end)
                        .put("enabled", s.enabled).put("days", s.days));
            j.put("sessions", sessions); out.put(j);
        }
        return out;
    }

    static void readItems(JSONArray a, List<GlobalData.Market> items) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            // ZoneId.of checks the zone and throws for an unknown id, which aborts the whole read.
            JSONObject j = a.getJSONObject(i); ZoneId.of(j.getString("zone"));
            GlobalData.Market item = new GlobalData.Market(EnglishBuiltIns.translate(j.getString("name")), j.getString("zone"));
            // A missing market mask defaults to Monday–Friday (0b11111), while a missing session
            // mask defaults to all seven days (127).
            item.id = j.optString("id", item.id); item.days = j.optInt("days", 0b11111);
            item.enabled = j.optBoolean("enabled", true); item.note = EnglishBuiltIns.translate(j.optString("note")); item.source = j.optString("source");
            JSONArray ss = j.getJSONArray("sessions"); for (int k = 0; k < ss.length(); k++) {
                JSONObject v = ss.getJSONObject(k); GlobalData.Session s = new GlobalData.Session(EnglishBuiltIns.translate(v.getString("name")), v.getInt("start"), v.getInt("end"));
                // Starts must be 0–1439 and ends 0–1440, where 1440 means the next midnight; any
                // other value fails the read.
                if (s.start < 0 || s.start >= 1440 || s.end < 0 || s.end > 1440) throw new JSONException("Invalid time");
                s.enabled = v.optBoolean("enabled", true); s.days = v.optInt("days", 127); item.sessions.add(s);
            }
            items.add(item);
        }
    }

    static GlobalData.Clock read(JSONObject o) throws JSONException {
        String zone = o.getString("zone"); ZoneId.of(zone);
        GlobalData.Clock c = new GlobalData.Clock(o.getString("name"), EnglishBuiltIns.translate(o.getString("city")), o.getString("country"),
                o.getDouble("latitude"), o.getDouble("longitude"), zone);
        // A clock saved without presetKey gets one inferred from its other fields.
        c.id = o.getString("id"); c.presetKey = o.has("presetKey") ? o.optString("presetKey") : GlobalData.inferPreset(c);
        readItems(o.getJSONArray("markets"), c.markets); c.placesInitialized = o.has("places");
        if (c.placesInitialized) readItems(o.getJSONArray("places"), c.places);
        return c;
    }
    private GlobalStore() {}
}
