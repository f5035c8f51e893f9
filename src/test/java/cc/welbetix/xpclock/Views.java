package cc.welbetix.xpclock;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowLooper;

/** The view-tree helpers the screen tests share: walk a tree, find a view by its label, click it as a finger would. */
final class Views {
    static void idle() { ShadowLooper.idleMainLooper(); }

    /** The views of this type under v (v included), in layout order; with shown, only those on screen. */
    static <T extends View> List<T> all(View v, Class<T> type, boolean shown) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v) && (!shown || v.isShown())) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type, shown));
        return out;
    }
    static <T extends View> List<T> all(View v, Class<T> type) { return all(v, type, false); }
    /** The first of these views that p accepts, null if none. */
    static <T extends View> T first(List<T> views, Predicate<? super T> p) { for (T v : views) if (p.test(v)) return v; return null; }
    /** v or its nearest parent that p accepts, null if none. */
    static View up(View v, Predicate<View> p) { while (v != null && !p.test(v)) v = (View) v.getParent(); return v; }

    /** Whether v's content description or text (with hint, also its hint) is s. */
    static boolean hasLabel(View v, String s, boolean hint) {
        return s.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView
                && (s.equals(((TextView) v).getText().toString()) || hint && s.equals(String.valueOf(((TextView) v).getHint())));
    }
    /** The views under root labelled s (with hint, hints count too), in layout order. */
    static List<View> labelled(View root, String s, boolean hint) { List<View> out = all(root, View.class); out.removeIf(v -> !hasLabel(v, s, hint)); return out; }
    /** The first view under root whose content description or text is s, null if none. */
    static View find(View root, String s) { return first(all(root, View.class), v -> hasLabel(v, s, false)); }
    /** Clicks the view labelled s, or the row holding it (its nearest parent with a click listener), and runs what that posts. */
    static void click(View root, String s) {
        View v = find(root, s);
        assertNotNull(s, v);
        up(v, View::hasOnClickListeners).performClick();
        idle();
    }
}
