package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.Views.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The Stopwatch; also holds the small helpers LarkTest and MorePagesTest share. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** MainActivity on the given page, the setup guide marked done so no dialog comes up. */
    static MainActivity open(int page) {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));   // a click's frame moves the clock 1 ms, not 15
        app().getSharedPreferences("permission_setup", 0).edit().putBoolean("complete_v1", true).commit();
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("page", page)).setup().get();
        idle();
        return a;
    }

    /** The first view whose text, hint or content description is s; there must be one. */
    static View find(View root, String s) {
        List<View> views = labelled(root, s, true);
        assertFalse("no view " + s, views.isEmpty());
        return views.get(0);
    }

    /** Clicks the view labelled s (or the row holding that label) as a finger would; it must be enabled. */
    static void click(View root, String s) {
        View v = up(find(root, s), View::hasOnClickListeners);
        assertTrue(s + " is disabled", v.isEnabled());
        v.performClick();
        idle();
    }

    static void more(MainActivity a, String item) {
        click(a.nav, "More");
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), item);
    }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    static void run(int seconds) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); }

    static List<String> lapRow(MainActivity a, int row) {
        List<String> cells = new ArrayList<>();
        ViewGroup r = (ViewGroup) a.lapList.getChildAt(row);
        for (int i = 0; i < r.getChildCount(); i++) cells.add(text(r.getChildAt(i)));
        return cells;
    }

    @Test public void startLapsStopOneMoreLapNotesShareAndReset() {
        MainActivity a = open(3);
        assertEquals("Stopwatch", text(a.title));
        for (String s : new String[]{"Lap", "Reset", "Share"}) assertFalse(s, find(a.content, s).isEnabled());
        click(a.content, "Start");
        run(5);
        click(a.content, "Lap");
        ((EditText) a.lapList.findViewWithTag(0)).setText("warm-up");
        click(a.nav, "Global");   // it keeps running while another page is shown
        run(7);
        click(a.nav, "Stopwatch");
        assertEquals("00:00:12.00", text(a.swTime));
        assertEquals(List.of("1", "00:05.00", "00:05.00", "warm-up"), lapRow(a, 0));
        click(a.content, "Stop");
        run(3);
        a.lapList.findViewWithTag(0).requestFocus();
        click(a.content, "Lap");   // the one lap after a stop ends at the stop
        assertFalse(find(a.content, "Lap").isEnabled());
        assertEquals(List.of("2", "00:07.00", "00:12.00", ""), lapRow(a, 0));
        EditText first = a.lapList.findViewWithTag(0), second = a.lapList.findViewWithTag(1);
        assertEquals("warm-up", text(first));
        assertTrue(first.hasFocus());   // the rebuilt rows keep the note being typed
        first.onEditorAction(EditorInfo.IME_ACTION_NEXT);   // Next: on to the newer lap, a row up
        assertTrue(second.hasFocus());
        second.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(a.lapList.findFocus());

        click(a.content, "Share");
        Intent chooser = shadowOf(app()).getNextStartedActivity(), share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("xpClock · Lap Record", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nTotal: 00:00:12.00 (Stopped)"
                + "\n#1  Lap: 00:05.00  Total: 00:05.00  Note: warm-up\n#2  Lap: 00:07.00  Total: 00:12.00"));

        click(a.content, "Reset");
        assertEquals("00:00:00.00", text(a.swTime));
        assertEquals(0, a.lapList.getChildCount());
        for (String s : new String[]{"Lap", "Reset", "Share"}) assertFalse(s, find(a.content, s).isEnabled());
    }

    static void touch(View v, int action, long time, float y) {
        MotionEvent e = MotionEvent.obtain(0, time, action, v.getWidth() / 2f, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test public void startTimeSetOnTheWheelsByTapDragKeysAndAccessibility() {
        MainActivity a = open(3);
        click(a.content, "Edit start time");
        run(1);   // lays the wheels out
        StopwatchTimeWheel hours = (StopwatchTimeWheel) find(a.content, "Hours: 00"), minutes = (StopwatchTimeWheel) find(a.content, "Minutes: 00"),
                seconds = (StopwatchTimeWheel) find(a.content, "Seconds: 00");
        assertTrue(hours.isShown());
        assertTrue(hours.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        minutes.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);   // 0 wraps down to 59
        assertEquals(59, minutes.getValue());
        minutes.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);   // and 59 up to 0
        float middle = minutes.getHeight() / 2f, row = a.dp(52);
        assertTrue(middle > row);
        touch(minutes, MotionEvent.ACTION_DOWN, 0, middle - row);   // a tap on the row above steps up
        touch(minutes, MotionEvent.ACTION_UP, 50, middle - row);
        touch(minutes, MotionEvent.ACTION_DOWN, 1000, middle);    // a tap on the middle row does nothing
        touch(minutes, MotionEvent.ACTION_UP, 1050, middle);
        touch(minutes, MotionEvent.ACTION_DOWN, 2000, middle);    // a slow drag down by one row steps up
        touch(minutes, MotionEvent.ACTION_MOVE, 2500, middle + 1);
        touch(minutes, MotionEvent.ACTION_MOVE, 3500, middle + 1 + row);
        touch(minutes, MotionEvent.ACTION_UP, 3500, middle + 1 + row);
        touch(seconds, MotionEvent.ACTION_DOWN, 4000, middle + row);   // a tap below steps down: 0 to 59
        touch(seconds, MotionEvent.ACTION_UP, 4050, middle + row);
        StopwatchTimeWheel hundredths = (StopwatchTimeWheel) find(a.content, "Hundredths: 00");
        touch(hundredths, MotionEvent.ACTION_DOWN, 5000, middle);   // a flick of 2 rows in 0.1 s coasts 10 rows on
        for (int i = 1; i <= 10; i++) touch(hundredths, MotionEvent.ACTION_MOVE, 5000 + i * 10, middle + i * row / 5);
        touch(hundredths, MotionEvent.ACTION_UP, 5100, middle + 2 * row);
        run(2);
        assertEquals("Minutes: 02", minutes.getContentDescription());
        assertEquals("01:02:59.12", text(a.swTime));
        click(a.content, "Confirm start time");
        assertFalse(hours.isShown());
        assertTrue(find(a.content, "Reset").isEnabled());
        click(a.content, "Edit start time");
        click(a.content, "Start");   // starting closes the editor and counts on from the wheels
        assertFalse(hours.isShown());
        assertFalse(find(a.content, "Edit start time").isEnabled());
        run(1);
        click(a.content, "Lap");
        assertEquals(List.of("1", "01:03:00.12", "01:03:00.12", ""), lapRow(a, 0));
        click(a.content, "Stop");
        click(a.content, "Reset");
        assertEquals("Hours: 00", hours.getContentDescription());
        assertTrue(find(a.content, "Edit start time").isEnabled());
    }
}
