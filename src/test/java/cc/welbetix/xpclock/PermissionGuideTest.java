/*
 * Robolectric tests drive MainActivity through its four-step setup guide. They read the title of
 * the latest AlertDialog, click its buttons, and check the "complete_v1" flag in the
 * "permission_setup" preferences. The first test declines every step, then checks that the flag is
 * set only after the last step. It also checks that a pause and resume brings a check back, and
 * that stopping clears the main-visible flag. The second test presses Allow and feeds the
 * permission and settings results back in by hand.
 */
package cc.welbetix.xpclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start's setup guide as MainActivity starts it, and the main-visible flag TimerService reads. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuideTest {
    /**
     * Returns null both when no dialog was ever built and when the latest one has been dismissed,
     * so null means no step is on screen.
     */
    static String shownTitle() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        return shadowOf(d).getTitle().toString();
    }
    static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idling lets the work posted by the click, such as showing the next step, run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }
    /**
     * Reads false until the guide writes the flag, because false is the default when the key is
     * absent.
     */
    static boolean complete(Activity a) { return a.getSharedPreferences("permission_setup", Context.MODE_PRIVATE).getBoolean("complete_v1", false); }

    @Test public void firstStartShowsTheGuideAndLaterStepsThroughToComplete() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // setup() has already resumed the activity, so it counts as visible here.
        assertTrue(AlertStore.isMainVisible(a));
        String[] steps = {"Notification permission", "Alarms & reminders", "Full-screen notifications", "Unrestricted battery use"};
        for (String step : steps) {
            assertEquals(step, shownTitle());
            // The flag stays false while any step is still showing.
            assertFalse(complete(a));
            press(AlertDialog.BUTTON_NEGATIVE);
        }
        assertNull(shownTitle());
        assertTrue(complete(a));
        // A later resume runs only the full-screen and battery checks.
        c.pause().resume();
        assertEquals("Full-screen notifications", shownTitle());
        c.pause().stop();
        // After stop, TimerService would read the activity as no longer visible.
        assertFalse(AlertStore.isMainVisible(a));
    }

    @Test public void allowRequestsEachGrantAndItsResultMovesOn() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // Allow on the first step requests POST_NOTIFICATIONS and dismisses the dialog while the
        // request is pending.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(shownTitle());
        // A denied result still moves the guide on to the next step.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Alarms & reminders", shownTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The exact-alarm step opens the system settings screen for this package only, through a
        // "package:" data URI, and starts it for a result.
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
        // An unrelated result leaves the guide where it is; the guide's own code moves it on.
        a.onActivityResult(1, Activity.RESULT_OK, null);
        assertNull(shownTitle());
        // Even a cancelled result moves on, because the guide advances on its own request code
        // whatever the result is.
        sa.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Full-screen notifications", shownTitle());
    }
}
