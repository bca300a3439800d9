/*
 * Static helpers for runtime permissions; below API 23 everything counts as granted.
 * requestPermissions splits the names into granted and missing, calls onGranted directly when none
 * are missing, and otherwise hands only the missing ones to a PermissionFragment.
 */
package c.b.a.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Permission
 */
public class PermissionHelper {

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static void requestPermissions(Activity activity,String[] permissions,PermissionCallback callback){
        // A null or empty array returns without calling the callback.
        if (permissions == null||permissions.length==0){
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if (callback != null){
                callback.onGranted();
            }
            return;
        }

        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> request = new ArrayList<>();
        for (String permission : permissions){
            if (hasPermission(activity.getApplicationContext(),permission)){
                granted.add(permission);
            }else {
                request.add(permission);
            }
        }

        if (request.size()==0){
            if (callback != null){
                callback.onGranted();
            }
        }else {
            // E.g. asking for [CAMERA, ACCESS_FINE_LOCATION] with CAMERA already granted prompts
            // only for ACCESS_FINE_LOCATION.
            PermissionFragment.newInstance(request).request(activity,callback);
        }

    }

    public static void openPermissionSettings(Context context){
        PermissionUtil.openAppSettings(context,true);
    }
}
