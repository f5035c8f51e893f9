/*
 * Vertical list of collapsible entries, each a header row over a body view, whose open or closed
 * state and order persist in a private preferences file under keys prefixed with the given key.
 * addItem builds an entry and appends it to both the entries list and the child views, keeping the
 * two in the same order. Long-pressing a header starts a platform drag with the entry as local
 * state. The layout's own drag listener then highlights the target, auto-scrolls the nearest
 * ScrollView ancestor, reorders on drop, reports the move through the callback and saves the id
 * order. savedOrder reads that order back without an instance.
 */
package cc.welbetix.xpclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;

public class GlobalAccordion extends LinearLayout {
  final Activity activity;
  final String key;
  final SharedPreferences prefs;
  /**
   * Called with the (from, to) indices after a drop reorders entries, so the owner can mirror the
   * move in its own data.
   */
  final BiConsumer<Integer,Integer> moved;
  /**
   * Kept in the same order as this layout's children; the drop handler relies on index i here
   * matching child i.
   */
  final List<Entry> entries = new ArrayList<>();
  /**
   * scroll is found on a long press and then reused; dragging is non-null only between a
   * successful drag start and the drag's end.
   */
  ScrollView scroll; Entry dragging;
  /**
   * -1 scrolls up, 1 scrolls down and 0 stops; only a change restarts the autoScroll loop.
   */
  int scrollDirection;

