/*
 * Lists every alarm flagged active in the store as a card with Mute, an optional Snooze and Stop,
 * over the lock screen. The view is rebuilt from the store by render on each onStart and on each
 * CHANGED broadcast while started. The buttons only send commands to ClockAlarmService and never
 * change the store here, so the screen updates only when the store is reloaded. When no alarm is
 * active, render finishes the activity and removes its task.
 */
package cc.welbetix.xpclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

/**
 * Full-screen ringing screen that lists every active clock alarm. It rebuilds its view on each
 * change broadcast and closes itself once no alarm is active.
 */
public class ClockAlarmRingingActivity extends AppCompatActivity {
    /**
     * The palette: yellow for titles and button text, red for the time and card outline, blue for
     * the zone line.
     */
    private static final int YELLOW = Color.rgb(255, 213, 74);
    private static final int BLUE = Color.rgb(132, 202, 255);
    private static final int RED = Color.rgb(255, 72, 72);
    /** True between onStart and onStop, so ClockAlarmService does not open a second screen. */
    static boolean visible;
    /**
     * Registered only between onStart and onStop. Changes made while stopped are picked up by the
     * render in onStart instead.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows over the lock screen and turns the screen on, as AlarmActivity does.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Keeps the display on while this window is shown, so it does not time out while alarms
        // ring.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 26, this asks the system to dismiss the keyguard. The empty callback ignores
        // the outcome.
        if (Build.VERSION.SDK_INT >= 26) ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {});
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        IntentFilter filter = new IntentFilter(ClockAlarmScheduler.CHANGED);
        // From API 33 the receiver is registered as not exported, so it gets only this app's
        // broadcasts. changed() sends CHANGED with setPackage, so it still arrives.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(changes, filter);
        // Rendered on every start, so changes made while stopped are shown.
        render();
    }

    @Override protected void onStop() {
        visible = false;
        // Matches the registration in onStart. visible is cleared first, so the flag is already
        // false while the receiver is being removed.
        unregisterReceiver(changes);
        super.onStop();
    }

    private void render() {
        ArrayList<ClockAlarm> active = new ArrayList<>();
        for (ClockAlarm alarm : ClockAlarmStore.load(this)) if (alarm.active) active.add(alarm);
        // This runs on start and on every broadcast, so the screen closes and leaves recents as
        // soon as the last alarm stops being active.
        if (active.isEmpty()) { finishAndRemoveTask(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(36), dp(22), dp(24));
        root.setBackgroundColor(Color.rgb(5, 6, 7));
        // One active alarm gives "ALARM"; three give "3 ALARMS".
        TextView title = text(active.size() == 1 ? "ALARM" : active.size() + " ALARMS", 20, YELLOW);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (ClockAlarm alarm : active) list.addView(card(alarm));
        scroll.addView(list);
        // Height 0 with weight 1 gives the scroll view all the space under the title, so a long
        // list scrolls while the title stays put.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The whole content is replaced on each render, and no view state carries over.
        setContentView(root);
    }

    private View card(ClockAlarm alarm) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Color.rgb(12, 17, 24));
        card.setStrokeColor(RED);
        card.setStrokeWidth(dp(1));
        card.setRadius(dp(18));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(18));
        TextView name = text(alarm.name, 32, YELLOW);
        name.setGravity(Gravity.CENTER);
        content.addView(name);
        TextView time = text(ClockAlarmPanel.time(alarm), 42, RED);
        time.setTypeface(Typeface.MONOSPACE);
        time.setGravity(Gravity.CENTER);
        content.addView(time);
        TextView zone = text(ClockAlarmPanel.zoneLabel(alarm), 16, BLUE);
        zone.setGravity(Gravity.CENTER);
        content.addView(zone);
        LinearLayout actions = new LinearLayout(this);
        // The buttons split the row equally by weight 1: thirds with Snooze, halves without it.
        actions.addView(button("Mute", Color.rgb(24, 51, 78), ClockAlarmService.MUTE, alarm.id), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // Snooze is offered only when the alarm has a snooze length.
        if (alarm.snoozeMinutes > 0)
            actions.addView(button("Snooze " + alarm.snoozeMinutes + " min", Color.rgb(24, 51, 78), ClockAlarmService.SNOOZE, alarm.id), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        actions.addView(button("Stop", Color.rgb(122, 32, 32), ClockAlarmService.STOP, alarm.id), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
        p.setMargins(0, dp(14), 0, 0);
        content.addView(actions, p);
        card.addView(content);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.setMargins(0, dp(8), 0, dp(8));
        card.setLayoutParams(cardParams);
        return card;
    }

    /**
     * Each button sends its command for this alarm to ClockAlarmService, which broadcasts the
     * change that re-renders or closes this screen.
     */
    private Button button(String label, int tint, String action, String id) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(YELLOW);
        button.setBackgroundTintList(ColorStateList.valueOf(tint));
        // The alarm id travels as the "id" extra, so the service acts on this card's alarm only.
        button.setOnClickListener(v -> ContextCompat.startForegroundService(this,
                new Intent(this, ClockAlarmService.class).setAction(action).putExtra("id", id)));
        return button;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private int dp(int value) {
        // For example, 22 dp at density 2.75 is 60.5 px, which rounds to 61.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
