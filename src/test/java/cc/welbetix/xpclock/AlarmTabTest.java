/*
 * Drives the Alarm tab of MainActivity through its views: adding, editing, switching off and on
 * and deleting an alarm, the exact-alarm offer, sound preview and Back handling, and the sound
 * badges on alarm, timer and preset cards. Views are found by the label they show through find,
 * built on Views' all, first and hasLabel; click then acts on the view itself. The static helpers
 * shows, click, alarmTab and armed are shared with the other alarm tests, which import them.
 */
package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.Views.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.*;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Alarm tab (ClockAlarmPanel on MainActivity's page 0). */
@RunWith(RobolectricTestRunner.class)
public class AlarmTabTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        // Setup guide already done, so its dialogs stay out of the way.
        app.getSharedPreferences("permission_setup", 0).edit().putBoolean("complete_v1", true).commit();
    }

    /** The first shown view whose content description, text or hint is label. */
    static <T extends View> T find(View root, Class<T> type, String label) { return first(all(root, type, true), v -> hasLabel(v, label, true)); }
    /** Clicks the shown view labelled label itself (no walking up to a parent). */
    static void click(View root, String label) {
        View v = find(root, View.class, label);
        // Fails with the label as message when no shown view carries it, rather than throwing on
        // null.
        assertNotNull(label, v);
        v.performClick();
        idle();
    }
    static boolean shows(View root, String prefix) {
        // Matches a prefix, not the whole text, so callers can check a line whose tail holds
        // changing values such as the time left.
        for (TextView t : all(root, TextView.class, true)) if (t.getText().toString().startsWith(prefix)) return true;
        return false;
    }
    static ActivityController<MainActivity> alarmTab(Context app) {
        // The page extra 0 opens MainActivity on the Alarm tab, and setup takes it to the resumed
        // state.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", 0)).setup();
    }
    static List<ShadowAlarmManager.ScheduledAlarm> armed(Context app) {
        // Lists the entries the AlarmManager shadow holds; cancelled ones drop out, so an empty
        // list means nothing is armed.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test public void addEditSwitchOffAndOnAndDelete() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        View root = alarmTab(app).get().getWindow().getDecorView();
        assertTrue(shows(root, "No alarms yet"));
        click(root, "Add alarm");
        EditText name = find(root, EditText.class, "Alarm name");
        // A blank name is refused with an error on the field, and nothing is saved.
        name.setText(" ");
        click(root, "Save alarm");
        assertEquals("Enter a name", String.valueOf(name.getError()));
        name.setText("Wake");
        // Two hours ahead in Tokyo, every day: the next ring is far from any boundary.
        ZoneId tokyo = ZoneId.of("Asia/Tokyo");
        // Two hours past Tokyo's current hour, modulo 24: 23 becomes 1, on the next day.
        int hour = (ZonedDateTime.now(tokyo).getHour() + 2) % 24;
        List<NumberPicker> wheels = all(root, NumberPicker.class, true);
        // The first two pickers are hour and minute.
        wheels.get(0).setValue(hour);
        wheels.get(1).setValue(30);
        // Day chips toggle; after Saturday and Sunday the saved mask is 127, all seven days.
        click(root, "Saturday");
        click(root, "Sunday");
        click(root, "Fixed time zone");
        AutoCompleteTextView zone = find(root, AutoCompleteTextView.class, "IANA time zone");
        // An unknown zone blocks saving, so the store stays empty.
        zone.setText("Mars/Base");
        click(root, "Save alarm");
        assertEquals("Choose a valid IANA zone", String.valueOf(zone.getError()));
        assertTrue(ClockAlarmStore.load(app).isEmpty());
        zone.setText("Asia/Tokyo");
        click(root, "Save alarm");

        ClockAlarm saved = ClockAlarmStore.load(app).get(0);
        assertEquals("Wake", saved.name);
        assertTrue(saved.fixed && saved.enabled);
        assertEquals("Asia/Tokyo", saved.zone);
        assertEquals(127, saved.days);
        // Expected ring: today at hour:30 in Tokyo, or tomorrow when that has passed, which
        // happens only when the plus two wrapped past midnight.
        ZonedDateTime next = ZonedDateTime.now(tokyo).withHour(hour).withMinute(30).withSecond(0).withNano(0);
        if (!next.isAfter(ZonedDateTime.now(tokyo))) next = next.plusDays(1);
        long at = next.toInstant().toEpochMilli();
        assertEquals(at, saved.nextAt);
        assertEquals(1, armed(app).size());
        assertEquals(at, armed(app).get(0).triggerAtTime);
        assertTrue(shows(root, "Every day · Asia/Tokyo"));
        // Formatted in Locale.US to match the card's next-ring line.
        assertTrue(shows(root, "Next: " + next.format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.US)) + " · in "));

        click(root, "Edit");
        find(root, EditText.class, "Alarm name").setText("Wake up");
        // Unticking Monday clears bit 0: 127 - 1 = 126.
        click(root, "Monday");
        click(root, "Save alarm");
        ArrayList<ClockAlarm> alarms = ClockAlarmStore.load(app);
        assertEquals(1, alarms.size());
        // Editing keeps the id, so the alarm is replaced rather than added.
        assertEquals(saved.id, alarms.get(0).id);
        assertEquals("Wake up", alarms.get(0).name);
        assertEquals(126, alarms.get(0).days);

        // The card's switch is labelled with the name plus alarm. Off disarms it and shows Off,
        // and on arms it again.
        click(root, "Wake up alarm");
        assertFalse(ClockAlarmStore.load(app).get(0).enabled);
        assertTrue(armed(app).isEmpty());
        assertTrue(shows(root, "Off"));
        click(root, "Wake up alarm");
        assertTrue(ClockAlarmStore.load(app).get(0).enabled);
        assertEquals(1, armed(app).size());
        assertTrue(shows(root, "Next: "));

        click(root, "Delete");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete alarm?", String.valueOf(shadowOf(dialog).getTitle()));
        // The positive button confirms, which empties both the store and AlarmManager.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ClockAlarmStore.load(app).isEmpty());
        assertTrue(armed(app).isEmpty());
        assertTrue(shows(root, "No alarms yet"));
    }

    @Test public void exactAlarmOfferPreviewStopsOnPauseAndBackClosesEditor() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Every media source reports 60 s with no delay, so the preview can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ActivityController<MainActivity> tab = alarmTab(app);
        MainActivity activity = tab.get();
        View root = activity.getWindow().getDecorView();
        click(root, "Allow alarms & reminders");
        // The offer opens the system's exact-alarm settings for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        click(root, "Add alarm");
        Button preview = find(root, Button.class, "Preview");
        click(root, "Preview");
        assertEquals("Stop", preview.getText().toString());
        // Pausing the activity stops the preview, and the button reads Preview again.
        tab.pause();
        assertEquals("Preview", preview.getText().toString());
        tab.resume();
        // Resuming keeps the open editor; Back closes it and stays on the Alarm tab.
        assertTrue(activity.alarmPanel.editing());
        // The first Back only closes the editor. A second Back moves to the page titled Global.
        activity.onBackPressed();
        assertFalse(activity.alarmPanel.editing());
        assertTrue(shows(root, "Allow alarms & reminders"));
        assertEquals("Alarm", activity.title.getText().toString());
        activity.onBackPressed();
        assertEquals("Global", activity.title.getText().toString());
    }

    /** Alarm, timer and preset cards mark sound (S), vibration (V) or neither (Muted). */
    @Test public void cardsShowAlertBadges() {
        // silent has both sound and vibration off, so its card must show the Muted badge.
        ClockAlarm loud = new ClockAlarm(), silent = new ClockAlarm();
        loud.id = loud.name = "Loud";
        silent.id = silent.name = "Silent";
        loud.zone = silent.zone = "UTC";
        silent.audible = silent.vibrate = false;
        ClockAlarmStore.save(app, List.of(loud, silent));
        // Both timers are saved; the preset category moves the second to the presets list.
        TimerItem timer = new TimerItem(1, "Tea", 60_000, false, false, ""), preset = new TimerItem(2, "Eggs", 60_000, false, false, "");
        preset.category = "preset";
        TimerStore.save(app, new ArrayList<>(List.of(timer, preset)));
        MainActivity activity = alarmTab(app).get();
        View root = activity.getWindow().getDecorView();
        click(root, "More");
        TextView sound = find(root, TextView.class, "Relaxation Morning · Sound · Vibration");
        // The S and V badges each carry one background span, hence two.
        assertEquals("Relaxation Morning  S   V ", sound.getText().toString());
        assertEquals(2, ((Spanned) sound.getText()).getSpans(0, sound.length(), BackgroundColorSpan.class).length);
        assertMuted(root);
        // Page 2 and PresetsActivity, built on its own, must also each show one Muted badge.
        activity.select(2);
        assertMuted(root);
        assertMuted(Robolectric.buildActivity(PresetsActivity.class).setup().get().getWindow().getDecorView());
    }

    static void assertMuted(View root) {
        // The label is matched with its padding spaces, and one background span covers the whole
        // badge.
        TextView badge = find(root, TextView.class, " Muted ");
        assertNotNull(badge);
        assertEquals(1, ((Spanned) badge.getText()).getSpans(0, badge.length(), BackgroundColorSpan.class).length);
    }
}
