/*
 * Supplies the fixed text and the two actions of an about screen: the installed version, a
 * composed description and about text, credits read from a bundled raw text resource, and a link
 * out to a download page. The helpers nest: about() calls description(), which calls version(), so
 * all three show the same version string. The class holds no state and cannot be instantiated.
 * Each method that depends on the platform catches its expected failure and falls back to fixed
 * text or a toast instead of throwing.
 */
package cc.welbetix.xpclock;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class AboutContent {
    public static final String UPDATE_NOTICE = "This software is still under active development and is"
            + " updated frequently. Please download the latest version directly from the official"
            + " website.";

    /**
     * about() joins these with newlines, one name per line, in array order.
     */
    public static final String[] CENTER_NAMES = {
            "Sample Creative Center",
            "Sample Creative Center (Chinese)",
            "Sample Creative Center (Thai)",
            "Sample Creative Center (Vietnamese)",
            "Sample Creative Center (Arabic)",
            "Sample Creative Center (Japanese)",
            "Sample Creative Center (Tai Lue)"
    };

    public static final String ICON_CREDITS = "Material Symbols\n\n"
            + "This app uses Material Symbols by Google.\n\n"
            + "Licensed under the Apache License, Version 2.0.\n\n"
            + "Source:\n"
            + "https://fonts.google.com/icons\n\n"
            + "License:\n"
            + "https://www.apache.org/licenses/LICENSE-2.0";

    private AboutContent() {
    }

    /**
     * Looks up this app's own package, so the lookup is expected to succeed and the fixed string
     * is only a fallback.
     */
    public static String version(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "2.1.24";
        }
    }

    public static String description(Context context) {
        return "Version " + version(context) + "\n"
                + "Release Date: 2026-09-15\n"
                + "Author: Sample Author";
    }

    /**
     * With version "2.1.24", the result is "xpClock", the three description lines, a blank line,
     * then the seven names.
     */
    public static String about(Context context) {
        return "xpClock\n" + description(context) + "\n\n"
                + String.join("\n", CENTER_NAMES);
    }

    /**
     * Appending '\n' after each line turns every line ending into '\n'. trim() then drops the last
     * newline and any blank space at the ends. The try-with-resources block closes the stream on
     * success and on error.
     */
    public static String credits(Context context) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        context.getResources().openRawResource(R.raw.note),
                        StandardCharsets.UTF_8))) {
            StringBuilder value = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                value.append(line).append('\n');
            }
            return value.toString().trim();
        } catch (IOException ignored) {
            return "Music credit information is unavailable.";
        }
    }

    /**
     * If no app can handle the view intent, the user gets a long toast instead of an exception.
     */
    public static void download(Context context) {
        try {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://sample.example/apps")));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, "No web browser is available.", Toast.LENGTH_LONG).show();
        }
    }
}
