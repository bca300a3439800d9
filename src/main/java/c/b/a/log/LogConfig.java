/*
 * Package-wide logging switches read by Logger; enabled defaults to false, so nothing prints until
 * it is set.
 */
package c.b.a.log;

public class LogConfig {
    static boolean outputEnabled = true;
    // 标签
    static String tag = "FcLibTag";
    static boolean debug;
    static int level;
    // 是否启用日志，默认为false
    static boolean enabled;
}
