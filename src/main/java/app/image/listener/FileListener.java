package app.image.listener;

import android.view.View;

/**
 * Result of a file download into the cache dir, called on the handler's (main) thread.
 */
public interface FileListener {

    void onLoaded(String url, View view, String filePath);

    /**
     * reason is the exception's toString().
     */
    void onFailed(String url, View view, String reason);
}
