/*
 * Builds a square back button with no text, 52 dp on a side, for use in a LinearLayout; its arrow
 * icon is tinted with the given color and centered as the foreground.
 */
package cc.welbetix.xpclock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

final class NavigationButtons {
    static Button back(Context context, int color) {
        Button button = new Button(context);
        button.setText(null);
        button.setContentDescription("Back");
        button.setTooltipText("Back");
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        int side = Math.round(52 * context.getResources().getDisplayMetrics().density);
        button.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ic_action_arrow_back);
        if (icon != null) {
            // Mutating the wrapped icon keeps the tint from changing other users of the same
            // drawable resource.
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, color);
        }
        button.setForeground(icon);
        button.setForegroundGravity(Gravity.CENTER);
        return button;
    }

    private NavigationButtons() {}
}
