/*
 * Drives the Lark webhook features of MainActivity under Robolectric: adding, editing and deleting
 * hooks in Settings, the URL rule in StopwatchWebhooks.validUrl, sending stopwatch records, and
 * Help's feedback form. Tests that send start the local stub through LarkStubServer and clear its
 * log, then act through the UI helpers imported from StopwatchTest. After that they wait for the
 * toast the background send posts and read the single request the stub logged. forceStatus makes
 * the stub answer with a chosen HTTP status, and the @After method resets it so no test inherits a
 * forced failure.
 */
package cc.welbetix.xpclock;

import static cc.welbetix.xpclock.StopwatchTest.*;
import static cc.welbetix.xpclock.Views.labelled;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Lark webhooks and Help's feedback, against the stand-in in stubs/lark. */
@RunWith(RobolectricTestRunner.class)
public class LarkTest {
    /**
     * A URL is valid only with a token after this prefix; the prefix alone is rejected.
     */
    static final String HOOK = "https://open.larksuite.com/open-apis/bot/v2/hook/";

    /**
     * Runs after every test, so a status forced to 503 cannot leak into the next one.
     */
    @After public void normalAnswers() { LarkStubServer.forceStatus(0); }

    /** Waits up to 10 s for the background send to show this toast. */
    static void toast(String expected) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s wait. Each round idles the main looper so a toast
        // posted from the background gets shown; the final assert reports the last toast if none
        // matched.
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** The one message the stand-in got since clear(): its path and text. */
    static JSONObject received() throws Exception {
        List<String> lines = LarkStubServer.received();
        // Exactly one request must have arrived since the last clear. Clearing afterwards means
        // the next call sees only later requests.
        assertEquals(lines.toString(), 1, lines.size());
        LarkStubServer.clear();
        return new JSONObject(lines.get(0));
    }

