/*
 * Wraps android.util.Log. Every public method funnels into the private log(tag, msg, level), which
 * drops everything while enabled is false. It splits messages longer than 800 characters into
 * chunks, and printLog then picks the Log call that matches the level.
 */
package app.util;

import android.util.Log;

@SuppressWarnings("unused")
public class Logger {
    private static final int INFO = 1;
    private static final int ERROR = 3;
    private static final int DEBUG = 0;
    private static final int WARN = 2;
    /**
     * This flag starts false, so nothing is logged until setEnabled(true) is called.
     */
    private static boolean enabled;
    private static final int VERBOSE = 4;

    public static void debug(String tag, String msg) {
        log(tag, msg, DEBUG);
    }

    public static void logError(String tag, String msg) {
        log(tag, msg, ERROR);
    }

    public static void info(String tag, String msg) {
        log(tag, msg, INFO);
    }

    public static void verbose(String tag, String msg) {
        log(tag, msg, VERBOSE);
    }

    public static void warn(String tag, String msg) {
        log(tag, msg, WARN);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    /**
     * An error with the library's default tag.
     */
    public static void error(Object msg) {
        logError("FcLibTag", String.valueOf(msg));
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }


    private static void log(final String tag, String msg, int level) {
        if (!enabled) {
            return;
        }
        // Messages of exactly 800 characters or fewer are printed in one call.
        if (msg.length() > 800) {
            logLong(tag, msg, level);
            return;
        }
        printLog(tag, msg, level);
    }

    // Splits long messages into chunks of 800 characters
    private static void logLong(String tag, String msg, int level) {
        if (msg.length() > 800) {
            int chunkSize = 800;
            // The chunk bounds stop one character short of the end and then stretch to the full
            // length. A 1700-character message prints 0-800, 800-1600 and 1600-1700. A
            // 1601-character message prints 800 and then 801 characters, because the last
            // character joins the second chunk.
            for (int idx = 0; idx < msg.length() - 1; idx += chunkSize) {
                int n = chunkSize + idx;
                if (n >= (msg.length() - 1))
                    n = msg.length();
                String chunk = msg.substring(idx, n);
                printLog(tag, chunk, level);
            }
        }
    }

    private static void printLog(String tag, String msg, int level) {
        switch (level) {
            case ERROR: {
                Log.e(tag, msg);
                break;
            }
            case INFO: {
                Log.i(tag, msg);
                break;
            }
            case WARN: {
                Log.w(tag, msg);
                break;
            }
            case VERBOSE: {
                Log.v(tag, msg);
                break;
            }
            // Level 0 (DEBUG) and any unknown level both go to Log.d.
            case DEBUG:
            default: {
                Log.d(tag, msg);
                break;
            }
        }
    }

}
