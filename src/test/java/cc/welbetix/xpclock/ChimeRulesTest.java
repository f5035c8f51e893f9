/*
 * Pins down the chime's timing rules with fixed dates in March 2026. ChimeTiming.active is tried
 * on day-of-week windows and ChimeTiming.next in aligned and interval modes. ChimeSelection's
 * keys, upcoming lists, skips and labels follow, then ChimeScheduler's interval setting, errors
 * and skipped occurrences. Windows are minutes from midnight, days a bit mask with Monday as bit
 * 0, and times are built with at and turned into ms. The last test works through SharedPreferences
 * and AlarmManager, so it checks the scheduler's stored keys rather than return values.
 */
package cc.welbetix.xpclock;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The rules the chime rests on: ChimeTiming, ChimeSelection, and ChimeScheduler's keys, skips and errors. */
@RunWith(RobolectricTestRunner.class)
public class ChimeRulesTest {
    static final ZoneId UTC = ZoneId.of("UTC"), NY = ZoneId.of("America/New_York");
    /**
     * 31 sets bits 0 to 4, Monday to Friday; 16 is bit 4, Friday; 127 is every day.
     */
    static final int WEEKDAYS = 31, FRIDAY = 16, ALL = 127;
    // 2026-03-02 is a Monday.
    static ZonedDateTime at(ZoneId z, int day, int h, int m) { return LocalDateTime.of(2026, 3, day, h, m).atZone(z); }
    static long ms(ZonedDateTime t) { return t.toInstant().toEpochMilli(); }
    /**
     * Aligned mode, true with anchor 0, since aligned times count from midnight.
     */
    static long aligned(int seconds, int start, int end, int days, ZonedDateTime after) { return ChimeTiming.next(seconds, start, end, days, true, 0, after); }

    @Test public void activeWindowsAreInclusiveRunPastMidnightAndFollowTheStartDay() {
        // 480 to 1320 is 08:00 to 22:00; both ends count, and one minute past the end does not.
        assertTrue(ChimeTiming.active(480, 1320, WEEKDAYS, at(UTC, 2, 8, 0)));
        assertTrue(ChimeTiming.active(480, 1320, WEEKDAYS, at(UTC, 2, 22, 0)));
        assertFalse(ChimeTiming.active(480, 1320, WEEKDAYS, at(UTC, 2, 22, 1)));
        assertFalse(ChimeTiming.active(480, 1320, WEEKDAYS, at(UTC, 7, 12, 0)));     // Saturday
        // An end before the start runs past midnight and belongs to the start day: Friday 22:00 to
        // Saturday 02:00.
        assertTrue(ChimeTiming.active(1320, 120, FRIDAY, at(UTC, 7, 1, 0)));        // Friday's night, on Saturday
        assertFalse(ChimeTiming.active(1320, 120, FRIDAY, at(UTC, 6, 1, 0)));       // Thursday's night
        assertFalse(ChimeTiming.active(1320, 120, FRIDAY, at(UTC, 7, 23, 0)));
        assertTrue(ChimeTiming.active(0, 0, ALL, at(UTC, 4, 13, 37)));              // equal ends: all day
        // An end of 1440 is out of range, so even 09:00, inside 08:00 to 24:00, is not active.
        assertFalse(ChimeTiming.active(480, 1440, ALL, at(UTC, 2, 9, 0)));
    }

