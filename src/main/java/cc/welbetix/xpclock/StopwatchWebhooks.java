/*
 * Keeps a list of Lark or Feishu custom bot webhooks and uses them to post stopwatch lap records.
 * Hooks are stored as a JSON array under the "hooks" key of a private preferences file. load reads
 * that array and save writes it. settings and edit render the management card and dialog, and each
 * change is saved and followed by activity.settings() to rebuild the screen. controls builds the
 * Stopwatch share, picker and Send row and stores the chosen hook id under "selected". On Send,
 * recordsText is wrapped in a JSON text message, which deliver posts on a background thread. The
 * static sending flag and sendButton are shared across renders, so only one send runs at a time.
 */
package cc.welbetix.xpclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StopwatchWebhooks {
    /**
     * Preferences file name. It holds both the "hooks" JSON array and the "selected" hook id.
     */
    private static final String PREF = "stopwatch_webhooks";
    /**
     * Set while a delivery thread runs. compareAndSet in the Send handler lets only one send
     * start, and controls disables a newly rendered Send button while the flag is set.
     */
    private static final AtomicBoolean sending = new AtomicBoolean();
    /** The Send button of the latest render, which a finished send re-enables. */
    private static WeakReference<Button> sendButton = new WeakReference<>(null);

    /**
     * One saved webhook. id is a random UUID that stays fixed across edits, so deletes, edits and
     * the stored selection match by id rather than by the editable name.
     */
    static final class Hook {
        String id, name, url;

        Hook(String id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Parses the stored array, defaulting to "[]" when nothing is saved. A JSONException from
     * malformed data or a missing field ends the loop quietly and returns the hooks read so far.
     * For example, a bad item at index 2 still yields items 0 and 1.
     */
    static ArrayList<Hook> load(Context context) {
        ArrayList<Hook> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("hooks", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                result.add(new Hook(item.getString("id"), item.getString("name"), item.getString("url")));
            }
        } catch (JSONException ignored) {}
        return result;
    }

    /**
     * Serialises the whole list, replacing the stored array. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so a following load already sees
     * the new list.
     */
    static void save(Context context, ArrayList<Hook> hooks) {
        JSONArray array = new JSONArray();
        try {
            for (Hook hook : hooks)
                array.put(new JSONObject().put("id", hook.id).put("name", hook.name).put("url", hook.url));
        } catch (JSONException error) {
            // Keys are non-null literals, so a JSONException here is unexpected and is rethrown
            // unchecked.
            throw new IllegalStateException(error);
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("hooks", array.toString()).apply();
    }

    static boolean validUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                && ("open.larksuite.com".equalsIgnoreCase(uri.getHost()) || "open.feishu.cn".equalsIgnoreCase(uri.getHost()))
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getQuery() == null
                && uri.getFragment() == null
                && uri.getPath().matches("/open-apis/bot/v2/hook/[A-Za-z0-9_-]+");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Appends the webhook card to activity.content: a title and help text, one row per saved hook
     * with edit and delete buttons, then an add button. Rows come from a fresh load, so the card
     * reflects storage at render time.
     */
    static void settings(MainActivity activity) {
        var card = activity.card();
        var box = activity.box();
        box.addView(activity.t("Stopwatch · Lark Webhooks", 18f, MainActivity.TEXT, true), activity.lp(MATCH_PARENT, WRAP_CONTENT, 0, 0));
        box.addView(activity.t("Save a name and custom bot Webhook URL, then select it in Stopwatch. Bots requiring a signing secret are not supported.", 14f, MainActivity.MUTED, false));

        for (Hook hook : load(activity)) {
            var row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = activity.t(hook.name, 16f, MainActivity.TEXT, true);
            row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button edit = activity.iconButton(R.drawable.ic_action_edit, "Edit", MainActivity.ACCENT);
            // Each row's listener captures its own hook, which edit uses for prefilling and for
            // matching by id.
            edit.setOnClickListener(view -> edit(activity, hook));
            row.addView(edit, activity.squareButtonParams());
            Button delete = activity.iconButton(R.drawable.ic_action_delete, "Delete", MainActivity.ACCENT);
            delete.setOnClickListener(view -> new AlertDialog.Builder(activity)
                .setTitle("Delete " + hook.name + "?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> {
                    // Reloads instead of reusing the list behind the rows, so changes saved since
                    // rendering are kept. The hook is removed by id, then the screen is rebuilt
                    // without it.
                    ArrayList<Hook> hooks = load(activity);
                    hooks.removeIf(item -> item.id.equals(hook.id));
                    save(activity, hooks);
                    activity.settings();
                })
                .show());
            row.addView(delete, activity.squareButtonParams());
            box.addView(row);
        }

        var add = new LinearLayout(activity);
        add.setGravity(Gravity.END);
        Button addButton = activity.iconButton(R.drawable.ic_action_add, "Add Webhook", MainActivity.ACCENT);
        addButton.setOnClickListener(view -> edit(activity, null));
        add.addView(addButton, activity.squareButtonParams());
        box.addView(add);
        card.addView(box);
        activity.content.addView(card, activity.lp(MATCH_PARENT, WRAP_CONTENT, 0, 8));
    }

    /**
     * Opens the add dialog when old is null, otherwise the edit dialog prefilled from old. The
     * input filter caps names at 60 characters.
     */
    static void edit(MainActivity activity, Hook old) {
        var box = activity.box();
        var name = new EditText(activity);
        name.setHint("Webhook name");
        name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        box.addView(name);
        var url = new EditText(activity);
        url.setHint("Lark Webhook URL");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setSingleLine(true);
        box.addView(url);
        if (old != null) {
            name.setText(old.name);
            url.setText(old.url);
        }
        var scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(box);
        var dialog = new AlertDialog.Builder(activity)
            .setTitle(old == null ? "Add Webhook" : "Edit Webhook")
            .setView(scroll)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null)
            .create();
        // Validation happens in a custom listener so the dialog stays open on errors
        dialog.setOnShowListener(alert -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Checks run in order: empty name, then URL, then duplicate name. Each stops at the
            // first error, which is shown on its field.
            String value = name.getText().toString().trim();
            String address = url.getText().toString().trim();
            if (value.isEmpty()) {
                name.setError("Enter a name");
                return;
            }
            if (!validUrl(address)) {
                url.setError("Enter a valid HTTPS Lark or Feishu custom bot Webhook URL");
                return;
            }
            // Names must be unique ignoring case. The hook being edited is skipped by id, so
            // renaming "Team" to "team" is allowed but adding a second "TEAM" is not.
            ArrayList<Hook> hooks = load(activity);
            for (Hook hook : hooks)
                if (hook.name.equalsIgnoreCase(value) && (old == null || !hook.id.equals(old.id))) {
                    name.setError("This name already exists");
                    return;
                }
            // New hooks get a random UUID and go to the end of the list, which also places them
            // last in the Stopwatch picker.
            if (old == null) hooks.add(new Hook(UUID.randomUUID().toString(), value, address));
            else {
                // Updates the matching entry in place. If no stored hook has old's id, nothing
                // changes and the list is saved as loaded.
                for (Hook hook : hooks)
                    if (hook.id.equals(old.id)) {
                        hook.name = value;
                        hook.url = address;
                    }
            }
            save(activity, hooks);
            dialog.dismiss();
            // Rebuilds the settings screen so the rows show the saved name.
            activity.settings();
        }));
        dialog.show();
    }

    /**
     * Builds the Stopwatch bottom row of share, spacer, hook picker and Send, added after a
     * weighted spacer in activity.content. The hook list is loaded once here, so the picker and
     * Send use this snapshot until the next render.
     */
    static void controls(MainActivity activity) {
        ArrayList<Hook> hooks = load(activity);
        var row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        var share = activity.iconButton(R.drawable.ic_action_share, "Share", MainActivity.ACCENT);
        share.setTag("stopwatch-share");
        // Share works only with at least one lap. refreshShare later finds this button by its tag
        // to keep the state current.
        share.setEnabled(!activity.laps.isEmpty());
        share.setAlpha(share.isEnabled() ? 1f : .4f);
        share.setOnClickListener(view -> {
            if (activity.laps.isEmpty()) return;
            var intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "xpClock · Lap Record")
                    .putExtra(Intent.EXTRA_TEXT, recordsText(activity, activity.stopwatchTotal()));
            activity.startActivity(Intent.createChooser(intent, "Share Lap Record"));
        });
        Button selected = activity.small("Select API ▴");
        Button send = activity.iconButton(R.drawable.ic_action_send, "Send", MainActivity.ACCENT);
        // A render during a send starts disabled. Registering this button in sendButton lets the
        // finishing send re-enable it.
        send.setEnabled(!sending.get());
        sendButton = new WeakReference<>(send);
        selected.setSingleLine(true);
        selected.setEllipsize(TextUtils.TruncateAt.END);
        selected.setMinHeight(0);
        selected.setMinimumHeight(0);
        selected.setMinWidth(0);
        selected.setMinimumWidth(0);
        selected.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        selected.setTextColor(MainActivity.TEXT);
        selected.setBackgroundTintList(null);
        var apiBackground = new GradientDrawable();
        apiBackground.setColor(MainActivity.BG);
        apiBackground.setStroke(activity.dp(1), MainActivity.MUTED);
        apiBackground.setCornerRadius(activity.dp(14));
        selected.setBackground(apiBackground);
        // Single-element array so the listeners below can replace the selection from inside their
        // lambdas.
        Hook[] selectedHook = {null};
        String id = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("selected", "");
        // Uses the stored id if it still matches a hook, otherwise the first hook. With no hooks
        // the label stays "Select API ▴" and Send shows a toast.
        for (Hook hook : hooks) if (hook.id.equals(id)) selectedHook[0] = hook;
        if (selectedHook[0] == null && !hooks.isEmpty()) selectedHook[0] = hooks.get(0);
        if (selectedHook[0] != null) selected.setText(selectedHook[0].name + " ▴");
        selected.setOnClickListener(view -> {
            // With nothing to pick, offers to jump to Settings instead of opening an empty menu.
            if (hooks.isEmpty()) {
                new AlertDialog.Builder(activity)
                    .setMessage("Add a Lark Webhook in Settings first.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Settings", (dialog, which) -> {
                        // Page 4 is the More tab, which holds Settings.
                        activity.page = 4;
                        activity.renderNav();
                        activity.settings();
                    })
                    .show();
                return;
            }
            String[] names = new String[hooks.size()];
            for (int i = 0; i < hooks.size(); i++) names[i] = hooks.get(i).name;
            var list = new ListView(activity);
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
            list.setBackgroundColor(MainActivity.CARD);
            // The visible frame and the button's screen position give the space above it. Each row
            // counts as 48dp. With 3 hooks and 100dp free, the height is min(144, max(48, 100)) =
            // 100dp and the list scrolls. At least one row's height is always allowed.
            var window = new Rect();
            selected.getWindowVisibleDisplayFrame(window);
            var location = new int[2];
            selected.getLocationOnScreen(location);
            // Popup opens above the button, limited to the space available there
            int height = Math.min(activity.dp(48) * names.length, Math.max(activity.dp(48), location[1] - window.top));
            // Same width as the button, and focusable so the list takes input while it is open.
            var menu = new PopupWindow(list, selected.getWidth(), height, true);
            menu.setBackgroundDrawable(new ColorDrawable(MainActivity.CARD));
            menu.setOutsideTouchable(true);
            menu.setElevation(activity.dp(12));
            list.setOnItemClickListener((parent, item, position, itemId) -> {
                // Choosing an item updates the label and persists the id, so the next render
                // starts with this hook.
                selectedHook[0] = hooks.get(position);
                selected.setText(selectedHook[0].name + " ▴");
                activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("selected", selectedHook[0].id).apply();
                menu.dismiss();
            });
            // The top edge sits height pixels above the button's top, so the popup's bottom meets
            // the button.
            menu.showAtLocation(selected, Gravity.TOP | Gravity.LEFT, location[0], location[1] - height);
        });
        send.setOnClickListener(view -> {
            // The selection is read at click time, so a choice made in the popup after rendering
            // is used.
            Hook hook = selectedHook[0];
            if (hook == null) {
                Toast.makeText(activity, "Select a Webhook first", Toast.LENGTH_SHORT).show();
                return;
            }
            long total = activity.stopwatchTotal();
            // Sends when time has elapsed or laps exist. A reset stopwatch with no laps has
            // nothing to report.
            if (total <= 0L && activity.laps.isEmpty()) {
                Toast.makeText(activity, "No stopwatch records to send", Toast.LENGTH_SHORT).show();
                return;
            }
            String text = recordsText(activity, total);
            byte[] payload;
            try {
                // Body is {"msg_type":"text","content":{"text":...}}, measured as UTF-8 bytes.
                payload = new JSONObject()
                    .put("msg_type", "text")
                    .put("content", new JSONObject().put("text", text))
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException error) {
                return;
            }
            // Payloads over 20,000 bytes are refused before any network use. The check counts
            // encoded bytes, so multi-byte note text uses up the limit faster.
            if (payload.length > 20_000) {
                Toast.makeText(activity, "Records exceed Lark's message size limit", Toast.LENGTH_LONG).show();
                return;
            }
            // Claims the shared flag. A second tap, or Send on another render while a delivery
            // runs, returns here.
            if (!sending.compareAndSet(false, true)) return;
            send.setContentDescription("Sending…");
            send.setEnabled(false);
            // Network I/O runs off the UI thread. The flag is cleared before posting back, so a
            // Send rendered from then on starts enabled.
            new Thread(() -> {
                String result = deliver(hook.url, payload);
                sending.set(false);
                activity.runOnUiThread(() -> {
                    // The latest Send button is reset, even one rendered after this send began. The
                    // toast is skipped once the activity is destroyed.
                    Button current = sendButton.get();
                    if (current != null) {
                        current.setContentDescription("Send");
                        current.setEnabled(true);
                    }
                    if (activity.isDestroyed()) return;
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                });
            }, "stopwatch-webhook").start();
        });
        row.addView(share, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
        row.addView(new Space(activity), new LinearLayout.LayoutParams(activity.dp(52), 1));
        row.addView(selected, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
        row.addView(send, activity.squareButtonParams());
        // The spacer has a 50dp base height and weight 1, so it can take spare height in content
        // ahead of the row.
        var spacer = new View(activity);
        spacer.setMinimumHeight(activity.dp(50));
        activity.content.addView(spacer, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(50), 1));
        activity.content.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Re-syncs the Share button's enabled state and 40% alpha with the lap list. Does nothing when
     * content is not built or no view carries the "stopwatch-share" tag.
     */
    static void refreshShare(MainActivity activity) {
        if (activity.content == null) return;
        View share = activity.content.findViewWithTag("stopwatch-share");
        if (share != null) {
            share.setEnabled(!activity.laps.isEmpty());
            share.setAlpha(share.isEnabled() ? 1f : .4f);
        }
    }

    /**
     * Writes a header with the current local time, then the total and running state, then one line
     * per lap. Each lap line has the lap time, a running cumulative total and any non-empty note.
     * For example, laps of 30s and 45s show totals of 30s and 75s.
     */
    static String recordsText(MainActivity activity, long total) {
        StringBuilder text = new StringBuilder()
                .append("xpClock · Stopwatch\n")
                .append(ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss O", Locale.US))
                        .replace("GMT", "UTC"))
                .append("\nTotal: ").append(activity.format(total))
                .append(activity.swRunning ? " (Running)" : " (Stopped)");
        long cumulative = 0L;
        for (int i = 0; i < activity.laps.size(); i++) {
            long lap = activity.laps.get(i);
            cumulative += lap;
            text.append("\n#").append(i + 1)
                    .append("  Lap: ").append(activity.lapFormat(lap))
                    .append("  Total: ").append(activity.lapFormat(cumulative));
            // lapNotes may be shorter than laps, so the index is bounds-checked before a note is
            // read.
            if (i < activity.lapNotes.size() && !activity.lapNotes.get(i).isEmpty())
                text.append("  Note: ").append(activity.lapNotes.get(i));
        }
        return text.toString();
    }

    /**
     * Posts payload and returns a user-facing status string instead of throwing. The URL is
     * validated again here, so only the accepted hook endpoints are contacted.
     */
    static String deliver(String address, byte[] payload) {
        if (!validUrl(address)) return "Invalid Webhook URL";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Redirects are not followed, so a redirect status falls into the non-2xx branch and
            // the payload is not sent to another address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length streaming sends the exact byte count as the length without buffering
            // the body.
            connection.setFixedLengthStreamingMode(payload.length);
            try (var output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                return "Send failed (HTTP " + status + ")";
            // Reads in 1 KB chunks and returns an error once the response would pass 65,536 bytes,
            // before any parsing.
            var buffer = new ByteArrayOutputStream();
            try (var input = connection.getInputStream()) {
                byte[] data = new byte[1_024];
                for (int read; (read = input.read(data)) != -1;)
                    if (buffer.size() + read > 65_536) return "Unexpected Webhook response";
                    else buffer.write(data, 0, read);
            }
            // Invalid JSON or a response with neither result field lands in the generic catch and
            // is reported as unconfirmed delivery.
            var response = new JSONObject(buffer.toString("UTF-8"));
            // The result code comes as either "code" or "StatusCode"
            int code = response.has("code") ? response.getInt("code") : response.getInt("StatusCode");
            // Zero is success. Any other code is shown with a hint to check bot security settings.
            return code == 0
                ? "Stopwatch records sent"
                : "Lark rejected the message (code " + code + "). Check bot security settings.";
        } catch (SocketTimeoutException error) {
            // A timeout may come after the server received the request, which is why the message
            // advises checking before a retry.
            return "Request timed out. Check Lark before retrying.";
        } catch (Exception error) {
            return "Could not confirm delivery. Check your connection and Lark before retrying.";
        } finally {
            // Releases the connection on every return path, including the early return from the
            // read loop.
            if (connection != null) connection.disconnect();
        }
    }
}
