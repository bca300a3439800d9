/*
 * Lets a web view's file input pick an image or video from the device gallery and hands the chosen
 * URI back to the page. openFileChooser stores the caller's callbacks and accept type, then starts
 * a gallery picker; the owning activity must forward its results to onActivityResult. For accept
 * types containing "avatar", the picked image first goes through a crop screen, and the scaled,
 * saved crop is what gets returned. Each callback gets exactly one value, null on cancel or
 * failure, and is then cleared.
 */
package com.dorsalio.app.ui.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import app.image.ImageApi;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.crop.BitmapUtils;
import com.dorsalio.app.ui.crop.ImgCutActivity;
import com.dorsalio.app.utils.AppUtils;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.util.Locale;

public class FileChooser {
    private static final int REQUEST_CODE_PHOTO_PICKER = 10000;
    private static final int REQUEST_CODE_PHOTO_CUTTING = 10001;
    private BaseActivity activity;

    /**
     * Path of the crop output file, kept so the crop-result branch can delete it once the bitmap
     * has been read.
     */
    private String tempImagePath;

    private String acceptType;

    /**
     * Both callbacks may be set at once; every delivery path feeds whichever ones are non-null,
     * then nulls them so neither fires twice.
     */
    private ValueCallback<Uri[]> uriArrayCallback;
    private ValueCallback<Uri> singleUriCallback;

    /**
     * Set only after a picker launch succeeds; read and cleared through consumePickerLaunched.
     */
    private boolean pickerLaunched;

    public FileChooser(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Answers any pending callback with null, which tells the web view the selection was
     * cancelled, then drops the reference.
     */
    private void cancelCallbacks() {
        if (null != singleUriCallback) {
            singleUriCallback.onReceiveValue(null);
            singleUriCallback = null;
        }
        if (null != uriArrayCallback) {
            uriArrayCallback.onReceiveValue(null);
            uriArrayCallback = null;
        }
    }

    private void openImagePicker() {
        try {
            Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
            innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            Intent wrapperIntent = Intent.createChooser(innerIntent, "选择图片");
            activity.startActivityForResult(wrapperIntent, REQUEST_CODE_PHOTO_PICKER);
            // Reached only when startActivityForResult did not throw, so a failed launch leaves
            // the flag unchanged.
            pickerLaunched = true;
        } catch (ActivityNotFoundException e) {
            ToastManager.getInstance().show("很抱歉，无法打开相册", Toast.LENGTH_SHORT);
            cancelCallbacks();
        }
    }

    private void openVideoPicker() {
        try {
            Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
            innerIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*"); // 打开视频库逻辑
            Intent wrapperIntent = Intent.createChooser(innerIntent, "选择视频");
            // Uses the same request code as the image picker, so onActivityResult treats image and
            // video picks the same way.
            activity.startActivityForResult(wrapperIntent, REQUEST_CODE_PHOTO_PICKER);
            pickerLaunched = true;
        } catch (ActivityNotFoundException e) {
            ToastManager.getInstance().show("很抱歉，无法选择视频", Toast.LENGTH_SHORT);
            cancelCallbacks();
        }
    }

    public void openFileChooser(ValueCallback<Uri[]> uriArrayCallback, ValueCallback<Uri> singleUriCallback, String accept) {
        this.uriArrayCallback = uriArrayCallback;
        this.singleUriCallback = singleUriCallback;
        this.acceptType = accept;

        String lowerAcceptType = acceptType.toLowerCase(Locale.getDefault());
        if (lowerAcceptType.contains("video")) {
            openVideoPicker();
        } else {
            openImagePicker();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (REQUEST_CODE_PHOTO_PICKER == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (null != intent) {
                    // This check uses the accept string as given, so only a lowercase "avatar"
                    // triggers cropping; other accept types return the picked URI directly.
                    if (!TextUtils.isEmpty(acceptType) && acceptType.contains("avatar")) {
                        // Each pick gets a fresh file name in the image cache directory, which is
                        // then passed to the crop screen as its output target.
                        tempImagePath = ImageApi.getCacheDir() + "/temp_" + BitmapUtils.newImageName();
                        startCrop(intent.getData(), tempImagePath);
                    } else {
                        if (null != singleUriCallback) {
                            singleUriCallback.onReceiveValue(intent.getData());
                            singleUriCallback = null;
                        }
                        if (null != uriArrayCallback) {
                            uriArrayCallback.onReceiveValue(new Uri[]{intent.getData()});
                            uriArrayCallback = null;
                        }
                    }
                } else {
                    cancelCallbacks();
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                cancelCallbacks();
            }

        } else if (REQUEST_CODE_PHOTO_CUTTING == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image is loaded with a limit of 300; if it still comes out wider
                // than 320 pixels, it is scaled again to 300.
                Bitmap bitmap = AppUtils.loadScaledBitmap(intent.getData(), 300);
                if (bitmap != null) {
                    //宽度超过320时缩放到300
                    if(bitmap.getWidth() > 320){
                        bitmap = AppUtils.scaleBitmap(bitmap, 300L);
                    }
                    // Saved at quality 100 under a new name, and the callbacks receive a file URI
                    // for that copy, not for the crop output.
                    String bitmapPath = BitmapUtils.saveBitmap(BitmapUtils.newImageName(), bitmap, 100);
                    Uri uri = Uri.fromFile(new File(bitmapPath));

                    if (null != singleUriCallback) {
                        singleUriCallback.onReceiveValue(uri);
                        singleUriCallback = null;
                    }
                    if (null != uriArrayCallback) {
                        uriArrayCallback.onReceiveValue(new Uri[]{uri});
                        uriArrayCallback = null;
                    }
                } else {
                    ToastManager.getInstance().show("选择图片失败", Toast.LENGTH_SHORT);
                    cancelCallbacks();
                }

                // Runs whether or not the bitmap loaded, so the temporary crop file is removed in
                // both cases.
                File temp = new File(tempImagePath);
                if (temp.exists() && temp.isFile()) {
                    temp.delete();
                }
            } else {
                // Any result from the crop screen other than OK cancels the pending callbacks.
                cancelCallbacks();
            }
        }
    }

    /**
     * Starts the crop screen with a 120 by 120 output size, the source URI, and the output file
     * URI as extras; its result comes back under the crop request code.
     */
    private void startCrop(Uri uri, String outputPath) {
        Uri outUri = Uri.fromFile(new File(outputPath));

        Intent intent = new Intent();
        // 打开裁剪图片界面
        intent.setClass(activity, ImgCutActivity.class);

        // 裁剪框
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("resdata",uri);
        intent.putExtra("output", outUri);
        activity.startActivityForResult(intent,REQUEST_CODE_PHOTO_CUTTING);
    }

    /**
     * Read-and-reset flag: returns true once after each successful picker launch, then false until
     * the next launch.
     */
    public boolean consumePickerLaunched() {
        if (pickerLaunched) {
            pickerLaunched = false;
            return true;
        }
        return false;
    }
}
