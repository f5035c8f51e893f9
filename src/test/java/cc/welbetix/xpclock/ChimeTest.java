/*
 * Robolectric tests that drive the chime feature end to end. They cover the Chime page in
 * MainActivity, ChimeScheduler.start, ChimePulseService for intervals under a minute, deliveries
 * through ChimeReceiver, and reschedules triggered by system broadcasts. setUp puts every
 * permission the app asks for in place and writes an every-day, all-day window into the
 * scheduler's preference file, so each test starts from the same state. Results are read back from
 * those preferences (enabled, anchor_at, next_at, schedule_token, delivered_count) and from the
 * shadowed AlarmManager and NotificationManager.
 */
package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.Views.all;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The chime through the app as it is joined: the Chime page, its scheduling, delivery and rescheduling. */
@RunWith(RobolectricTestRunner.class)
public class ChimeTest {
    /**
     * Filled by setUp before each test; p is the preference file named by ChimeScheduler.PREF, so
     * the test both seeds and inspects the scheduler's state through it.
     */
    Application app; SharedPreferences p; AlarmManager am; NotificationManager nm;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the permission setup as finished and grants the battery-optimisation exemption and
        // exact alarms, so the tests run with these permissions already in place.
        app.getSharedPreferences("permission_setup", Context.MODE_PRIVATE).edit().putBoolean("complete_v1", true).commit();
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        p = app.getSharedPreferences(ChimeScheduler.PREF, Context.MODE_PRIVATE);
        // Every day, all day (an end at its start runs 24 h), so nothing hangs on the real time of day.
        p.edit().putInt("start", 0).putInt("end", 0).putInt("days", 127).commit();
        am = app.getSystemService(AlarmManager.class); nm = app.getSystemService(NotificationManager.class);
    }

    /**
     * Reads the posted title from the notification's extras; null when no title was set.
     */
    static CharSequence title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE); }

    @Test public void pageRefusesBadSettingsThenEnablesListsTwelveSkipsOneAndStops() {
        // The page extra 5 opens the Chime page directly.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", 5)).setup().get();
        assertEquals("Chime", a.title.getText().toString());
        Switch on = all(a.content, Switch.class).get(0);
        Button save = null; for (Button b : all(a.content, Button.class)) if ("Save chime".contentEquals(b.getText())) save = b;
        // Day toggles are the ones with a one-letter label, which keeps them apart from the
        // schedule chips found later by their content description.
        List<ToggleButton> days = new ArrayList<>(); for (ToggleButton t : all(a.content, ToggleButton.class)) if (t.getText().length() == 1) days.add(t);
        assertEquals(7, days.size());
        // days is 127, so all seven bits are set and every toggle starts on; one click each turns
        // every day off, which the switch must then refuse.
        for (ToggleButton d : days) d.performClick();
        on.performClick();
        assertEquals("Select at least one active day", ShadowToast.getTextOfLatestToast());
        assertFalse(on.isChecked()); assertFalse(p.getBoolean("enabled", false));
        // Turns all seven days back on before the interval checks.
        for (ToggleButton d : days) d.performClick();
        all(a.content, Spinner.class).get(0).setSelection(1);  // Interval from Start
        ShadowLooper.idleMainLooper();
        List<NumberPicker> hms = all(a.content, NumberPicker.class);
        // Zeroes every picker (hours, minutes, seconds) so Save sees an interval of zero.
        for (NumberPicker n : hms) n.setValue(0);
        save.performClick();
        assertEquals("Enter an interval longer than zero", ShadowToast.getTextOfLatestToast());
        assertFalse(p.contains("interval_seconds"));
        // Two in the first picker gives the two-hour interval that the status title later shows as
        // "2 h".
        hms.get(0).setValue(2);

        on.performClick();
        assertTrue(p.getBoolean("enabled", false));
        // 7,200,000 ms is 2 h × 3,600,000 ms.
        long hour2 = 7_200_000;  // the anchor is re-derived on each schedule, so it is read afresh
        // The first alarm lands exactly one interval after the anchor.
        assertEquals(p.getLong("anchor_at", 0) + hour2, am.getNextAlarmClock().getTriggerTime());
        Notification status = shadowOf(nm).getNotification(ChimeScheduler.STATUS_ID);
        assertEquals("Chime is active · 2 h", title(status));
        assertEquals("Next: " + Instant.ofEpochMilli(p.getLong("next_at", 0)).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE HH:mm:ss", Locale.US))
                + " · Interval from Start", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);  // the page's one-second tick
        List<ToggleButton> chips = new ArrayList<>(); for (ToggleButton t : all(a.content, ToggleButton.class)) if (t.getContentDescription() != null) chips.add(t);
        // Twelve upcoming chimes are listed once the tick has run.
        assertEquals(12, chips.size());
        DateTimeFormatter f = DateTimeFormatter.ofPattern("EEE, MMM d HH:mm:ss", Locale.US);
        // Chip i is labelled anchor + (i + 1) × 2 h: chip 0 at anchor + 2 h, chip 11 at anchor +
        // 24 h.
        for (int i = 0; i < 12; i++)
            assertEquals(Instant.ofEpochMilli(p.getLong("anchor_at", 0) + (i + 1) * hour2).atZone(ZoneId.systemDefault()).format(f), chips.get(i).getContentDescription());
        chips.get(0).performClick();  // skip the first
        // Skipping the first chip stores the key "i:1", and the alarm moves on to the second slot
        // at anchor + 4 h, with next_at kept equal to it.
        assertTrue(ChimeScheduler.skipped(p).contains("i:1"));
        assertEquals(p.getLong("anchor_at", 0) + 2 * hour2, am.getNextAlarmClock().getTriggerTime());
        assertEquals(am.getNextAlarmClock().getTriggerTime(), p.getLong("next_at", 0));

        // Switching off clears both the alarm clock and the status notification.
        on.performClick();
        assertEquals("Chime stopped", ShadowToast.getTextOfLatestToast());
        assertNull(am.getNextAlarmClock());
        assertNull(shadowOf(nm).getNotification(ChimeScheduler.STATUS_ID));
    }

    @Test public void aChimeWithinAMinuteGoesToThePulseServiceWhichDeliversIt() {
        // A 30-second interval is under a minute, so start hands the chime to the pulse service
        // instead of setting an alarm clock.
        p.edit().putBoolean("aligned", false).putInt("interval_seconds", 30).commit();
        ChimeScheduler.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChimePulseService.class.getName(), started.getComponent().getClassName());
        assertNull(am.getNextAlarmClock());
        org.robolectric.android.controller.ServiceController<ChimePulseService> sc = Robolectric.buildService(ChimePulseService.class, started);
        // Runs onCreate and then one start command with flags 0 and start id 1, as the system
        // would for the started intent.
        ChimePulseService service = sc.create().startCommand(0, 1).get();
        assertEquals("Chime is active", title(shadowOf(service).getLastForegroundNotification()));
        // 7301 is the id under which the delivered chime is posted in these tests; nothing is
        // there yet.
        assertNull(shadowOf(nm).getNotification(7301));
        // Make the pending chime due now (the real clock cannot be moved) and let the armed handler run.
        p.edit().putLong("next_at", System.currentTimeMillis() - 1000).commit();
        // Refreshes the service against the back-dated next_at, then advances the main looper by
        // one second so the armed handler fires.
        ChimePulseService.refresh(app);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, p.getLong("delivered_count", 0));
        assertEquals("Chime", title(shadowOf(nm).getNotification(7301)));
        // Ends the service so its handler does not outlive the test.
        sc.destroy();
    }

    /**
     * Sends one chime broadcast straight to ChimeReceiver and returns what it posted under id
     * 7301. Cancelling all notifications first means a null result shows that this broadcast
     * posted nothing, and idling the main looper lets the receiver finish before the check.
     */
    Notification deliver(long at, String token) {
        nm.cancelAll();
        app.sendBroadcast(new Intent(app, ChimeReceiver.class).setAction(ChimeScheduler.ACTION).putExtra("at", at).putExtra("token", token));
        ShadowLooper.idleMainLooper();
        return shadowOf(nm).getNotification(7301);
    }

    @Test public void receiverNotifiesADueChimeAndRefusesStaleOnes() {
        // One second in the past, so the chime is due but well within the lateness limit.
        long due = System.currentTimeMillis() - 1000;
        p.edit().putBoolean("enabled", true).putBoolean("aligned", false).putInt("interval_seconds", 7200).putLong("next_at", due).putString("schedule_token", "t").commit();
        // A token that differs from the stored schedule_token is ignored, and the stored token is
        // left as it was.
        assertNull(deliver(due, "older"));
        assertEquals("t", p.getString("schedule_token", ""));
        Notification n = deliver(due, "t");
        assertEquals("Chime", title(n));
        assertEquals("Periodic time reminder · Relaxation Morning", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the chime reopens the Chime page (page extra 5).
        assertEquals(5, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("page", 0));
        assertEquals(due, p.getLong("last_delivered_at", 0));
        // The next one is scheduled with a fresh token, so a repeat of this delivery is refused.
        assertTrue(p.getLong("next_at", 0) > System.currentTimeMillis());
        assertNull(deliver(due, "t"));
        // More than 5 minutes late: not chimed, the next one is scheduled instead.
        p.edit().putLong("next_at", due - 300_000).putString("schedule_token", "t").commit();
        // due − 300,000 ms is 301 s behind the clock, just over the five-minute limit.
        assertNull(deliver(due - 300_000, "t"));
        assertTrue(p.getLong("next_at", 0) > System.currentTimeMillis());
        // Only the first accepted delivery was counted; the refused and late ones add nothing.
        assertEquals(1, p.getLong("delivered_count", 0));
    }

    /**
     * Each of the five broadcasts must reschedule on its own, shown by a new schedule_token and an
     * alarm clock being set again.
     */
    @Test public void bootTimeZonePackageAndPermissionChangesReschedule() {
        p.edit().putBoolean("aligned", false).putInt("interval_seconds", 7200).commit();
        ChimeScheduler.start(app);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_MY_PACKAGE_REPLACED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED}) {
            String token = p.getString("schedule_token", "");
            // Removes the current alarm so that any alarm present afterwards can only have come
            // from the broadcast.
            am.cancel(shadowOf(am).getNextScheduledAlarm().operation);
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            // Falling back to the old token means a removed key also counts as unchanged and fails
            // the check.
            assertNotEquals(action, token, p.getString("schedule_token", token));
            assertNotNull(action, am.getNextAlarmClock());
        }
    }
}