    @Test public void alignedTimesCountFromMidnightInsideTheWindowAndSkipDstGaps() {
        // Fifteen-minute steps from midnight: after 08:07 the next is 08:15.
        assertEquals(ms(at(UTC, 2, 8, 15)), aligned(900, 480, 1320, WEEKDAYS, at(UTC, 2, 8, 7)));
        assertEquals(ms(at(UTC, 2, 8, 30)), aligned(900, 480, 1320, WEEKDAYS, at(UTC, 2, 8, 15)));  // strictly after
        assertEquals(ms(at(UTC, 2, 8, 0)), aligned(900, 480, 1320, WEEKDAYS, at(UTC, 2, 6, 0)));
        // 90-minute steps from midnight fall at 07:30, 09:00 and so on. The window starts at 500,
        // 08:20, so 09:00 is the first inside.
        assertEquals(ms(at(UTC, 2, 9, 0)), aligned(5400, 500, 1320, WEEKDAYS, at(UTC, 2, 6, 0)));   // 07:30 is before 08:20
        assertEquals(ms(at(UTC, 6, 22, 0)), aligned(900, 480, 1320, WEEKDAYS, at(UTC, 6, 21, 50))); // end inclusive
        assertEquals(ms(at(UTC, 9, 8, 0)), aligned(900, 480, 1320, WEEKDAYS, at(UTC, 6, 22, 0)));   // Fri -> Mon
        // At 01:10 Saturday, inside Friday's night, the next step is 01:15. From 02:00, since the
        // next must be strictly after, the next window is Friday the 13th at 22:00.
        assertEquals(ms(at(UTC, 7, 1, 15)), aligned(900, 1320, 120, FRIDAY, at(UTC, 7, 1, 10)));    // overnight
        assertEquals(ms(at(UTC, 13, 22, 0)), aligned(900, 1320, 120, FRIDAY, at(UTC, 7, 2, 0)));
        // 2026-03-08 New York: 02:00 to 03:00 does not exist, so 02:00 and 02:30 are skipped.
        assertEquals(ms(at(NY, 8, 3, 0)), aligned(1800, 60, 240, ALL, at(NY, 8, 1, 45)));
        // Each set breaks one input: zero seconds, over a day, a negative start, an end of 1440,
        // days past seven bits; every one gives -1.
        for (int[] bad : new int[][]{{0, 480, 1320, ALL}, {86401, 480, 1320, ALL}, {900, -1, 1320, ALL}, {900, 480, 1440, ALL}, {900, 480, 1320, 128}})
            assertEquals(-1, aligned(bad[0], bad[1], bad[2], bad[3], at(UTC, 2, 9, 0)));
    }

    @Test public void intervalTimesCountFromTheAnchorAndOnlyTheFirstTickInAWindowCounts() {
        long anchor = ms(at(UTC, 2, 8, 20));
        // Interval ticks count from the 08:20 anchor, so the next after it is 15 minutes on,
        // 08:35.
        assertEquals(anchor + 900_000, ChimeTiming.next(900, 480, 1320, WEEKDAYS, false, anchor, at(UTC, 2, 8, 20)));  // never the anchor
        // From 21:50 the hourly ticks 22:20 through 07:20 all fall outside the window, so the next
        // is Tuesday's 08:20.
        assertEquals(ms(at(UTC, 3, 8, 20)), ChimeTiming.next(3600, 480, 1320, WEEKDAYS, false, anchor, at(UTC, 2, 21, 50)));
        // Hourly ticks at :20 never fall inside 08:00 to 08:10.
        assertEquals(-1, ChimeTiming.next(3600, 480, 490, ALL, false, anchor, at(UTC, 2, 9, 0)));
    }

    @Test public void selectionKeysUpcomingSkipsAndLabels() {
        // Aligned keys hold the exact instant, interval keys the tick count from the anchor.
        // 180000 ms in 60 s steps is 3, and with anchor 40, (180000 - 40) / 60000 is just under 3
        // yet still keys as 3.
        assertEquals("a:123", ChimeSelection.key(true, 0, 60, 123));
        assertEquals("i:3", ChimeSelection.key(false, 0, 60, 180_000));
        assertEquals("i:3", ChimeSelection.key(false, 40, 60, 180_000));  // a slightly shifted anchor keeps the key
        // upcoming follows the step from 10 until the count is reached, a step gives -1 (11, 12),
        // or a step does not move forward (11 stays 11).
        assertEquals(Arrays.asList(11L, 12L, 13L), ChimeSelection.upcoming(10, 3, v -> v + 1));
        assertEquals(Arrays.asList(11L, 12L), ChimeSelection.upcoming(10, 12, v -> v < 12 ? v + 1 : -1));
        assertEquals(Arrays.asList(11L), ChimeSelection.upcoming(10, 12, v -> v < 11 ? v + 1 : v));
        Set<String> skipped = new HashSet<>(Arrays.asList("k2", "k3"));
        // nextAllowed steps over k2 and k3 to 4, and gives -1 when the steps run out first.
        assertEquals(4, ChimeSelection.nextAllowed(1, v -> v + 1, v -> "k" + v, skipped));
        assertEquals(-1, ChimeSelection.nextAllowed(1, v -> v < 3 ? v + 1 : -1, v -> "k" + v, skipped));
        ZonedDateTime t = ZonedDateTime.of(2026, 3, 2, 9, 5, 7, 0, UTC);
        // Label precision follows the step: hours for 7200 s, minutes for 900, seconds for 45.
        assertEquals("09", ChimeSelection.label(7200, t));
        assertEquals("09:05", ChimeSelection.label(900, t));
        assertEquals("09:05:07", ChimeSelection.label(45, t));
    }

