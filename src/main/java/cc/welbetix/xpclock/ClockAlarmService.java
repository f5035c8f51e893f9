/*
 * Rings the alarms held by ClockAlarmStore from a foreground service. Each start command and each
 * one-second tick calls refresh, which times out alarms that have rung too long, plays the first
 * active alarm that is not silenced, and posts a notification for the first active alarm.
 * Notification buttons return as start commands, and applyAction edits and saves the stored alarms
 * before refresh runs. The player, focus request, vibration deadline, one-shot finish callback and
 * playing id are shared by play, sound, releasePlayback and finishOnce. refresh calls
 * releasePlayback before every new play, and stops the service once no alarm is active.
 */
package cc.welbetix.xpclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

// Foreground service that rings active clock alarms.
//
// - A once-a-second tick refreshes the ringing state, times out alarms that have
//   rung too long and keeps the ongoing notification up to date.
// - The notification offers Mute / Snooze / Stop actions, each a PendingIntent
//   back to this service.
// - A partial wake lock keeps the CPU awake while alarms ring.
public final class ClockAlarmService extends Service {
    /**
     * Used as the foreground and notify id, and as the request code of the content PendingIntent.
     */
    static final int NOTIFICATION = 902;
    static final String CHANNEL = "xpclock_clock_alarms";
    /**
     * REFRESH only re-reads the alarms and may open the ringing screen; any other action,
     * including null, goes through applyAction first.
     */
    static final String REFRESH = "clock.refresh";
    static final String STOP = "clock.stop";
    static final String SNOOZE = "clock.snooze";
    static final String MUTE = "clock.mute";

    /**
     * Runs the tick and the one-shot finish callback on the main thread, so removeCallbacks here
     * can cancel both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private PowerManager.WakeLock wake;
    /**
     * Id of the alarm whose playback is set up, or empty; refresh compares it so that the same
     * alarm is not restarted every second.
     */
    private String playing = "";
    /**
     * elapsedRealtime deadline before which a one-shot alert may not be finished.
     */
    private long onceVibrationUntil;
    /**
     * Pending finish callback for a one-shot alert; null when none is scheduled.
     */
    private Runnable onceFinished;

    @Override public void onCreate() {
        super.onCreate();
        audio = getSystemService(AudioManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel has no sound or vibration because play drives both itself; high
            // importance lets the notification pop up.
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Alarm ringing",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xpClock:clockAlarm");
        // Without reference counting, each acquire in onStartCommand renews the 660,000 ms (11
        // minute) timeout instead of stacking, and one release in onDestroy frees it.
        wake.setReferenceCounted(false);
        wake.acquire(660_000L);
        // The tick reposts itself each second until onDestroy clears the handler.
        handler.postDelayed(tick, 1_000L);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh(false);
            handler.postDelayed(this, 1_000L);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any other work on every command; with no active alarm it shows the
        // "Checking alarms" placeholder.
        startForeground(NOTIFICATION, notification(firstActive()));
        wake.acquire(660_000L);
        String action = intent == null ? null : intent.getAction();
        boolean refreshOnly = REFRESH.equals(action);
        // A null intent, as after a sticky restart, skips the actions and only refreshes.
        if (intent != null && !refreshOnly) applyAction(action, intent.getStringExtra("id"));
        // Only an explicit refresh request may open the ringing screen.
        refresh(intent != null && refreshOnly);
        // Sticky restarts arrive with a null intent, which the checks above handle.
        return START_STICKY;
    }

    /**
     * First active alarm in stored order, or null.
     */
    private ClockAlarm firstActive() {
        for (ClockAlarm alarm : ClockAlarmStore.load(this)) if (alarm.active) return alarm;
        return null;
    }

    /**
     * With a null id the action applies to every active alarm. MUTE only marks an alarm Silenced,
     * so it stays active and on the notification while refresh drops its sound. SNOOZE with
     * snoozeMinutes 0 takes the dismiss branch. The list is saved even when no alarm matched.
     */
    private void applyAction(String action, String id) {
        ArrayList<ClockAlarm> alarms = ClockAlarmStore.load(this);
        for (ClockAlarm alarm : alarms) {
            // Parsed as !active || (id != null && id mismatch), so inactive alarms are always
            // skipped.
            if (!alarm.active || id != null && !alarm.id.equals(id)) continue;
            if (MUTE.equals(action)) { alarm.status = "Silenced"; continue; }
            if (STOP.equals(action) || SNOOZE.equals(action)) {
                if (SNOOZE.equals(action) && alarm.snoozeMinutes > 0) {
                    // If snoozing cannot be scheduled, the alarm stays active and keeps ringing,
                    // with the reason in its status.
                    if (!ClockAlarmScheduler.ready(this)) {
                        alarm.status = "Not ready: allow alarms & reminders";
                        continue;
                    }
                    // Wall-clock and elapsed times are both set, for example snoozeMinutes 10 adds
                    // 600,000 ms to each.
                    alarm.snoozeAt = System.currentTimeMillis() + alarm.snoozeMinutes * 60_000L;
                    alarm.snoozeElapsed = SystemClock.elapsedRealtime() + alarm.snoozeMinutes * 60_000L;
                    alarm.status = "Snoozed";
                } else { alarm.snoozeAt = 0; alarm.snoozeElapsed = 0; alarm.status = "Dismissed"; }
                // Snooze and stop both deactivate the alarm before handing it to the scheduler.
                alarm.active = false;
                ClockAlarmScheduler.schedule(this, alarm);
            }
        }
        ClockAlarmStore.save(this, alarms);
        ClockAlarmScheduler.changed(this);
    }

