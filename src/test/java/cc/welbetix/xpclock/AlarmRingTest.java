/*
 * Drives one alarm delivery end to end under Robolectric. Two alarms are saved as armed an hour in
 * the past, and the receiver is sent the scheduler's action. The test then follows the service
 * that delivery starts, the notification it posts and the ringing screen it opens. The
 * notification's Stop and the screen's Snooze are fed back into that same service instance, and
 * each step checks the store, AlarmManager's armed entries and the tab's text. The helpers alarm
 * and armedAt are static so AlarmRulesTest can import them; shows, click, alarmTab and armed come
 * from AlarmTabTest.
 */
package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.AlarmTabTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** An alarm rings (ClockAlarmReceiver, ClockAlarmService, ClockAlarmRingingActivity). */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
    /**
     * The Robolectric application; every store, preference and system-service shadow below is
     * reached through it.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /** A UTC alarm armed for at (its own hour and minute). */
    static ClockAlarm alarm(String name, int days, long at) {
        // Pinned to UTC with fixed set, so the hour and minute taken from at's UTC clock name the
        // same instant. nextAt is preset to at rather than computed, so the stored alarm is due
        // exactly then; name doubles as id.
        ClockAlarm a = new ClockAlarm();
        a.id = a.name = name;
        a.zone = "UTC";
        a.fixed = true;
        a.days = days;
        a.nextAt = at;
        a.hour = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC).getHour();
        a.minute = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC).getMinute();
        return a;
    }
    /** When the alarm with this id is armed in AlarmManager, 0 if it is not. */
    static long armedAt(Context app, String id) {
        for (ShadowAlarmManager.ScheduledAlarm s : armed(app))
            if (shadowOf(s.operation).getSavedIntent().getDataString().equals("xpclock://alarm/" + id)) return s.triggerAtTime;
        return 0;
    }
    Notification ringing() {
        // Reads the notification posted under the service's NOTIFICATION id; the end of the test
        // expects null once nothing rings.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ClockAlarmService.NOTIFICATION);
    }

    @Test public void deliveryRingsThenStopAndSnooze() {
        // Without exact-alarm permission nothing is armed, as AlarmRulesTest shows with the same
        // flag set to false.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Clears the static flag so the service does not see a ringing screen as already visible.
        ClockAlarmRingingActivity.visible = false; // static, so another test's screen may have left it set
        app.getSharedPreferences("permission_setup", 0).edit().putBoolean("complete_v1", true).commit();
        // The tab's decor view is kept so later asserts can read its text after each store change.
        View tab = alarmTab(app).get().getWindow().getDecorView();
        // Two alarms armed for an hour ago (app code reads the real clock): one daily, one on that date only.
        long now = System.currentTimeMillis(), at = now - now % 60_000 - 3_600_000, day = 86_400_000L;
        // at is now rounded down to a whole minute, less one hour: now = 10:37:25.400 gives
        // 09:37:00.000, and day is one day in ms. The mask 127 sets all seven day bits, so Daily
        // repeats; 0 makes Once a one-time alarm, tied to at's UTC date on the next line.
        ClockAlarm daily = alarm("Daily", 127, at), once = alarm("Once", 0, at);
        once.date = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC).toLocalDate().toString();
        ClockAlarmStore.save(app, List.of(daily, once));
        // Sends the same explicit action the armed pending intents carry, so both due alarms are
        // delivered; idling the main looper lets the receiver run before the checks.
        app.sendBroadcast(new Intent(app, ClockAlarmReceiver.class).setAction(ClockAlarmScheduler.ACTION));
        ShadowLooper.idleMainLooper();

        // Both alarms, not just the first, end up active and Ringing, since both fell due at the
        // same minute.
        for (ClockAlarm a : ClockAlarmStore.load(app)) assertTrue(a.name, a.active && "Ringing".equals(a.status));
        assertTrue(shows(tab, "Ringing"));
        // The daily alarm is armed again for tomorrow, the one-time alarm is not.
        assertEquals(1, armed(app).size());
        ShadowAlarmManager.ScheduledAlarm next = armed(app).get(0);
        // UTC has no DST shift, so the daily alarm's next ring is exactly at + day.
        assertEquals(at + day, next.getAlarmClockInfo().getTriggerTime());
        // The pending intent targets the receiver explicitly, carrying the id both in the data URI
        // and as an extra, and the planned instant as at.
        Intent fire = shadowOf(next.operation).getSavedIntent();
        assertEquals(ClockAlarmScheduler.ACTION, fire.getAction());
        assertEquals(ClockAlarmReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals("xpclock://alarm/Daily", fire.getDataString());
        assertEquals("Daily", fire.getStringExtra("id"));
        assertEquals(at + day, fire.getLongExtra("at", 0));

        // Delivery starts the service with REFRESH. Robolectric does not run started services, so
        // that intent is replayed into a service built by hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ClockAlarmService.REFRESH, start.getAction());
        ClockAlarmService service = Robolectric.buildService(ClockAlarmService.class, start).create().startCommand(0, 1).get();
        Notification n = ringing();
        assertEquals("Daily", n.extras.getString(Notification.EXTRA_TITLE));
        // The order is Mute, Snooze, Stop; the Stop step below picks index 2 on the strength of
        // it.
        assertEquals(3, n.actions.length);
        assertEquals("Mute", n.actions[0].title.toString());
        assertEquals("Snooze 10 min", n.actions[1].title.toString());
        assertEquals("Stop", n.actions[2].title.toString());
        // Ringing also writes an Alarm entry under the alarm's name to the notification history.
        NotificationHistory.Record record = NotificationHistory.load(app).get(0);
        assertEquals("Alarm", record.type);
        assertEquals("Daily", record.title);

        // The app is open, so the service opens the ringing screen.
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the activity's class is checked; the screen is then built from that same intent so
        // it reads the ringing alarms itself.
        assertEquals(ClockAlarmRingingActivity.class.getName(), screenIntent.getComponent().getClassName());
        ActivityController<ClockAlarmRingingActivity> screen = Robolectric.buildActivity(ClockAlarmRingingActivity.class, screenIntent).setup();
        View root = screen.get().getWindow().getDecorView();
        assertTrue(shows(root, "2 ALARMS") && shows(root, "Daily") && shows(root, "Once"));

        // Stop from the notification: the daily alarm stays armed for tomorrow.
        service.onStartCommand(shadowOf(n.actions[2].actionIntent).getSavedIntent(), 0, 2);
        // The Stop action's saved intent went to onStartCommand with a new start id, 2; idling
        // lets the screen and tab catch up.
        ShadowLooper.idleMainLooper();
        ClockAlarm stopped = ClockAlarmStore.find(ClockAlarmStore.load(app), "Daily");
        assertFalse(stopped.active);
        assertEquals("Dismissed", stopped.status);
        // Stopping ends this ring only; Daily's repeat stays armed at at + day.
        assertEquals(at + day, armedAt(app, "Daily"));
        root = screen.get().getWindow().getDecorView();
        // With one alarm left, the header is the singular ALARM and Daily's row is gone, while the
        // notification moves on to Once.
        assertTrue(shows(root, "ALARM") && !shows(root, "Daily"));
        assertEquals("Once", ringing().extras.getString(Notification.EXTRA_TITLE));

        // Snooze on the screen: the one-time alarm is armed 10 minutes on.
        long before = System.currentTimeMillis();
        // before and the time read after the click bound snoozeAt, which must be 600000 ms, ten
        // minutes, past the moment the snooze was handled.
        click(root, "Snooze 10 min");
        // The screen's Snooze starts the service; that intent is passed on by hand with start id
        // 3.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 3);
        ShadowLooper.idleMainLooper();
        ClockAlarm snoozed = ClockAlarmStore.find(ClockAlarmStore.load(app), "Once");
        // A snoozed alarm is not active, yet the one-time alarm is armed again at snoozeAt even
        // though its date has passed.
        assertFalse(snoozed.active);
        assertEquals("Snoozed", snoozed.status);
        assertTrue(snoozed.snoozeAt >= before + 600_000 && snoozed.snoozeAt <= System.currentTimeMillis() + 600_000);
        assertEquals(snoozed.snoozeAt, armedAt(app, "Once"));
        assertTrue(shows(tab, "Snoozed until"));
        // Nothing rings any more: the screen closes and the service stops.
        assertTrue(screen.get().isFinishing());
        // With no alarm active, the screen finishes, the service stops itself and the notification
        // is gone.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ringing());
    }
}
