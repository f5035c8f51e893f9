/*
 * Holds one countdown timer's settings and run state, and converts it to and from JSON. A positive
 * endAtMs is a wall-clock end time, and pausedRemainingMs keeps the time left while paused.
 * remaining, running and paused derive their state from these two fields and
 * System.currentTimeMillis. from reads back the fields json writes, with defaults for optional
 * ones.
 */
package cc.welbetix.xpclock;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerItem {
    public long id, durationMs, endAtMs, pausedRemainingMs;
    public String name, category = "main", soundUri;
    public boolean pinned, sound, vibrate;
    public int alertMinutes;
    public TimerItem(long id, String name, long durationMs, boolean sound, boolean vibrate, String soundUri) {
        this.id = id; this.name = name; this.durationMs = durationMs; this.sound = sound; this.vibrate = vibrate; this.soundUri = soundUri; endAtMs = 0;
    }
    /**
     * Takes the first case that applies. A set end time gives the time left, floored at 0 once
     * passed. Otherwise a paused remainder is returned, otherwise the full duration. With endAtMs
     * 10,000 ms ahead it returns 10,000, and 5,000 ms after the end it returns 0.
     */
    public long remaining() { return endAtMs > 0 ? Math.max(0, endAtMs - System.currentTimeMillis()) : pausedRemainingMs > 0 ? pausedRemainingMs : durationMs; }
    public boolean running() { return endAtMs > System.currentTimeMillis(); }
    public boolean paused() { return !running() && pausedRemainingMs > 0; }
    /**
     * A null soundUri is stored as "", so it reads back as an empty string.
     */
    public JSONObject json() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("duration", durationMs)
                .put("pinned", pinned).put("end", endAtMs).put("pausedRemaining", pausedRemainingMs)
                .put("category", category).put("sound", sound).put("vibrate", vibrate)
                .put("alertMinutes", alertMinutes).put("uri", soundUri == null ? "" : soundUri);
    }
    public static TimerItem from(JSONObject o) throws JSONException {
        TimerItem t = new TimerItem(o.getLong("id"), o.getString("name"), o.getLong("duration"),
                o.optBoolean("sound", true), o.optBoolean("vibrate", true), o.optString("uri", ""));
        t.pinned = o.optBoolean("pinned", false); t.endAtMs = o.optLong("end", 0); t.pausedRemainingMs = o.optLong("pausedRemaining", 0);
        t.category = o.optString("category", "main");
        // A missing alertMinutes is passed as -1, together with the fiveMinutes flag, for
        // AlertDuration.migrateTimer to resolve.
        t.alertMinutes = AlertDuration.migrateTimer(o.optInt("alertMinutes", -1),
                o.optBoolean("fiveMinutes", false));
        return t;
    }
}
