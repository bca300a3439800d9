package app.image.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Result of an image load, called on the handler's (main) thread.
 */
public interface ImageListener {

    void onLoaded(String uri, View view, Bitmap bitmap);

    /**
     * bitmap in onLoaded is never null; reason is the exception's text.
     */
    void onFailed(String uri, View view, String reason);
}
