package cc.welbetix.xpclock;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {
    Context context = RuntimeEnvironment.getApplication();

    static TimerItem t(String name, long ms, boolean pinned, String category) {
        TimerItem t = new TimerItem(name.hashCode(), name, ms, true, true, ""); t.pinned = pinned; t.category = category; return t;
    }
    static String names(List<TimerItem> items) { StringBuilder b = new StringBuilder(); for (TimerItem t : items) b.append(t.name).append(' '); return b.toString().trim(); }

    @Test public void timerOrder() {
        ArrayList<TimerItem> list = new ArrayList<>(Arrays.asList(t("P300", 300, true, "main"), t("preset", 10, false, "preset"),
                t("m200", 200, false, "main"), t("P100", 100, true, "main"), t("archive", 5, false, "archive"), t("m50", 50, false, "main"), t("m60", 50, false, "main")));
        TimerOrder.sortByDuration(list);
        assertEquals("P300 preset P100 m50 archive m60 m200", names(list));
        TimerItem fresh = t("new", 999, false, "main");
        TimerOrder.addNewest(list, fresh); TimerOrder.addNewest(list, fresh);
        assertEquals("P300 preset P100 new m50 archive m60 m200", names(list));
        TimerOrder.togglePin(list, list.get(6));
        assertEquals("m60 P300 preset P100 new m50 archive m200", names(list));
        TimerOrder.togglePin(list, list.get(1));
        assertEquals("m60 preset P100 new m50 archive m200 P300", names(list));
        ArrayList<TimerItem> none = new ArrayList<>(Arrays.asList(t("a", 5, false, "main")));
        TimerOrder.addNewest(none, fresh);
        assertEquals("new a", names(none));
    }

    @Test public void runState() throws Exception {
        long now = System.currentTimeMillis();
        TimerItem t = new TimerItem(1, "Tea", 10_000, true, true, "");
        assertEquals(10_000, t.remaining()); assertFalse(t.running() || t.paused());
        t.endAtMs = now + 60_000;
        assertTrue(t.running()); assertFalse(t.paused()); assertTrue(t.remaining() > 50_000 && t.remaining() <= 60_000);
        t.endAtMs = 0; t.pausedRemainingMs = 4_000;
        assertTrue(t.paused()); assertEquals(4_000, t.remaining());
        t.endAtMs = now - 1; t.pausedRemainingMs = 0;
        assertFalse(t.running() || t.paused()); assertEquals(0, t.remaining());
        t.pinned = true; t.category = "archive"; t.alertMinutes = 10; t.soundUri = null;
        TimerItem back = TimerItem.from(t.json());
        assertEquals("1 Tea 10000 true archive 10 " + (now - 1) + " []", back.id + " " + back.name + " " + back.durationMs + " " + back.pinned + " " + back.category + " " + back.alertMinutes + " " + back.endAtMs + " [" + back.soundUri + "]");
        JSONObject legacy = new JSONObject("{\"id\":2,\"name\":\"Old\",\"duration\":5000,\"fiveMinutes\":true}");
        assertEquals(5, TimerItem.from(legacy).alertMinutes);
        assertEquals(0, TimerItem.from(legacy.put("fiveMinutes", false)).alertMinutes);
        assertEquals(5, TimerItem.from(legacy.put("alertMinutes", 7)).alertMinutes);
        context.getSharedPreferences("xpclock_data", 0).edit().putString("timers", "[" + t.json() + ",{\"id\":3}]").commit();
        assertEquals("Tea", names(TimerStore.load(context)));
    }

    @Test public void alertQueue() {
        AlertStore.add(context, 2); AlertStore.add(context, 0); AlertStore.add(context, 1); AlertStore.add(context, 2);
        assertEquals(Arrays.asList(2L, 0L, 1L), AlertStore.load(context));
        AlertStore.markPlayed(context, 1); AlertStore.markPlayed(context, 2);
        assertTrue(AlertStore.wasPlayed(context, 1)); assertFalse(AlertStore.wasPlayed(context, 0));
        AlertStore.remove(context, 1);
        assertEquals(Arrays.asList(2L, 0L), AlertStore.load(context)); assertFalse(AlertStore.wasPlayed(context, 1)); assertTrue(AlertStore.wasPlayed(context, 2));
        AlertStore.clear(context);
        assertTrue(AlertStore.load(context).isEmpty()); assertFalse(AlertStore.wasPlayed(context, 2));
        context.getSharedPreferences("xpclock_data", 0).edit().putString("active_alerts", "[4,5,\"x\",6]").commit();
        assertEquals(Arrays.asList(4L, 5L), AlertStore.load(context));
    }

    @Test public void alertDuration() {
        assertEquals("Once 1 minute 3 minutes 5 minutes 10 minutes 5 minutes",
                AlertDuration.label(0) + " " + AlertDuration.label(1) + " " + AlertDuration.label(3) + " " + AlertDuration.label(5) + " " + AlertDuration.label(10) + " " + AlertDuration.label(7));
        assertEquals(4, AlertDuration.index(10)); assertEquals(3, AlertDuration.index(-3));
        assertEquals(0, AlertDuration.millis(0)); assertEquals(180_000, AlertDuration.millis(3)); assertEquals(300_000, AlertDuration.millis(42));
        assertEquals(10, AlertDuration.migrateTimer(10, true)); assertEquals(5, AlertDuration.migrateTimer(-1, true)); assertEquals(0, AlertDuration.migrateTimer(-1, false));
    }
}
