/*
 * Keeps two id lists as JSON arrays in one SharedPreferences file: the active alerts and the
 * alerts whose sound has played. It also keeps two screen-visibility flags in the same file. Every
 * list change reads the array, edits it and writes it back with commit(). The public list methods
 * are synchronized on the class, so changes made within one process do not interleave.
 */
package cc.welbetix.xpclock;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

public final class AlertStore {
    private static final String PREF = "xpclock_data";
    private static final String KEY = "active_alerts";
    private static final String PLAYED = "played_alerts";
    private static final String SCREEN = "alarm_screen_visible";
    private static final String MAIN = "main_screen_visible";

    public static synchronized ArrayList<Long> load(Context context) {
        return load(context, KEY);
    }

    public static synchronized ArrayList<Long> loadPlayed(Context context) {
        return load(context, PLAYED);
    }

    /**
     * A missing key reads as "[]". Any parse failure yields the ids read so far, or an empty list.
     */
    private static ArrayList<Long> load(Context context, String key) {
        ArrayList<Long> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) ids.add(array.getLong(i));
        } catch (Exception ignored) {}
        return ids;
    }

    /**
     * Duplicates are skipped, so each id appears at most once.
     */
    public static synchronized void add(Context context, long id) {
        ArrayList<Long> ids = load(context);
        if (!ids.contains(id)) {
            ids.add(id);
            save(context, ids);
        }
    }

    public static synchronized void remove(Context context, long id) {
        ArrayList<Long> ids = load(context);
        // The long argument boxes to Long, so this removes the id by value rather than by index.
        // An absent id changes nothing.
        ids.remove(id);
        save(context, KEY, ids);
        // Removing an alert also drops its played mark, so a later alert with the same id starts
        // unplayed.
        ArrayList<Long> played = loadPlayed(context);
        played.remove(id);
        save(context, PLAYED, played);
    }

    public static synchronized void markPlayed(Context context, long id) {
        ArrayList<Long> ids = loadPlayed(context);
        if (!ids.contains(id)) {
            ids.add(id);
            save(context, PLAYED, ids);
        }
    }

    public static synchronized boolean wasPlayed(Context context, long id) {
        return loadPlayed(context).contains(id);
    }

    /**
     * Empties both lists but leaves the visibility flags as they are.
     */
    public static synchronized void clear(Context context) {
        save(context, KEY, new ArrayList<>());
        save(context, PLAYED, new ArrayList<>());
    }

    /**
     * commit() writes synchronously, so the flag is saved before this method returns.
     */
    public static void setScreenVisible(Context context, boolean visible) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SCREEN, visible)
                .commit();
    }

    public static boolean isScreenVisible(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(SCREEN, false);
    }

    public static void setMainVisible(Context context, boolean visible) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(MAIN, visible)
                .commit();
    }

    public static boolean isMainVisible(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(MAIN, false);
    }

    private static void save(Context context, ArrayList<Long> ids) {
        save(context, KEY, ids);
    }

    /**
     * Replaces the whole stored array for the key with the given list.
     */
    private static void save(Context context, String key, ArrayList<Long> ids) {
        JSONArray array = new JSONArray();
        for (long id : ids) array.put(id);
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(key, array.toString())
                .commit();
    }

    private AlertStore() {}
}
