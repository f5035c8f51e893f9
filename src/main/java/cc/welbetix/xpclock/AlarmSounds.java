/*
 * Pairs built-in alarm sound keys with display names by index, so KEYS[i] names NAMES[i]. It also
 * turns a key into a raw-resource URI. Both lookups fall back to the morning sound when the key is
 * unknown.
 */
package cc.welbetix.xpclock;

import android.content.Context;
import android.net.Uri;

final class AlarmSounds {
    static final String[] KEYS = {
            "alarm", "cat_long", "cat_short", "cat_short_cute", "cricket_long", "cricket_short",
            "ding", "dog_long", "dog_short", "frog_long", "frog_short", "morning",
            "ringtone_058", "ringtone_088", "rooster"
    };
    static final String[] NAMES = {
            "Alarm", "Cat Meow (Long)", "Cat Meow (Short)", "Cat Cute Meow",
            "Cricket Sound (Long)", "Cricket Sound (Short)", "Ding", "Dog Barking (Long)",
            "Dog Barking (Short)", "Frog Sound (Long)", "Frog Sound (Short)",
            "Relaxation Morning", "Ringtone 058", "Ringtone 088", "Rooster Cry"
    };

    /**
     * An unknown or null key returns NAMES[11], "Relaxation Morning", the same sound uri() falls
     * back to.
     */
    static String name(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return NAMES[i];
        return NAMES[11];
    }

    static Uri uri(Context context, String key) {
        for (String known : KEYS) if (known.equals(key)) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + key);
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/morning");
    }
}
