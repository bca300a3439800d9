package com.dorsalio.app.ui.toast;

import android.widget.Toast;

import com.fc.tjlib.base.AppContext;

/**
 * The app's toasts: one Toast on the application context, reused, so a new text replaces the one showing.
 */
public class ToastManager {

    private static ToastManager instance;
    private Toast toast;

    /**
     * Created lazily without locking, so call it only from the main thread, where toasts are
     * shown.
     */
    public static ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    public void show(String text, int duration) {
        if (toast == null) {
            // Only the first call sets the duration here; later calls change it through
            // setDuration.
            toast = Toast.makeText(AppContext.get(), text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public void showResource(int resId, int duration) {
        show(AppContext.get().getString(resId), duration);
    }
}
