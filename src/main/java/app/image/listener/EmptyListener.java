package app.image.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Ignores both results; the load still fills the caches.
 */
public class EmptyListener implements ImageListener {

    @Override
    public void onLoaded(String uri, View view, Bitmap bitmap) {
    }

    @Override
    public void onFailed(String uri, View view, String reason) {
    }
}
