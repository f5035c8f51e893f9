/*
 * Exercises the pages reached from the More menu of MainActivity under Robolectric: the
 * keep-screen-on switch in Settings, Help's manual, the Sequence Timer page, About, and the
 * notifications history with its links back to timers. The UI tests open the activity on a page
 * with the open and more helpers from StopwatchTest, then find views by their labels. The history
 * tests seed NotificationHistory and TimerStore through their save methods before opening the
 * page, while the store test calls NotificationHistory.add and load directly.
 */
package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.StopwatchTest.*;
import static cc.welbetix.xpclock.Views.labelled;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More pages: Help's manual, About, Settings (keep screen on), Notifications history, Sequence Timer. */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest {
    static boolean screenKeptOn(MainActivity a) {
        // The setting is read from the window's flags, not from the switch.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void settingsKeepScreenOnSwitchesTheFlagNowAndOnLaterScreens() {
        MainActivity a = open(1);
        more(a, "Settings");
        Switch on = (Switch) find(a.content, "Keep screen on while using xpClock");
        assertFalse(on.isChecked() || screenKeptOn(a));
        on.performClick();
        assertTrue(screenKeptOn(a));
        // A newly opened activity gets the flag from the saved setting.
        assertTrue(screenKeptOn(open(1)));   // applied on every resume
        on.performClick();
        assertFalse(screenKeptOn(a));
    }

    @Test public void helpShowsTheManual() {
        MainActivity a = open(1);
        more(a, "Help");
        assertEquals("Help", text(a.title));
        find(a.content, "Manual");
        // The manual text must be on screen, not merely present in the view tree.
        assertTrue(find(a.content, HelpContent.MANUAL).isShown());
    }

    @Test public void sequenceTimerFromTheMoreMenuAsNotificationsOpenIt() {
        MainActivity a = open(4);   // page 4 opens the More menu by itself
        // Picks the Sequence Timer entry from the popup the page opened.
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), "S.Timer");
        assertEquals("Sequence Timer", text(a.title));
        assertTrue(find(a.content, "This feature is under development.").isShown());
        // The More tab in the nav stays in the accent colour while a More page shows.
        assertEquals(MainActivity.ACCENT, ((TextView) find(a.nav, "More")).getCurrentTextColor());
    }

    @Test public void aboutShowsVersionNamesInTheirFontsDownloadAndCredits() throws Exception {
        MainActivity a = open(1);
        more(a, "About");
        assertTrue(find(a.content, "Version 2.1.24\nRelease Date: 2026-09-15\nAuthor: Sample Author").isShown());
        // Fonts and locales pair by index with AboutContent.CENTER_NAMES. Each name must use its
        // own font file and text locale, and two of the names share noto_serif.
        String[] fonts = {"noto_serif", "noto_serif_sc", "noto_serif_thai", "noto_serif", "noto_naskh_arabic", "noto_serif_jp", "noto_sans_new_tai_lue"};
        String[] locales = {"en", "zh-Hans", "th", "vi", "ar", "ja", "khb"};
        for (int i = 0; i < fonts.length; i++) {
            TextView name = (TextView) find(a.content, AboutContent.CENTER_NAMES[i]);
            Typeface face = name.getTypeface();
            assertEquals("fonts/" + fonts[i] + ".ttf", shadowOf(face).getFontDescription().getFamilyName());
            assertEquals(Locale.forLanguageTag(locales[i]), name.getTextLocale());
        }

        click(a.content, "Download");
        // Download starts an ACTION_VIEW intent for the download page.
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://sample.example/apps"), view.getData());
        // With this check on, starting an activity that nothing resolves fails, so the second
        // click must fall back to the toast.
        shadowOf(app()).checkActivities(true);   // no browser installed
        click(a.content, "Download");
        assertEquals("No web browser is available.", ShadowToast.getTextOfLatestToast());

        // Both credit blocks start hidden. Each "View credits" click reveals one more block, and
        // "Hide credits" hides them again.
        TextView icons = (TextView) find(a.content, AboutContent.ICON_CREDITS), music = (TextView) find(a.content, AboutContent.credits(a));
        assertFalse(icons.isShown() || music.isShown());
        click(a.content, "View credits");
        assertTrue(icons.isShown());
        assertFalse(music.isShown());
        click(a.content, "View credits");
        assertTrue(music.isShown());
        // The music credits must match the raw resource text, with carriage returns removed and
        // the ends trimmed.
        assertEquals(Files.readString(Path.of("src/main/res/raw/note.txt")).replace("\r", "").trim(), text(music));
        click(a.content, "Hide credits");
        assertFalse(icons.isShown());
    }

    static NotificationHistory.Record record(long id, String type, String source, String title, long duration, boolean pinned) {
        // The id is passed for both of the first two constructor values.
        NotificationHistory.Record r = new NotificationHistory.Record(id, id, type, source, title, duration);
        r.pinned = pinned;
        return r;
    }

    /**
     * Each child of the content view is a card, and the first child of its first child holds the
     * card's title.
     */
    static List<String> cards(MainActivity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < a.content.getChildCount(); i++)
            titles.add(text(((ViewGroup) ((ViewGroup) a.content.getChildAt(i)).getChildAt(0)).getChildAt(0)));
        return titles;
    }

    static View card(MainActivity a, String title) { return a.content.getChildAt(cards(a).indexOf(title)); }

    @Test public void notificationsHistoryPinMoreDeleteAndATimerRecordsEditAndRestart() {
        TimerItem tea = new TimerItem(42, "Tea", 180_000, true, true, null);
        TimerStore.save(app(), new ArrayList<>(List.of(tea)));
        NotificationHistory.save(app(), new ArrayList<>(List.of(record(1, "Alarm", "a1", "Wake", 0, false),
                record(2, "Timer", "42", "Tea", 0, false), record(3, "Alarm", "a2", "Gym", 0, true))));
        MainActivity a = open(1);
        more(a, "Notifications");
        // Pinned records come first. The Tea card shows 00:03:00 from the stored timer with id 42,
        // because its own duration is 0.
        assertEquals(List.of("Alarm · Gym", "Alarm · Wake", "Timer · 00:03:00 · Tea"), cards(a));
        click(card(a, "Timer · 00:03:00 · Tea"), "Pin");
        click(card(a, "Alarm · Gym"), "Unpin");   // an unpinned record goes right after the pinned ones
        assertEquals(List.of("Timer · 00:03:00 · Tea", "Alarm · Gym", "Alarm · Wake"), cards(a));
        // Deleting removes the record from the store at once, not only from the screen.
        click(card(a, "Alarm · Wake"), "Delete");
        assertEquals(2, NotificationHistory.load(a).size());
        assertEquals(List.of("Timer · 00:03:00 · Tea", "Alarm · Gym"), cards(a));

        View teaCard = card(a, "Timer · 00:03:00 · Tea");
        // Edit stays hidden until More expands the card. The page is rebuilt after the click, so
        // the card is looked up again.
        assertTrue(labelled(teaCard, "Edit", true).isEmpty());
        click(teaCard, "More");
        teaCard = card(a, "Timer · 00:03:00 · Tea");
        assertFalse(labelled(teaCard, "Collapse", true).isEmpty());
        // Edit switches to the Timer page and opens the countdown editor for that timer.
        click(teaCard, "Edit");
        assertEquals("Timer", text(a.title));
        assertEquals("Edit Countdown", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        more(a, "Notifications");
        // Exact alarms are allowed so that Restart can schedule one.
        shadowOf(app().getSystemService(AlarmManager.class)).setCanScheduleExactAlarms(true);
        click(card(a, "Timer · 00:03:00 · Tea"), "Restart");
        assertEquals("Timer restarted", ShadowToast.getTextOfLatestToast());
        assertEquals("Timer", text(a.title));
        // A restart leaves the timer running, schedules an alarm and starts TimerService.
        assertTrue(TimerStore.load(a).get(0).running());
        assertNotNull(shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(TimerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        TimerStore.save(a, new ArrayList<>());   // the timer is gone: Edit and Restart are off
        more(a, "Notifications");
        // Without its timer, the card shows --:--:-- in place of the duration.
        View gone = card(a, "Timer · --:--:-- · Tea");
        assertFalse(find(gone, "Edit").isEnabled() || find(gone, "Restart").isEnabled());
    }

    @Test public void historyStoreSkipsRepeatsKeepsPinnedFirstAndSurvivesBadData() {
        NotificationHistory.add(app(), "Timer", "7", "Tea", 60_000);
        NotificationHistory.add(app(), "Timer", "7", "Tea again");   // the same event within 5 s
        // A different type from the same source is not a repeat, so it is kept.
        NotificationHistory.add(app(), "Alarm", "7", "Wake");
        List<NotificationHistory.Record> records = NotificationHistory.load(app());
        assertEquals(2, records.size());
        // The newest record comes first, so the Tea record with its 60,000 ms is second.
        assertEquals(60_000, records.get(1).durationMs);
        records.get(1).pinned = true;
        // Moving every record 5 s back puts the next Tea add outside the window.
        for (NotificationHistory.Record r : records) r.at -= 5_000;
        NotificationHistory.save(app(), new ArrayList<>(records));
        NotificationHistory.add(app(), "Timer", "7", "Tea");   // 5 s later it counts again, under the pinned one
        records = NotificationHistory.load(app());
        // The pinned Tea stays on top, the new Tea goes right under it, and Wake follows.
        assertEquals("Tea Tea Wake", records.get(0).title + " " + records.get(1).title + " " + records.get(2).title);
        assertTrue(records.get(0).pinned && !records.get(1).pinned);
        for (int i = 0; i < 200; i++) NotificationHistory.add(app(), "Alarm", "x" + i, "n" + i);
        records = NotificationHistory.load(app());
        // The list is capped at 200. The pinned Tea survives while the oldest unpinned records go,
        // so the newest, n199, comes right after it.
        assertEquals(200, records.size());   // the oldest unpinned ones drop off
        assertEquals("Tea n199", records.get(0).title + " " + records.get(1).title);
        app().getSharedPreferences(NotificationHistory.PREF, 0).edit().putString(NotificationHistory.KEY,
                "[{\"id\":1,\"at\":1,\"type\":\"Alarm\",\"source\":\"s\",\"title\":\"Kept\"},{\"id\":2}]").commit();
        records = NotificationHistory.load(app());
        assertEquals(1, records.size());
        assertEquals("Kept", records.get(0).title);
    }
}
