/*
 * Limits alert durations to 0, 1, 3, 5 or 10 minutes, pairing each with a label at the same index.
 * Any other value is treated as 5 minutes.
 */
package cc.welbetix.xpclock;

final class AlertDuration {
    static final String[] LABELS = {"Once", "1 minute", "3 minutes", "5 minutes", "10 minutes"};
    static final int[] MINUTES = {0, 1, 3, 5, 10};

    static int normalize(int minutes) {
        for (int value : MINUTES) if (value == minutes) return value;
        return 5;
    }

    static int index(int minutes) {
        int valid = normalize(minutes);
        for (int i = 0; i < MINUTES.length; i++) if (MINUTES[i] == valid) return i;
        return 3;
    }

    static String label(int minutes) { return LABELS[index(minutes)]; }

    /**
     * For example, 3 gives 180000 ms, while 7 normalizes to 5 and gives 300000 ms.
     */
    static long millis(int minutes) { return normalize(minutes) * 60_000L; }

    // A negative value means no duration was stored; fall back to five minutes or Once.
    static int migrateTimer(int stored, boolean migratedFromLegacy) {
        if (stored < 0) return migratedFromLegacy ? 5 : 0;
        return normalize(stored);
    }

    private AlertDuration() {}
}
