/*
 * Robolectric tests of PresetsActivity. Each test seeds TimerStore with items tagged "main",
 * "preset" or "archive", opens the screen, and acts on cards found by the name they show. The
 * store is then read back as space-separated "category:name" pairs in stored order. The first test
 * covers the validation of the add form, then edit, delete, Use (copy to the main page) and
 * Restore. The second test drags cards to reorder them and checks that later actions follow the
 * moved cards. Items of all three categories share one ordered list, so order checks span
 * categories.
 */
package cc.welbetix.xpclock;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    /**
     * Set by open, so every test must call open before touching the screen.
     */
    PresetsActivity screen;

    /**
     * alertMinutes is set to 3 so a test can tell whether Use carries it over to the copy.
     */
    static TimerItem item(long id, String name, long ms, String category) { TimerItem t = new TimerItem(id, name, ms, true, false, ""); t.category = category; t.alertMinutes = 3; return t; }
    void open(TimerItem... items) {
        ArrayList<TimerItem> list = new ArrayList<>(); for (TimerItem t : items) list.add(t);
        // The items must be saved before the activity is built, so that the screen loads them when
        // it is created.
        TimerStore.save(RuntimeEnvironment.getApplication(), list);
        screen = Robolectric.buildActivity(PresetsActivity.class).setup().get();
        TimerTabTest.layout(screen);
    }
    View root() { return screen.getWindow().getDecorView(); }
    /** The card (tagged for dragging) holding this name. */
    View card(String name) { return Views.up(TimerTabTest.text(root(), name), v -> v.getTag() instanceof DragReorder.Tag); }
    /**
     * The button is searched only inside the named card, so a same-described button on another
     * card is never clicked.
     */
    void click(String name, String button) { TimerTabTest.desc(card(name), button).performClick(); ShadowLooper.idleMainLooper(); }
    /**
     * For example, items Run (main) and Tea (preset) give "main:Run preset:Tea", with the trailing
     * space trimmed.
     */
    static String store() {
        StringBuilder b = new StringBuilder();
        for (TimerItem t : TimerStore.load(RuntimeEnvironment.getApplication())) b.append(t.category).append(':').append(t.name).append(' ');
        return b.toString().trim();
    }

    @Test public void addEditDeleteUseRestore() {
        open(item(1, "Run", 60_000, "main"), item(2, "Tea", 180_000, "preset"), item(3, "Eggs", 420_000, "preset"), item(4, "Pasta", 600_000, "archive"));
        TimerTabTest.desc(root(), "Add preset").performClick();
        // With no name, the dialog stays open and the name field shows an error instead of saving.
        AlertDialog d = TimerTabTest.fill(null, 0, 20, 0);
        assertTrue(d.isShowing()); assertEquals("Enter a name", Views.all(d.getWindow().getDecorView(), EditText.class).get(0).getError());
        // A name with a zero duration is rejected with a toast rather than a field error.
        TimerTabTest.fill("Rice", 0, 0, 0);
        assertEquals("Duration must be longer than zero", ShadowToast.getTextOfLatestToast());
        TimerTabTest.fill("Rice", 0, 20, 0);
        assertFalse(d.isShowing());
        // A new preset is appended at the very end of the store, even after archived items.
        assertEquals("main:Run preset:Tea preset:Eggs archive:Pasta preset:Rice", store());
        // Twenty minutes is shown on the card as 00:20:00.
        assertNotNull(TimerTabTest.text(card("Rice"), "00:20:00"));
        TimerItem rice = TimerStore.load(RuntimeEnvironment.getApplication()).get(4);
        // A new preset gets the cat_long raw resource as its sound and an alertMinutes of 0,
        // unlike the seeded items.
        assertEquals("android.resource://cc.welbetix.xpclock/" + R.raw.cat_long + " 0", rice.soundUri + " " + rice.alertMinutes);
        click("Tea", "Edit");
        TimerTabTest.fill("Green tea", 0, 4, 0);
        // Editing keeps Tea at index 1 and stores 4 minutes as 4 × 60,000 = 240,000 ms.
        assertEquals(240_000, TimerStore.load(RuntimeEnvironment.getApplication()).get(1).durationMs);
        click("Eggs", "Delete");
        // Delete only takes effect after the confirmation dialog is accepted.
        TimerTabTest.confirm();
        click("Green tea", "Use");
        assertEquals("Added to main page", ShadowToast.getTextOfLatestToast());
        // Use puts a main copy at the front and leaves the preset in place, so "Green tea" now
        // appears twice.
        assertEquals("main:Green tea main:Run preset:Green tea archive:Pasta preset:Rice", store());
        TimerItem copy = TimerStore.load(RuntimeEnvironment.getApplication()).get(0);
        // The copy keeps the duration and alert minutes but gets a fresh id.
        assertEquals(240_000, copy.durationMs); assertEquals(3, copy.alertMinutes); assertNotEquals(2, copy.id);
        click("Pasta", "Restore");
        assertEquals("Restored to main page", ShadowToast.getTextOfLatestToast());
        // Restore moves the archived item to the front as main; the archive section is then empty
        // and shows its empty-state text.
        assertEquals("main:Pasta main:Green tea main:Run preset:Green tea preset:Rice", store());
        assertNotNull(TimerTabTest.text(root(), "No archived countdowns"));
    }

    @Test public void dragOrderThenActOnMovedCards() {
        open(item(1, "Tea", 60_000, "preset"), item(2, "Run", 60_000, "main"), item(3, "Eggs", 60_000, "preset"), item(4, "Pasta", 60_000, "archive"), item(5, "Rice", 60_000, "archive"));
        TimerTabTest.drag(card("Eggs"), card("Tea"));
        // Eggs takes Tea's slot at index 0 and Tea moves to index 2, while main:Run keeps its
        // place between them.
        assertEquals("preset:Eggs main:Run preset:Tea archive:Pasta archive:Rice", store());
        TimerTabTest.drag(card("Rice"), card("Pasta"));
        // Reordering archived cards works the same way and leaves the other items untouched.
        assertEquals("preset:Eggs main:Run preset:Tea archive:Rice archive:Pasta", store());
        click("Rice", "Restore");
        // The moved card is still the one restored: Rice, not Pasta, goes to the front as main.
        assertEquals("main:Rice preset:Eggs main:Run preset:Tea archive:Pasta", store());
        click("Tea", "Delete");
        TimerTabTest.confirm();
        // Deleting the moved Tea removes only that item and keeps the order of the rest.
        assertEquals("main:Rice preset:Eggs main:Run archive:Pasta", store());
    }
}
