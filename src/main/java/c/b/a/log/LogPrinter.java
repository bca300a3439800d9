package c.b.a.log;

import android.util.Log;

/**
 * Writes to the system log, in pieces of at most 4000 characters.
 */
class LogPrinter {

    private static final int MAX = 4000;

    void logWithTag(int level, String tag, Object msg) {
        String text = String.valueOf(msg);
        // For example, 9000 characters print as pieces of 4000, 4000 and 1000; a null message
        // prints as "null".
        for (int i = 0; i < text.length(); i += MAX) {
            Log.println(level, tag, text.substring(i, Math.min(text.length(), i + MAX)));
        }
        // The loop prints nothing for an empty message, so one empty line is written instead.
        if (text.isEmpty()) {
            Log.println(level, tag, text);
        }
    }
}
