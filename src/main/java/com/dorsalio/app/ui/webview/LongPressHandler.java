package com.dorsalio.app.ui.webview;

import android.Manifest;
import android.widget.Toast;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.helper.ImageSaver;
import com.dorsalio.app.ui.helper.PermissionHelper;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.tencent.smtt.sdk.WebView;

/**
 * Saves a page's picture (http(s) address or data URI) to the gallery, after the storage permission.
 */
class LongPressHandler {

    private final BaseActivity activity;
    private ImageSaver imageSaver;

    LongPressHandler(BaseActivity activity) {
        this.activity = activity;
    }

    /** A long press on a picture saves it; other long presses are left to the page. */
    boolean handle(WebView.HitTestResult result) {
        // IMAGE_TYPE is a plain picture and SRC_IMAGE_ANCHOR_TYPE a picture inside a link;
        // getExtra gives the picture's address for both.
        if (result == null || (result.getType() != WebView.HitTestResult.IMAGE_TYPE
                && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            return false;
        }
        // No callback: nothing on the page waits for an answer to a long press.
        handle(result.getExtra(), null);
        return true;
    }

    /** The callback gets {"result":1} when the saving starts (its outcome is shown as a toast), {"result":0} without permission. */
    void handle(final String url, final JsCallback<String> callback) {
        // 120 is the request code that ties the permission result to this request.
        PermissionHelper.requestPermissions(activity, 120, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // One saver is created on the first grant and reused for later saves.
                if (imageSaver == null) {
                    imageSaver = new ImageSaver(activity.getApplication());
                }
                imageSaver.loadImage(url);
                if (callback != null) {
                    callback.complete("{\"result\":1}");
                }
            }

            @Override
            public void onDenied() {
                Toast.makeText(activity.getApplicationContext(), "无存储权限，无法保存图片到相册", Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.complete("{\"result\":0}");
                }
            }
        });
    }
}
