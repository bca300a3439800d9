/*
 * Turns a share request from web content into a QQ, Qzone, WeChat friend or WeChat Moments share,
 * and reports the outcome back through a JS callback. share() stores the share id, type and
 * callback in fields. notifyResult() and reportShareSuccess() later read those fields, so each new
 * share replaces what the previous one left. QQ and Qzone results arrive through ShareListener,
 * which the Tencent SDK drives via onActivityResult(). WeChat results are inferred in
 * checkShareResult() from the time elapsed since lastShareTime, which is set when the WeChat
 * intent is launched.
 */
package com.dorsalio.app.ui.webview;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.model.tagShareData;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import app.util.AppInfoProvider;
import com.dorsalio.app.utils.AppUtils;
import app.util.HashUtil;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.util.Logger;
import app.util.JsonUtil;
import app.util.DeviceUtils;
import app.util.ImageUtils;
import app.image.ImageApi;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享助手
 */
public class ShareManager {
    /**
     * Created once, on the first QQ or Qzone share, and then reused for later QQ and Qzone shares.
     */
    private Tencent tencent;

    private String shareId;
    private int shareType;
    private String appId;
    /**
     * Replaced on every share() call, so a late result from an earlier share is delivered to the
     * newest callback.
     */
    private JsCallback<String> callback;
    private BaseActivity activity;
    /**
     * Zero means no WeChat share is pending. Only the two WeChat paths set it, and
     * checkShareResult() clears it.
     */
    private long lastShareTime;
    private ShareListener listener;


    public ShareManager(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Both the type check and the fields are set from the same parsed value. An unknown type
     * stores the fields but sends no callback.
     */
    public void share(String json, JsCallback<String> callback) {
        try {
            JSONObject object = new JSONObject(json);
            tagShareData shareData = JsonUtil.fromJson(object, tagShareData.class);
            this.shareId = shareData.share_id;
            this.shareType = shareData.type;
            this.callback = callback;

            //1 qq好友，2 qq空间，10 微信好友，11 朋友圈
            if (shareData.type == 1) {
                shareToQQ(shareData);
            } else if (shareData.type == 2) {
                shareToQzone(shareData);
            } else if (shareType == 10) {
                shareImageToWeChat(shareData.shareImg);
            } else if (shareType == 11) {
                shareToTimeline(shareData.shareImg, shareData.content);
            }
        } catch (JSONException e) {
            // On malformed JSON the error is only printed, and the web side never receives a
            // result.
            e.printStackTrace();
        }
    }

    /**
     * Bridges Tencent SDK events to notifyResult codes: 1 success, 0 failure, 2 cancel. The
     * constructor argument is not stored.
     */
    private class ShareListener implements  IUiListener {
        ShareListener(int shareType) {

        }
        @Override
        public void onCancel() {
            notifyResult(2);
        }

        @Override
        public void onComplete(Object response) {
            Logger.debug("tag", "share arg0==" + response);
            // A null response produces no notification at all.
            if (null != response) {
                JSONObject object = (JSONObject) response;
                int shareResult = object.optInt("ret");

                // ret=0分享成功
                if (shareResult == 0) {
                    notifyResult(1);
                    reportShareSuccess();
                    return;
                }
                // Any nonzero ret, for example 1, reports failure without sending the success
                // upload.
                notifyResult(0);
            }
        }

        @Override
        public void onError(UiError error) {
            notifyResult(0);
        }

    }
    /**
     * 分享qq空间
     * @param shareData 分享数据
     */
    private void shareToQzone(tagShareData shareData) {
        // Assigned before the SDK call so onActivityResult() can route the SDK result to this
        // listener.
        listener = new ShareListener(2);
        if (null == tencent) {
            initAppId();
            tencent = Tencent.createInstance(appId, activity.getApplicationContext());
        }
        final Bundle bundle = new Bundle();
        bundle.putString("title", shareData.title);
        bundle.putString("summary", shareData.content);
        bundle.putString("targetUrl", shareData.shareUri);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(shareData.shareImg);
        bundle.putStringArrayList("imageUrl", imageUrls);
        // Qzone takes a list of image URLs. Only the single shareImg is sent.
        tencent.shareToQzone(activity, bundle, listener);
    }


    /**
     * 初始化appId
     */
    private void initAppId() {
        if (TextUtils.isEmpty(appId)) {
            String qqShareAppId = AppUtils.getMetaValue("QQ_SHARE_APPID");
            if (!TextUtils.isEmpty(qqShareAppId)) {
                // Keeps the meta value with its first seven characters removed. If the meta value
                // is empty, appId stays unset.
                appId = qqShareAppId.substring(7);
            }
        }
    }

    /**
     * 分享检测结果
     * 根据离开应用的时长，判断是否分享成功
     */
    public void checkShareResult() {
        // A no-op unless a WeChat intent was launched and not yet checked.
        if (lastShareTime > 0) {
            //如果从分享到检测时间超过3秒，视为分享成功
            long elapsedTime = System.currentTimeMillis() - lastShareTime;
            // Example: 4500 ms away from the app reports success and uploads it, while 1200 ms
            // reports failure.
            if (elapsedTime > 3000) {
                reportShareSuccess();
                notifyResult(1);
            } else {
                //从微信中返回
                notifyResult(0);
            }
            // Reset so that a second check, such as one on a later resume, cannot report the same
            // share twice.
            lastShareTime = 0;
        }
    }

    /**
     * Must be forwarded from the host activity's result, or QQ and Qzone shares never reach
     * ShareListener. It does nothing before the first QQ share.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (listener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }

    /**
     * 通知分享回调结果给web端
     * @param result 1成功，0失败， 2取消
     */
    public void notifyResult(int result) {
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The payload looks like {"shareId":"a1","shareType":10,"result":1}, built from
                // the fields of the latest share() call.
                jsonObject.put("shareId", shareId);
                jsonObject.put("shareType", shareType);
                jsonObject.put("result", result);
                callback.complete(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传分享结果
     */
    public void reportShareSuccess() {
        // The "" prefix turns the values into strings, so a null shareId is sent as the text
        // "null".
        Map<String, String> params = new HashMap<>();
        params.put("shareId", "" + shareId);
        params.put("shareType", "" + shareType);

        // The request runs without waiting for a reply, and neither the success nor the failure of
        // the upload is acted on.
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/shareSucc", params, new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse error, HttpRequest httpRequest) {

            }

            @Override
            public void onSuccess(JSONObject data) {

            }
        });
    }


