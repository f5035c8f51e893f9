/*
 * Runs finished timers through the alert path under Robolectric. seed stores timers, and finish or
 * a fired alarm intent goes through AlarmReceiver. deliver then hands the TimerService start
 * intent it produced to one ServiceController. Each test checks AlertStore, NotificationHistory,
 * the alert notification, vibration, the recorded media players and AlarmActivity. setUp must run
 * first: it allows exact alarms, marks the permission setup done, and gives every media source a
 * 3000 ms length.
 */
package cc.welbetix.xpclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TimerFinishTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player any
     * alert made.
     */
    ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Null until the first deliver, which builds the service; later deliveries reuse it.
     */
    ServiceController<TimerService> service;

    @Before public void setUp() {
        // Lets the exact-alarm check pass, as on a device where the permission is granted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Marks the setup guide done so that no dialog comes up over the screens under test.
        app.getSharedPreferences("permission_setup", 0).edit().putBoolean("complete_v1", true).commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // MediaInfo(3000, 0) gives each sound a 3 s length and no preparation delay, so a sound
        // finishes once 3 s of looper time pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static void seed(TimerItem... items) { TimerStore.save(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(items))); }
    /**
     * endAtMs is the current clock plus ms, so running(1, "Tea", 60_000) ends a minute from now.
     */
    static TimerItem running(long id, String name, long ms) { TimerItem t = new TimerItem(id, name, ms, true, true, ""); t.endAtMs = System.currentTimeMillis() + ms; return t; }
    /** Delivers the next intent started for TimerService to one service instance, as the system would. */
    void deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TimerService.class.getName(), intent.getComponent().getClassName());
        // withIntent reuses the one created instance, so state kept by the service carries from
        // one command to the next, as with a single running service.
        service = service == null ? Robolectric.buildService(TimerService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }
    /**
     * Acts as the system alarm firing for timer id, then runs the service command that the
     * receiver started.
     */
    void finish(long id) { new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("id", id)); deliver(); }
    static View find(View root, String text) { return TimerTabTest.text(root, text); }
    String title() { return notes.getNotification(TimerService.ALERT_ID).extras.getString(Notification.EXTRA_TITLE); }

    @Test public void startedTimerFinishesAndAlerts() {
        seed(new TimerItem(1, "Tea", 60_000, true, true, ""), new TimerItem(2, "Eggs", 120_000, true, true, ""));
        ActivityController<MainActivity> front = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", 2)).setup();
        for (String name : new String[]{"Tea", "Eggs"}) {
            // The start button sits on the card three parents above the name text.
            View card = (View) find(front.get().content, name).getParent().getParent().getParent();
            TimerTabTest.desc(card, "Start").performClick();
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Tea's end (60 s) comes before Eggs' (120 s), so it is the next scheduled alarm.
        assertEquals(TimerStore.load(app).get(0).endAtMs, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Clearing first makes the next started service and activity the ones the receiver caused.
        shadowOf(app).clearStartedServices(); shadowOf(app).clearNextStartedActivities();
        new AlarmReceiver().onReceive(app, fired);
        deliver();
        assertEquals(Arrays.asList(1L), AlertStore.load(app));
        // Finishing clears the timer's end time to 0.
        assertEquals(0, TimerStore.load(app).get(0).endAtMs);
        NotificationHistory.Record record = NotificationHistory.load(app).get(0);
        assertEquals("Timer 1 Tea 60000", record.type + " " + record.sourceId + " " + record.title + " " + record.durationMs);
        assertEquals("Tea", title());
        Notification alert = notes.getNotification(TimerService.ALERT_ID);
        assertEquals("Mute all", alert.actions[0].title.toString()); assertEquals("Stop all", alert.actions[1].title.toString());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, players.get(0).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
        // Once the activity is paused and stopped, the second finish only retitles the
        // notification to a count and opens no AlarmActivity.
        front.pause().stop();
        finish(2);
        assertEquals("2 timers finished", title());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void queuePlaysOneAtATimeAndVolumeMutes() {
        seed(running(1, "Tea", 60_000), running(2, "Eggs", 120_000));
        // The default alarm sound fails to load, so the assertion below expects the bundled
        // cat_long sound in the second player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new IOException("no default"));
        // Id 99 has no timer, and the assertion below shows that only 1 and 2 remain queued.
        AlertStore.add(app, 99);
        finish(1);
        // A repeated finish of the same timer adds no second alert.
        finish(1);
        finish(2);
        assertEquals(Arrays.asList(1L, 2L), AlertStore.load(app));
        assertEquals("2 timers finished", title());
        assertEquals(2, players.size());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.cat_long, players.get(1).getSourceUri().toString());
        // After 5 s the 3000 ms Tea sound is done and marked played, while Eggs is still playing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(AlertStore.wasPlayed(app, 1)); assertFalse(AlertStore.wasPlayed(app, 2));
        assertEquals("Eggs", NotificationHistory.load(app).get(0).title);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Any rise in music volume mutes: Eggs is marked played and its player ends, but the
        // notification stays.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(AlertStore.wasPlayed(app, 2)); assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertEquals("2 timers finished", title());
        Notification alert = notes.getNotification(TimerService.ALERT_ID);
        // actions[1] is "Stop all"; sending its intent empties the alert queue, removes the
        // notification and stops the service.
        new AlarmReceiver().onReceive(app, shadowOf(alert.actions[1].actionIntent).getSavedIntent());
        deliver();
        assertTrue(AlertStore.load(app).isEmpty());
        assertNull(notes.getNotification(TimerService.ALERT_ID));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void alarmScreenStopsDismissesAndMutes() {
        TimerItem tea = running(1, "Tea", 60_000);
        // A timer's own sound is shown on the ringing screen by its readable name.
        tea.soundUri = "android.resource://" + app.getPackageName() + "/" + R.raw.dog_long;
        seed(tea, running(2, "Eggs", 120_000));
        finish(1); finish(2);
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class).setup();
        View root = screen.get().getWindow().getDecorView();
        assertNotNull(find(root, "♪  Dog Barking (Long)"));
        assertNotNull(find(root, "2 TIMERS FINISHED")); assertNotNull(find(root, "STOP ALL"));
        // While the ringing screen is showing, the alert notification is absent.
        assertNull(notes.getNotification(TimerService.ALERT_ID));
        // Dismissing one timer leaves Eggs alone, so the screen switches to the single-timer
        // heading.
        find(root, "Dismiss Tea").performClick();
        deliver();
        root = screen.get().getWindow().getDecorView();
        assertNotNull(find(root, "TIME'S UP")); assertNull(find(root, "Dismiss Eggs"));
        assertEquals(Arrays.asList(2L), AlertStore.load(app));
        // MUTE ALL marks the sound played but keeps the screen open.
        find(root, "MUTE ALL").performClick();
        deliver();
        assertTrue(AlertStore.wasPlayed(app, 2)); assertFalse(screen.get().isFinishing());
        // The volume key is consumed and sends ACTION_MUTE to the service.
        assertTrue(screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(TimerService.ACTION_MUTE, shadowOf(app).getNextStartedService().getAction());
        // STOP finishes the screen and sends ACTION_STOP_SOUND.
        find(root, "STOP").performClick();
        assertTrue(screen.get().isFinishing());
        assertEquals(TimerService.ACTION_STOP_SOUND, shadowOf(app).getNextStartedService().getAction());
    }
}