  public GlobalAccordion(Activity act, String key, BiConsumer<Integer,Integer> moved) {
    super(act); activity = act; this.key = key; this.moved = moved; setOrientation(VERTICAL);
    prefs = act.getSharedPreferences("global_disclosures", Activity.MODE_PRIVATE);
    setOnDragListener((v, event) -> {
      // Drags carrying anything other than one of this accordion's entries are refused, and
      // returning false opts out of the rest of that drag's events.
      if (!(event.getLocalState() instanceof Entry) || !entries.contains(event.getLocalState())) return false;
      Entry item = (Entry)event.getLocalState();
      switch (event.getAction()) {
        // Accepting the start is what makes later location, drop and ended events arrive here.
        case DragEvent.ACTION_DRAG_STARTED: return true;
        case DragEvent.ACTION_DRAG_LOCATION:
          int[] accordionWindow = new int[2]; getLocationInWindow(accordionWindow);
          Rect scrollRect = new Rect();
          // Auto-scroll the enclosing ScrollView while dragging near its top or bottom edge
          if (scroll != null && scroll.getGlobalVisibleRect(scrollRect)) {
            // The local drag y is offset by the accordion's top in the window before it is compared
            // with the ScrollView's visible rect.
            float y = accordionWindow[1] + event.getY();
            int edge = dp(64);
            // Within 64dp of the visible top the direction is -1, within 64dp of the bottom it is
            // 1, and elsewhere 0.
            int nextDirection = y < scrollRect.top + edge ? -1 : (y > scrollRect.bottom - edge ? 1 : 0);
            // Reposting only on a change keeps a single autoScroll loop running, since location
            // events arrive many times per drag.
            if (nextDirection != scrollDirection) {
              scrollDirection = nextDirection;
              removeCallbacks(autoScroll);
              if (scrollDirection != 0) post(autoScroll);
            }
          }
          // Bodies are hidden while dragging, so each root's top and bottom cover only its header
          // and divider; the entry under the pointer is tinted unless it is the dragged one.
          for (Entry entry : entries) {
            entry.head.setBackgroundColor(entry != item && event.getY() >= entry.root.getTop() && event.getY() <= entry.root.getBottom() ? 0xff31435a : Color.TRANSPARENT);
          }
          return true;
        case DragEvent.ACTION_DROP:
          // The target is the first entry whose bottom lies below the drop y, or the last entry if
          // the drop is past every bottom. Example: bottoms 100, 200, 300 and y 150 give to 1;
          // dropping entry 0 there removes it, leaving [B, C], then inserts it at 1 for [B, A, C].
          int from = entries.indexOf(item), to = entries.size() - 1;
          for (int i = 0; i < entries.size(); i++) if (event.getY() < entries.get(i).root.getBottom()) { to = i; break; }
          // The list and the child views are changed the same way, so they stay aligned before the
          // callback fires and the new id order is stored.
          if (from != to) { entries.remove(from); entries.add(to, item); removeView(item.root); addView(item.root, to); moved.accept(from, to); saveOrder(); }
          return true;
        case DragEvent.ACTION_DRAG_ENDED:
          // Ended reaches every listener that accepted the start, whether or not a drop happened,
          // so all drag visuals are reset here and refresh restores each body to its saved open
          // state.
          removeCallbacks(autoScroll);
          scrollDirection = 0; dragging = null;
          for (Entry entry : entries) { entry.root.setAlpha(1f); entry.head.setBackgroundColor(Color.TRANSPARENT); refresh(entry); }
          return true;
        case DragEvent.ACTION_DRAG_EXITED:
          // Leaving the accordion stops auto-scroll; re-entering resumes it on the next location
          // event near an edge.
          scrollDirection = 0; removeCallbacks(autoScroll);
          return true;
        default: return true;
      }
    });
  }
  /**
   * Converts density-independent pixels to pixels, rounded: at density 2.0, dp(64) is 128.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  public void addItem(String id, String name, View body) {
    Entry e = new Entry(); e.id = id; e.name = name; e.body = body;
    e.root = new LinearLayout(activity); e.root.setOrientation(VERTICAL);
    e.head = new LinearLayout(activity); e.head.setGravity(Gravity.CENTER_VERTICAL); e.head.setPadding(dp(16), 0, dp(16), 0); e.head.setMinimumHeight(dp(56));
    e.label = new TextView(activity); e.label.setTextColor(0xffeeeeee); e.label.setTextSize(18); e.label.setPadding(0, dp(8), 0, dp(8));
    e.head.addView(e.label, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    e.head.setOnClickListener(v -> {
        // The closed flag defaults to false, so new entries start open; each tap flips and stores
        // it, and refresh redraws from the stored value.
        prefs.edit().putBoolean(key + "/closed/" + id, !prefs.getBoolean(key + "/closed/" + id, false)).apply(); refresh(e);
    });
    e.head.setOnLongClickListener(v -> {
      dragging = e;
      // Walks up the view tree to the nearest ScrollView ancestor for auto-scroll; if none is
      // found, scroll keeps its earlier value, which is null until one has been found.
      for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
        if (parent instanceof ScrollView) { scroll = (ScrollView)parent; break; }
      }
      v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      ClipData clip = ClipData.newPlainText("Global item", name);
      // The entry itself is the local state that the drag listener checks for membership in
      // entries.
      boolean started = v.startDragAndDrop(clip, new View.DragShadowBuilder(v), e, 0);
      // Collapsing every body leaves only headers as targets; a failed start clears dragging and
      // returns false, so the long press is not consumed.
      if (started) { for (Entry entry : entries) entry.body.setVisibility(GONE); e.root.setAlpha(0.5f); } else dragging = null;
      return started;
    });
    // Each root holds the header, the body and a 1dp divider, in that order.
    e.root.addView(e.head); e.root.addView(body);
    View divider = new View(activity); divider.setBackgroundColor(0xff303236); e.root.addView(divider, new LayoutParams(MATCH_PARENT, dp(1)));
    entries.add(e); addView(e.root); refresh(e);
  }
  public void addSection(String id, String name, View body, View header) {
    // addItem appends, so the last entry is the one just built; a section differs only in label
    // style and the optional header view.
    addItem(id, name, body); Entry e = entries.get(entries.size() - 1);
    e.label.setTextSize(20); e.label.setTextColor(0xff70a6f2); e.label.setTypeface(null, Typeface.BOLD);
    // A zero-width label with weight 1 fills the row and pushes the optional header view to the
    // right end.
    if (header != null) { e.label.setLayoutParams(new LayoutParams(0, WRAP_CONTENT, 1)); e.head.addView(header); }
  }
  void refresh(Entry e) {
    boolean closed = prefs.getBoolean(key + "/closed/" + e.id, false);
    e.label.setText((closed ? "▸  " : "▾  ") + e.name);
    e.body.setVisibility(closed ? GONE : VISIBLE);
    // The spoken text names the current state and both gestures for accessibility services.
    e.head.setContentDescription(e.name + (closed ? ", collapsed" : ", expanded") + ". Tap to toggle, hold and drag to reorder.");
  }
  void saveOrder() {
    JSONArray values = new JSONArray(); for (Entry e : entries) values.put(e.id);
    // Stored as a JSON array of ids, such as ["a","b"], under key + "/order"; apply writes
    // asynchronously.
    prefs.edit().putString(key + "/order", values.toString()).apply();
  }
  /**
   * Reads the order that saveOrder stored in the same preferences file, so callers can sort their
   * items before building an accordion. A missing value parses as an empty array, and malformed
   * JSON is swallowed, returning whatever was read so far.
   */
  public static List<String> savedOrder(Context context, String key) {
    List<String> result = new ArrayList<>();
    try {
      JSONArray values = new JSONArray(context.getSharedPreferences("global_disclosures", Context.MODE_PRIVATE).getString(key + "/order", "[]"));
      for (int i = 0; i < values.length(); i++) result.add(values.getString(i));
    } catch (JSONException ignored) {}
    return result;
  }
  /**
   * Scrolls 18dp every 40ms in scrollDirection and reposts itself until the drag ends, the
   * direction returns to 0, or no ScrollView was found.
   */
  final Runnable autoScroll = new Runnable() { @Override public void run() {
    if (dragging != null && scroll != null && scrollDirection != 0) {
      scroll.smoothScrollBy(0, dp(scrollDirection * 18)); postDelayed(this, 40);
    }
  }};
  /**
   * Drops any pending autoScroll so the loop does not keep posting after the view leaves the
   * window.
   */
  @Override protected void onDetachedFromWindow() { removeCallbacks(autoScroll); super.onDetachedFromWindow(); }
  /**
   * Holds one entry's id, display name and views; root is the child added to the accordion.
   */
  class Entry { String id, name; View body; LinearLayout root, head; TextView label; }
}
