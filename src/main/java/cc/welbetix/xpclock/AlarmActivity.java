/*
 * Shows a full-screen alert over the lock screen for every timer that has finished, listed from
 * AlertStore and matched to TimerStore entries. render() rebuilds the whole view each time it is
 * called: from onCreate, from onRestart, and from a receiver that is registered only between
 * onStart and onStop. The buttons, volume keys and Back send stop, mute or dismiss intents to
 * TimerService. The screen closes its own task as soon as AlertStore holds no active alert. It
 * also records whether it is visible in AlertStore, from onStart and onStop.
 */
package cc.welbetix.xpclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

public class AlarmActivity extends AppCompatActivity {
    private static final int YELLOW = Color.rgb(255, 213, 74);
    private static final int BLUE = Color.rgb(132, 202, 255);
    private static final int RED = Color.rgb(255, 72, 72);
    /**
     * Closes the task once the active list is empty, otherwise redraws every card from the current
     * store contents.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AlertStore.load(AlarmActivity.this).isEmpty()) finishAndRemoveTask();
            else render();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content draws behind the system bars, so applySafeInsets supplies the padding that
        // keeps views clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // API 27 added these Activity methods; older releases need the matching window flags.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 26) {
            KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // The empty callback ignores whether the keyguard was really dismissed; the screen
            // still shows over it because of show-when-locked.
            keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {});
        }
        render();
    }

    @Override protected void onStart() {
        super.onStart();
        // Saved with commit(), so the flag is written before onStart continues.
        AlertStore.setScreenVisible(this, true);
        // The notification under ALERT_ID is cancelled because this screen now shows the alerts
        // itself.
        getSystemService(NotificationManager.class).cancel(TimerService.ALERT_ID);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TimerService.ACTION_ALERTS_CHANGED);
        filter.addAction(TimerService.ACTION_ALERT_STOPPED);
        // Android 13 requires an export flag; RECEIVER_NOT_EXPORTED keeps other apps from
        // triggering a redraw.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(changes, filter);
    }

    // Alerts may have ended while the screen was stopped and its receiver unregistered.
    @Override protected void onRestart() {
        super.onRestart();
        render();
    }

    @Override protected void onStop() {
        AlertStore.setScreenVisible(this, false);
        // unregisterReceiver throws if the receiver is not registered, so the failure is ignored.
        try { unregisterReceiver(changes); } catch (Exception ignored) {}
        super.onStop();
    }

    private void render() {
        ArrayList<Long> active = AlertStore.load(this);
        // An empty list means nothing is left to show, so the task closes before any view is
        // built.
        if (active.isEmpty()) { finishAndRemoveTask(); return; }
        ArrayList<TimerItem> timers = TimerStore.load(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        applySafeInsets(root, 22, 18, 22, 14);
        root.setBackgroundColor(Color.rgb(5, 6, 7));

        // One alert gives "TIME'S UP" and three give "3 TIMERS FINISHED". The count includes ids
        // with no matching timer, which get no card.
        TextView title = text(active.size() == 1 ? "TIME'S UP" : active.size() + " TIMERS FINISHED", 20, YELLOW);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (long id : active) {
            TimerItem timer = find(timers, id);
            // Per-card dismiss buttons appear only when there is more than one alert. With one
            // alert, STOP covers it.
            if (timer != null) list.addView(card(timer, active.size() > 1));
        }
        scroll.addView(list);

        // A height of 0 with weight 1 makes the list fill the space between the title and the
        // bottom rows, and it scrolls when the cards overflow.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        TextView info = text("Press either Volume key to mute all alerts", 15, BLUE);
        info.setGravity(Gravity.CENTER);
        root.addView(info, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        Button mute = new Button(this);
        mute.setText("MUTE ALL");
        mute.setTextSize(20);
        mute.setTextColor(YELLOW);
        mute.setAllCaps(false);
        mute.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(24, 51, 78)));
        mute.setOnClickListener(v -> muteAll());
        // Both buttons have width 0 and weight 1, so they split the row equally. Their 6dp inner
        // margins leave a 12dp gap.
        LinearLayout.LayoutParams muteParams = new LinearLayout.LayoutParams(0, dp(72), 1);
        muteParams.setMargins(0, 0, dp(6), 0);
        controls.addView(mute, muteParams);

        Button stop = new Button(this);
        stop.setText(active.size() == 1 ? "STOP" : "STOP ALL");
        stop.setTextSize(22);
        stop.setTextColor(YELLOW);
        stop.setAllCaps(false);
        stop.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(122, 32, 32)));
        stop.setOnClickListener(v -> stopAll());
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(0, dp(72), 1);
        stopParams.setMargins(dp(6), 0, 0, 0);
        controls.addView(stop, stopParams);
        root.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, dp(72)));
        setContentView(root);
    }

    private View card(TimerItem timer, boolean showDismiss) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Color.rgb(12, 17, 24));
        card.setStrokeColor(RED);
        card.setStrokeWidth(dp(1));
        card.setRadius(dp(18));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(18));
        TextView name = text(timer.name, 32, YELLOW);
        name.setGravity(Gravity.CENTER);
        content.addView(name);
        TextView zero = text("00:00:00", 42, RED);
        zero.setTypeface(Typeface.MONOSPACE);
        zero.setGravity(Gravity.CENTER);
        content.addView(zero);
        // The alpha runs from 0.38 to 1.0 over 900 ms and back again without end. At phase 0.5 the
        // alpha is 0.69.
        ValueAnimator breath = ValueAnimator.ofFloat(0f, 1f);
        breath.setDuration(900);
        breath.setRepeatMode(ValueAnimator.REVERSE);
        breath.setRepeatCount(ValueAnimator.INFINITE);
        breath.addUpdateListener(value -> {
            float phase = (float) value.getAnimatedValue();
            zero.setAlpha(0.38f + phase * 0.62f);
        });
        // Cancelling on detach stops the infinite animator once render() replaces this card. The
        // isStarted check avoids restarting an animator that is already running.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { if (!breath.isStarted()) breath.start(); }
            @Override public void onViewDetachedFromWindow(View view) { breath.cancel(); }
        });
        breath.start();
        TextView sound = text("♪  " + soundName(timer), 16, BLUE);
        sound.setGravity(Gravity.CENTER);
        content.addView(sound);
        if (showDismiss) {
            Button dismiss = new Button(this);
            dismiss.setText("Dismiss " + timer.name);
            dismiss.setAllCaps(false);
            dismiss.setTextColor(YELLOW);
            dismiss.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(24, 51, 78)));
            dismiss.setOnClickListener(v -> dismiss(timer.id));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
            p.setMargins(0, dp(14), 0, 0);
            content.addView(dismiss, p);
        }
        card.addView(content);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.setMargins(0, dp(8), 0, dp(8));
        card.setLayoutParams(cardParams);
        return card;
    }

    /**
     * Unlike muteAll, this also closes the screen without waiting for the service to report back.
     */
    private void stopAll() {
        Intent stop = new Intent(this, TimerService.class).setAction(TimerService.ACTION_STOP_SOUND);
        ContextCompat.startForegroundService(this, stop);
        finishAndRemoveTask();
    }

