package com.dorsalio.app.ui.webview;

import android.Manifest;
import android.os.Build;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import c.b.a.permission.PermissionCallback;
import c.b.a.permission.PermissionHelper;

/**
 * Asks for READ_PHONE_STATE for the page and answers the page's callback with JSON. Only the
 * latest callback passed to requestPermission is kept.
 */
public class PhoneStatePermissionHelper {
    private BaseActivity activity;
    private JsCallback<String> callback;
    private boolean pendingPermission;
    private boolean permissionInProgress;

    public PhoneStatePermissionHelper(BaseActivity activity) {
        this.activity = activity;
    }

    private void requestPhoneState() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        // Marks that the next resume comes from the system permission dialog, so handleResume
        // swallows it.
        permissionInProgress = true;
        PermissionHelper.requestPermissions(activity, permissions.toArray(new String[0]), new PermissionCallback() {
            @Override
            public void onGranted() {
                callback.complete("{\"result\":1}");
            }

            @Override
            public void onDenied(List<String> permissions, boolean show) {
                JSONObject object = new JSONObject();
                try {
                    // Below M the object stays empty, so the page receives "{}" with no result
                    // field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // -1 means denied but the app can ask again. -2 means denied with "don't
                        // ask again", so only settings can grant it.
                        if (activity.shouldShowRequestPermissionRationale(permissions.get(0))) {
                            //失败且没有勾选不再询问
                            object.put("result", -1);
                        } else {
                            //失败且勾选了不再询问
                            object.put("result", -2);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.d("tag", object.toString());
                callback.complete(object.toString());
            }
        });
    }

    /**
     * When toSet is true, the user is sent to settings first, and the request itself runs on
     * return through handleResume.
     */
    public void requestPermission(boolean toSet, JsCallback<String> callback) {
        this.callback = callback;
        if (toSet) {
            pendingPermission = true;
            PermissionHelper.openPermissionSettings(activity.getApplication());
        } else {
            requestPhoneState();
        }
    }

    /**
     * Returns true when this helper consumed the resume, so the caller must not forward it to the
     * page.
     */
    public boolean handleResume() {
        if (permissionInProgress) {
            //当前有权限请求, 直接消费这个事件,等待授权回调
            permissionInProgress = false;
            return true;
        }
        if (pendingPermission) {
            // Requesting sets permissionInProgress, so the resume that follows the dialog is
            // swallowed as well.
            requestPhoneState();
        }
        if (pendingPermission) {
            pendingPermission = false;
            return true;
        }
        return false;
    }
}
