/*
 * Requests only the runtime permissions not yet granted and reports the outcome through a
 * callback. The callback and request code are kept in static fields, and the Activity must forward
 * onRequestPermissionsResult here so the outcome can reach them. Below Android 6 (M), or when
 * every permission is already held, onGranted is called at once with no system dialog. Because the
 * state is static, only one request is tracked at a time, and a new call replaces the stored
 * callback.
 */
package com.dorsalio.app.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限工具类
 * <p>
 * 注意：对应的Activity需要重写onRequestPermissionsResult方法，回调方法：
 * @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
 * PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
 * }
 */
public class PermissionHelper {

    /**
     * -1 means no system dialog has been requested yet. It is set only in requestPermissions and
     * is not reset after a result arrives.
     */
    private static int requestCode = -1;
    private static PermissionCallback callback;

    /**
     * requestPermissions
     *
     * @param requestCode 请求码
     * @param permissions 权限
     * @param callback 权限请求结果回调
     */
    public static void requestPermissions(Activity host, int requestCode, String[] permissions, PermissionHelper.PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Stored even when nothing needs asking, which replaces any callback still waiting for
            // an earlier result.
            PermissionHelper.callback = callback;
            // 同时申请多个权限
            List<String> deniedPermissions = getDeniedPermissions(host, permissions);
            if (deniedPermissions.size() > 0) {
                PermissionHelper.requestCode = requestCode;
                // Asks only for the denied subset. For example, with CAMERA held and STORAGE
                // denied, only STORAGE is requested.
                host.requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
            } else {
                // 全部权限都已获取
                if (PermissionHelper.callback != null) {
                    PermissionHelper.callback.onGranted();
                }
            }
        } else if (callback != null) {
            callback.onGranted();
        }
    }

    /**
     * 获取请求权限中需要授权的权限
     */
    private static List<String> getDeniedPermissions(Context context, String... permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * 申请权限结果返回处理
     *
     * @param requestCode  请求码
     * @param permissions 权限
     * @param grantResults 授权结果
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final int cacheCode = PermissionHelper.requestCode;
        if (cacheCode == -1) { // 没有待处理的权限请求
            return;
        }
        // A result with a different request code is ignored, so the stored callback gets neither
        // onGranted nor onDenied.
        if (requestCode == PermissionHelper.requestCode && PermissionHelper.callback != null) {
            if (allGranted(grantResults)) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }

    private static boolean allGranted(int[] grantResults) {
        // 没有授权结果视为未授权
        if (grantResults == null || grantResults.length <= 0) {
            return false;
        }
        // 遍历每一个授权结果
        for (int grantResult : grantResults) {
            // Example: {GRANTED, DENIED} stops at the second entry and returns false, so onDenied
            // fires even though one permission was granted.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // 没有授予权限
                return false;
            }
        }
        return true;
    }

    /**
     * 权限请求后回调
     */
    public interface PermissionCallback {
        /**
         * 授权
         */
        void onGranted();

        /**
         * 被拒
         */
        void onDenied();
    }
}