    private void muteAll() {
        Intent mute = new Intent(this, TimerService.class).setAction(TimerService.ACTION_MUTE);
        ContextCompat.startForegroundService(this, mute);
    }

    private void dismiss(long id) {
        Intent dismiss = new Intent(this, TimerService.class).setAction(TimerService.ACTION_DISMISS).putExtra("id", id);
        ContextCompat.startForegroundService(this, dismiss);
    }

    /**
     * Both volume keys mute on ACTION_DOWN and the event is consumed. Key-up events still go
     * through normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            muteAll();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Volume key-downs are already consumed in dispatchKeyEvent, so super never routes them here.
     * This handler covers key events delivered straight to onKeyDown.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            muteAll();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back stops every alert and closes the screen instead of only leaving it.
     */
    @Override public void onBackPressed() { stopAll(); }
    /**
     * Linear search by id; returns null when no timer matches.
     */
    private TimerItem find(ArrayList<TimerItem> timers, long id) {
        for (TimerItem timer : timers) if (timer.id == id) return timer;
        return null;
    }

    private String rawUri(int resourceId) {
        return "android.resource://" + getPackageName() + "/" + resourceId;
    }

    /**
     * Sound disabled gives "No sound". Next, each built-in sound's id-based URI is compared with
     * the stored one. Otherwise RingtoneManager supplies the title, with an empty URI meaning the
     * default alarm sound. A null ringtone or any exception gives "Custom music".
     */
    private String soundName(TimerItem timer) {
        if (!timer.sound) return "No sound";
        String uri = timer.soundUri == null ? "" : timer.soundUri;
        // AlarmSounds holds the built-in sounds' names, each keyed by its raw resource's name.
        for (int i = 0; i < AlarmSounds.KEYS.length; i++)
            if (uri.equals(rawUri(getResources().getIdentifier(AlarmSounds.KEYS[i], "raw", getPackageName())))) return AlarmSounds.NAMES[i];
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(this,
                    uri.isEmpty() ? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(uri));
            return ringtone != null ? ringtone.getTitle(this) : "Custom music";
        } catch (Exception ignored) {}
        return "Custom music";
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Converts dp to pixels, rounded. At density 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void applySafeInsets(View root, int leftDp, int topDp, int rightDp, int bottomDp) {
        // Provisional padding with an extra 84dp on top and 40dp at the bottom, used until the
        // first insets arrive.
        root.setPadding(dp(leftDp), dp(topDp + 84), dp(rightDp), dp(bottomDp + 40));
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            int mask = WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.mandatorySystemGestures()
                    | WindowInsetsCompat.Type.tappableElement();
            Insets safe = windowInsets.getInsetsIgnoringVisibility(mask);
            int minimumTop = dp(36);
            int minimumBottom = dp(40);
            // Each edge gets at least its minimum even when the bars report less. At density 1,
            // with topDp 18 and a 24px status bar, the top padding is 18 + 48 + 36 = 102.
            int top = Math.max(safe.top, minimumTop);
            int bottom = Math.max(safe.bottom, minimumBottom);
            view.setPadding(
                    dp(leftDp) + safe.left,
                    dp(topDp + 48) + top,
                    dp(rightDp) + safe.right,
                    dp(bottomDp) + bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        // Asks for an insets pass right away, so the listener replaces the provisional padding.
        ViewCompat.requestApplyInsets(root);
    }
}
