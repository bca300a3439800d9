package c.b.a.log;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    private static LogPrinter printer;

    /**
     * 输出一条错误日志，日志的标签采用 {@link LogConfig#tag}
     *
     * @param msg 需要输出的日志内容
     * @see LogConfig#tag
     */
    public static void error(Object msg){
        // Delegates to log(), so the global LogConfig.enabled switch also gates error output.
        log(Log.ERROR, msg);
    }

    /**
     * 输出一条对应等级的日志，日志的标签采用 {@link LogConfig#tag}
     *
     * @param level 日志的等级
     * @param msg   需要输出的日志内容
     * @see LogConfig#tag
     */
    public static void log(int level, Object msg) {
        logWithTag(level, LogConfig.tag, msg);
    }

    /**
     * 输出一条错误日志，日志的标签采用指定的 {@code tag}
     *
     * @param tag 需要输出的日志标签
     * @param msg 需要输出的日志内容
     */
    public static void errorWithTag(String tag, Object msg) {
        // An empty or null tag falls back to LogConfig.tag rather than logging with a blank tag.
        logWithTag(Log.ERROR, TextUtils.isEmpty(tag) ? LogConfig.tag : tag, msg);
    }

    /**
     * 输出一条日志
     *
     * @param level 日志等级
     * @param tag   日志标签
     * @param msg   日志内容
     */
    public static void logWithTag(int level, String tag, Object msg) {
        if (LogConfig.enabled){
            // printer is set in the static initializer, so it is non-null before any public method
            // can run.
            printer.logWithTag(level, tag, msg);
        }
    }

    static {
        printer = new LogPrinter();
    }
}