    /**
     * Ringing follows the first active alarm that is not silenced, while the notification shows
     * the first active alarm even if it is silenced. showActivity is true only for REFRESH
     * commands.
     */
    private void refresh(boolean showActivity) {
        ArrayList<ClockAlarm> alarms = ClockAlarmStore.load(this);
        ClockAlarm selected = null, first = null;
        boolean changedByTimeout = false;
        for (ClockAlarm alarm : alarms) {
            // activeAt is wall-clock time; a silent alarm active since 300,000 ms ago meets the
            // five-minute limit and is marked missed.
            if (alarm.active && System.currentTimeMillis() - alarm.activeAt >= timeoutFor(alarm)) {
                alarm.active = false;
                alarm.status = "Missed: ringing timed out";
                changedByTimeout = true;
            }
            if (!alarm.active) continue;
            if (first == null) first = alarm;
            if (selected == null && !"Silenced".equals(alarm.status)) selected = alarm;
        }
        // Saves only when a timeout changed something, so a plain tick writes nothing.
        if (changedByTimeout) { ClockAlarmStore.save(this, alarms); ClockAlarmScheduler.changed(this); }
        // No active alarm remains, so playback, the notification and the service all end.
        if (first == null) {
            releasePlayback();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        // When every active alarm is silenced, selected is null and playback is released but
        // nothing new starts.
        if (selected == null || !selected.id.equals(playing)) {
            // Replacing playback cancels the previous alarm's sound, vibration and finish callback.
            releasePlayback();
            if (selected != null) play(selected);
        }
        // Reposted on every refresh; setOnlyAlertOnce keeps these updates from alerting again.
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(first));
        // The screen opens only while some app activity is visible and the ringing screen is not;
        // a failed start is ignored.
        if (showActivity && XpClockApplication.visibleActivities > 0
                && !ClockAlarmRingingActivity.visible) {
            try { startActivity(screen()); } catch (Exception ignored) {}
        }
    }

    // Silent alarms time out after 5 minutes, one-shot alerts after 10 minutes,
    // and repeating alerts after their configured alert duration.
    private long timeoutFor(ClockAlarm alarm) {
        if (!alarm.audible && !alarm.vibrate) return 300_000L;
        // An alertMinutes of 0 marks a one-shot alert, which play neither loops nor repeats.
        if (alarm.alertMinutes == 0) return 600_000L;
        return AlertDuration.millis(alarm.alertMinutes);
    }

