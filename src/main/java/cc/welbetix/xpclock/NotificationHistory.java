/*
 * Keeps a history of notification events as one JSON array string in private shared preferences,
 * with pinned records placed ahead of unpinned ones. add reads the whole list, inserts the new
 * record, trims the list and writes it back. load and save can also be called directly to edit the
 * list. All three methods synchronize on the class, so an add cannot interleave with another call
 * to these methods.
 */
package cc.welbetix.xpclock;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationHistory {
    static final String PREF = "xpclock_notifications";
    static final String KEY = "records";

    static final class Record {
        long id;
        long at;
        String type;
        String sourceId;
        String title;
        long durationMs;
        boolean pinned;

        Record(long id, long at, String type, String sourceId, String title, long durationMs) {
            this.id = id;
            this.at = at;
            this.type = type;
            this.sourceId = sourceId;
            this.title = title;
            this.durationMs = durationMs;
        }
    }

    /**
     * A missing key yields an empty list; a malformed entry ends parsing, so only the entries
     * before it are returned. The stable sort moves pinned records first and keeps the stored
     * order within each group.
     */
    static synchronized ArrayList<Record> load(Context context) {
        ArrayList<Record> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Record record = new Record(object.getLong("id"), object.getLong("at"),
                        object.getString("type"), object.getString("source"),
                        object.getString("title"), object.optLong("duration", 0L));
                record.pinned = object.optBoolean("pinned", false);
                records.add(record);
            }
        } catch (Exception ignored) {
        }
        records.sort((first, second) -> Boolean.compare(second.pinned, first.pinned));
        return records;
    }

    static synchronized void add(Context context, String type, String source, String title) {
        add(context, type, source, title, 0L);
    }

    static synchronized void add(Context context, String type, String source, String title,
                                 long durationMs) {
        ArrayList<Record> records = load(context);
        long now = System.currentTimeMillis();
        // Skip a duplicate of the same event recorded within the last five seconds.
        for (Record record : records) {
            // For example, two adds with the same type and source 3 seconds apart keep only the
            // first.
            if (record.type.equals(type) && record.sourceId.equals(source)
                    && now - record.at < 5_000L) return;
        }
        // The new record goes right after the pinned block, as the newest unpinned entry, and its
        // creation time doubles as its id; past 200 entries, the last ones are dropped.
        int insertAt = 0;
        while (insertAt < records.size() && records.get(insertAt).pinned) insertAt++;
        records.add(insertAt, new Record(now, now, type, source, title, durationMs));
        while (records.size() > 200) records.remove(records.size() - 1);
        save(context, records);
    }

    static synchronized void save(Context context, ArrayList<Record> records) {
        JSONArray array = new JSONArray();
        try {
            for (Record record : records) {
                JSONObject object = new JSONObject();
                object.put("id", record.id);
                object.put("at", record.at);
                object.put("type", record.type);
                object.put("source", record.sourceId);
                object.put("title", record.title);
                object.put("duration", record.durationMs);
                object.put("pinned", record.pinned);
                array.put(object);
            }
        } catch (Exception ignored) {
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY, array.toString()).apply();
    }

    private NotificationHistory() {}
}
