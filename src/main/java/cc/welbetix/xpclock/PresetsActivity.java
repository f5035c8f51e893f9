/*
 * Shows saved presets and archived countdowns from TimerStore as two sections of cards built
 * entirely in code, and lets the user add, edit, use, restore, delete and drag-reorder them. Each
 * change mutates the loaded list and goes through save, which writes the whole list back and calls
 * render to rebuild every card from storage. render runs in every onResume, so changes made on
 * other screens appear on return. Drag order is read from the cards' tags and written into the
 * existing slots of each category in the stored list, leaving items of other categories where they
 * were.
 */
package cc.welbetix.xpclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

public class PresetsActivity extends AppCompatActivity {
    private static final int YELLOW = Color.rgb(255, 213, 74), BLUE = Color.rgb(132, 202, 255);
    /**
     * The full stored list, every category included, reloaded by each render; card actions change
     * it and then call save.
     */
    private ArrayList<TimerItem> timers;
    private LinearLayout list; private ScrollView scroll;

    /**
     * The window draws behind transparent system bars, which is why safe pads the root by the
     * system insets.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); WindowCompat.setDecorFitsSystemWindows(getWindow(), false); getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT); build(); }
    @Override protected void onResume() { super.onResume(); render(); }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(5, 6, 7)); safe(root);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = iconButton(R.drawable.ic_action_arrow_back, "Back", BLUE); back.setOnClickListener(v -> finish());
        top.addView(back, squareParams()); TextView title = text("Presets", 28, YELLOW); top.addView(title, new LinearLayout.LayoutParams(0, dp(58), 1));
        Button add = iconButton(R.drawable.ic_action_add, "Add preset", BLUE); add.setOnClickListener(v -> editPreset(null));
        top.addView(add, squareParams()); root.addView(top);
        // The scroll view gets zero height with weight 1, so it fills the space under the top bar
        // and only the list scrolls.
        scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); setContentView(root);
    }

    private void render() {
        timers = TimerStore.load(this); list.removeAllViews();
        // Drag support is set up again on each render because every card is replaced; the callback
        // saves whatever order the user leaves.
        DragReorder.enable(list, scroll, this::saveDraggedOrder);
        section("SAVED PRESETS"); boolean presets = false;
        // Only items whose category is preset or archive are shown, in their stored order, which
        // is the order drag reordering edits.
        for (TimerItem t : timers) if ("preset".equals(t.category)) { presets = true; list.addView(presetCard(t, false)); }
        if (!presets) list.addView(empty("No saved presets"));
        section("ARCHIVED COUNTDOWNS"); boolean archived = false;
        for (TimerItem t : timers) if ("archive".equals(t.category)) { archived = true; list.addView(presetCard(t, true)); }
        if (!archived) list.addView(empty("No archived countdowns"));
    }
    private void section(String v) { TextView t = text(v, 14, BLUE); t.setPadding(0, dp(20), 0, dp(8)); list.addView(t); }
    private View empty(String v) { TextView t = text(v, 17, Color.GRAY); t.setPadding(dp(12), dp(18), 0, dp(24)); return t; }
    private View presetCard(TimerItem t, boolean archived) {
        MaterialCardView card = new MaterialCardView(this); card.setCardBackgroundColor(Color.rgb(12, 17, 24)); card.setStrokeColor(archived ? Color.rgb(68, 91, 115) : BLUE); card.setStrokeWidth(dp(1)); card.setRadius(dp(16));
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout row = new LinearLayout(this); TextView name = text(t.name, 21, YELLOW); row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView duration = text(TimerService.format(t.durationMs), 20, BLUE); duration.setTypeface(Typeface.MONOSPACE); row.addView(duration); box.addView(row);
        // Produces "Sound + Vibration", "Sound" or "Vibration"; with both off the empty text is
        // replaced by the mute badge below.
        TextView detail = text((t.sound ? "Sound" : "") + ((t.sound && t.vibrate) ? " + " : "") + (t.vibrate ? "Vibration" : ""), 14, Color.LTGRAY);
        if (!t.sound && !t.vibrate) {
            SpannableStringBuilder mute = new SpannableStringBuilder();
            ClockAlarmPanel.appendMuteBadge(mute);
            detail.setText(mute);
        }
        box.addView(detail);
        LinearLayout buttons = new LinearLayout(this); buttons.setGravity(Gravity.END);
        Button use = iconButton(R.drawable.ic_action_bookmark_check, archived ? "Restore" : "Use", BLUE); use.setOnClickListener(v -> {
            // Restoring moves the archived item itself back to the main page and unpins it, so it
            // drops out of the archive section on the next render.
            if (archived) { t.category = "main"; t.pinned = false; TimerOrder.addNewest(timers, t); }
            else {
                // The preset stays; a copy with the same alert settings goes to the main page.
                TimerItem copy = new TimerItem(System.currentTimeMillis(), t.name, t.durationMs, t.sound, t.vibrate, t.soundUri);
                copy.alertMinutes = t.alertMinutes;
                TimerOrder.addNewest(timers, copy);
            }
            save(); Toast.makeText(this, archived ? "Restored to main page" : "Added to main page", Toast.LENGTH_SHORT).show();
        });
        buttons.addView(use, squareParams());
        if (!archived) { Button edit = iconButton(R.drawable.ic_action_edit, "Edit", BLUE); edit.setOnClickListener(v -> editPreset(t)); buttons.addView(edit, squareParams()); }
        // Deletion waits for confirmation, then removes this exact object from the loaded list and
        // saves.
        Button delete = iconButton(R.drawable.ic_action_delete, "Delete", Color.rgb(255, 91, 91)); delete.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Delete?").setMessage(t.name).setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> { timers.remove(t); save(); }).show());
        buttons.addView(delete, squareParams()); box.addView(buttons); card.addView(box);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); cp.setMargins(0,dp(6),0,dp(6)); card.setLayoutParams(cp);
        // Tags each card with its section and its id as a string; DragReorder.ids later returns
        // these per section, and replaceCategoryOrder parses them back to numbers.
        DragReorder.bind(card, archived ? "archive" : "preset", String.valueOf(t.id)); return card;
    }
    /**
     * Serves both adding (old is null) and editing; an edit changes old in place, while adding
     * appends a new item.
     */
    private void editPreset(TimerItem old) {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(20),0,dp(20),0);
        EditText name = new EditText(this); name.setHint("Preset name"); name.setText(old == null ? "" : old.name); form.addView(name);
        // A new preset starts at 900 s, shown as 0 h 15 min 0 s; an existing 3,725,000 ms becomes
        // 3725 s, shown as 1 h 2 min 5 s.
        LinearLayout picks = new LinearLayout(this); NumberPicker h = picker(23), m = picker(59), s = picker(59); long total = old == null ? 15*60 : old.durationMs/1000;
        h.setValue((int)(total/3600)); m.setValue((int)(total/60%60)); s.setValue((int)(total%60)); picks.addView(labeled("HOURS", h), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); picks.addView(labeled("MIN", m), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); picks.addView(labeled("SEC", s), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        form.addView(picks);
        AlertOptions alert = new AlertOptions(this, old == null || old.sound, old == null || old.vibrate); form.addView(alert);
        String[] sounds = AlarmSounds.NAMES;
        int[] ids = {R.raw.alarm, R.raw.cat_long, R.raw.cat_short, R.raw.cat_short_cute, R.raw.cricket_long,
                R.raw.cricket_short, R.raw.ding, R.raw.dog_long, R.raw.dog_short, R.raw.frog_long, R.raw.frog_short,
                R.raw.morning, R.raw.ringtone_058, R.raw.ringtone_088, R.raw.rooster};
        // Position 1 is the default sound; on save the selected position indexes ids, so
        // AlarmSounds.NAMES is read as matching ids entry by entry.
        Spinner sound = new Spinner(this); sound.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sounds)); sound.setSelection(1);
        // An existing preset's stored URI selects its entry; if nothing matches, the default
        // selection stays.
        if (old != null) for (int i=0;i<ids.length;i++) if (rawUri(ids[i]).equals(old.soundUri)) sound.setSelection(i);
        form.addView(sound); form.addView(text("Alert duration", 16, Color.LTGRAY));
        // A new preset starts at the entry for 0 alert minutes.
        Spinner ringing = new Spinner(this); ringing.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, AlertDuration.LABELS)); ringing.setSelection(AlertDuration.index(old == null ? 0 : old.alertMinutes)); form.addView(ringing); alert.bindDuration(ringing);
        // Save gets a null listener here and its real one once the dialog is shown, so a failed
        // check can return while the dialog stays open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(old == null ? "New preset" : "Edit preset").setView(form).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Pickers give the duration, e.g. 1 h 2 min 5 s is (3600 + 120 + 5) * 1000 = 3,725,000
            // ms; all zeros is rejected below.
            String n = name.getText().toString().trim(); long ms = (h.getValue()*3600L + m.getValue()*60L + s.getValue()) * 1000L;
            if (n.isEmpty()) { name.setError("Enter a name"); return; }
            if (ms <= 0) { Toast.makeText(this, "Duration must be longer than zero", Toast.LENGTH_SHORT).show(); return; }
            TimerItem item = old == null ? new TimerItem(System.currentTimeMillis(), n, ms, alert.sound(), alert.vibrate(), rawUri(ids[sound.getSelectedItemPosition()])) : old;
            // Setting category to preset is what places a new item in the saved presets section
            // once the list is rendered again.
            item.name=n; item.durationMs=ms; item.sound=alert.sound(); item.vibrate=alert.vibrate(); item.soundUri=rawUri(ids[sound.getSelectedItemPosition()]); item.alertMinutes=AlertDuration.MINUTES[ringing.getSelectedItemPosition()]; item.category="preset";
            // An edited item is already in timers, so only a new one is added before saving.
            if (old == null) timers.add(item); save(); dialog.dismiss();
        })); dialog.show();
    }
    private void saveDraggedOrder() {
        // Starts from freshly loaded storage rather than timers, and writes only if each section's
        // cards account for every stored item of that category.
        ArrayList<TimerItem> all = TimerStore.load(this);
        if (!replaceCategoryOrder(all, DragReorder.ids(list, "preset"), "preset")) return;
        if (!replaceCategoryOrder(all, DragReorder.ids(list, "archive"), "archive")) return;
        timers = all; save();
    }

    /**
     * Rewrites the slots held by one category in the order of ids, leaving other items in place,
     * e.g. [A preset, M main, B preset] with ids [B, A] becomes [B, M, A]. Ids that fail to parse
     * or match no item of the category are skipped; if the matches differ in number from the
     * category's stored items, it returns false and leaves all unchanged.
     */
    private boolean replaceCategoryOrder(ArrayList<TimerItem> all, ArrayList<String> ids, String category) {
        ArrayList<TimerItem> ordered = new ArrayList<>();
        for (String id : ids) try {
            long value = Long.parseLong(id);
            // break keeps only the first matching item for each id.
            for (TimerItem item : all) if (item.id == value && category.equals(item.category)) { ordered.add(item); break; }
        } catch (Exception ignored) {}
        int expected = 0;
        for (TimerItem item : all) if (category.equals(item.category)) expected++;
        if (ordered.size() != expected) return false;
        int next = 0;
        // next walks ordered in step with the category's slots, which is why the counts must agree
        // first.
        for (int i = 0; i < all.size(); i++) if (category.equals(all.get(i).category)) all.set(i, ordered.get(next++));
        return true;
    }

    /**
     * Every change writes the whole list and rebuilds the screen from storage.
     */
    private void save(){TimerStore.save(this,timers);render();}
    /**
     * Wrapping lets the wheel roll from the maximum back to 0.
     */
    private NumberPicker picker(int max){NumberPicker p=new NumberPicker(this);p.setMinValue(0);p.setMaxValue(max);p.setWrapSelectorWheel(true);return p;}
    private View labeled(String label, View view){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);TextView text=text(label,12,Color.GRAY);text.setGravity(Gravity.CENTER);box.addView(text);box.addView(view);return box;}
    /**
     * Builds the same resource URI string that is stored in soundUri and compared when an existing
     * preset is edited.
     */
    private String rawUri(int id){return "android.resource://"+getPackageName()+"/"+id;}
    private TextView text(String v,float size,int color){TextView t=new TextView(this);t.setText(v);t.setTextSize(size);t.setTextColor(color);t.setGravity(Gravity.CENTER_VERTICAL);return t;}
    private Button button(String v){Button b=new Button(this);b.setText(v);b.setAllCaps(false);b.setTextSize(13);return b;}
    /**
     * The icon is drawn as the button's foreground with no text; the description feeds screen
     * readers and the long-press tooltip.
     */
    private Button iconButton(int resource, String description, int color) {
        Button b = new Button(this);
        b.setText(null);
        b.setContentDescription(description);
        b.setTooltipText(description);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(12), dp(12), dp(12), dp(12));
        Drawable icon = AppCompatResources.getDrawable(this, resource);
        if (icon != null) {
            // mutate gives this drawable its own state, so the tint does not change other uses of
            // the same resource.
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, color);
        }
        b.setForeground(icon);
        b.setForegroundGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(24, 29, 37));
        background.setStroke(dp(2), color);
        background.setCornerRadius(dp(14));
        b.setBackground(background);
        return b;
    }
    /**
     * Fixed 52 dp squares keep every icon button the same size, whatever its icon.
     */
    private LinearLayout.LayoutParams squareParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(52), dp(52)); p.setMargins(dp(5), dp(3), dp(5), dp(3)); return p; }
    /**
     * Converts dp to pixels with rounding, e.g. 52 dp at density 2.75 gives 143 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Pads the view by the bar, cutout and gesture insets plus a margin; the top inset counts as
     * at least 32 dp and the bottom as at least 34 dp even when the real one is smaller. Insets
     * ignoring visibility keep the padding the same when bars are hidden, and requestApplyInsets
     * makes the listener run for the first layout.
     */
    private void safe(View view){ViewCompat.setOnApplyWindowInsetsListener(view,(v,w)->{int types=WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout()|WindowInsetsCompat.Type.mandatorySystemGestures();Insets i=w.getInsetsIgnoringVisibility(types);v.setPadding(dp(18)+i.left,dp(14)+Math.max(i.top,dp(32)),dp(18)+i.right,dp(12)+Math.max(i.bottom,dp(34)));return w;});ViewCompat.requestApplyInsets(view);}
}
