/*
 * Reorders a timer list in place. Only timers in category "main" are moved, and other categories
 * keep their positions. Sorting collects the main timers, orders them and writes them back into
 * the slots main timers held. Adding and pinning place a timer after the pinned main timers or by
 * duration.
 */
package cc.welbetix.xpclock;

import java.util.ArrayList;
import java.util.List;

final class TimerOrder {
    static void sortByDuration(List<TimerItem> timers) {
        ArrayList<TimerItem> main = new ArrayList<>();
        for (TimerItem timer : timers) if ("main".equals(timer.category)) main.add(timer);
        // Pinned timers first, the rest by ascending duration
        main.sort((left, right) -> left.pinned
            ? right.pinned ? 0 : -1
            : right.pinned ? 1 : Long.compare(left.durationMs, right.durationMs));
        // Writes the sorted main timers back into the same indices, so in [main A, other X, main
        // B] X stays at index 1.
        int index = 0;
        for (int i = 0; i < timers.size(); i++)
            if ("main".equals(timers.get(i).category)) timers.set(i, main.get(index++));
    }

    /**
     * Removes the timer if it is present, then inserts it right after the last pinned main timer,
     * or at 0 if there is none.
     */
    static void addNewest(List<TimerItem> timers, TimerItem timer) {
        timers.remove(timer);
        int index = 0;
        for (int i = 0; i < timers.size(); i++)
            if ("main".equals(timers.get(i).category) && timers.get(i).pinned) index = i + 1;
        timers.add(index, timer);
    }

    /**
     * Pinning moves the timer to the front. Unpinning inserts it after the last main timer that is
     * pinned or no longer than it. For example, in [pinned P, 3 min, 10 min], an unpinned 5 min
     * timer lands at index 2, after the 3 min one.
     */
    static void togglePin(List<TimerItem> timers, TimerItem timer) {
        timers.remove(timer);
        timer.pinned = !timer.pinned;
        int index = 0;
        if (timer.pinned) {
            timers.add(0, timer);
            return;
        }
        for (int i = 0; i < timers.size(); i++) {
            TimerItem item = timers.get(i);
            if ("main".equals(item.category) && (item.pinned || item.durationMs <= timer.durationMs))
                index = i + 1;
        }
        timers.add(index, timer);
    }

    private TimerOrder() {}
}
