package com.dorsalio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts and closes screens; the bundle becomes the started screen's extras.
 */
public final class ActivityUtils {

    /**
     * Extras are added only for a non-null bundle, so a null bundle starts the screen with none.
     */
    private static Intent intent(Activity from, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(from, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    public static void startActivity(Activity from, Class<?> cls, Bundle bundle) {
        from.startActivity(intent(from, cls, bundle));
    }

    /**
     * Starts for a result like startActivityForResult, so the request code comes back to the
     * caller's onActivityResult.
     */
    public static void startActivity(Activity from, Class<?> cls, int requestCode, Bundle bundle) {
        startActivityForResult(from, cls, requestCode, bundle);
    }

    public static void startActivityForResult(Activity from, Class<?> cls, int requestCode, Bundle bundle) {
        from.startActivityForResult(intent(from, cls, bundle), requestCode);
    }

    public static void startForResult(Activity from, Class<?> cls, int requestCode, Bundle bundle) {
        startActivityForResult(from, cls, requestCode, bundle);
    }

    public static void startActivityWithAnim(Activity from, Class<?> cls, int enterAnim, Bundle bundle) {
        startActivity(from, cls, bundle);
        // Must follow the start to apply to its transition; 0 gives the screen left behind no exit
        // animation.
        from.overridePendingTransition(enterAnim, 0);
    }

    public static void finish(Activity activity) {
        activity.finish();
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    public static void removeActivity(Activity activity) {
        activity.finish();
    }

    public static void finishWithAnim(Activity activity, int exitAnim) {
        // Must follow finish to apply to the closing transition; 0 gives the screen underneath no
        // enter animation.
        activity.finish();
        activity.overridePendingTransition(0, exitAnim);
    }
}
