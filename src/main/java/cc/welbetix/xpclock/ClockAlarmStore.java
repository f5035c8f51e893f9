/*
 * Keeps the alarm list as one JSON array string under "items" in private preferences. load turns
 * each entry into a ClockAlarm with read, which checks the zone, time and repeat days. save turns
 * each alarm back with write and commits synchronously. copy makes a new instance by a write and
 * read round trip, so each field written must also be read.
 */
package cc.welbetix.xpclock;

import android.content.Context;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Durable storage for in-app clock alarms, kept as JSON in SharedPreferences.
final class ClockAlarmStore {
    /**
     * Both load and save use this file name; under another name load finds no "items" and returns
     * an empty list.
     */
    static final String PREF = "clock_alarms_v1";

    /**
     * A missing key reads as "[]", an empty list. On a bad entry parsing stops: with the third
     * entry invalid, the first two are returned and the raw text goes to "recovery_copy".
     */
    static ArrayList<ClockAlarm> load(Context context) {
        ArrayList<ClockAlarm> out = new ArrayList<>();
        String raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("items", "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) out.add(read(array.getJSONObject(i)));
        } catch (Exception ignored) {
            // Keep a copy of the unreadable data.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("recovery_copy", raw).apply();
        }
        return out;
    }

    /**
     * commit writes synchronously; a failed write throws IllegalStateException to the caller.
     */
    static void save(Context context, List<ClockAlarm> alarms) {
        JSONArray array = new JSONArray();
        try {
            for (ClockAlarm alarm : alarms) array.put(write(alarm));
        } catch (JSONException error) { throw new IllegalStateException(error); }
        if (!context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("items", array.toString()).commit()) throw new IllegalStateException("Unable to save alarms");
    }

    /**
     * Returns the first alarm with a matching id, or null, which is also the result for a null id.
     */
    static ClockAlarm find(List<ClockAlarm> alarms, String id) {
        for (ClockAlarm alarm : alarms) if (alarm.id.equals(id)) return alarm;
        return null;
    }

    /**
     * Any field left out of write or read is lost in the copy.
     */
    static ClockAlarm copy(ClockAlarm source) {
        try { return read(write(source)); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    static JSONObject write(ClockAlarm a) throws JSONException {
        return new JSONObject().put("id", a.id).put("name", a.name).put("zone", a.zone).put("date", a.date)
                .put("sound", a.sound)
                .put("alertMinutes", a.alertMinutes)
                .put("lastDate", a.lastDate)
                .put("status", a.status)
                .put("hour", a.hour).put("minute", a.minute).put("days", a.days).put("snoozeMinutes", a.snoozeMinutes)
                .put("fixed", a.fixed).put("enabled", a.enabled).put("vibrate", a.vibrate).put("audible", a.audible)
                .put("active", a.active).put("nextAt", a.nextAt).put("snoozeAt", a.snoozeAt).put("snoozeElapsed", a.snoozeElapsed).put("activeAt", a.activeAt);
    }

    /**
     * id, name, zone, hour, minute and days are required and throw if missing; others default:
     * sound "morning", alertMinutes 5, snooze 10, enabled, vibrate and audible true, and missing
     * strings "".
     */
    static ClockAlarm read(JSONObject o) throws JSONException {
        ClockAlarm a = new ClockAlarm();
        a.id = o.getString("id");
        a.name = o.getString("name");
        a.zone = o.getString("zone");
        a.date = o.optString("date");
        a.sound = o.optString("sound", "morning");
        a.lastDate = o.optString("lastDate");
        a.status = o.optString("status");
        a.alertMinutes = AlertDuration.normalize(o.optInt("alertMinutes", 5));
        a.hour = o.getInt("hour");
        a.minute = o.getInt("minute");
        a.days = o.getInt("days");
        a.snoozeMinutes = o.optInt("snoozeMinutes", 10);
        a.fixed = o.optBoolean("fixed");
        a.enabled = o.optBoolean("enabled", true);
        a.vibrate = o.optBoolean("vibrate", true);
        a.audible = o.optBoolean("audible", true);
        a.active = o.optBoolean("active");
        a.nextAt = o.optLong("nextAt");
        a.snoozeAt = o.optLong("snoozeAt");
        a.snoozeElapsed = o.optLong("snoozeElapsed");
        a.activeAt = o.optLong("activeAt");
        // Validate zone and time; both throw on invalid values.
        ZoneId.of(a.zone); LocalTime.of(a.hour, a.minute);
        // days must fit in seven bits, 0 to 127.
        if (a.days < 0 || a.days > 127) throw new JSONException("Invalid repeat days");
        return a;
    }
}
