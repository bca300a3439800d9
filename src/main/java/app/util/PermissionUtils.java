/*
 * Tells whether this process or its caller holds a permission. Any exception, such as one caused
 * by a null context, counts as not granted.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

@SuppressWarnings("unused")
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        try {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