    /**
     * 分享到朋友圈，url, title
     * @param url 分享图片的url
     * @param title 分享title
     */
    public void shareToTimeline(String url, String title) {
        if (!AppInfoProvider.isAppInstalled("com.tencent.mm")) {
            //微信APP没有安装
            ToastManager.getInstance().show("请先安装微信", 0);
            notifyResult(0);
            return;
        }

        //判断是否有图片和title
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(title)) {
            notifyResult(0);
            return;
        }

        // The share type field still holds 11 here, which gives the cached file its
        // share_timeline_ prefix. The local shareType declared below shadows it only inside this
        // method.
        File imgFile = saveShareImage(url);
        Intent intent = new Intent();
        Uri uri = null;

        //朋友圈分享类型：1 仅文字，2 仅图片，3 图片和文字
        int shareType;

        //图片保存失败时只分享文字
        if (imgFile == null) {
            // Example: url "" and title "hi" gives no image file, so the share falls back to
            // text-only type 1.
            if (TextUtils.isEmpty(title)) {
                notifyResult(0);
                return;
            }
            shareType = 1;
        } else {
            if (TextUtils.isEmpty(title)) {
                shareType = 2;
            } else {
                shareType = 3;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //通过FileProvider创建一个content类型的Uri
                uri = FileProvider.getUriForFile(AppContext.getContext(), AppContext.getContext().getPackageName() + ".fileprovider", imgFile);
            } else {
                uri = Uri.fromFile(imgFile);
            }
        }

        // Targets the WeChat Moments activity directly instead of showing a chooser.
        ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        switch (shareType) {
            case 1:
                intent.putExtra("Kdescription", title);
                break;

            case 2:
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                break;

            case 3:
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra("Kdescription", title);
                break;
        }

