/*
 * A vertical number wheel that lets the user pick a value from 0 to maximum by dragging, flinging,
 * tapping above or below the middle row, D-pad up and down, or accessibility scroll actions.
 * Finger and animation movement accumulates in offset, and moveBy turns each half-row crossing
 * into a wrapped step through changeBy, which notifies the listener. On release, coast runs a
 * decelerating fling that lands on a whole row, or settle eases the leftover offset back to zero;
 * both share the one snap animator, which cancelSnap stops before any new motion. onDraw paints
 * five rows around the value and enlarges the middle one toward the linked TextView's text size.
 */
package cc.welbetix.xpclock;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.Locale;

final class StopwatchTimeWheel extends View {
    private final MainActivity activity;
    private final int maximum;
    private final String label;

    private final TextView display;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private int value;
    /**
     * Pixel displacement of the rows from rest; moveBy keeps it within about half a row of zero by
     * converting each crossing into a value step.
     */
    private float offset;
    private float downY;
    private float lastY;
    private boolean dragging;
    /**
     * Set when a touch lands while an animation is running, so lifting the finger only stops the
     * motion instead of also counting as a tap step.
     */
    private boolean interruptedMotion;
    private VelocityTracker velocityTracker;
    /**
     * The single fling or settle animator; it is cancelled or replaced before any new motion, so
     * two animations never drive offset at once.
     */
    private ValueAnimator snap;
    private OnValueChangeListener listener;

    StopwatchTimeWheel(MainActivity activity, int maximum, int initial, String label,
            TextView display) {
        super(activity);
        this.activity = activity;
        this.maximum = maximum;
        this.label = label;
        this.display = display;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setFocusable(true);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setValue(initial);
    }

    int getValue() {
        return value;
    }

    void setValue(int value) {
        cancelSnap();
        offset = 0;
        // Clamps rather than wraps: setValue(-3) gives 0 and setValue(maximum + 5) gives maximum,
        // and no listener is called here, unlike changeBy.
        this.value = Math.max(0, Math.min(maximum, value));
        updateDescription();
        invalidate();
    }

    void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    private float spacing() {
        return activity.dp(52);
    }

    private void updateDescription() {
        setContentDescription(label + ": " + String.format(Locale.US, "%02d", value));
    }

    // Steps wrap around between 0 and maximum.
    private void changeBy(int direction) {
        int old = value;
        // floorMod keeps the result non-negative: with maximum 59, 59 + 1 gives 0 and 0 - 1 gives
        // 59; with maximum 0 the value never changes, so the listener never fires.
        value = Math.floorMod(value + direction, maximum + 1);
        updateDescription();
        if (old != value && listener != null) listener.onValueChange(this, old, value);
    }

    private void cancelSnap() {
        if (snap != null) {
            snap.cancel();
            snap = null;
        }
    }

