/*
 * Runs as a foreground service that ticks once a second, turns timers whose end time has passed
 * into queued alerts, and plays those alerts one at a time with sound, vibration and a full-screen
 * notification. Start intents carry an action and a timer id for finishing, muting, stopping or
 * dismissing. Each of these changes the stored alert queue and then calls processQueue, which
 * refreshes the alert notification and starts the next unplayed alert when none is current.
 * currentId marks the alert in progress, and stopPlayback resets it to -1. The timeout runnable
 * ends each alert and moves the queue on.
 */
package cc.welbetix.xpclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Locale;

public class TimerService extends Service {
    /**
     * TICK, ALERTS_CHANGED and ALERT_STOPPED are broadcast by this service only to the app's own
     * package, while FINISH, MUTE, STOP_SOUND and DISMISS are handled in onStartCommand.
     */
    public static final String ACTION_TICK = "cc.welbetix.xpclock.TICK";
    public static final String ACTION_FINISH = "cc.welbetix.xpclock.FINISH";
    public static final String ACTION_MUTE = "cc.welbetix.xpclock.MUTE";
    public static final String ACTION_STOP_SOUND = "cc.welbetix.xpclock.STOP_SOUND";
    public static final String ACTION_DISMISS = "cc.welbetix.xpclock.DISMISS";
    public static final String ACTION_ALERTS_CHANGED = "cc.welbetix.xpclock.ALERTS_CHANGED";
    public static final String ACTION_ALERT_STOPPED = "cc.welbetix.xpclock.ALERT_STOPPED";
    /**
     * RUNNING is a low-importance channel for the countdown status, and ALERTS is high importance
     * with its own sound and vibration turned off, so the channel adds nothing on top of what
     * startAlert plays.
     */
    private static final String RUNNING = "xpclock_running";
    private static final String ALERTS = "xpclock_alerts";
    private static final int RUNNING_ID = 7;
    public static final int ALERT_ID = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * These streams are sampled when an alert starts, and volumes holds one reading per entry in
     * the same order, so a change on any of the four counts as a volume key press.
     */
    private final int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION};
    private final int[] volumes = new int[streams.length];
    /**
     * currentId is the timer id of the alert now playing, or -1 when none is. onceVibrationUntil
     * is the elapsed-realtime moment a one-shot vibration ends, and it keeps a short alert from
     * finishing before the vibration does.
     */
    private long currentId = -1, onceVibrationUntil;
    /**
     * Reposts itself 1000 ms after each update, so the chain lives until onDestroy removes all
     * callbacks.
     */
    private final Runnable tick = new Runnable() { public void run() { update(); handler.postDelayed(this, 1000); } };
    /**
     * Every place that posts this removes it first, so at most one timeout is pending.
     */
    private final Runnable timeout = this::finishCurrent;
    // Any volume key change while an alert plays mutes all alerts.
    private final Runnable volumePoll = new Runnable() { public void run() {
        // Stops polling once no alert is current.
        if (currentId < 0) return; AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        for (int i = 0; i < streams.length; i++) {
            int current = am.getStreamVolume(streams[i]);
            // muteAll runs stopPlayback, which removes this runnable, so returning here ends the
            // poll.
            if (current != volumes[i]) { muteAll(); return; }
            volumes[i] = current;
        }
        // Polling every 100 ms means a volume change is noticed within about a tenth of a second.
        handler.postDelayed(this, 100);
    }};

    /**
     * Channels are created before anything is posted on them, and the first tick is posted rather
     * than run, so it runs on a later pass of the main looper.
     */
    @Override public void onCreate() { super.onCreate(); channels(); handler.post(tick); }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes the service on every start command before the intent is handled; update later
        // replaces this text or removes the notification.
        startForeground(RUNNING_ID, ongoing("Countdowns are active"));
        if (intent != null) {
            // -1 is the fallback when the id extra is missing, and an unknown action still falls
            // through to update.
            String action = intent.getAction(); long id = intent.getLongExtra("id", -1);
            if (ACTION_FINISH.equals(action)) markFinished(id);
            else if (ACTION_MUTE.equals(action)) muteAll();
            else if (ACTION_STOP_SOUND.equals(action)) stopAll();
            else if (ACTION_DISMISS.equals(action)) dismiss(id);
        }
        update();
        // A null intent comes from a restart under START_STICKY; currentId is then -1, so
        // processQueue picks up any alert still waiting in the store.
        if (intent == null) processQueue();
        return START_STICKY;
    }

    /**
     * Removing every handler callback ends the tick, timeout and volume poll chains, and
     * stopPlayback then releases the player and cancels vibration.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); stopPlayback(); super.onDestroy(); }

    /**
     * Counts running timers and tracks the smallest remaining time. A timer that is not running
     * but still has an end time is queued as an alert, and zeroing endAtMs keeps it from being
     * queued again on the next tick. Example: remaining times of 90 s and 30 s give running 2 and
     * soonest 30000.
     */
    private void update() {
        ArrayList<TimerItem> timers = TimerStore.load(this); int running = 0; long soonest = Long.MAX_VALUE; boolean completed = false;
        for (TimerItem t : timers) {
            if (t.running()) { running++; soonest = Math.min(soonest, t.remaining()); }
            else if (t.endAtMs > 0) { t.endAtMs = 0; AlertStore.add(this, t.id); completed = true; }
        }
        // Saves only when something completed, sorting by duration first, then announces the
        // change and lets processQueue start playback.
        if (completed) { TimerOrder.sortByDuration(timers); TimerStore.save(this, timers); alertsChanged(); processQueue(); }
        sendBroadcast(new Intent(ACTION_TICK).setPackage(getPackageName()));
        // Running timers show the summary; with no running timers and an empty queue the service
        // stops itself; queued alerts alone keep it alive with a fixed text.
        if (running > 0) getSystemService(NotificationManager.class).notify(RUNNING_ID, ongoing(timers, running, soonest));
        else if (AlertStore.load(this).isEmpty()) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
        else getSystemService(NotificationManager.class).notify(RUNNING_ID, ongoing("Alarm is active"));
    }

    /**
     * Queues one timer on request, but only if it still has an end time, so an unknown id or a
     * timer update already handled changes nothing; the loop stops at the first match.
     */
    private void markFinished(long id) {
        ArrayList<TimerItem> timers = TimerStore.load(this); boolean found = false;
        for (TimerItem t : timers) if (t.id == id && t.endAtMs > 0) { t.endAtMs = 0; AlertStore.add(this, id); found = true; break; }
        if (found) { TimerOrder.sortByDuration(timers); TimerStore.save(this, timers); alertsChanged(); processQueue(); }
    }

    /**
     * An empty queue removes the alert UI. Otherwise the notification count is refreshed even
     * while an alert plays, and a new alert starts only when currentId is -1, taking the first
     * stored id not yet marked played. A stale id is removed, and the check repeats on the updated
     * queue.
     */
    private void processQueue() {
        ArrayList<Long> ids = AlertStore.load(this); if (ids.isEmpty()) { cancelAlertUi(); return; }
        showAlertNotification(ids.size()); if (currentId >= 0) return;
        for (long id : ids) if (!AlertStore.wasPlayed(this, id)) {
            TimerItem item = findTimer(id); if (item == null) { AlertStore.remove(this, id); processQueue(); return; }
            startAlert(item); return;
        }
    }

    /**
     * Reloads the store on each call and returns null when no timer has the id.
     */
    private TimerItem findTimer(long id) { for (TimerItem t : TimerStore.load(this)) if (t.id == id) return t; return null; }

    /**
     * The 2400 ms one-shot window equals the full vibration pattern below: 0+500+250+500+250+900 =
     * 2400.
     */
    private void startAlert(TimerItem item) {
        currentId = item.id; onceVibrationUntil = SystemClock.elapsedRealtime() + (item.vibrate ? 2400 : 0);
        NotificationHistory.add(this, "Timer", String.valueOf(item.id), item.name, item.durationMs);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Volumes are read before the poll starts, so its first pass compares against the levels
        // at alert start.
        for (int i = 0; i < streams.length; i++) volumes[i] = am.getStreamVolume(streams[i]); handler.post(volumePoll);
        if (item.vibrate) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            long[] pattern = {0, 500, 250, 500, 250, 900};
            // A repeat of 0 loops the pattern from its first element for timed alerts, and -1
            // plays it once.
            int repeat = item.alertMinutes > 0 ? 0 : -1;
            // API 26 and later use VibrationEffect; older versions use the long[] overload.
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pattern, repeat)); else v.vibrate(pattern, repeat);
        }
        if (item.sound) startSound(item);
        handler.removeCallbacks(timeout);
        if (item.sound || item.vibrate) {
            // Timed alerts end after AlertDuration.millis. One-shot alerts wait at least the
            // vibration length (or 200 ms) or the sound length plus one second. Example: vibration
            // with a 5000 ms sound gives max(2400, 6000) = 6000 ms, and a failed sound leaves
            // player null, so the delay is 2400.
            long delay = item.alertMinutes > 0
                    ? AlertDuration.millis(item.alertMinutes)
                    : Math.max(item.vibrate ? 2400 : 200, player == null ? 0 : player.getDuration() + 1000L);
            handler.postDelayed(timeout, delay);
        } else handler.postDelayed(timeout, 200);
        showAlertNotification(AlertStore.load(this).size()); alertsChanged();
    }

    private void startSound(TimerItem item) {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // A null or empty soundUri falls back to the system default alarm sound.
        Uri sound = item.soundUri == null || item.soundUri.isEmpty()
                ? Settings.System.DEFAULT_ALARM_ALERT_URI
                : Uri.parse(item.soundUri);
        boolean loop = item.alertMinutes > 0;
        // If the chosen sound fails, the bundled raw resource is tried with the same settings; a
        // second failure leaves no player.
        if (!prepareAndPlay(sound, attrs, loop))
            prepareAndPlay(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cat_long), attrs, loop);
    }

    /**
     * Releases any previous player first, so only one exists at a time, and returns false after
     * logging and releasing if any setup step throws. The listeners compare mp with the field, so
     * callbacks from a replaced player do nothing.
     */
    private boolean prepareAndPlay(Uri sound, AudioAttributes attrs, boolean loop) {
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attrs);
            player.setDataSource(this, sound);
            player.setVolume(1f, 1f);
            player.setLooping(loop);
            player.setOnCompletionListener(mp -> {
                // Only a non-looping sound ends the alert on completion, and it still waits out
                // the vibration window.
                if (mp == player && !loop) finishOnceAfterVibration();
            });
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener afterwards.
            player.setOnErrorListener((mp, what, extra) -> {
                if (mp != player) return true;
                releasePlayer();
                if (!loop) finishOnceAfterVibration();
                return true;
            });
            // prepare blocks the calling thread until the source is ready.
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            Log.e("xpClock", "Unable to play alarm sound: " + sound, e);
            releasePlayer();
            return false;
        }
    }

    /**
     * Ends the alert once the vibration window is over, or at once if it has already passed.
     * Example: if the sound ends 1000 ms after start with vibration on, the timeout runs 2400 -
     * 1000 = 1400 ms later.
     */
    private void finishOnceAfterVibration() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, Math.max(0, onceVibrationUntil - SystemClock.elapsedRealtime()));
    }
    private void finishCurrent() {
        // The id is captured before stopPlayback resets currentId to -1; update is posted, so it
        // runs after the queue work.
        long id = currentId; stopPlayback(); if (id >= 0) AlertStore.markPlayed(this, id);
        alertsChanged(); processQueue(); handler.post(this::update);
    }
    private void dismiss(long id) {
        // Playback stops only when the dismissed alert is the one playing, so dismissing a waiting
        // alert leaves the current one running.
        if (id == currentId) stopPlayback(); AlertStore.remove(this, id); alertsChanged(); processQueue(); handler.post(this::update);
    }
    private void muteAll() {
        // Vibration is cancelled again after 150 ms, in addition to the cancel inside
        // stopPlayback.
        stopPlayback(); handler.postDelayed(this::cancelAllVibration, 150);
        // Marking every queued alert played leaves the notification up while processQueue starts
        // nothing new.
        for (long id : AlertStore.load(this)) AlertStore.markPlayed(this, id);
        alertsChanged(); processQueue(); handler.post(this::update);
    }
    private void stopAll() {
        // Unlike muteAll, this empties the queue, so processQueue has nothing left to start.
        stopPlayback(); AlertStore.clear(this); cancelAlertUi(); alertsChanged();
        sendBroadcast(new Intent(ACTION_ALERT_STOPPED).setPackage(getPackageName()));
        handler.post(this::update);
    }
    /**
     * Resetting currentId to -1 is what lets processQueue start another alert.
     */
    private void stopPlayback() { currentId = -1; handler.removeCallbacks(timeout); handler.removeCallbacks(volumePoll); cancelAllVibration(); releasePlayer(); }
    /**
     * Cancels the Vibrator service and, on API 31 and later, the default vibrator and each one
     * listed by VibratorManager; any exceptions are swallowed, so the caller carries on.
     */
    private void cancelAllVibration() {
        try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel(); } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= 31) {
            try { VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                manager.getDefaultVibrator().cancel();
                for (int id : manager.getVibratorIds()) manager.getVibrator(id).cancel(); } catch (Exception ignored) {}
        }
    }
    /**
     * stop can throw in some player states, so it is guarded; release still follows and the field
     * is cleared.
     */
    private void releasePlayer() { if (player != null) { try { player.stop(); } catch (Exception ignored) {} player.release(); player = null; } }
    private void alertsChanged() { sendBroadcast(new Intent(ACTION_ALERTS_CHANGED).setPackage(getPackageName())); }
    private void cancelAlertUi() {
        getSystemService(NotificationManager.class).cancel(ALERT_ID);
        sendBroadcast(new Intent(ACTION_ALERT_STOPPED).setPackage(getPackageName()));
    }

    /**
     * When the alert screen reports itself visible, the notification is removed instead of shown.
     * Otherwise a full-screen alarm notification is built with Mute all and Stop all actions sent
     * to AlarmReceiver, and request codes 80, 81 and 82 keep the three PendingIntents apart.
     */
    private void showAlertNotification(int count) {
        if (AlertStore.isScreenVisible(this)) {
            getSystemService(NotificationManager.class).cancel(ALERT_ID);
            return;
        }
        Intent open = new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent full = PendingIntent.getActivity(this, 80, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent muteIntent = new Intent(this, AlarmReceiver.class).setAction(ACTION_MUTE);
        PendingIntent mute = PendingIntent.getBroadcast(this, 82, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, AlarmReceiver.class).setAction(ACTION_STOP_SOUND);
        PendingIntent stop = PendingIntent.getBroadcast(this, 81, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Example: one queued alert uses its timer name as the title, while three give "3 timers
        // finished".
        String title = count == 1 ? alertTitle() : count + " timers finished";
        Notification n = new NotificationCompat.Builder(this, ALERTS)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText("Tap to view · Volume key or Mute All to silence")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setContentIntent(full).setFullScreenIntent(full, true)
                .addAction(android.R.drawable.ic_lock_silent_mode, "Mute all", mute)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop all", stop).build();
        getSystemService(NotificationManager.class).notify(ALERT_ID, n);
        // When the main screen is visible, the alarm screen is also opened directly; a failed
        // start is ignored and the notification remains.
        if (AlertStore.isMainVisible(this))
            try { startActivity(open); } catch (Exception ignored) {}
    }
    /**
     * Falls back to a generic title when the queue is empty or its first timer no longer exists.
     */
    private String alertTitle() { ArrayList<Long> ids = AlertStore.load(this); if (ids.isEmpty()) return "Countdown finished"; TimerItem item = findTimer(ids.get(0)); return item == null ? "Countdown finished" : item.name; }
    /**
     * setOnlyAlertOnce keeps repeated updates of this status notification from alerting again.
     */
    private Notification ongoing(String text) {
        PendingIntent pi = PendingIntent.getActivity(this, RUNNING_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, RUNNING).setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("xpClock").setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(pi).build();
    }
    private Notification ongoing(ArrayList<TimerItem> timers, int count, long next) {
        // Example: two running timers with 65000 ms soonest give "2 timers running · Next in
        // 00:01:05", followed by one line per running timer in the expanded view.
        String summary = count + " timer" + (count == 1 ? "" : "s") + " running · Next in " + format(next);
        StringBuilder details = new StringBuilder(summary);
        for (TimerItem t : timers) if (t.running()) details.append('\n').append(t.name);
        PendingIntent pi = PendingIntent.getActivity(this, RUNNING_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, RUNNING).setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("xpClock").setContentText(summary)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(details.toString()).setBigContentTitle("xpClock"))
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(pi).build();
    }
    /**
     * Recreating an existing channel keeps its stored sound, vibration and importance, so these
     * settings take effect only when the channel is first created.
     */
    private void channels() {
        NotificationManager m = getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(RUNNING, "Running timers", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel alerts = new NotificationChannel(ALERTS, "Timer alerts", NotificationManager.IMPORTANCE_HIGH);
        alerts.setSound(null, null); alerts.enableVibration(false); alerts.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        m.createNotificationChannel(alerts);
    }
    /**
     * Rounds up to whole seconds, so 1 ms shows 00:00:01, zero or negative input shows 00:00:00,
     * and hours are not capped. Example: 3725000 ms is 3725 s, which formats as 01:02:05.
     */
    public static String format(long ms) { long s = Math.max(0, (ms + 999) / 1000); return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }
}
