/*
 * Robolectric tests that drive MainActivity and its GlobalPanel as a user would: tabs and back,
 * the page extra, the clock card's city switching, and the dialogs that add, edit, hide, delete
 * and reorder locations, markets and places. start() marks permission setup as done, builds the
 * activity and cancels any dialog still showing. The helpers wrap dialog buttons, popup-menu
 * items, accordion drags and swipes, and each idles the looper so results are in place before the
 * asserts. Each outcome is checked twice: on screen through find and all from Views, and in
 * storage through GlobalStore.load.
 */
package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.Views.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import java.time.Instant;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Start, navigation and the Global page's jobs, driven through MainActivity as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalPageTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can send new intents to the running activity or take it through pause, stop
     * and destroy before restarting.
     */
    ActivityController<MainActivity> controller;

    MainActivity start(Integer page) {
        ctx.getSharedPreferences("permission_setup", 0).edit().putBoolean("complete_v1", true).apply();
        shadowOf(ctx.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        Intent intent = new Intent(ctx, MainActivity.class);
        // With no page, no extra is sent and the activity opens on its default page.
        if (page != null) intent.putExtra("page", page);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = controller.get();
        // Idles first so that any dialog posted during setup is already shown when the loop looks
        // for it.
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.cancel(); // the setup guide's full-screen step
        idle();
        return a;
    }
    /**
     * Always the most recent AlertDialog, so after a button closes one dialog this may return the
     * one beneath it or a newly opened list.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static View root(Dialog d) { return d.getWindow().getDecorView(); }
    /**
     * Takes either the activity, read from its title view, or an AlertDialog, read from its
     * shadow.
     */
    static String title(Object o) { return o instanceof MainActivity ? ((MainActivity) o).title.getText().toString() : String.valueOf(shadowOf((AlertDialog) o).getTitle()); }
    static void button(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }
    /**
     * Gives the string "null" when the field has no error.
     */
    static String error(EditText e) { return String.valueOf(e.getError()); }
    /**
     * Pairs alternate field index and text: set(f, 3, "91", 4, "0") writes "91" into field 3 and
     * "0" into field 4.
     */
    static void set(List<EditText> fields, Object... pairs) { for (int i = 0; i < pairs.length; i += 2) fields.get((int) pairs[i]).setText((String) pairs[i + 1]); }
    static List<String> names(List<GlobalData.Market> l) { return l.stream().map(m -> m.name).collect(Collectors.toList()); }
    List<GlobalData.Clock> stored() { return GlobalStore.load(ctx); }
    /**
     * Opens the "Location options" popup and calls its listener directly for the item whose title
     * matches; an unknown title runs nothing.
     */
    static void menu(GlobalPanel p, String item) {
        click(p, "Location options");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        idle();
    }
    /** Presses a row's action ("Edit", "Delete") in the Markets/Place dialog. */
    static void rowAction(String name, String action) {
        // The name's parent is the row head, and the view right after the head in the form holds
        // that row's action buttons.
        View head = (View) find(root(dialog()), name).getParent();
        ViewGroup form = (ViewGroup) head.getParent();
        click(form.getChildAt(form.indexOfChild(head) + 1), action);
    }
    /**
     * Matches on the end of the accordion's key and returns the first match, or null if none
     * matches.
     */
    static GlobalAccordion accordion(GlobalPanel p, String suffix) {
        for (GlobalAccordion a : all(p, GlobalAccordion.class)) if (a.key.endsWith(suffix)) return a;
        return null;
    }
    static List<String> entries(GlobalAccordion a) { return a.entries.stream().map(e -> e.name).collect(Collectors.toList()); }
    /** Long-presses an accordion header and drops it on another entry's slot, as the system delivers the drag. */
    static void drag(GlobalAccordion a, int from, int to) {
        GlobalAccordion.Entry e = a.entries.get(from);
        View r = a.getRootView(); // lay out the rebuilt rows now, so their tops are current
        r.measure(View.MeasureSpec.makeMeasureSpec(r.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(r.getHeight(), View.MeasureSpec.EXACTLY));
        r.layout(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
        // One pixel below the target row's top places the drop inside the target's slot.
        float y = a.entries.get(to).root.getTop() + 1;
        // The long press has to start the drag, or the drop events below would mean nothing.
        assertTrue(e.head.performLongClick());
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            a.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setY(y).setLocalState(e).build());
        idle();
    }
    static void swipe(View v, float fromX, float toX) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down, move and up at times 0, 1 and 2 ms with y fixed at 200; the down starts at fromX
        // and both later events are at toX.
        for (int i = 0; i < 3; i++) v.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], i == 0 ? fromX : toX, 200, 0));
        idle();
    }
    static void back(MainActivity a) {
        // A full press needs both the down and the up key event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test public void opensOnGlobalTabsBackAndPageExtra() {
        MainActivity a = start(null);
        assertEquals("Global", title(a));
        assertSame(a.globalPanel, a.content.getChildAt(0));
        for (String tab : new String[]{"Timer", "Stopwatch", "Alarm"}) {
            click(a.nav, tab);
            assertEquals(tab, title(a));
            back(a);
            assertEquals("Global", title(a));
            assertSame(a.globalPanel, a.content.getChildAt(0));
        }
        // A notification reaches the running activity with its page extra (single top).
        controller.newIntent(new Intent(ctx, MainActivity.class).putExtra("page", 5));
        idle();
        assertEquals("Chime", title(a));
        back(a);
        assertEquals("Global", title(a));
        assertFalse(a.isFinishing());
        // Back from Chime returns to Global, and a second back on Global finishes the activity.
        back(a);
        assertTrue(a.isFinishing());

        // The title shown for each page extra from 0 to 5; pages 1 and 4 both show Global.
        String[] expected = {"Alarm", "Global", "Timer", "Stopwatch", "Global", "Chime"};
        for (int page = 0; page <= 5; page++) {
            MainActivity b = start(page);
            assertEquals(expected[page], title(b));
            // The stored page index maps 4 to 1 and 5 to 4, and keeps every other extra as it is.
            assertEquals(page == 4 ? 1 : page == 5 ? 4 : page, b.page);
            android.widget.PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Only page 4 leaves a popup showing that offers Chime.
            assertEquals(page == 4, more != null && more.isShowing() && find(more.getContentView(), "Chime") != null);
            if (more != null) more.dismiss();
        }
    }

    @Test public void startShowsGlobalPageWithTimelineTracksAndPlaceStatuses() {
        MainActivity a = start(null);
        GlobalPanel p = (GlobalPanel) a.content.getChildAt(0);
        for (String s : new String[]{"Bangkok", "Bangkok, Thailand", "UTC+07:00", "24-HOUR TIMELINE", "Sunrise", "Civil Dusk", "Edit markets", "Edit places"})
            assertNotNull(s, find(p, s));
        // The default markets and places of the starting clock, in display order.
        assertEquals(Arrays.asList("SET", "TFEX · S50"), entries(accordion(p, "/markets")));
        assertEquals(Arrays.asList("Northwind Office", "Big C Khlong Sam", "Lotus's Khlong Luang", "Makro Khlong Luang"), entries(accordion(p, "/places")));
        assertTrue(p.time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(p.calendar.getText().toString().endsWith(" · Standard time"));
        assertEquals(1, all(p, GlobalTimeline.class).size());
        // One track per enabled market session (SET 9, TFEX 4) and one per shown place (4).
        assertEquals(17, all(p, GlobalTimeline.Track.class).size());
        // Each place's status, and each market's, agrees with its tracks' spans at the moment of the tick.
        Instant before = Instant.now(); p.tick(); Instant after = Instant.now();
        for (String key : new String[]{"/places", "/markets"}) for (GlobalAccordion.Entry e : accordion(p, key).entries) {
            boolean place = key.equals("/places"), openBefore = false, openAfter = false;
            for (GlobalTimeline.Track t : all(e.body, GlobalTimeline.Track.class))
                for (GlobalMath.Span span : t.spans) { openBefore |= span.contains(before); openAfter |= span.contains(after); }
            ViewGroup body = (ViewGroup) e.body;
            // The status is child 1 of a place's body and child 0 of a market's; a closed market's
            // text ends with an asterisk.
            String status = ((TextView) body.getChildAt(place ? 1 : 0)).getText().toString(), closed = place ? "Scheduled closed" : "Scheduled closed*";
            // A closed status needs at least one of the two instants outside every span; any other
            // status needs at least one inside a span.
            assertTrue(e.name + " " + status, status.equals(closed) ? !openBefore || !openAfter : openBefore || openAfter);
            // A closed market also shows a "Next: " line as its third child.
            if (!place && status.equals(closed)) assertTrue(((TextView) body.getChildAt(2)).getText().toString().startsWith("Next: "));
        }
    }

    @Test public void clockCardSwitchesByArrowsSwipeAndListAndStarsAFavourite() {
        GlobalPanel p = start(null).globalPanel;
        // Next moves from 1 / 3 to 2 / 3, which is Xinchang.
        click(p, "Next city");
        assertTrue(find(p, "Xinchang") != null && find(p, "UTC+08:00") != null && find(p, "2 / 3") != null);
        click(p, "Previous city");
        // Two steps back from 2 / 3 go to 1 / 3 and then wrap round to 3 / 3, New York.
        click(p, "Previous city");
        assertTrue(find(p, "New York") != null && find(p, "3 / 3") != null);
        swipe(p, 250, 40);  // leftwards: the next city, wrapping round
        assertNotNull(find(p, "1 / 3"));
        swipe(p, 40, 250);
        assertNotNull(find(p, "3 / 3"));
        swipe(p, 250, 220); // under 45 dp: stays
        assertNotNull(find(p, "3 / 3"));
        click(p, "Choose city");
        AlertDialog list = dialog();
        assertEquals("Locations", title(list));
        click(root(list), "Xinchang");
        assertFalse(list.isShowing());
        assertNotNull(find(p, "2 / 3"));
        // Making Xinchang the default moves it to the front, so the counter reads 1 / 3.
        click(p, "Set Xinchang as default location");
        assertEquals("Xinchang", p.clocks.get(0).name);
        assertNotNull(find(p, "1 / 3"));
        // A fresh start shows that the new order and the current city were saved.
        GlobalPanel again = start(null).globalPanel;
        assertEquals("Xinchang", again.cur().name);
        assertEquals(Arrays.asList("Xinchang", "Bangkok", "New York"), again.clocks.stream().map(c -> c.name).collect(Collectors.toList()));
    }

    @Test public void locationsAddWithChecksEditDuplicateMoveDeleteAndPresets() {
        // Starts with Bangkok as the only location.
        GlobalStore.save(ctx, new ArrayList<>(Collections.singletonList(GlobalData.bangkok())));
        GlobalPanel p = start(null).globalPanel;
        // Deleting the last location is refused and nothing is removed.
        menu(p, "Delete");
        assertEquals("Keep at least one location", ShadowToast.getTextOfLatestToast());
        assertEquals(1, p.clocks.size());
        click(p, "Choose city");
        click(root(dialog()), "Add Presets");
        // Item 2 of the preset list is New York, stored with its preset key.
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals("Preset added", ShadowToast.getTextOfLatestToast());
        assertTrue(find(p, "New York") != null && find(p, "2 / 2") != null);
        assertEquals("new_york", stored().get(1).presetKey);

        click(p, "Choose city");
        click(root(dialog()), "Add New");
        AlertDialog d = dialog();
        assertEquals("Add location", title(d));
        List<EditText> f = all(root(d), EditText.class); // name, city, country, latitude, longitude, zone
        // Required fields are checked in order, name, then city, then country, with one error
        // reported per press.
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Required", error(f.get(0)));
        set(f, 0, "Oslo");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Required", error(f.get(1)));
        set(f, 1, "Oslo");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Required", error(f.get(2)));
        set(f, 2, "Norway");
        // Latitude 91 and longitude −180.5 are out of range, NaN, Infinity and plain text are not
        // finite numbers, and the empty pair is blank; every case puts its error on the latitude
        // field.
        for (String[] bad : new String[][]{{"91", "0"}, {"0", "-180.5"}, {"NaN", "0"}, {"0", "Infinity"}, {"north", "0"}, {"", ""}}) {
            // Clears the previous error so each pass checks a new one.
            f.get(3).setError(null);
            set(f, 3, bad[0], 4, bad[1]);
            button(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals(bad[0] + "," + bad[1], "Enter valid latitude and longitude", error(f.get(3)));
        }
        set(f, 3, "59.91", 4, "10.75", 5, "Mars/Base");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Choose a valid IANA zone", error(f.get(5)));
        assertTrue(d.isShowing());
        assertEquals(2, p.clocks.size());
        set(f, 5, " Europe/Oslo ");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertNotNull(find(p, "3 / 3"));
        GlobalData.Clock oslo = stored().get(2);
        assertEquals("Oslo Oslo Norway 59.91 10.75 Europe/Oslo", oslo.name + " " + oslo.city + " " + oslo.country + " " + oslo.latitude + " " + oslo.longitude + " " + oslo.zone);

        // A long press on the city name opens the edit dialog.
        find(p, "Oslo").performLongClick();
        idle();
        d = dialog();
        assertEquals("Edit location", title(d));
        set(all(root(d), EditText.class), 0, "Oslo City");
        button(d, AlertDialog.BUTTON_POSITIVE);
        // Editing keeps the location's id and changes only its name.
        assertEquals(oslo.id, stored().get(2).id);
        assertEquals("Oslo City", stored().get(2).name);

        // Moving the current city earlier takes it from 3 / 3 to 2 / 3.
        menu(p, "Move earlier");
        assertNotNull(find(p, "2 / 3"));
        // The copy is added at the end with a new id and " Copy" after the name, and becomes
        // current at 4 / 4.
        menu(p, "Duplicate");
        List<GlobalData.Clock> now = stored();
        assertEquals("Oslo City Copy", now.get(3).name);
        assertNotEquals(now.get(1).id, now.get(3).id);
        assertNotNull(find(p, "4 / 4"));
        menu(p, "Delete");
        // Delete asks for confirmation, naming the current location.
        assertEquals("Delete Oslo City Copy?", String.valueOf(shadowOf(dialog()).getMessage()));
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Bangkok", "Oslo City", "New York"), stored().stream().map(c -> c.name).collect(Collectors.toList()));
        assertNotNull(find(p, "3 / 3"));
    }

    @Test public void marketsAddEditWithChecksShowHideDeleteAndDragOrder() {
        GlobalPanel p = start(null).globalPanel;
        GlobalData.Clock c = p.cur();
        click(p, "Edit markets");
        assertEquals("Markets", title(dialog()));
        // The positive button opens a list to add from; item 0 adds NYSE.
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(Arrays.asList("SET", "TFEX · S50", "NYSE"), entries(accordion(p, "/markets")));
        // The timeline is tall enough for a third market's row of bars (drawn from 55 + 48 * 2 dp, 25 dp high).
        assertTrue(all(p, GlobalTimeline.class).get(0).getLayoutParams().height >= (55 + 48 * 2 + 25) * p.getResources().getDisplayMetrics().density);
        click(p, "Edit markets");
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Item 6 opens the editor on the fourth market of the clock, held here so its unchanged
        // fields can be checked after the refused saves.
        shadowOf(dialog()).clickOnItem(6);
        idle();
        AlertDialog d = dialog();
        assertEquals("Edit Market", title(d));
        GlobalData.Market custom = c.markets.get(3);
        List<EditText> f = all(root(d), EditText.class); // name, zone, then per session: name, start, end
        // Boxes 0 to 6 are the market days, 7 is the first session's switch, and 8 to 14 are that
        // session's days.
        List<CheckBox> box = all(root(d), CheckBox.class); // 7 market days, then per session: enabled + 7 days
        set(f, 0, " ");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Required", error(f.get(0)));
        set(f, 0, "Night", 1, "Nowhere/Zone");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Invalid IANA zone", error(f.get(1)));
        set(f, 1, "Asia/Bangkok");
        // With box 0 also cleared, no operating day is left.
        for (int i = 1; i < 7; i++) box.get(i).setChecked(false);
        box.get(0).setChecked(false);
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Select at least one operating day", ShadowToast.getTextOfLatestToast());
        box.get(0).setChecked(true);
        // Each failed session pair reports its error on the end field, f[4]; "9:00" is refused
        // because its hour has a single digit.
        String[][] sessions = {{"9:00", "17:00", "Use HH:mm"}, {"25:00", "17:00", "Use 00:00–23:59"}, {"17:00", "17:00", "Start and end must differ"}};
        for (String[] s : sessions) {
            set(f, 3, s[0], 4, s[1]);
            button(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals(s[2], error(f.get(4)));
        }
        set(f, 3, "22:00", 4, "02:00");
        // Clears all seven of the first session's days.
        for (int i = 8; i < 15; i++) box.get(i).setChecked(false);
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Select at least one session weekday", error(f.get(4)));
        // The refused saves left the market untouched: it keeps its name, its days of 31, and a
        // session start of 540 minutes (09:00).
        assertEquals("Custom 31 540", custom.name + " " + custom.days + " " + custom.sessions.get(0).start);
        // Box 12 is the fifth of the session's days, bit 1 << 4 = 16.
        box.get(12).setChecked(true);
        click(root(d), "Add session");
        set(all(root(d), EditText.class), 6, "18:00", 7, "24:00");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals("Markets", title(dialog()));
        GlobalData.Market night = stored().get(0).markets.get(3);
        // Times are stored in minutes: 22:00 → 1320, 02:00 → 120, 18:00 → 1080, 24:00 → 1440. Days
        // are bitmasks: box 0 alone gives 1, box 12 gives 16, and the added session keeps all
        // seven days, 127.
        assertEquals("Night 1 1320-120/16 1080-1440/127 User-edited weekly schedule", night.name + " " + night.days + " "
                + night.sessions.get(0).start + "-" + night.sessions.get(0).end + "/" + night.sessions.get(0).days + " "
                + night.sessions.get(1).start + "-" + night.sessions.get(1).end + "/" + night.sessions.get(1).days + " " + night.note);

        Switch show = (Switch) find(root(dialog()), "Show SET");
        // Hiding SET removes it from the accordion but keeps it stored with enabled set to false.
        show.setChecked(false);
        idle();
        assertFalse(stored().get(0).markets.get(0).enabled);
        assertEquals(Arrays.asList("TFEX · S50", "NYSE", "Night"), entries(accordion(p, "/markets")));
        rowAction("NYSE", "Delete");
        assertEquals("Delete NYSE? The preset template will be kept.", String.valueOf(shadowOf(dialog()).getMessage()));
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        // NYSE is gone from storage; the hidden SET stays.
        assertEquals(Arrays.asList("SET", "TFEX · S50", "Night"), names(stored().get(0).markets));

        // Dragging the first visible market below the last leaves the hidden SET where it was.
        drag(accordion(p, "/markets"), 0, 1);
        assertEquals(Arrays.asList("SET", "Night", "TFEX · S50"), names(stored().get(0).markets));
        assertEquals(Arrays.asList("Night", "TFEX · S50"), entries(accordion(p, "/markets")));
    }

    @Test public void placesAddEditShowHideDeleteAndOrder() {
        GlobalPanel p = start(null).globalPanel;
        click(p, "Edit places");
        assertEquals("Place", title(dialog()));
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Item 7 of the add list is Future Park Rangsit, which comes with three sessions.
        assertEquals("Future Park Rangsit", shadowOf(dialog()).getItems()[7].toString());
        shadowOf(dialog()).clickOnItem(7);
        idle();
        assertEquals("Future Park Rangsit", entries(accordion(p, "/places")).get(4));
        assertEquals(3, stored().get(0).places.get(4).sessions.size());

        click(p, "Edit places");
        rowAction("Future Park Rangsit", "Edit");
        AlertDialog d = dialog();
        assertEquals("Edit Place", title(d));
        set(all(root(d), EditText.class), 0, "Future Park");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Future Park", stored().get(0).places.get(4).name);
        ((Switch) find(root(dialog()), "Show Makro Khlong Luang")).setChecked(false);
        idle();
        rowAction("Big C Khlong Sam", "Delete");
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Northwind Office", "Lotus's Khlong Luang", "Makro Khlong Luang", "Future Park"), names(stored().get(0).places));
        // Makro, now at index 2, is still stored but disabled.
        assertFalse(stored().get(0).places.get(2).enabled);
        assertEquals(Arrays.asList("Northwind Office", "Lotus's Khlong Luang", "Future Park"), entries(accordion(p, "/places")));

        // Moves the first visible place onto the third slot, then puts Place above Markets in the
        // sections accordion.
        drag(accordion(p, "/places"), 0, 2);
        drag(accordion(p, "/sections"), 1, 0);
        // Rebuilding the panel shows that both orders hold in a fresh build.
        p.build();
        assertEquals(Arrays.asList("Lotus's Khlong Luang", "Future Park", "Northwind Office"), entries(accordion(p, "/places")));
        assertEquals(Arrays.asList("Place", "Markets"), entries(accordion(p, "/sections")));
    }

    @Test public void placesAddedToANewBangkokClockStayAfterARestart() {
        GlobalPanel p = start(null).globalPanel;
        // Deletes the starting Bangkok clock, then adds preset 0, a new Bangkok with no places of
        // its own.
        menu(p, "Delete");
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(p, "Choose city");
        click(root(dialog()), "Add Presets");
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("Bangkok", p.cur().name);
        assertNotNull(find(p, "No visible places. Use Edit to add or show a place."));
        click(p, "Edit places");
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(7);
        idle();
        // Tears the activity down fully, so the next start reads everything back from storage.
        controller.pause().stop().destroy();
        start(null);
        // Looked up by name, since deleting and re-adding changed the clock order.
        GlobalData.Clock bangkok = stored().stream().filter(c -> c.name.equals("Bangkok")).findFirst().get();
        assertEquals(Arrays.asList("Future Park Rangsit"), names(bangkok.places));
    }
}
