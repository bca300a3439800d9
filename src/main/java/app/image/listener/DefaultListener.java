package app.image.listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Used when no listener is given: shows the bitmap in the view when it is an ImageView.
 */
public class DefaultListener implements ImageListener {

    @Override
    public void onLoaded(String uri, View view, Bitmap bitmap) {
        // Views that are not ImageViews get nothing.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        }
    }

    /**
     * On failure the view is left as it was.
     */
    @Override
    public void onFailed(String uri, View view, String reason) {
    }
}
