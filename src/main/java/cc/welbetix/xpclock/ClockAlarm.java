package cc.welbetix.xpclock;

// One in-app clock alarm. The defaults match those ClockAlarmStore.read gives a missing field.
final class ClockAlarm {
    String id, name, zone;
    // date is a one-time alarm's ISO day (yyyy-MM-dd) or empty; lastDate is the ISO day it last
    // rang, empty if never.
    String date = "", sound = "morning", lastDate = "", status = "";
    // days: bit 0 is Monday through bit 6 Sunday; 0 means a one-time alarm.
    int alertMinutes = 5, hour, minute, days, snoozeMinutes = 10;
    boolean fixed, enabled = true, vibrate = true, audible = true, active;
    // Epoch milliseconds, 0 when unset; snoozeElapsed is on the elapsed-realtime clock.
    long nextAt, snoozeAt, snoozeElapsed, activeAt;
}
