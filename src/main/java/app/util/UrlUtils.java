package app.util;

public class UrlUtils {

    /**
     * The address to load; nothing in the app says what a debug build would change, so it is used as given.
     */
    public static String buildUrl(boolean isDebug, String url) {
        // isDebug is ignored; every build gets the same url.
        return url;
    }
}
