/*
 * Lets cards in a container be reordered by dragging. bind tags each card and, on long press,
 * starts a system drag carrying the card view itself. The listener from enable moves that view
 * among same-group siblings as the pointer moves and calls persist on drop. ids then reads the new
 * order back from the tags. The static dragging flag is set on long press and cleared when a drag
 * ends.
 */
package cc.welbetix.xpclock;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

// Long-press drag-to-reorder for cards within a container.
final class DragReorder {
    /**
     * Stored as the card's view tag; only cards with equal group strings trade places.
     */
    static final class Tag {
        final String group;
        final String id;
        Tag(String group, String id) { this.group = group; this.id = id; }
    }

    // True while a drag gesture is live.
    private static boolean dragging;

    static boolean isDragging() {
        return dragging;
    }

    // Tag `card` with the `group` its id reorders within, and start a drag on long press.
    static void bind(View card, String group, String id) {
        // Replaces any tag already on the card, which the drag listener and ids rely on.
        card.setTag(new Tag(group, id));
        card.setOnLongClickListener(view -> {
            dragging = true;
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Lifted look is undone in the drag-ended branch.
            view.setAlpha(0.72f);
            view.setTranslationZ(dp(view, 12));
            ClipData data = ClipData.newPlainText("xpClock order", id);
            // The card view is the local state the container listener reads back.
            return view.startDragAndDrop(data, new View.DragShadowBuilder(view), view, 0);
        });
    }

    // Accept drags of the container's own cards, auto-scroll near the edges and
    // move the dragged card to the position of the nearest card of the same group.
    static void enable(ViewGroup container, ScrollView scroll, Runnable persist) {
        container.setOnDragListener((target, event) -> {
            // Drags without a tagged view as local state, such as from elsewhere, are refused.
            if (!(event.getLocalState() instanceof View)) return false;
            View dragged = (View) event.getLocalState();
            if (!(dragged.getTag() instanceof Tag)) return false;
            Tag own = (Tag) dragged.getTag();
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Only a direct child may be dragged; returning false here stops further
                    // events for this drag.
                    return dragged.getParent() == container;
                case DragEvent.ACTION_DRAG_LOCATION:
                    int top = scroll.getScrollY();
                    // At density 2 the edge band is 144 px; within it the view scrolls 44 px per
                    // location event.
                    int edge = dp(container, 72);
                    if (event.getY() < top + edge) scroll.smoothScrollBy(0, -dp(container, 22));
                    else if (event.getY() > top + scroll.getHeight() - edge)
                        scroll.smoothScrollBy(0, dp(container, 22));
                    View nearest = null;
                    float distance = Float.MAX_VALUE;
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View child = container.getChildAt(i);
                        if (child == dragged || !(child.getTag() instanceof Tag)) continue;
                        Tag tag = (Tag) child.getTag();
                        if (!own.group.equals(tag.group)) continue;
                        // Distance is measured to each same-group card's vertical centre.
                        float centre = child.getTop() + child.getHeight() / 2f;
                        float gap = Math.abs(event.getY() - centre);
                        if (gap < distance) {
                            distance = gap;
                            nearest = child;
                        }
                    }
                    // The move needs a close enough card: with height 200 px at density 2 the
                    // limit is max(124, 128) = 128 px.
                    if (nearest != null && distance < Math.max(nearest.getHeight() * 0.62f, dp(container, 64))) {
                        int from = container.indexOfChild(nearest);
                        // from is taken before removal, so dragging down lands after the target
                        // and dragging up before it; Math.min keeps the index in range.
                        container.removeView(dragged);
                        container.addView(dragged, Math.min(from, container.getChildCount()));
                    }
                    return true;
                case DragEvent.ACTION_DROP:
                    // Order is saved only on a drop inside the container; the views keep their
                    // moved order even if none occurs.
                    persist.run();
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    dragged.animate().alpha(1f).translationZ(0f).setDuration(140).start();
                    // Cleared on every drag end, dropped or not.
                    dragging = false;
                    return true;
            }
            // Other drag events are accepted so the drag keeps reaching this listener.
            return true;
        });
    }

    // The container's cards of `group` as ids, in their current order.
    static ArrayList<String> ids(ViewGroup container, String group) {
        // Children without a Tag or from another group are skipped.
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (!(container.getChildAt(i).getTag() instanceof Tag)) continue;
            Tag tag = (Tag) container.getChildAt(i).getTag();
            if (group.equals(tag.group)) out.add(tag.id);
        }
        return out;
    }

    private static int dp(View view, int value) {
        // Converts dp to pixels, rounded to the nearest pixel.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    private DragReorder() {}
}