        activity.startActivity(intent);
        // Recorded only after startActivity returns, so that checkShareResult() measures time
        // spent away in WeChat.
        lastShareTime = System.currentTimeMillis();
    }

    /**
     * 保存分享图片
     * @param url base64格式的图片数据
     */
    public File saveShareImage(String url) {
        // Expects a data string of the form "<header>,<base64>". It returns null when the card is
        // unmounted, the comma is missing, decoding fails or saving fails.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        String fileName = "";
        String md5Url = "";

        //生成md5文件名：share_friend_, share_timeline_
        if (shareType == 10) {
            // The name is the prefix plus the md5 of the whole string, so the same image maps to
            // the same file and is reused.
            md5Url = "share_friend_" + HashUtil.md5(url);
        } else if (shareType == 11) {
            md5Url = "share_timeline_" + HashUtil.md5(url);
        }

        //含png的保存为png，其它保存为jpg
        if (url.contains("png") ) {
            // "png" is searched anywhere in the string, including inside the base64 data.
            compressFormat = Bitmap.CompressFormat.PNG;
            fileName = md5Url + ".png";
        } else{
            fileName = md5Url + ".jpg";
        }
        Logger.debug("tag", "fileName==" + fileName);

        // When the card is not mounted nothing is cached, and null is returned.
        if (DeviceUtils.isSdCardMounted()) {
            String filePath = ImageApi.getCacheDir() + "/" + fileName;
            File destFile = new File(filePath);
            //文件已存在
            if (destFile.exists()) {
                // A cache hit returns early, before old files are pruned.
                Logger.debug("tag", "fileName:" + fileName + " is exist");
                return destFile;
            }

            //清除同类型的分享图片缓存
            final String clearName = (shareType == 10) ? "share_friend_" : (shareType == 11) ? "share_timeline_" : "";
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.startsWith(clearName)) {
                        return true;
                    }
                    return false;
                }
            };

            //缓存超过5张时全部删除
            File[] oldFiles = new File(ImageApi.getCacheDir()).listFiles(filenameFilter);
            // Pruning runs only when more than five files with the same prefix exist, and then it
            // deletes every one of them, the new file being written afterwards.
            if (oldFiles != null && oldFiles.length > 5) {
                for (File file : oldFiles) {
                    file.delete();
                }
            }

            //保存缓存图片
            String[] base64Str = url.split(",");
            //base64字符串格式错误
            if (base64Str.length < 2) return null;

            //将base64转为bitmap
            Bitmap decodeBitmap = ImageUtils.decodeBase64(base64Str[1]);
            String savePath = "";
            if (decodeBitmap != null) {
                // ImageUtils.saveBitmap returns the saved path, and an empty result is treated as
                // failure below.
                savePath = ImageUtils.saveBitmap(filePath, decodeBitmap, compressFormat);
            }
            // The File object exists before the save, so a failed save has to be turned into null
            // here.
            destFile = (TextUtils.isEmpty(savePath)) ? null : destFile;
            //回收bitmap，防止内存泄露
            if (decodeBitmap != null) {
                decodeBitmap.recycle();
            }
            return destFile;
        }

        return null;
    }

    /**
     * 分享qq好友
     * @param shareData 分享数据
     */
    private void shareToQQ(tagShareData shareData) {
        // A QQ share overwrites the listener of any earlier QQ or Qzone share.
        listener = new ShareListener(1);
        if (null == tencent) {
            initAppId();
            tencent = Tencent.createInstance(appId, activity.getApplicationContext());
        }
        final Bundle bundle = new Bundle();
        // The request type is passed to the SDK unchanged as 1.
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareData.title);
        bundle.putString("summary", shareData.content);
        bundle.putString("targetUrl", shareData.shareUri);
        bundle.putString("imageUrl", shareData.shareImg);
        bundle.putString("appName", "OK赚");
        tencent.shareToQQ(activity, bundle , listener);
    }

    /**
     * 分享至微信好友会话
     * @param imageUrl base64格式的图片数据
     */
    private void shareImageToWeChat(String imageUrl) {
        if (!AppInfoProvider.isAppInstalled("com.tencent.mm")) {
            //微信APP没有安装
            ToastManager.getInstance().show("请先安装微信", 0);
            notifyResult(0);
            return;
        }

        //保存图片
        File destFile = saveShareImage(imageUrl);
        // A friend share needs an image. Unlike Moments, it has no text-only fallback.
        if (destFile == null) {
            notifyResult(0);
            return;
        }

        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = null;

        //设置文件uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Same Uri choice as shareToTimeline: a content Uri with a read grant on N and later,
            // a file Uri before that.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(AppContext.getContext(), AppContext.getContext().getPackageName() + ".fileprovider", destFile);
        } else {
            uri = Uri.fromFile(destFile);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(intent);

        // Starts the timer read by checkShareResult() when the user returns from WeChat.
        lastShareTime = System.currentTimeMillis();
    }
}
