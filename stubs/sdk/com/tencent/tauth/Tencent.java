/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves: only the members the app calls.
 * Sharing goes to the QQ app; where QQ is not installed the listener gets an error at once, as with the real SDK.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {

    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final int REQUEST_SHARE = 10103;
    private final Context context;

    private Tencent(Context context) {
        this.context = context;
    }

    /**
     * The appId is unused here; the QQ SDK shares under it.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    private void share(Activity activity, Bundle params, IUiListener listener) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.getString("title"))
                .putExtra(Intent.EXTRA_TEXT, params.getString("summary") + " " + params.getString("targetUrl"));
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    /** QQ's answer to a share: done when QQ reports OK, else cancelled. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE || listener == null) {
            return false;
        }
        // data is not read here, unlike the QQ SDK.
        if (resultCode == Activity.RESULT_OK) {
            try {
                listener.onComplete(new JSONObject().put("ret", 0));
            } catch (Exception e) {
                listener.onError(new UiError(-1, String.valueOf(e), null));
            }
        } else {
            listener.onCancel();
        }
        return true;
    }
}