    private Intent screen() {
        // CLEAR_TOP reuses an existing ringing screen in the task instead of stacking another.
        return new Intent(this, ClockAlarmRingingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private Notification notification(ClockAlarm alarm) {
        // The same PendingIntent serves as tap and full-screen intent.
        PendingIntent content = PendingIntent.getActivity(this, NOTIFICATION, screen(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_nav_alarm)
                .setContentTitle(alarm == null ? "xpClock Alarm" : alarm.name)
                .setContentText(alarm == null ? "Checking alarms"
                        : ClockAlarmPanel.time(alarm) + " · " + ClockAlarmPanel.zoneLabel(alarm))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(content)
                .setFullScreenIntent(content, true);
        // The null placeholder gets no buttons because there is no alarm id to act on.
        if (alarm != null) {
            builder.addAction(0, "Mute", action(MUTE, alarm.id));
            // Offered only when snoozeMinutes > 0, since applyAction treats a zero-minute snooze
            // as dismiss.
            if (alarm.snoozeMinutes > 0)
                builder.addAction(0, "Snooze " + alarm.snoozeMinutes + " min", action(SNOOZE, alarm.id));
            builder.addAction(0, "Stop", action(STOP, alarm.id));
        }
        return builder.build();
    }

    private PendingIntent action(String action, String id) {
        // A command-specific data URI keeps each alarm's action PendingIntents distinct.
        return PendingIntent.getService(this, 0,
                new Intent(this, ClockAlarmService.class).setAction(action)
                        .setData(Uri.parse("xpclock://ring/" + id + "/" + action))
                        .putExtra("id", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void play(ClockAlarm alarm) {
        playing = alarm.id;
        // For a non-vibrating alarm the deadline is now, so a finished sound ends the alert at
        // once.
        onceVibrationUntil = SystemClock.elapsedRealtime() + (alarm.vibrate ? 2_400L : 0L);
        NotificationHistory.add(this, "Alarm", alarm.id, alarm.name);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Transient focus is requested only on API 26+, where AudioFocusRequest exists.
        if (alarm.audible) {
            if (Build.VERSION.SDK_INT >= 26) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs).setOnAudioFocusChangeListener(ignored -> {})
                        .build();
                audio.requestAudioFocus(focus);
            }
            // Falls back to the "morning" sound if the chosen one fails; alarms with alertMinutes
            // > 0 loop.
            if (!sound(alarm.sound, attrs, alarm.alertMinutes > 0))
                sound("morning", attrs, alarm.alertMinutes > 0);
        }
        if (alarm.vibrate) {
            onceVibrationUntil = SystemClock.elapsedRealtime() + 2_400L;
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Off 0, on 600, off 400, on 600, off 800: one pass lasts 2,400 ms, matching the
            // deadline. Repeat index 0 loops it; -1 plays it once.
            long[] pattern = {0, 600, 400, 600, 800};
            if (Build.VERSION.SDK_INT >= 26)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, alarm.alertMinutes > 0 ? 0 : -1));
            else vibrator.vibrate(pattern, alarm.alertMinutes > 0 ? 0 : -1);
        }
        // This timer is a backstop; a completed sound reschedules it sooner. A vibrating alert
        // with a 3,000 ms sound waits max(2,400, 4,000) = 4,000 ms; with no player it waits 2,400
        // or 200 ms.
        if (alarm.alertMinutes == 0 && (alarm.audible || alarm.vibrate)) {
            // Capturing activeAt keeps a late callback from ending a later ringing of the same
            // alarm.
            onceFinished = () -> finishOnce(alarm.id, alarm.activeAt);
            long delay = Math.max(
                    alarm.vibrate ? 2_400L : 200L,
                    player == null ? 0L : player.getDuration() + 1_000L);
            handler.postDelayed(onceFinished, delay);
        }
    }

    /**
     * Ends the alert only if the stored alarm is still active from the same activation.
     */
    private void finishOnce(String id, long activeAt) {
        ArrayList<ClockAlarm> alarms = ClockAlarmStore.load(this);
        ClockAlarm alarm = ClockAlarmStore.find(alarms, id);
        if (alarm != null && alarm.active && alarm.activeAt == activeAt) {
            alarm.active = false;
            alarm.status = "Alert finished";
            ClockAlarmStore.save(this, alarms);
            ClockAlarmScheduler.changed(this);
        }
        // Runs even when nothing changed, so playback is released or moved to the next active
        // alarm.
        refresh(false);
    }

    /**
     * Called when a non-looping sound ends or fails. For example, if it ends 1,000 ms into a 2,400
     * ms vibration, the finish is moved to 1,400 ms later.
     */
    private void finishOnceAfterVibration() {
        if (onceFinished != null) {
            // Don't end a one-shot alert before its vibration pattern has played.
            handler.removeCallbacks(onceFinished);
            handler.postDelayed(onceFinished,
                    Math.max(0L, onceVibrationUntil - SystemClock.elapsedRealtime()));
        }
    }

    /**
     * Returns false and leaves player null if setup fails, letting play try the fallback sound.
     */
    private boolean sound(String key, AudioAttributes attrs, boolean loop) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attrs);
            player.setDataSource(this, AlarmSounds.uri(this, key));
            player.setLooping(loop);
            player.setOnCompletionListener(done -> {
                // Callbacks from a player already replaced are ignored by the identity check.
                if (done == player && !loop) finishOnceAfterVibration();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (mp == player && !loop) finishOnceAfterVibration();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // Synchronous prepare, so start follows only once the source is loaded.
            player.prepare();
            player.start();
            return true;
        } catch (Exception ignored) {
            if (player != null) { player.release(); player = null; }
            return false;
        }
    }

    /**
     * The finish callback is removed first so it cannot fire against a released player.
     */
    private void releasePlayback() {
        if (onceFinished != null) { handler.removeCallbacks(onceFinished); onceFinished = null; }
        playing = "";
        if (player != null) {
            // stop can throw in some player states; release still runs.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        // The focus request is abandoned once and cleared, so a later release skips it.
        if (Build.VERSION.SDK_INT >= 26 && focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
    }

    @Override public void onDestroy() {
        // Stops the tick and any pending finish before playback is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayback();
        // The wake lock may already have expired from its timeout, hence the isHeld check.
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
