/*
 * Sets up app-wide state at process start. It forces US English and dark mode, counts started
 * activities, applies the keep-screen-on setting to each resumed activity, and resets the alert
 * queue once.
 */
package cc.welbetix.xpclock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public class XpClockApplication extends Application {
    /**
     * Changed only by the lifecycle callbacks below, rising on start and falling on stop.
     */
    static int visibleActivities;
    static boolean keepScreenOn(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("keep_screen_on", false);
    }

    /**
     * Alarm screens keep the screen on regardless of the setting, and other activities follow
     * keep_screen_on, which defaults to off. Because this runs on every resume, a changed setting
     * applies when the user returns.
     */
    static void applyScreenSetting(Activity activity) {
        boolean keep = keepScreenOn(activity) || activity instanceof AlarmActivity
                || activity instanceof ClockAlarmRingingActivity;
        if (keep) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onCreate() {
        super.onCreate();
        Locale.setDefault(Locale.US);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en"));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) { visibleActivities++; }
            @Override public void onActivityResumed(Activity a) { applyScreenSetting(a); }
            @Override public void onActivityPaused(Activity a) {}
            // Clamped at zero, so a stop without a counted start cannot make the count negative.
            @Override public void onActivityStopped(Activity a) { visibleActivities = Math.max(0, visibleActivities - 1); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // The flag is saved after the reset, so later launches skip it; the reset also marks the
        // alert screen not visible.
        if (!getSharedPreferences("maintenance", MODE_PRIVATE).getBoolean("queue_state_fix_v1", false)) {
            // One-time reset of the stored alert queue.
            AlertStore.clear(this); AlertStore.setScreenVisible(this, false);
            getSharedPreferences("maintenance", MODE_PRIVATE).edit()
                    .putBoolean("queue_state_fix_v1", true).apply();
        }
    }
}