    /**
     * Fills the latest dialog's fields, found by their hints, then presses the positive button. It
     * returns the dialog so callers can check errors and whether the dialog stayed open.
     */
    static AlertDialog save(String name, String url) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(d.getWindow().getDecorView(), "Webhook name")).setText(name);
        ((EditText) find(d.getWindow().getDecorView(), "Lark Webhook URL")).setText(url);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    static CharSequence error(AlertDialog d, String hint) { return ((EditText) find(d.getWindow().getDecorView(), hint)).getError(); }

    @Test public void settingsAddEditDeleteWebhookWithUrlAndNameChecks() {
        MainActivity a = open(1);
        more(a, "Settings");
        click(a.content, "Add Webhook");
        // A blank name is refused and the dialog stays open.
        AlertDialog d = save(" ", HOOK + "t1");
        assertEquals("Enter a name", error(d, "Webhook name").toString());
        // The same dialog is filled again, since a refused save leaves it on screen; the host here
        // is not Lark's.
        save("Team", "https://example.com/open-apis/bot/v2/hook/t1");
        assertEquals("Enter a valid HTTPS Lark or Feishu custom bot Webhook URL", error(d, "Lark Webhook URL").toString());
        assertTrue(d.isShowing());
        // Padding around the name is trimmed, and the save closes the dialog.
        save(" Team ", HOOK + "t1");
        assertFalse(d.isShowing());
        click(a.content, "Add Webhook");
        // The duplicate check ignores case, so TEAM clashes with Team.
        d = save("TEAM", HOOK + "t2");
        assertEquals("This name already exists", error(d, "Webhook name").toString());
        d.dismiss();
        click(a.content, "Edit");
        save("TEAM", HOOK + "t3");   // its own name, in other letters, is no duplicate
        ArrayList<StopwatchWebhooks.Hook> hooks = StopwatchWebhooks.load(a);
        assertEquals(1, hooks.size());
        assertEquals("TEAM " + HOOK + "t3", hooks.get(0).name + " " + hooks.get(0).url);
        assertEquals(1, labelled(a.content, "TEAM", true).size());
        click(a.content, "Delete");
        // Deleting asks for confirmation first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(StopwatchWebhooks.load(a).isEmpty());
        assertTrue(labelled(a.content, "TEAM", true).isEmpty());
    }

    @Test public void onlyLarkAndFeishuHookUrlsPass() {
        // Scheme and host may be in any case and port 443 may be written out; the token may hold
        // letters, digits, underscores and hyphens.
        for (String ok : new String[]{HOOK + "aZ0_-", "HTTPS://open.FEISHU.cn:443/open-apis/bot/v2/hook/t"})
            assertTrue(ok, StopwatchWebhooks.validUrl(ok));
        // These are refused: a null or empty string, another scheme, plain HTTP, a look-alike
        // host, user info, another port, a query, a fragment, an empty token, an extra path
        // segment, an encoded slash, a dot-dot token and the wrong path word.
        for (String bad : new String[]{null, "", "not a url", "mailto:a@open.larksuite.com", "http://open.larksuite.com/open-apis/bot/v2/hook/t",
                "https://open.larksuite.com.evil.cc/open-apis/bot/v2/hook/t", "https://me@open.larksuite.com/open-apis/bot/v2/hook/t",
                "https://open.larksuite.com:8443/open-apis/bot/v2/hook/t", HOOK + "t?x=1", HOOK + "t#x", HOOK, HOOK + "t/u", HOOK + "a%2Fb", HOOK + "..",
                "https://open.larksuite.com/open-apis/bot/v2/hooks/t"})
            assertFalse(bad, StopwatchWebhooks.validUrl(bad));
        // a stored URL is checked again before anything is sent
        assertEquals("Invalid Webhook URL", StopwatchWebhooks.deliver("https://example.com/open-apis/bot/v2/hook/t", new byte[1]));
    }

    @Test public void stopwatchSendsLapsToTheSelectedWebhook() throws Exception {
        LarkStubServer.start();
        LarkStubServer.clear();
        // Page 3 is the Stopwatch, which has the Send button.
        MainActivity a = open(3);
        click(a.content, "Send");
        assertEquals("Select a Webhook first", ShadowToast.getTextOfLatestToast());
        // With no hooks, the selector offers to go to Settings, and its positive button opens that
        // page.
        click(a.content, "Select API ▴");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add a Lark Webhook in Settings first.", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Settings", text(a.title));
        // The second token starts with "reject", so the stub answers that hook with code 19024.
        StopwatchWebhooks.save(a, new ArrayList<>(List.of(new StopwatchWebhooks.Hook("1", "Team", HOOK + "team-token"),
                new StopwatchWebhooks.Hook("2", "Strict", HOOK + "reject-token"))));
        // Coming back to the Stopwatch page shows the hooks just saved.
        click(a.nav, "Stopwatch");
        click(a.content, "Send");
        // Send is refused while nothing has been recorded.
        assertEquals("No stopwatch records to send", ShadowToast.getTextOfLatestToast());
        click(a.content, "Start");
        run(5);
        click(a.content, "Lap");
        click(a.content, "Stop");
        // Until a choice is made, the selector shows the first hook. Clicking it opens the popup
        // used further down.
        click(a.content, "Team ▴");   // the first hook until one is chosen
        click(a.content, "Send");
        toast("Stopwatch records sent");
        JSONObject got = received();
        assertEquals("/open-apis/bot/v2/hook/team-token", got.getString("path"));
        // The text holds a title line, the send time with its UTC offset, the total with the
        // stopwatch state, and one line per lap.
        assertTrue(got.getString("text"), got.getString("text").matches("xpClock · Stopwatch\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\\S*\n"
                + "Total: 00:00:05.00 \\(Stopped\\)\n#1  Lap: 00:05.00  Total: 00:05.00"));
        // Send is enabled again once the background send has finished.
        assertTrue(find(a.content, "Send").isEnabled());

        ListView choices = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // Picks the second hook, the one that is rejected.
        choices.performItemClick(null, 1, 1);
        click(a.nav, "Stopwatch");   // the choice is kept
        click(a.content, "Send");
        toast("Lark rejected the message (code 19024). Check bot security settings.");
        assertEquals("/open-apis/bot/v2/hook/reject-token", received().getString("path"));

        // The stub still logs the request, so received() consumes it and leaves the log empty for
        // the size check below.
        LarkStubServer.forceStatus(503);
        click(a.content, "Send");
        toast("Send failed (HTTP 503)");
        received();
        // A 20,000-character lap note makes the message too long, and it is refused before any
        // request goes out, so the log stays empty.
        a.lapNotes.set(0, "n".repeat(20_000));
        click(a.content, "Send");
        assertEquals("Records exceed Lark's message size limit", ShadowToast.getTextOfLatestToast());
        assertTrue(LarkStubServer.received().isEmpty());
    }

    @Test public void helpFeedbackReachesLarkAndEmptyFeedbackIsRefused() throws Exception {
        LarkStubServer.start();
        LarkStubServer.clear();
        MainActivity a = open(1);
        more(a, "Help");
        EditText feedback = (EditText) find(a.content, "Share a suggestion or report a problem."), email = (EditText) find(a.content, "Only used to receive our reply.");
        // Feedback made of spaces only counts as empty and gets a field error.
        feedback.setText("  ");
        click(a.content, "Submit");
        assertEquals("Please enter your feedback.", feedback.getError().toString());
        feedback.setText("Love the chime");
        click(a.content, "Submit");
        toast("Thank you. Your feedback was sent.");
        JSONObject got = received();
        // Feedback goes to its own fixed hook path, not to any hook saved in Settings.
        assertEquals("/open-apis/bot/v2/hook/YOUR_WEBHOOK_TOKEN", got.getString("path"));
        assertTrue(got.getString("text"), got.getString("text").matches(
                "xpClock Feedback\n\nFeedback: Love the chime\nEmail: Not provided\nSubmitted: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\(UTC\\+7\\)"));
        // A successful send clears the feedback field.
        assertEquals("", text(feedback));

        // The forced 503 still lets the request reach the log, so the message's content can be
        // checked.
        LarkStubServer.forceStatus(503);   // a failed send keeps the text for another try
        feedback.setText("Again");
        email.setText("me@example.com");
        click(a.content, "Submit");
        toast("Unable to send feedback. Please check your connection and try again.");
        assertTrue(received().getString("text").contains("Feedback: Again\nEmail: me@example.com\n"));
        assertEquals("Again", text(feedback));
        assertTrue(find(a.content, "Submit").isEnabled());
    }
}
