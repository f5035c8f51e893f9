/*
 * Walks the user through up to four system permissions that alerts depend on (notifications, exact
 * alarms, full-screen intents and unrestricted battery use), one at a time, as a small state
 * machine held in step. continueFlow dispatches on step. Each request method either moves ahead
 * when the permission is already held or the API level does not need it, or shows an explanation
 * dialog whose buttons open the system request or skip to the next step. The host activity must
 * forward its permission and activity results to onRequestPermissionsResult and onActivityResult,
 * which advance step and resume the flow.
 */
package cc.welbetix.xpclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

final class PermissionGuide {
    private static final String PREF = "permission_setup";
    /**
     * Once this flag is set, start begins at the full-screen step, so the notification and
     * exact-alarm prompts appear only until the guide has reached its end once.
     */
    private static final String COMPLETE = "complete_v1";
    /**
     * These codes pick out the guide's own results among any others the activity receives;
     * onActivityResult returns false for all other codes.
     */
    private static final int NOTIFICATIONS = 710, EXACT_ALARM = 711, FULL_SCREEN = 712, BATTERY = 713;

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * True while an explanation dialog is on screen; continueFlow returns early meanwhile, so a
     * second dialog cannot stack on the first.
     */
    private boolean showing;
    /**
     * -1 before start, 0 to 3 for the pending prompt, 4 means every prompt is passed, and -2 after
     * finish.
     */
    private int step = -1;

    PermissionGuide(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
    }

    void start() {
        // A running flow (step 0 or more) or an open dialog makes repeat calls do nothing; after
        // finish step is -2, so a later call starts again at step 2.
        if (activity.isFinishing() || showing || step >= 0) return;
        step = preferences.getBoolean(COMPLETE, false) ? 2 : 0;
        continueFlow();
    }

    void onRequestPermissionsResult(int requestCode) {
        // The grant result is not checked, so a denial also moves on to the exact-alarm step.
        if (requestCode == NOTIFICATIONS) { step = 1; continueFlow(); }
    }

    boolean onActivityResult(int requestCode) {
        // Returning from each settings screen moves to the step after the one that opened it,
        // whatever the user chose there.
        if (requestCode == EXACT_ALARM) step = 2;
        else if (requestCode == FULL_SCREEN) step = 3;
        else if (requestCode == BATTERY) step = 4;
        else return false;
        continueFlow();
        return true;
    }

    private void continueFlow() {
        if (activity.isFinishing() || showing) return;
        if (step == 0) requestNotifications();
        else if (step == 1) requestExactAlarm();
        else if (step == 2) requestFullScreen();
        else if (step == 3) requestBatteryAccess();
        else finish();
    }

    private void requestNotifications() {
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            explain("Notification permission", "When a reminder time you set is reached, the app needs to alert you. Please allow notifications for xpClock.",
                    () -> activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS),
                    () -> { step = 1; continueFlow(); });
        } else { step = 1; continueFlow(); }
    }

    private void requestExactAlarm() {
        if (Build.VERSION.SDK_INT >= 31 && !((AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE)).canScheduleExactAlarms()) {
            explain("Alarms & reminders", "Allow xpClock to schedule alarms so countdowns can alert you on time while the screen is off or battery saver is active.",
                    () -> open(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, EXACT_ALARM),
                    () -> { step = 2; continueFlow(); });
        } else { step = 2; continueFlow(); }
    }

    private void requestFullScreen() {
        if (Build.VERSION.SDK_INT >= 34 && !((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE)).canUseFullScreenIntent()) {
            explain("Full-screen notifications", "Allow full-screen notifications so xpClock can turn on the screen and show the finished countdown while the phone is locked.",
                    () -> open(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, FULL_SCREEN),
                    () -> { step = 3; continueFlow(); });
        } else { step = 3; continueFlow(); }
    }

    private void requestBatteryAccess() {
        PowerManager power = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
        // There is no version check here; when the app is already exempt the flow goes straight to
        // finish.
        if (power.isIgnoringBatteryOptimizations(activity.getPackageName())) { step = 4; continueFlow(); return; }
        explain("Unrestricted battery use", "To prevent the system from stopping countdowns in the background, allow xpClock to use the battery without restrictions.",
                () -> open(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, BATTERY),
                () -> { step = 4; continueFlow(); });
    }

    private void explain(String title, String message, Runnable allow, Runnable skip) {
        // Each button clears showing before running its action, so the continueFlow that action
        // calls is not blocked.
        showing = true;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("Later", (d, which) -> { showing = false; skip.run(); })
                .setPositiveButton("Continue", (d, which) -> { showing = false; allow.run(); }).create();
        // A back press or outside tap cancels the dialog and counts as Later; button presses
        // dismiss rather than cancel, so skip does not also run from here.
        dialog.setOnCancelListener(d -> { showing = false; skip.run(); });
        dialog.show();
    }

    private void open(String action, int requestCode) {
        // Tries the dedicated settings screen for this package first, then the app details screen,
        // with the same requestCode, so returning from either one advances the flow.
        try {
            activity.startActivityForResult(new Intent(action, Uri.parse("package:" + activity.getPackageName())), requestCode);
        } catch (Exception first) {
            // If neither screen can be opened, step++ moves past the current prompt, e.g. from 1
            // (exact alarm) to 2, and the flow carries on.
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())), requestCode);
            } catch (Exception ignored) { step++; continueFlow(); }
        }
    }

    private void finish() {
        // apply writes in the background; the flag only decides where the next start begins.
        preferences.edit().putBoolean(COMPLETE, true).apply();
        step = -2;
    }
}
