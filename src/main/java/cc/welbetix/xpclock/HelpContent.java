/*
 * Builds two feedback forms for the host activity and posts what the user enters to a chat webhook
 * as a JSON text message; it also holds the static manual text. The two forms are a modal dialog
 * and a view that can be embedded in another layout. Each form checks that the feedback is not
 * empty and disables its submit control. It then hands off to a background thread, which makes the
 * blocking HTTP POST and returns to the UI thread to restore the control and show a toast. The
 * activity supplies the context for every view, the display density used for dp sizes, and the UI
 * thread.
 */
package cc.welbetix.xpclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class HelpContent {
    /**
     * Endpoint for every feedback POST; both post and sendFeedback open their connection against
     * this URL.
     */
    private static final String LARK_WEBHOOK =
            "https://open.larksuite.com/open-apis/bot/v2/hook/YOUR_WEBHOOK_TOKEN";

    /**
     * Plain manual text in sections separated by blank lines, each headed by a one-line title;
     * being static, it can be read without a HelpContent instance.
     */
    public static final String MANUAL = "\nNavigation\nUse the bottom bar for Alarm, Global, Timer, and Stopwatch. Open More for Notifications, Chime, Settings, Help, and About.\n\nAlarm\nCreate alarms with a time, active days, time-zone mode, sound, vibration, and optional snooze. Allow alarms and notifications when prompted.\n\nGlobal\nView local times and useful information for cities in different time zones.\n\nTimer\nRun multiple countdowns. Add, edit, start, pause, resume, stop, or delete a timer. Presets make repeated countdowns faster.\n\nStopwatch\nStart or stop timing, record laps, compare lap and total times, and type a note beside each lap. Reset clears the current session.\n\nChime\nSchedule repeating reminders by interval, active hours, and days. Choose a sound and alert mode before saving.\n\nNotifications\nReview Alarm and Timer history. Pin important records, expand More for details, delete history, or edit and restart an existing Timer.\n\nBackground alerts\nFor reliable screen-off alerts, allow notifications, exact alarms, and unrestricted battery use when requested.";

    final Activity activity;

    public HelpContent(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows a modal feedback dialog that stays open while sending and closes only after
     * sendFeedback sees a 2xx response.
     */
    public void showFeedback() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), 0, dp(22), 0);

        TextView message = text("Your feedback:", 16, Color.LTGRAY);
        form.addView(message);

        EditText feedback = new EditText(activity);
        feedback.setMinLines(4);
        feedback.setGravity(Gravity.TOP);
        feedback.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        form.addView(feedback, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(130)));

        TextView emailLabel = text("Your email address:", 16, Color.LTGRAY);
        emailLabel.setPadding(0, dp(10), 0, 0);
        form.addView(emailLabel);

        EditText email = new EditText(activity);
        email.setHint("Used to get our reply.");
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(email);

        // Submit gets a null listener here because a positive listener set on the builder would
        // dismiss the dialog on every click; the real handler is attached when the dialog is
        // shown.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Send Feedback")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit", null)
                .create();
        // getButton returns the button only once the dialog is shown, so the handler is installed
        // from onShow; replacing its click listener keeps the dialog open on validation errors and
        // while sending.
        dialog.setOnShowListener(shown ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String feedbackText = feedback.getText().toString().trim();
                    String emailText = email.getText().toString().trim();
                    // Whitespace-only feedback counts as empty, so the error appears on the field
                    // and nothing is sent; an empty email is allowed and is reported as not
                    // provided.
                    if (feedbackText.isEmpty()) {
                        feedback.setError("Please enter your feedback.");
                        return;
                    }
                    // Disabling the button before the thread starts stops repeated taps from
                    // sending duplicate posts; sendFeedback re-enables it only on failure.
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setEnabled(false);
                    positive.setText("Sending…");
                    sendFeedback(dialog, feedbackText, emailText);
                }));
        dialog.show();
    }

    /**
     * Unlike the dialog, this form stays on screen after a successful send and clears both fields;
     * it sends through sendInline and post.
     */
    public View inlineFeedbackForm() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);

        form.addView(text("Your feedback", 14, Color.LTGRAY));
        EditText feedback = new EditText(activity);
        feedback.setHint("Share a suggestion or report a problem.");
        feedback.setMinLines(4);
        feedback.setGravity(Gravity.TOP);
        feedback.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        styleInput(feedback);
        form.addView(feedback, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(130)));

        TextView emailLabel = text("Your email address (optional)", 14, Color.LTGRAY);
        emailLabel.setPadding(0, dp(10), 0, 0);
        form.addView(emailLabel);
        EditText email = new EditText(activity);
        email.setHint("Only used to receive our reply.");
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        styleInput(email);
        form.addView(email, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52)));

        LinearLayout action = new LinearLayout(activity);
        action.setGravity(Gravity.END);
        action.setPadding(0, dp(14), 0, 0);
        // An icon-only square button whose label lives in its content description and tooltip; the
        // click handler changes the description to Sending while a request is in flight.
        Button submit = iconButton(R.drawable.ic_action_send, "Submit",
                Color.rgb(112, 166, 242));
        action.addView(submit, new LinearLayout.LayoutParams(dp(52), dp(52)));
        form.addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(66)));

        submit.setOnClickListener(view -> {
            String feedbackText = feedback.getText().toString().trim();
            String emailText = email.getText().toString().trim();
            if (feedbackText.isEmpty()) {
                feedback.setError("Please enter your feedback.");
                return;
            }
            // With no text to change, dimming to 45% alpha marks the disabled state; sendInline
            // restores full alpha whatever the outcome.
            submit.setEnabled(false);
            submit.setAlpha(0.45f);
            submit.setContentDescription("Sending");
            sendInline(feedbackText, emailText, submit, feedback, email);
        });
        return form;
    }

    /**
     * post blocks on network I/O, which Android forbids on the main thread, so it runs on a new
     * thread and the result is posted back to the UI thread.
     */
    private void sendInline(String feedbackText, String emailText, Button submit,
                            EditText feedback, EditText email) {
        new Thread(() -> {
            boolean sent = post(feedbackText, emailText);
            activity.runOnUiThread(() -> {
                // If the activity is finishing or destroyed when the request ends, the result is
                // dropped without touching its views or showing a toast.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                submit.setEnabled(true);
                submit.setAlpha(1f);
                submit.setContentDescription("Submit");
                if (sent) {
                    feedback.setText("");
                    email.setText("");
                    Toast.makeText(activity, "Thank you. Your feedback was sent.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity,
                            "Unable to send feedback. Please check your connection and try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Returns true only for a 2xx status; any exception, such as a timeout, a JSON error or a bad
     * URL, yields false.
     */
    private boolean post(String feedbackText, String emailText) {
        HttpURLConnection connection = null;
        try {
            // A new formatter per call avoids sharing the non-thread-safe SimpleDateFormat. The
            // fixed GMT+07:00 zone ignores the device zone, so 01:30 UTC is written as 08:30
            // (UTC+7).
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
            String submittedAt = format.format(new Date()) + " (UTC+7)";
            String text = "xpClock Feedback\n\nFeedback: " + feedbackText
                    + "\nEmail: " + (emailText.isEmpty() ? "Not provided" : emailText)
                    + "\nSubmitted: " + submittedAt;
            // Encoded as UTF-8 to match the charset declared in the Content-Type header.
            byte[] body = new JSONObject()
                    .put("msg_type", "text")
                    .put("content", new JSONObject().put("text", text))
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(LARK_WEBHOOK).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each allow 15 seconds, so a stalled server can hold the worker
            // thread for about 30 seconds before false is returned.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Runs on success and on failure; connection stays null if the URL could not be
            // opened.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends the same request as post. On success it dismisses the dialog; on failure it resets the
     * Submit button.
     */
    private void sendFeedback(AlertDialog dialog, String feedbackText, String emailText) {
        new Thread(() -> {
            boolean sent = false;
            HttpURLConnection connection = null;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
                String submittedAt = format.format(new Date()) + " (UTC+7)";
                String text = "xpClock Feedback\n\nFeedback: " + feedbackText
                        + "\nEmail: " + (emailText.isEmpty() ? "Not provided" : emailText)
                        + "\nSubmitted: " + submittedAt;
                byte[] body = new JSONObject()
                        .put("msg_type", "text")
                        .put("content", new JSONObject().put("text", text))
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);

                connection = (HttpURLConnection) new URL(LARK_WEBHOOK).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int code = connection.getResponseCode();
                sent = code >= 200 && code < 300;
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }

            // The lambda below may capture only effectively final locals, and sent is reassigned,
            // so a final copy is needed.
            boolean success = sent;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (success) {
                    dialog.dismiss();
                    Toast.makeText(activity, "Thank you. Your feedback was sent.",
                            Toast.LENGTH_LONG).show();
                } else {
                    // On failure the dialog stays open with its text intact, so the user can retry
                    // once the button is enabled again.
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setEnabled(true);
                    positive.setText("Submit");
                    Toast.makeText(activity,
                            "Unable to send feedback. Please check your connection and try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Gives the input a thicker, brighter border while it has focus; this replaces any focus
     * listener already set on it.
     */
    private void styleInput(EditText input) {
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.rgb(145, 155, 168));
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        input.setBackground(inputBackground(false));
        input.setOnFocusChangeListener((view, focused) ->
                input.setBackground(inputBackground(focused)));
    }

    /**
     * Allocates a fresh drawable on each call; the stroke is 2 dp when focused and 1 dp otherwise.
     */
    private GradientDrawable inputBackground(boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(18, 22, 29));
        shape.setCornerRadius(dp(8));
        shape.setStroke(dp(focused ? 2 : 1),
                focused ? Color.rgb(114, 183, 255) : Color.rgb(72, 82, 96));
        return shape;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * The tinted icon is drawn centered as the foreground; if the resource fails to load, the
     * foreground is null and only the outlined background shows.
     */
    private Button iconButton(int resourceId, String description, int color) {
        Button button = new Button(activity);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setContentDescription(description);
        button.setTooltipText(description);
        Drawable icon = AppCompatResources.getDrawable(activity, resourceId);
        if (icon != null) {
            // Wrapping and mutating before tinting keeps the tint off other users of the same
            // drawable resource.
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, color);
        }
        button.setForeground(icon);
        button.setForegroundGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(24, 29, 37));
        bg.setStroke(dp(2), color);
        bg.setCornerRadius(dp(14));
        button.setBackground(bg);
        return button;
    }

    /**
     * Converts dp to pixels by screen density, rounded to the nearest pixel; for example, 22 dp at
     * density 2.75 gives 60.5, which rounds to 61.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