    private void moveBy(float distance) {
        offset += distance;
        // With spacing 52 px, an offset of 0 moved by 60 reaches 60, at least 26, so it drops to 8
        // and the value steps up once; dragging down therefore raises the value.
        while (offset >= spacing() / 2) {
            offset -= spacing();
            changeBy(1);
        }
        while (offset <= -spacing() / 2) {
            offset += spacing();
            changeBy(-1);
        }
        invalidate();
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        // A fresh tracker per gesture keeps velocities from an earlier gesture out of the fling.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            recycleVelocity();
            velocityTracker = VelocityTracker.obtain();
        }
        if (velocityTracker != null) velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                interruptedMotion = snap != null && snap.isRunning();
                cancelSnap();
                downY = lastY = event.getY();
                dragging = false;
                // Keeps a scrolling parent from stealing vertical drags from the wheel until the
                // finger lifts.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Movement only scrolls after passing the touch slop; lastY is still updated
                // below, so the slop distance itself is never applied to offset.
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) moveBy(y - lastY);
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                float velocity = 0;
                if (dragging && velocityTracker != null) {
                    // Units of 1000 give pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = velocityTracker.getYVelocity();
                }
                // A tap above or below the middle row steps one value.
                if (!dragging && !interruptedMotion) {
                    // Negative means above the middle, where the next higher number is drawn, so
                    // the value steps up.
                    float position = event.getY() - getHeight() / 2f;
                    if (Math.abs(position) > spacing() / 2) {
                        changeBy(position < 0 ? 1 : -1);
                    }
                    performClick();
                }
                recycleVelocity();
                // With spacing 52 px the threshold is 208 px/s, four rows per second; slower
                // releases just settle back onto the current row.
                if (Math.abs(velocity) >= spacing() * 4) {
                    coast(velocity);
                } else {
                    settle();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocity();
                settle();
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    // Fling that decelerates and ends on a row boundary.
    private void coast(float velocity) {
        cancelSnap();
        // Velocity becomes rows per second, capped at 30 either way; the duration is at least 0.35
        // s. For 520 px/s: rows 10, seconds 0.5, distance 10 × 52 × 0.5 / 2 = 130, rounded to 3
        // rows, a target of 156.
        float rows = Math.max(-30, Math.min(30, velocity / spacing()));
        float seconds = Math.max(0.35f, Math.abs(rows) / 20);
        float distance = rows * spacing() * seconds / 2;
        float target = Math.round((offset + distance) / spacing()) * spacing();
        // The animator reports cumulative values, so previous[0] holds the last one and moveBy
        // receives only the increment; the array lets the lambda update it.
        float[] previous = new float[]{0};
        snap = ValueAnimator.ofFloat(0, target - offset);
        snap.setDuration(Math.round(1000 * seconds));
        snap.setInterpolator(new DecelerateInterpolator());
        snap.addUpdateListener(update -> {
            float current = (float) update.getAnimatedValue();
            moveBy(current - previous[0]);
            previous[0] = current;
        });
        snap.start();
    }

    private void settle() {
        cancelSnap();
        // Only eases offset back to rest; the value itself does not change.
        snap = ValueAnimator.ofFloat(offset, 0);
        snap.setDuration(140);
        snap.setInterpolator(new DecelerateInterpolator());
        snap.addUpdateListener(update -> {
            offset = (float) update.getAnimatedValue();
            invalidate();
        });
        snap.start();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A hidden wheel drops any motion in progress so it reappears resting on its value.
        if (visibility != VISIBLE) {
            cancelSnap();
            recycleVelocity();
            offset = 0;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelSnap();
        recycleVelocity();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getHeight() / 2f;
        ink.setColor(MainActivity.MUTED);
        ink.setStrokeWidth(activity.dp(1));
        canvas.drawLine(activity.dp(3), center - activity.dp(29), getWidth() - activity.dp(3),
                center - activity.dp(29), ink);
        canvas.drawLine(activity.dp(3), center + activity.dp(29), getWidth() - activity.dp(3),
                center + activity.dp(29), ink);
        ink.setTextAlign(Paint.Align.CENTER);
        // Outer rows use 14 sp text; the middle row grows toward the display's text size.
        float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        for (int row = -2; row <= 2; row++) {
            float y = center + row * spacing() + offset;
            // Emphasis is 1 at the center and falls linearly to 0 one spacing away: with offset 26
            // and spacing 52, row -1 gets 1 - 26 / 52 = 0.5, which is not above 0.5, so it stays
            // muted.
            float emphasis = Math.max(0, 1 - Math.abs(row * spacing() + offset) / spacing());
            ink.setColor(emphasis > 0.5f ? MainActivity.TEXT : MainActivity.MUTED);
            ink.setTextSize(textSize + (display.getTextSize() - textSize) * emphasis);
            ink.setTypeface(Typeface.create(Typeface.MONOSPACE,
                    emphasis > 0.5f ? Typeface.BOLD : Typeface.NORMAL));
            // value - row puts higher numbers above the middle; subtracting half of ascent plus
            // descent centers each number vertically on its row.
            canvas.drawText(String.format(Locale.US, "%02d",
                            Math.floorMod(value - row, maximum + 1)), getWidth() / 2f,
                    y - (ink.ascent() + ink.descent()) / 2, ink);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // setValue with the current value stops any animation and zeroes offset before
            // stepping; D-pad down steps up.
            setValue(value);
            changeBy(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            invalidate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.widget.NumberPicker");
        info.setScrollable(true);
        // Reports the 0 to maximum range and current value so accessibility services can announce
        // the position.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, maximum, value));
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (isEnabled() && (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
            setValue(value);
            // Scroll forward steps up and backward steps down, wrapping like a drag.
            changeBy(action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
            invalidate();
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * Called after every wrapped step from drag, fling, tap, key or accessibility action, never
     * from setValue.
     */
    interface OnValueChangeListener {
        void onValueChange(StopwatchTimeWheel wheel, int old, int current);
    }
}
