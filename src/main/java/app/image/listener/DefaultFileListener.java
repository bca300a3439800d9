package app.image.listener;

import android.view.View;

/**
 * Used when no listener is given: the file is only saved.
 */
public class DefaultFileListener implements FileListener {

    @Override
    public void onLoaded(String url, View view, String filePath) {
    }

    /**
     * Failures are dropped without a trace.
     */
    @Override
    public void onFailed(String url, View view, String reason) {
    }
}
