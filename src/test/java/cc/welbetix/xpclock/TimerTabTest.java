package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.Views.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerTabTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    MainActivity main;

    @Before public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.getSharedPreferences("permission_setup", 0).edit().putBoolean("complete_v1", true).commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    void open(TimerItem... items) {
        ArrayList<TimerItem> list = new ArrayList<>(); for (TimerItem t : items) list.add(t);
        TimerStore.save(app, list);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", 2)).setup().get();
    }
    static TimerItem timer(long id, String name, long ms) { return new TimerItem(id, name, ms, true, true, ""); }
    static View desc(View root, String d) { return first(all(root, View.class), v -> d.contentEquals(String.valueOf(v.getContentDescription()))); }
    static TextView text(View root, String s) { return first(all(root, TextView.class), v -> s.contentEquals(v.getText())); }
    View card(String name) { for (int i = 0; i < main.content.getChildCount(); i++) if (text(main.content.getChildAt(i), name) != null) return main.content.getChildAt(i); return null; }
    void click(String name, String button) { desc(card(name), button).performClick(); }
    TimerItem stored(long id) { for (TimerItem t : TimerStore.load(app)) if (t.id == id) return t; return null; }
    ArrayList<String> names() { ArrayList<String> out = new ArrayList<>(); for (TimerItem t : TimerStore.load(app)) out.add(t.name); return out; }

    /** Fills the open countdown dialog and presses Save. */
    static AlertDialog fill(String name, int h, int m, int s) {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); View root = d.getWindow().getDecorView();
        if (name != null) all(root, EditText.class).get(0).setText(name);
        List<NumberPicker> p = all(root, NumberPicker.class);
        p.get(0).setValue(h); p.get(1).setValue(m); p.get(2).setValue(s);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
    /** The header's Next line in ms, checked against a remaining time read just after it. */
    void assertNext(long remaining) {
        String[] p = main.timerNextStatus.getText().toString().substring(6).split(":");
        long shown = (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2])) * 1000;
        assertTrue(shown + " vs " + remaining, shown >= remaining && shown - remaining < 10_000);
    }

    @Test public void addEditDelete() {
        open();
        assertNotNull(text(main.content, "No countdowns yet\n\nAdd one or use a saved preset."));
        desc(main.stickyActions, "Add").performClick();
        AlertDialog d = fill(" ", 0, 15, 0);
        assertTrue(d.isShowing()); assertEquals("Enter a name", all(d.getWindow().getDecorView(), EditText.class).get(0).getError());
        fill("Tea", 0, 0, 0);
        assertTrue(d.isShowing()); assertEquals("Duration must be longer than zero", ShadowToast.getTextOfLatestToast());
        assertTrue(TimerStore.load(app).isEmpty());
        fill("Tea", 0, 3, 5);
        assertFalse(d.isShowing());
        TimerItem tea = TimerStore.load(app).get(0);
        assertEquals(185_000, tea.durationMs); assertEquals(5, tea.alertMinutes);
        assertNotNull(text(card("Tea"), "00:03:05"));
        click("Tea", "Edit");
        fill("Green tea", 1, 0, 0);
        assertEquals(3_600_000, stored(tea.id).durationMs); assertNotNull(card("Green tea"));
        click("Green tea", "Delete");
        confirm();
        assertTrue(TimerStore.load(app).isEmpty());
    }

    @Test public void startPauseResumeStop() {
        open(timer(1, "Tea", 180_000));
        assertEquals(View.GONE, main.timerStatus.getVisibility());
        click("Tea", "Start");
        TimerItem t = stored(1);
        assertTrue(t.running());
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(t.endAtMs, a.triggerAtTime);
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("1 timer running", main.timerRunningStatus.getText().toString());
        assertNext(stored(1).remaining());
        assertFalse(desc(card("Tea"), "Edit").isEnabled());
        click("Tea", "Pause");
        t = stored(1);
        assertTrue(t.paused()); assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNotNull(text(card("Tea"), "Paused"));
        assertEquals(View.GONE, main.timerStatus.getVisibility());
        click("Tea", "Resume");
        assertTrue(stored(1).running()); assertEquals(1, alarms.getScheduledAlarms().size());
        click("Tea", "Stop");
        t = stored(1);
        assertFalse(t.running() || t.paused()); assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNotNull(desc(card("Tea"), "Start"));
    }

    @Test public void pauseResumeStopAll() {
        open(timer(1, "A", 60_000), timer(2, "B", 120_000), timer(3, "C", 180_000));
        assertFalse(desc(main.stickyActions, "Pause All").isEnabled());
        click("A", "Start"); click("B", "Start");
        assertEquals("2 timers running", main.timerRunningStatus.getText().toString());
        assertNext(stored(1).remaining());
        desc(main.stickyActions, "Pause All").performClick();
        assertTrue(stored(1).paused() && stored(2).paused()); assertTrue(alarms.getScheduledAlarms().isEmpty());
        desc(main.stickyActions, "Resume All").performClick();
        assertTrue(stored(1).running() && stored(2).running()); assertFalse(stored(3).running());
        assertEquals(2, alarms.getScheduledAlarms().size());
        desc(main.stickyActions, "Stop All").performClick();
        for (TimerItem t : TimerStore.load(app)) assertFalse(t.running() || t.paused());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void pinDragOrderAndArchive() {
        open(timer(1, "A", 60_000), timer(2, "B", 120_000), timer(3, "C", 180_000));
        click("C", "Pin"); click("B", "Pin");
        assertEquals("[B, C, A]", names().toString());
        assertNull(card("A").getTag());
        layout(main);
        drag(card("B"), card("C"));
        assertEquals("[C, B, A]", names().toString());
        click("C", "Unpin");
        assertEquals("[B, A, C]", names().toString());
        click("B", "Archive");
        assertEquals("Saved to Presets", ShadowToast.getTextOfLatestToast());
        assertEquals("archive", stored(2).category); assertFalse(stored(2).pinned);
        assertNull(card("B"));
    }
    static void layout(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
    }
    /** Drags a card over another card's centre and drops it there, as DragReorder sees it. */
    static void drag(View card, View onto) {
        ViewGroup list = (ViewGroup) card.getParent(); float y = onto.getTop() + onto.getHeight() / 2f;
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setY(y).setLocalState(card).build());
    }
}
