/*
 * A horizontal row of two icon-only toggles, one for sound and one for vibration. Each toggle
 * restyles itself whenever it changes state. It can be bound to a duration control, which is
 * enabled and fully opaque only while at least one toggle is on.
 */
package cc.welbetix.xpclock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.content.res.AppCompatResources;

final class AlertOptions extends LinearLayout {
    private final ToggleButton sound;
    private final ToggleButton vibration;
    /**
     * Stays null until bindDuration is called. Until then updateDuration does nothing.
     */
    private View duration;

    AlertOptions(Context context, boolean initialSound, boolean initialVibration) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        sound = option("Sound", initialSound, Color.rgb(21, 101, 192),
                R.drawable.ic_alert_brand_awareness, R.drawable.ic_alert_volume_mute);
        vibration = option("Vibration", initialVibration, Color.rgb(198, 40, 40),
                R.drawable.ic_alert_graphic_eq, R.drawable.ic_alert_graphic_eq_off);
    }

    /**
     * The texts are cleared and the minimum sizes zeroed, so only the centred foreground icon
     * shows inside the fixed 56dp square.
     */
    private ToggleButton option(String value, boolean checked, int activeColor,
            int onIconId, int offIconId) {
        ToggleButton button = new ToggleButton(getContext());
        button.setTextOn("");
        button.setTextOff("");
        button.setText("");
        button.setContentDescription(value);
        button.setTooltipText(value);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // The state is set before the listener is attached, so no change event fires here. That is
        // why style is called explicitly below.
        button.setChecked(checked);
        LayoutParams params = new LayoutParams(dp(56), dp(56));
        params.setMargins(dp(6), dp(6), dp(6), dp(6));
        addView(button, params);
        // Each toggle change restyles this button and rechecks whether the duration control should
        // be enabled.
        button.setOnCheckedChangeListener((view, isChecked) -> {
            style(button, activeColor, onIconId, offIconId);
            updateDuration();
        });
        style(button, activeColor, onIconId, offIconId);
        return button;
    }

    private void style(ToggleButton button, int activeColor, int onIconId, int offIconId) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        background.setColor(button.isChecked() ? activeColor : Color.rgb(31, 36, 44));
        Drawable icon = AppCompatResources.getDrawable(getContext(),
                button.isChecked() ? onIconId : offIconId);
        if (icon != null) {
            // mutate() lets this tint apply to this drawable only, without changing other
            // drawables loaded from the same resource.
            icon = icon.mutate();
            icon.setTint(button.isChecked() ? Color.WHITE : Color.rgb(150, 160, 174));
            icon.setBounds(0, 0, dp(28), dp(28));
        }
        button.setForeground(icon);
        button.setForegroundGravity(Gravity.CENTER);
        // The tint list is cleared so the GradientDrawable's own colour shows unaltered.
        button.setBackgroundTintList(null);
        button.setBackground(background);
        button.setTextColor(button.isChecked() ? Color.WHITE : Color.rgb(150, 160, 174));
    }

    boolean sound() { return sound.isChecked(); }
    boolean vibrate() { return vibration.isChecked(); }

    /**
     * Applies the enabled state at once, since the toggles may already be off when the view is
     * bound.
     */
    void bindDuration(View view) { duration = view; updateDuration(); }

    private void updateDuration() {
        if (duration == null) return;
        // With both toggles off, the duration control is disabled and faded to 40% alpha.
        boolean enabled = sound() || vibrate();
        duration.setEnabled(enabled);
        duration.setAlpha(enabled ? 1f : 0.4f);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
