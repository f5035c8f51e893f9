/*
 * Keeps the timer list as one JSON array string in private shared preferences, with load and save
 * synchronized on the class.
 */
package cc.welbetix.xpclock;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

public final class TimerStore {
    private static final String PREF = "xpclock_data", KEY = "timers";
    private TimerStore() {}

    public static synchronized ArrayList<TimerItem> load(Context context) {
        ArrayList<TimerItem> result = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]"));
            // A bad entry stops parsing, and the timers read so far are returned.
            for (int i = 0; i < arr.length(); i++) result.add(TimerItem.from(arr.getJSONObject(i)));
        } catch (Exception ignored) {}
        return result;
    }

    public static synchronized void save(Context context, ArrayList<TimerItem> items) {
        JSONArray arr = new JSONArray();
        // A failing item stops the loop, so later items are not saved; apply writes
        // asynchronously.
        try { for (TimerItem item : items) arr.put(item.json()); } catch (Exception ignored) {}
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply();
    }
}
