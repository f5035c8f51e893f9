package cc.welbetix.xpclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;

// Arms each clock alarm's next ring with AlarmManager, one PendingIntent per alarm id.
final class ClockAlarmScheduler {
    static final String ACTION = "cc.welbetix.xpclock.CLOCK_ALARM";
    static final String CHANGED = "cc.welbetix.xpclock.CLOCK_ALARMS_CHANGED";

    /**
     * From API 31, exact alarms need the user's permission.
     */
    static boolean ready(Context c) {
        return Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    // The data URI keeps each alarm's PendingIntent distinct; extras do not take part in matching.
    private static Intent broadcast(Context c, String id) {
        return new Intent(c, ClockAlarmReceiver.class).setAction(ACTION).setData(Uri.parse("xpclock://alarm/" + id));
    }

    static ZoneId zone(ClockAlarm alarm) { return alarm.fixed ? ZoneId.of(alarm.zone) : ZoneId.systemDefault(); }

    /**
     * The first hour:minute after now on one of the alarm's days. A one-time alarm (no days) rings
     * on its date, or with no date at the next hour:minute until it has rung. 0 means none.
     */
    static long next(ClockAlarm alarm, long now) {
        ZoneId zone = zone(alarm);
        LocalTime time = LocalTime.of(alarm.hour, alarm.minute);
        if (alarm.days == 0 && !alarm.date.isEmpty()) {
            long at = LocalDate.parse(alarm.date).atTime(time).atZone(zone).toInstant().toEpochMilli();
            return at > now ? at : 0;
        }
        if (alarm.days == 0 && !alarm.lastDate.isEmpty()) return 0;
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        // Eight days reach the same weekday next week when today's time has passed.
        for (int i = 0; i < 8; i++) {
            LocalDate day = today.plusDays(i);
            long at = day.atTime(time).atZone(zone).toInstant().toEpochMilli();
            if (at > now && (alarm.days == 0 || (alarm.days & (1 << (day.getDayOfWeek().getValue() - 1))) != 0)) return at;
        }
        return 0;
    }

    /**
     * Replaces the alarm's armed ring with its snooze, or else its next time, and stores that in
     * nextAt (0 when nothing is armed). The caller saves the alarm.
     */
    static void schedule(Context c, ClockAlarm alarm) {
        AlarmManager manager = c.getSystemService(AlarmManager.class);
        PendingIntent old = PendingIntent.getBroadcast(c, 0, broadcast(c, alarm.id), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (old != null) manager.cancel(old);
        alarm.nextAt = !alarm.enabled || !ready(c) ? 0 : alarm.snoozeAt > 0 ? alarm.snoozeAt : next(alarm, System.currentTimeMillis());
        if (alarm.nextAt == 0) return;
        PendingIntent ring = PendingIntent.getBroadcast(c, 0, broadcast(c, alarm.id).putExtra("id", alarm.id).putExtra("at", alarm.nextAt),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent show = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class).putExtra("page", 0)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An alarm clock is exact and allowed while idle.
        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm.nextAt, show), ring);
    }

    static void changed(Context c) {
        c.sendBroadcast(new Intent(CHANGED).setPackage(c.getPackageName()));
    }

    /**
     * Re-arms every alarm. With ring, alarms whose armed time has come start ringing first, and
     * ClockAlarmService is started to sound them; with open, it may also open the ringing screen.
     */
    static void reconcile(Context c, boolean ring, boolean open) {
        ArrayList<ClockAlarm> alarms = ClockAlarmStore.load(c);
        long now = System.currentTimeMillis();
        boolean rang = false;
        for (ClockAlarm alarm : alarms) {
            if (ring && alarm.enabled && alarm.nextAt > 0 && alarm.nextAt <= now) {
                alarm.active = true;
                alarm.activeAt = now;
                alarm.status = "Ringing";
                alarm.lastDate = Instant.ofEpochMilli(now).atZone(zone(alarm)).toLocalDate().toString();
                // A snooze rings once; the next ring is the regular one.
                alarm.snoozeAt = 0;
                alarm.snoozeElapsed = 0;
                rang = true;
            }
            schedule(c, alarm);
        }
        ClockAlarmStore.save(c, alarms);
        changed(c);
        // Any action but REFRESH only refreshes, without opening the screen.
        if (rang) ContextCompat.startForegroundService(c, new Intent(c, ClockAlarmService.class)
                .setAction(open ? ClockAlarmService.REFRESH : null));
    }

    private ClockAlarmScheduler() {}
}
