/*
 * Robolectric tests of TimerActivity, opened through the launcher intent the package manager
 * resolves for the "Timers" entry. Each test seeds TimerStore, taps views found by their text on
 * cards, picks PopupMenu entries, and may send TimerService ACTION_TICK broadcasts. Results are
 * checked against the stored items, the alarms held by ShadowAlarmManager, and the services and
 * activities that were started. Exact alarms are allowed before every test, so that starting a
 * timer can schedule one. The tests cover start, pause and stop with their all-timer buttons, the
 * add and edit form with sound choice, copy, archive and delete. They also check that archive and
 * delete still work after ticks reload the list.
 */
package cc.welbetix.xpclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {
    /**
     * JUnit makes a new instance for each test, so these fields start fresh every time.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's AlarmManager, used to inspect scheduled alarms.
     */
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Both fields are set by open; controller drives the later lifecycle steps in the sound-picker
     * test.
     */
    ActivityController<TimerActivity> controller;
    TimerActivity screen;

    /**
     * Allowing exact alarms before each test makes Start schedule one that the asserts can find.
     */
    @Before public void setUp() { ShadowAlarmManager.setCanScheduleExactAlarms(true); }
    void open(TimerItem... items) {
        ArrayList<TimerItem> list = new ArrayList<>(); for (TimerItem t : items) list.add(t);
        TimerStore.save(app, list);
        // Opened as the launcher's "Timers" entry: the intent the package manager resolves for it.
        Intent launch = null;
        // Searches only this package's launcher activities for TimerActivity with the label
        // "Timers"; the assert below fails if no such entry resolves.
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0))
            if (r.activityInfo.name.equals(TimerActivity.class.getName()) && "Timers".contentEquals(r.loadLabel(app.getPackageManager())))
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, r.activityInfo.name);
        assertNotNull(launch);
        // setup() creates, starts and resumes the activity before the test touches it.
        controller = Robolectric.buildActivity(TimerActivity.class, launch).setup(); screen = controller.get();
    }
    /**
     * The category is set after construction, because the constructor does not take it.
     */
    static TimerItem item(long id, String name, long ms, String category) { TimerItem t = new TimerItem(id, name, ms, true, true, ""); t.category = category; return t; }
    View root() { return screen.getWindow().getDecorView(); }
    /**
     * Climbs from the text to its enclosing MaterialCardView; tests assert null here to show that
     * a card has left the list.
     */
    View card(String name) { return Views.up(TimerTabTest.text(root(), name), v -> v instanceof MaterialCardView); }
    void tap(View in, String text) { TimerTabTest.text(in, text).performClick(); ShadowLooper.idleMainLooper(); }
    /**
     * Opens the card's More popup, then picks the entry by its title.
     */
    void menu(String name, String entry) { tap(card(name), "More"); choose(entry); }
    void choose(String entry) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly for the item whose title matches; when nothing
        // matches, nothing is clicked.
        for (int i = 0; i < popup.getMenu().size(); i++) if (entry.contentEquals(popup.getMenu().getItem(i).getTitle()))
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        ShadowLooper.idleMainLooper();
    }
    /**
     * The broadcast is limited to this package, and idling the looper delivers it before the test
     * goes on.
     */
    void tick() { app.sendBroadcast(new Intent(TimerService.ACTION_TICK).setPackage(app.getPackageName())); ShadowLooper.idleMainLooper(); }
    /**
     * Returns null when no stored item has that id, which is how a delete is checked.
     */
    TimerItem stored(long id) { for (TimerItem t : TimerStore.load(app)) if (t.id == id) return t; return null; }
    void form(String name, int h, int m, int s) {
        // A null name leaves the name field as it is; the first EditText is taken to be the name
        // field.
        if (name != null) Views.all(root(), EditText.class).get(0).setText(name);
        List<NumberPicker> p = Views.all(root(), NumberPicker.class);
        // The first three NumberPickers are set as hours, minutes and seconds, in that order.
        p.get(0).setValue(h); p.get(1).setValue(m); p.get(2).setValue(s);
        tap(root(), "Save");
    }

    @Test public void listStartPauseStopAllAndBottomBar() {
        open(item(1, "Tea", 60_000, "main"), item(2, "Eggs", 120_000, "main"), item(3, "Soup", 60_000, "preset"));
        // Preset items are not listed on this screen.
        assertNull(TimerTabTest.text(root(), "Soup"));
        tap(card("Tea"), "Start");
        // Start stores the running state and schedules an alarm exactly at the item's endAtMs.
        assertTrue(stored(1).running()); assertEquals(stored(1).endAtMs, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Starting a timer also starts TimerService.
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The card's More button is disabled while the timer runs.
        assertFalse(TimerTabTest.text(card("Tea"), "More").isEnabled());
        tap(card("Tea"), "Pause");
        // Pausing cancels the alarm, so none is left scheduled.
        assertTrue(stored(1).paused()); assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNotNull(TimerTabTest.text(card("Tea"), "Paused"));
        tap(root(), "Resume All");
        // Resume All affects only paused timers, so Eggs, which was never started, stays idle.
        assertTrue(stored(1).running()); assertFalse(stored(2).running());
        tap(card("Eggs"), "Start");
        tap(root(), "Pause All");
        // Pause All pauses every running timer and leaves no alarms scheduled.
        assertTrue(stored(1).paused() && stored(2).paused()); assertTrue(alarms.getScheduledAlarms().isEmpty());
        tap(card("Tea"), "Resume");
        tap(card("Tea"), "Stop");
        // Stopping one timer leaves the other paused timer untouched.
        assertFalse(stored(1).running() || stored(1).paused()); assertTrue(stored(2).paused());
        tap(root(), "Stop All");
        // Stop All also clears a paused timer and leaves no alarms.
        assertFalse(stored(2).paused()); assertTrue(alarms.getScheduledAlarms().isEmpty());
        ((View) TimerTabTest.text(root(), "Stopwatch").getParent()).performClick();
        // The bottom bar's Stopwatch item finishes this activity and starts MainActivity with a
        // "page" extra of 3.
        assertTrue(screen.isFinishing());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(3, page.getIntExtra("page", -1));
        // Building MainActivity from that exact intent shows the Stopwatch page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        assertEquals("Stopwatch", main.title.getText().toString());
    }

    @Test public void addEditWithSoundCopyArchiveDelete() {
        open(item(1, "Tea", 60_000, "main"));
        tap(root(), "\uff0b Add");
        // A name of a single space counts as empty and gets the name error.
        form(" ", 0, 2, 0);
        assertEquals("Enter a name", Views.all(root(), EditText.class).get(0).getError());
        form("Rice", 0, 0, 0);
        assertEquals("Duration must be longer than zero", ShadowToast.getTextOfLatestToast());
        // Tapping the shown sound name opens a list dialog; choosing item 6 changes the label to
        // "Ding".
        tap(root(), "Relaxation Morning");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertNotNull(TimerTabTest.text(root(), "Ding"));
        form("Rice", 0, 2, 0);
        TimerItem rice = TimerStore.load(app).get(1);
        // The new item is appended at index 1 with the ding resource and an alertMinutes of 5.
        assertEquals("Rice 120000 android.resource://" + app.getPackageName() + "/" + R.raw.ding + " 5",
                rice.name + " " + rice.durationMs + " " + rice.soundUri + " " + rice.alertMinutes);
        assertNotNull(card("Rice"));
        tap(card("Tea"), "Edit");
        TimerTabTest.text(root(), "Custom music").performClick();
        // The dialog's neutral button launches an ACTION_OPEN_DOCUMENT picker for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The result arrives while the activity is stopped, and the chosen URI must still be there
        // after it resumes.
        controller.pause().stop();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        controller.restart().start().resume();
        form("Green tea", 0, 3, 0);
        // Editing keeps id 1 and replaces the name, the duration (3 × 60,000 ms) and the sound
        // URI.
        assertEquals("Green tea 180000 content://media/external/audio/media/7", stored(1).name + " " + stored(1).durationMs + " " + stored(1).soundUri);
        menu("Green tea", "Copy");
        // Copy appends a new item named with " Copy" added, at index 2.
        assertEquals("Green tea Copy", TimerStore.load(app).get(2).name);
        menu("Green tea", "Archive");
        // Archive sets the category to "archive" and removes the card from this screen.
        assertEquals("archive", stored(1).category); assertNull(card("Green tea"));
        menu("Rice", "Delete");
        TimerTabTest.confirm();
        // After confirmation, Delete removes the item from both the store and the list.
        assertNull(stored(rice.id)); assertNull(card("Rice"));
    }

    @Test public void archiveAndDeleteOfAnIdleTimerHoldWhileTicksReloadTheList() {
        open(item(1, "Tea", 60_000, "main"), item(2, "Eggs", 120_000, "main"), item(3, "Rice", 60_000, "main"));
        // A running timer gives the ticks something to update, so each tick reloads the list under
        // the open popup and dialog.
        tap(card("Tea"), "Start");
        tap(card("Eggs"), "More");
        tick();
        // The popup was opened before the tick, yet choosing Archive still archives Eggs.
        choose("Archive");
        assertEquals("archive", stored(2).category); assertNull(card("Eggs"));
        menu("Rice", "Delete");
        tick();
        // The confirmation dialog opened before the tick still deletes Rice, and the running Tea
        // is left alone.
        TimerTabTest.confirm();
        assertNull(stored(3)); assertNull(card("Rice")); assertTrue(stored(1).running());
    }
}