    @Test public void schedulerIntervalKeysSkipsPruningAndErrors() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences(ChimeScheduler.PREF, Context.MODE_PRIVATE);
        // The default is 3600 s. interval, in minutes, turns 15 into 900; interval_seconds wins
        // over it, and 0 is raised to 1.
        assertEquals(3600, ChimeScheduler.seconds(p));
        p.edit().putInt("interval", 15).commit();
        assertEquals(900, ChimeScheduler.seconds(p));
        p.edit().putInt("interval_seconds", 0).commit();
        assertEquals(1, ChimeScheduler.seconds(p));
        // Interval mode every two hours, all day since start equals end, on every day.
        p.edit().putInt("interval_seconds", 7200).putBoolean("aligned", false).putInt("start", 0).putInt("end", 0).putInt("days", ALL).commit();

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without exact-alarm permission, start records this error and stores no next_at.
        ChimeScheduler.start(c);
        assertEquals("Allow alarms & reminders to start chime", p.getString("schedule_error", null));
        assertFalse(p.contains("next_at"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With permission, reconcile arms the first tick, two hours after the anchor, and clears
        // the error.
        ChimeScheduler.reconcile(c);
        assertEquals(p.getLong("anchor_at", 0) + 7_200_000, p.getLong("next_at", 0));
        assertFalse(p.contains("schedule_error"));

        // Past ticks, keys of the other mode and unreadable keys are dropped; a future skip is stepped over.
        p.edit().putStringSet("skipped_occurrences", new HashSet<>(Arrays.asList("i:0", "i:1", "a:" + Long.MAX_VALUE, "i:x"))).commit();
        // i:0 is past and i:1 is the next tick. The a: key belongs to aligned mode and i:x does
        // not parse, so only i:1 stays and next_at moves to the second tick, four hours after the
        // anchor.
        ChimeScheduler.schedule(c);
        assertEquals(new HashSet<>(Arrays.asList("i:1")), ChimeScheduler.skipped(p));
        assertEquals(p.getLong("anchor_at", 0) + 14_400_000, p.getLong("next_at", 0));
        // The system's next alarm clock is the chime at next_at.
        assertEquals(p.getLong("next_at", 0), c.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
        // From now, upcoming lists twelve chimes.
        assertEquals(12, ChimeScheduler.upcoming(p, System.currentTimeMillis()).size());  // the skipped one still listed

        // A chime due within the last 5 s is left to its delivery, unless the zone changed.
        p.edit().putLong("next_at", System.currentTimeMillis() - 1000).putString("schedule_token", "t").commit();
        ChimeScheduler.reconcile(c);
        assertEquals("t", p.getString("schedule_token", ""));
        p.edit().putString("scheduled_zone", "Europe/Paris".equals(ZoneId.systemDefault().getId()) ? "UTC" : "Europe/Paris").commit();
        ChimeScheduler.reconcile(c);
        assertNotEquals("t", p.getString("schedule_token", "t"));

        // Days 0 leave no active time: the error is stored, and no alarm clock stays set.
        p.edit().putInt("days", 0).commit();
        ChimeScheduler.schedule(c);
        assertEquals("No active time: check days and hours", p.getString("schedule_error", null));
        assertNull(c.getSystemService(AlarmManager.class).getNextAlarmClock());
    }
}
