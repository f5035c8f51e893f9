/*
 * Checks the alarm rules one by one against fixed inputs. ClockAlarmScheduler.next is tried on day
 * masks, zones and one-time dates, and schedule on snooze, switching off and exact-alarm
 * permission. The clock-change broadcast, ClockAlarmStore's handling of an unreadable entry, and
 * ClockAlarmService's timeouts, zero snooze and mute follow. Times are built from ISO instants
 * through utc, with WEDNESDAY_NOON as the usual now, and armed entries are read through the
 * AlarmManager shadow with helpers imported from the other alarm tests.
 */
package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.AlarmRingTest.armedAt;
import static cc.welbetix.xpclock.AlarmTabTest.armed;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The rules under the Alarm tab and a ringing alarm: next ring, arming, the store's read checks, the ringing service. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Day bit 2, Wednesday, is today at this instant, as the 13:00 case below shows.
     */
    static final long WEDNESDAY_NOON = utc("2026-12-16T12:00:00Z");

    static long utc(String instant) { return Instant.parse(instant).toEpochMilli(); }
    /**
     * Leaves nextAt, snoozeAt, date and lastDate at their defaults; fixed is set so the given zone
     * is the one used.
     */
    static ClockAlarm alarm(String id, String zone, int hour, int minute, int days) {
        ClockAlarm a = new ClockAlarm();
        a.id = a.name = id;
        a.zone = zone;
        a.fixed = true;
        a.hour = hour;
        a.minute = minute;
        a.days = days;
        return a;
    }

    @Test public void nextRingFollowsDaysZoneAndDate() {
        // days: bit 0 Monday .. bit 6 Sunday; today's time must still be ahead, else next week.
        assertEquals(utc("2026-12-21T07:00:00Z"), ClockAlarmScheduler.next(alarm("a", "UTC", 7, 0, 1), WEDNESDAY_NOON));
        // Mask 1 is Monday alone, so from Wednesday noon the next ring is the 21st; 1 << 6 is
        // Sunday, the 20th.
        assertEquals(utc("2026-12-20T07:00:00Z"), ClockAlarmScheduler.next(alarm("a", "UTC", 7, 0, 1 << 6), WEDNESDAY_NOON));
        // At 13:00 Wednesday is still ahead of noon, so the alarm rings the same day.
        assertEquals(utc("2026-12-16T13:00:00Z"), ClockAlarmScheduler.next(alarm("a", "UTC", 13, 0, 1 << 2), WEDNESDAY_NOON));
        // At 12:00 the ring equals now and is not ahead, so it moves a week on, to the 23rd.
        assertEquals(utc("2026-12-23T12:00:00Z"), ClockAlarmScheduler.next(alarm("a", "UTC", 12, 0, 1 << 2), WEDNESDAY_NOON));
        // A fixed zone rings on its own clock; otherwise on the device's, whatever zone is stored.
        ClockAlarm tokyo = alarm("a", "Asia/Tokyo", 8, 0, 127);
        // Tokyo is UTC+9 without DST, so 08:00 on the 17th there is 23:00 UTC on the 16th.
        assertEquals(utc("2026-12-16T23:00:00Z"), ClockAlarmScheduler.next(tokyo, WEDNESDAY_NOON));
        // The default zone is changed and put back in finally, so other tests keep the device
        // zone.
        TimeZone device = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            tokyo.fixed = false;
            // Not fixed, 08:00 is read on the New York clock, UTC-5 in December: 08:00 on the 16th
            // is 13:00 UTC, still after noon.
            assertEquals(utc("2026-12-16T13:00:00Z"), ClockAlarmScheduler.next(tokyo, WEDNESDAY_NOON));
        } finally { TimeZone.setDefault(device); }
        // One-time: on its date until that has passed; with no date, until it has rung.
        ClockAlarm once = alarm("a", "UTC", 9, 30, 0);
        // 2026-12-25 09:30 UTC lies ahead of now, so the dated alarm rings then.
        once.date = "2026-12-25";
        assertEquals(utc("2026-12-25T09:30:00Z"), ClockAlarmScheduler.next(once, WEDNESDAY_NOON));
        // At exactly its ring time the dated alarm has nothing left, so next gives 0.
        assertEquals(0, ClockAlarmScheduler.next(once, utc("2026-12-25T09:30:00Z")));
        once.date = "";
        // With no date it rings at the next 09:30, tomorrow the 17th, since today's has passed.
        assertEquals(utc("2026-12-17T09:30:00Z"), ClockAlarmScheduler.next(once, WEDNESDAY_NOON));
        once.lastDate = "2026-12-17";
        // lastDate marks the day it rang, so after ringing on the 17th there is no next ring.
        assertEquals(0, ClockAlarmScheduler.next(once, WEDNESDAY_NOON));
    }

    @Test public void armingPrefersSnoozeAndSkipsOffOrNotAllowedAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // snoozeAt is five minutes ahead and takes the place of the day rule: nextAt and the armed
        // trigger both equal it.
        long snooze = System.currentTimeMillis() + 300_000;
        ClockAlarm a = alarm("a", "UTC", 7, 0, 127);
        a.snoozeAt = snooze;
        ClockAlarmScheduler.schedule(app, a);
        assertEquals(snooze, a.nextAt);
        assertEquals(snooze, armedAt(app, "a"));
        a.enabled = false;
        ClockAlarmScheduler.schedule(app, a);
        // Switching off clears nextAt and removes the armed entry.
        assertEquals(0, a.nextAt);
        assertTrue(armed(app).isEmpty());
        a.enabled = true;
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ClockAlarmScheduler.schedule(app, a);
        // Without exact-alarm permission nothing is armed, even when the alarm is switched on.
        assertEquals(0, a.nextAt);
        assertTrue(armed(app).isEmpty());
        // A clock change only re-arms: an alarm whose time has passed does not ring.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ClockAlarm due = alarm("due", "UTC", 7, 0, 127);
        // nextAt one minute in the past, as if a clock change had stepped over it.
        due.nextAt = System.currentTimeMillis() - 60_000;
        ClockAlarmStore.save(app, List.of(due));
        // ACTION_TIME_CHANGED, limited to the app's package, reaches its receiver. The overdue
        // alarm is left inactive and moved to its next future ring, and no ringing service is
        // started.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        due = ClockAlarmStore.load(app).get(0);
        assertFalse(due.active);
        assertTrue(due.nextAt > System.currentTimeMillis());
        assertEquals(due.nextAt, armedAt(app, "due"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void storeStopsAtAnUnreadableEntryKeepingEarlierAlarmsAndACopy() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(ClockAlarmStore.PREF, 0);
        // write gives the JSON of a valid alarm with days 31, Monday to Friday. Each copy breaks
        // one field: no hour, an unknown zone, minute 60, days 128 past the seven bits, and
        // negative days.
        String good = ClockAlarmStore.write(alarm("a", "UTC", 7, 0, 31)).toString();
        JSONObject noHour = new JSONObject(good), badZone = new JSONObject(good), badMinute = new JSONObject(good), days = new JSONObject(good), negative = new JSONObject(good);
        noHour.remove("hour");
        badZone.put("zone", "Mars/Base");
        badMinute.put("minute", 60);
        days.put("days", 128);
        negative.put("days", -1);
        for (JSONObject bad : List.of(noHour, badZone, badMinute, days, negative)) {
            // The bad entry sits between two good ones. load keeps only the first, so reading
            // stops at the bad entry, and the raw text lands in recovery_copy, which is cleared
            // before each case.
            String raw = "[" + good + "," + bad + "," + good + "]";
            prefs.edit().putString("items", raw).remove("recovery_copy").commit();
            assertEquals(bad.toString(), 1, ClockAlarmStore.load(app).size());
            assertEquals(raw, prefs.getString("recovery_copy", null));
        }
    }

    @Test public void serviceTimesOutMutesAndTreatsZeroSnoozeAsStop() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every alarm has been ringing for six minutes.
        long sixMinutesAgo = System.currentTimeMillis() - 360_000;
        // Two hours past the current UTC hour, so each daily ring lies one to two hours ahead of
        // now.
        int hour = (Instant.now().atZone(java.time.ZoneOffset.UTC).getHour() + 2) % 24;
        // Timeouts: silent 5 minutes, "Once" 10 minutes, otherwise the alert duration.
        ClockAlarm silent = alarm("silent", "UTC", hour, 0, 127), five = alarm("five", "UTC", hour, 0, 127),
                once = alarm("once", "UTC", hour, 0, 127), ten = alarm("ten", "UTC", hour, 0, 127);
        // Six minutes pass the five-minute limit of silent, and five times out too at its default
        // alert length. once, with alertMinutes 0, and ten, with 10, are still inside ten minutes.
        silent.audible = silent.vibrate = false;
        once.alertMinutes = 0;
        // A zero snooze length takes Snooze off the notification.
        once.snoozeMinutes = 0;
        ten.alertMinutes = 10;
        for (ClockAlarm a : List.of(silent, five, once, ten)) { a.active = true; a.activeAt = sixMinutesAgo; a.status = "Ringing"; }
        ClockAlarmStore.save(app, List.of(silent, five, once, ten));
        ClockAlarmService service = Robolectric.buildService(ClockAlarmService.class,
                new Intent(app, ClockAlarmService.class).setAction(ClockAlarmService.REFRESH)).create().startCommand(0, 1).get();
        List<ClockAlarm> alarms = ClockAlarmStore.load(app);
        assertEquals("Missed: ringing timed out", alarms.get(0).status);
        assertEquals("Missed: ringing timed out", alarms.get(1).status);
        assertFalse(alarms.get(0).active || alarms.get(1).active);
        assertTrue(alarms.get(2).active && alarms.get(3).active);
        // With no snooze length the notification offers no Snooze, and Snooze acts as Stop.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ClockAlarmService.NOTIFICATION);
        // once is the first alarm still ringing, and its notification has two actions since Snooze
        // is left out.
        assertEquals("once", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.actions.length);
        // Snooze on once acts as Stop: Dismissed, no snoozeAt. nextAt is the daily ring on the
        // hour two hours ahead, so at least an hour away and past the 3000000 ms, 50 minutes,
        // bound.
        service.onStartCommand(new Intent(app, ClockAlarmService.class).setAction(ClockAlarmService.SNOOZE).putExtra("id", "once"), 0, 2);
        once = ClockAlarmStore.find(ClockAlarmStore.load(app), "once");
        assertFalse(once.active);
        assertEquals("Dismissed", once.status);
        assertEquals(0, once.snoozeAt);
        assertTrue(once.nextAt > System.currentTimeMillis() + 3_000_000);
        // Mute silences but keeps the alarm ringing, with its notification.
        service.onStartCommand(new Intent(app, ClockAlarmService.class).setAction(ClockAlarmService.MUTE).putExtra("id", "ten"), 0, 3);
        // Mute keeps ten active as Silenced, the service running and ten's notification posted.
        ten = ClockAlarmStore.find(ClockAlarmStore.load(app), "ten");
        assertTrue(ten.active);
        assertEquals("Silenced", ten.status);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("ten", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ClockAlarmService.NOTIFICATION).extras.getString(Notification.EXTRA_TITLE));
    }
}
