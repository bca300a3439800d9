/*
 * Static helpers for an Android app, grouped by job: they read usage stats and package data,
 * decode and scale images, format sizes and download progress, and write to the clipboard. Others
 * open the browser or an app store, build clickable agreement links, and show dialogs through
 * DialogHelper. Several methods send fire-and-forget requests through HttpApi and keep small
 * per-key state in PreferenceStore: an SMS resend deadline per phone number, and an install flag
 * per task id. GlobalState.loginInfo.HoldInstall feeds the install-dialog picture helpers. The
 * only static field is the click-debounce timestamp, which isRepeatClick both reads and writes.
 */
package com.dorsalio.app.utils;

import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.IoUtil;
import app.util.AppInfoProvider;
import app.util.SystemUtils;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.image.ImageApi;
import app.util.PreferenceStore;

import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.ui.WebActivity;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.task.FrontService;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppUtils {

    /**
     * Time of the last click that isRepeatClick accepted, in epoch milliseconds. It starts at 0,
     * so the first call always sees a huge gap and counts as a fresh click.
     */
    private static long lastClickTime;

    /**
     * Returns the package's total foreground time in seconds, taken from the first matching
     * UsageStats entry. It returns 0 below API 21, without usage-access permission, when no entry
     * matches, or when anything throws.
     */
    public static long getAppForegroundTime(String packageName){
        long result = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SystemUtils.hasUsagePermission(AppContext.getContext())) {
                // 调用接口获取 UsageStats 集合
                UsageStatsManager usageStatsManager = (UsageStatsManager) AppContext.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
                long endTime = System.currentTimeMillis(); //结束时间
                // The query asks for a six-minute range with INTERVAL_DAILY buckets. Any daily
                // bucket that overlaps the range is returned, so the total can span far more than
                // six minutes.
                final long timeRangle = 1000 * 60 * 6; //六分钟的时长
                long beginTime = endTime - timeRangle;
                //获取时间段内的应用数据集合
                List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        beginTime,
                        endTime);
                if (appList != null) {
                    for (UsageStats appUsageStats : appList) {
                        if(appUsageStats.getPackageName().equals(packageName))
                        {
                            // Converts milliseconds to whole seconds by integer division, so
                            // 90,500 ms becomes 90.
                            result = appUsageStats.getTotalTimeInForeground()/1000;
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void openInBrowser(String url){
        if(TextUtils.isEmpty(url)){
            ToastManager.getInstance().show("网页地址不能为空", Toast.LENGTH_LONG);
            return;
        }

        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            // The activity is started from the application context, not an Activity, and that
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An unparsable URL or a device with no handler throws here, and the catch turns that
            // into the failure toast.
            AppContext.getContext().startActivity(intent);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            ToastManager.getInstance().show("跳转浏览器失败", Toast.LENGTH_LONG);
        }
    }

    /**
     * Returns current/max in thousandths, not percent. For example, 250 of 1000 gives (int)(0.25 ×
     * 1000) = 250, and 1000 of 1000 gives 1000. A max of zero or less returns 0, which avoids
     * dividing by zero.
     */
    public static int calculatePercent(long current, long max)
    {
        double p = 0;
        if(max > 0)
        {
            p = (current * 1.0)/max;
            return (int)(p * 1000);
        }
        return 0;
    }

    /**
     * Decodes the image in two passes. The first reads only the bounds, to choose a subsample
     * factor. The second decodes the real pixels as RGB_565. It returns null if opening or reading
     * the stream throws an IOException.
     */
    public static Bitmap loadScaledBitmap(Uri imageUri, int maxPicSize)
    {
        InputStream imageStream = null;
        Bitmap scaledBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // 设置为true,不返回实际的Bitmap,只解析Bitmap的宽高信息
            ContentResolver resolver = ZhuanApplication.getInstance().getContentResolver();
            imageStream = resolver.openInputStream(imageUri);
            BitmapFactory.decodeStream(imageStream, null, options);
            int sampleSize = 1;
            int oriWidth = options.outWidth;
            if (oriWidth > maxPicSize && maxPicSize > 0)  { //如果宽度大于设定值
                // The factor is the integer ratio of widths. A 3000 px wide image with maxPicSize
                // 1000 gives 3, and one 1500 px wide gives 1, which means no subsampling. A
                // maxPicSize of zero or less keeps full size.
                sampleSize = oriWidth / maxPicSize; //按比例
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // The first decodeStream has consumed the stream. So it is closed and reopened from
            // the same Uri before the full decode.
            imageStream.close();
            imageStream = resolver.openInputStream(imageUri);

            scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also closes the second stream, or the first one when an exception came before the
            // reopen.
            IoUtil.closeQuietly(imageStream);
        }

        return scaledBitmap;
    }

    /**
     * Shrinks the bitmap to maxWidth while keeping its aspect ratio, and returns the original
     * object unchanged when it is already narrow enough.
     */
    public static Bitmap scaleBitmap(Bitmap originImage, long maxWidth){
        // 如果宽度大于设定值，则按比例缩小
        int width = originImage.getWidth();
        int height = originImage.getHeight();
        // This is the target height. For a 2000×1000 bitmap and maxWidth 500: rate = 500×1000/2000
        // = 250, and both scale factors come out as 0.25.
        long rate = (maxWidth * height)/width;
        if (width > maxWidth) {
            Matrix matrix = new Matrix();
            float scaleWidth = (float) maxWidth / width;
            float scaleHeight = (float) rate / height;
            matrix.postScale(scaleWidth, scaleHeight);
            originImage = Bitmap.createBitmap(originImage, 0, 0, width, height, matrix, false);
        }

        return originImage;
    }

    /**
     * From API 26 (O) on, a service started from the background must be started with
     * startForegroundService. Below that, plain startService is used. The "from" and "appName"
     * extras are passed through to FrontService.
     */
    public static void startFrontService(BaseActivity activity, int fromType, String appName) {
        Intent intent = new Intent();
        intent.putExtra("from", fromType);
        intent.putExtra("appName", appName);
        intent.setClass(activity.getApplicationContext(), FrontService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            activity.startForegroundService(intent);
        }else {
            activity.startService(intent);
        }
    }

    public static void stopFrontService(BaseActivity activity) {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), FrontService.class);
        activity.stopService(intent);
    }

    /**
     * Turns a download failure into user feedback based on the status code, and does nothing when
     * status is null. Status 8 produces no feedback at all. Status 9 or 4 opens the failure dialog
     * and returns. Status 2 shows a toast only for error codes 22 and 23; any other code under
     * status 2 is silent.
     */
    public static void handleDownloadError(BaseActivity activity, DownloadTask task, DownloadError status) {
        if(status != null){
            if(status.getStatus() != 8){
                if(status.getStatus() == 9 || status.getStatus() == 4){
                    AppUtils.showDownloadFailedDialog(activity);
                    return;
                }

                if(status.getStatus() == 3){
                    // error: 数据下载的目标地址不可用
                    ToastManager.getInstance().show("下载地址不可用", Toast.LENGTH_SHORT);
                }
                else if(status.getStatus() == 2){
                    // error: 下载文件的目标目录下存储空间不足
                    if(status.getErrorCode() == 22){
                        ToastManager.getInstance().show("存储空间不足", Toast.LENGTH_SHORT);
                    }
                    else if(status.getErrorCode() == 23){
                        // error: 下载文件的目标目录下没有读写权限
                        ToastManager.getInstance().show("无读写存储权限", Toast.LENGTH_SHORT);
                    }
                }
                else{
                    // The fallback toast shows both codes joined by an underscore. For example,
                    // status 5 with error code 0 gives "…错误码：5_0".
                    ToastManager.getInstance().show("下载失败，错误码：" + status.getStatus() + "_" + status.getErrorCode(), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Formats byte counts as megabytes with one decimal, using the default locale. Downloading
     * 5,242,880 of 10,485,760 bytes gives "下载中 5.0MB/10.0MB". When the total is unknown (max ≤ 0),
     * only the downloaded amount is shown.
     */
    public static String formatDownloadProgress(long cur, long max)
    {
        if(max > 0)
        {
            return "下载中 " + String.format("%.1f", cur / 1024f / 1024f) + "MB/" + String.format("%.1f", max / 1024f / 1024f) + "MB";
        }
        else
        {
            return "下载中 " + "已下载" + String.format("%.1f", cur / 1024f / 1024f) + "MB";
        }
    }

    public static void copyToClipboard(String text, String tip)
    {
        try
        {
            Context context = AppContext.getContext();
            // HONEYCOMB (API 11) introduced android.content.ClipboardManager and ClipData. Older
            // versions only have the deprecated android.text.ClipboardManager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // "url" is only the clip's label. The copied content is the whole text.
                ClipData clip = ClipData.newPlainText("url", text);
                clipboard.setPrimaryClip(clip);
            }
            else
            {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null)
                {
                    clipboard.setText(text);
                }
            }

            // The success toast appears only when a tip is given. Any exception while copying
            // shows "复制失败" instead.
            if(!TextUtils.isEmpty(tip)){
                ToastManager.getInstance().show(tip, Toast.LENGTH_SHORT);
            }
        }
        catch (Exception ex)
        {
            ToastManager.getInstance().show("复制失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Requests an SMS code, throttled per phone number. The callback always receives a JSON
     * string: result -1 means throttled locally, 1 means sent (with the wait seconds), and 0 means
     * the server failed (with errMsg). An empty phone shows a toast and never calls the callback.
     */
    public static void sendSmsCode(String phone, JsCallback<String> callback)
    {
        if(TextUtils.isEmpty(phone))
        {
            ToastManager.getInstance().show("数据错误", Toast.LENGTH_SHORT);
            return;
        }

        // The deadline is stored in epoch seconds under "phone_" + number. A stored value of 0
        // means no request has succeeded yet.
        long nextTime = PreferenceStore.getInstance().getLong("phone_" + phone, 0);
        if(nextTime > 0)
        {
            if ((System.currentTimeMillis()/1000) < nextTime)
            {
                String strFormat = "{\"result\":%d,\"errMsg\":\"%s\"}";
                String errMsg = "获取验证码过于频繁，请稍后再试";

                String json = String.format(strFormat, -1, errMsg);
                callback.complete(json);
                return;
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);

        HttpApi.request(ApiConfig.apiBaseUrl + "/android/smsCode", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // If the server sends no "wait" field, the wait defaults to 60 seconds. For
                // example, a success at second 1000 stores a deadline of 1060, so a new call at
                // second 1030 is answered with result -1 and makes no request.
                int wait = response.optInt("wait", 60);
                PreferenceStore.getInstance().putLong("phone_" + phone, (System.currentTimeMillis()/1000) + wait);
                String strFormat = "{\"result\":%d,\"wait\":%d}";
                String json = String.format(strFormat, 1, wait);
                callback.complete(json);
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                String strFormat = "{\"result\":%d,\"errMsg\":%s}";
                // JSONObject.quote adds the surrounding quotes and escaping, which is why this
                // format has no quotes around %s. A null message becomes the text "null".
                String json = String.format(strFormat, 0, JSONObject.quote(String.valueOf(response.getMessage())));
                callback.complete(json);
            }
        });
    }

    /**
     * Same as the five-argument form, with links drawn in #006CFF.
     */
    public static void setAgreementLinks(Activity activity, TextView text, String fullText, int[] arrRange){
        setAgreementLinks(activity, text, fullText, arrRange, "#006CFF");
    }

    /**
     * Makes two ranges of fullText clickable. arrRange must hold at least four offsets: [0,1) is
     * the user-agreement link and [2,3) is the privacy-policy link, with end offsets exclusive.
     * Offsets outside the text make setSpan throw.
     */
    public static void setAgreementLinks(Activity activity, TextView text, String fullText, int[] arrRange, String linkColor){
        SpannableString spanText = new SpannableString(fullText);

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String strUrl = "http://api.service.example/web/useragreement?PackageName=";
                // The app's visible label is appended to the query string as is, without URL
                // encoding.
                String appName = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
                strUrl += appName;
                WebActivity.launch(activity, "用户协议", strUrl, 1, 1, 1);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 去掉下划线
                // linkColor goes to Color.parseColor each time the span is drawn, so an invalid
                // color string throws while drawing.
                ds.setColor(Color.parseColor(linkColor));
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String strUrl = "http://api.service.example/web/userprivacy?PackageName=";
                String appName = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
                strUrl += appName;
                WebActivity.launch(activity, "隐私政策", strUrl, 1, 1, 1);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 去掉下划线
                ds.setColor(Color.parseColor(linkColor));
            }
        };
        spanText.setSpan(clickableSpan1, arrRange[0], arrRange[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(clickableSpan2, arrRange[2], arrRange[3], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(spanText);
        // Without LinkMovementMethod the TextView does not send touches to the ClickableSpans, and
        // the links would not respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns 0 for empty or unparsable input. A caller cannot tell 0 apart from a parsed fully
     * transparent black.
     */
    public static int parseColorSafe(String colorString){
        try{
            if(!TextUtils.isEmpty(colorString)){
                return Color.parseColor(colorString);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Only colorString is protected by the try. fallbackColor is parsed outside it, so an invalid
     * fallback throws IllegalArgumentException to the caller.
     */
    public static int parseColorWithFallback(String colorString, String fallbackColor){
        try{
            if(!TextUtils.isEmpty(colorString)){
                return Color.parseColor(colorString);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return Color.parseColor(fallbackColor);
    }

    /**
     * Deletes a downloaded APK only when all three hold: the package is now installed, the
     * "deleteApk" preference is on (it defaults to true), and the file exists.
     */
    public static void deleteApkAndNotify(String apkName, String pkgName, String apkFilePath){
        if(!TextUtils.isEmpty(pkgName) && AppInfoProvider.isAppInstalled(pkgName)){
            boolean isAutoDelApk = PreferenceStore.getInstance().getBoolean("deleteApk", true);
            if(isAutoDelApk) {
                File apkFile = new File(apkFilePath);
                if(apkFile.exists()){
                    // The size must be read before delete, because afterwards the file cannot be
                    // opened. It is the stream's available() count converted to megabytes.
                    String freedSpace = String.format(Locale.getDefault(), "%.1f", getAvailableBytes(apkFile) / 1024f / 1024f);

                    apkFile.delete();

                    String tips = "已删除《" + apkName + "》APK安装包，节省 " + freedSpace + " M空间";
                    ToastManager.getInstance().show(tips, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Shows dialog type 5 with the network-timeout content. Back only dismisses it. The button
     * dismisses it, updates the activity according to stage, and sends the same HttpRequest again.
     */
    public static void showRetryDialog(BaseActivity activity, String tag, int stage, HttpRequest request){
        DialogHelper dialog = new DialogHelper(activity);
        dialog.showDialog(5, new DialogCallback(){
            @Override
            public void onBackKey() {
                super.onBackKey();
                dialog.dismiss();
            }

            @Override
            public void onButtonClick() {
                super.onButtonClick();
                dialog.dismiss();
                // Stages below 4 show the progress bar and 5 hides the activity; any other value does
                // neither. In every case the request is queued again once the button is pressed.
                if(stage < 4){
                    activity.startProgress(tag, stage);
                }
                else if(stage == 5){
                    activity.onHide();
                }
                HttpApi.enqueue(request);
            }
        });
        dialog.showNetTimeout();
        dialog.show();
    }

    /**
     * Reports usage-stats permission use with the given type. Only type 3 reacts to success: it
     * shows rewardTip if non-empty and sets HasReward = 1 on the item, when one is given. Failures
     * are ignored.
     */
    public static void reportUsageStatsPower(int type, String rewardTip, tagAppTaskListData.tagOpenUsageTask item){
        Map<String, String> params = new HashMap<>();
        params.put("Type", "" + type);
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/statPowerUse", params, 3, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if(type == 3) {
                    if (!TextUtils.isEmpty(rewardTip)) {
                        ToastManager.getInstance().show(rewardTip, Toast.LENGTH_SHORT);
                    }

                    if(item != null){
                        item.HasReward = 1;
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {

            }
        });
    }

    /**
     * Returns firstInstallTime in epoch milliseconds, or 0 when the package is not installed.
     */
    public static long getInstallTime(Context context, String packageName){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return 0;
    }

    /**
     * Maps each non-system package name to its Base64 label, with no line wraps. Apps that have a
     * launcher intent but carry FLAG_SYSTEM are skipped by the inner check. A blank label maps to
     * "".
     */
    public static HashMap<String, String> getUserInstalledAppLabels(Context context){
        HashMap<String, String> arrPackage = new HashMap<>();

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo packageInfo = packageInfos.get(i);

            if(packageManager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName) != null
                || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                    String applicationName = (String) packageInfo.applicationInfo.loadLabel(packageManager);

                    applicationName = applicationName.trim();
                    String encodeName = "";
                    if(!TextUtils.isEmpty(applicationName)){
                        try {
                            // getBytes() uses the platform default charset. The Base64 output is
                            // pure ASCII, so decoding it as UTF-8 gives the same characters.
                            byte[] nameData = applicationName.getBytes();
                            //用默认的编码格式进行编码
                            nameData = android.util.Base64.encode(nameData, android.util.Base64.NO_WRAP);
                            encodeName = new String(nameData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    arrPackage.put(packageInfo.applicationInfo.packageName, encodeName);
                }
            }
        }

        return arrPackage;
    }

    /**
     * Returns FileInputStream.available() for the file, or 0 if it cannot be opened or read. The
     * result is an int, so it is limited to Integer.MAX_VALUE bytes.
     */
    public static int getAvailableBytes(File path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            return inputStream.available();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on every path, including after the return value has been computed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * Uses binary units. The KB step truncates by integer division, so 1536 gives "1KB". The MB
     * and GB steps round to one and two decimals: 1,610,612,736 bytes gives "1.50GB".
     */
    public static String formatFileSize(long byteSize)
    {
        if (byteSize < 1024) //如果小于1K
        {
            return byteSize + "B";
        }
        else if (byteSize < 1024*1024) //如果小于1M
        {
            long value = byteSize / 1024;
            return value + "KB";
        }
        else if (byteSize < 1024*1024*1024) //如果小于1G
        {
            float value = byteSize / 1024f / 1024f;
            return String.format("%.1f", value) + "MB";
        }
        else
        {
            float value = byteSize / 1024f / 1024f / 1024f;
            return String.format("%.2f", value) + "GB";
        }
    }

    /**
     * Dialog type 1 with download-failed content. Its button only dismisses it.
     */
    public static void showDownloadFailedDialog(BaseActivity activity)
    {
        DialogHelper dialog = new DialogHelper(activity);
        dialog.showDialog(1, new DialogCallback(){
            @Override
            public void onButtonClick() {
                dialog.dismiss();
            }
        });
        dialog.showDownloadFailed();
        dialog.show();
    }

    /**
     * Precondition: GlobalState.loginInfo and its HoldInstall must be non-null, because Content is
     * read without a check. The dialog cannot be cancelled by back or by an outside touch. Its
     * button dismisses it and calls activity.onShow().
     */
    public static void showInstallDialog(BaseActivity activity, Bitmap bmInstall) {
        DialogHelper dialog = new DialogHelper(activity);
        dialog.showDialog(11, new DialogCallback(){
            @Override
            public void onButtonClick() {
                super.onButtonClick();
                dialog.dismiss();
                activity.onShow();
            }
        });
        dialog.setPicture(bmInstall);
        dialog.setContentHtml(GlobalState.loginInfo.HoldInstall.Content);
        dialog.setCancelable(false);
        dialog.setCancelOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Starts an ImageApi load only when the HoldInstall picture URL is set and not yet cached, so
     * repeated calls do not reload a cached image.
     */
    public static void preloadHoldInstallPic(){
        if(GlobalState.loginInfo != null && GlobalState.loginInfo.HoldInstall != null && !TextUtils.isEmpty(GlobalState.loginInfo.HoldInstall.Pic)) {
            boolean isExists = ImageApi.isCached(GlobalState.loginInfo.HoldInstall.Pic);
            if (!isExists) {
                ImageApi.load(GlobalState.loginInfo.HoldInstall.Pic);
            }
        }
    }

    /**
     * Returns the cached HoldInstall picture, or null. A cache miss starts a preload, so a later
     * call can succeed. The result can be passed to showInstallDialog.
     */
    public static Bitmap getInstallHoldBitmap(){
        if(GlobalState.loginInfo != null && GlobalState.loginInfo.HoldInstall != null && !TextUtils.isEmpty(GlobalState.loginInfo.HoldInstall.Pic)){
            Bitmap bmInstall = ImageApi.getCachedBitmap(GlobalState.loginInfo.HoldInstall.Pic);
            if(bmInstall != null){
                return bmInstall;
            }
            else{
                preloadHoldInstallPic();
            }
        }

        return null;
    }

    /**
     * Reports a task status to one of three endpoints. Type 0 and type -1 each have their own
     * path. Any other type goes to appTaskIng and adds ForAppTaskType. The result is ignored apart
     * from clearing the install flag.
     */
    public static void reportTaskStatus(int type, int status, String taskId)
    {
        String url = "";
        Map<String, String> params = new HashMap<>();
        params.put("Status", String.valueOf(status));
        params.put("IDTask", taskId);
        if(type == 0)// 激励任务
        {
            url = "/android/appTaskJtIng";
        }
        else if(type == -1) // CPL任务
        {
            url = "/android/cplIng";
        }
        else //其它任务
        {
            url = "/android/appTaskIng";
            params.put("ForAppTaskType", "" + type);
        }

        if(TextUtils.isEmpty(url))
            return;

        //记录首次为安装状态
        if(status == 3){
            String key = "tmp_" + taskId;
            PreferenceStore.getInstance().putBoolean(key, true);
        }

        if(status == 4){
            String key = "tmp_" + taskId;
            // 之前记录过状态 3 时，改为上报状态 34
            if(PreferenceStore.getInstance().getBoolean(key, false)){
                params.put("Status",  String.valueOf(34));
            }
        }

        HttpApi.request(ApiConfig.apiBaseUrl + url, params, 3, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if(status == 3 || status == 4){
                    String key = "tmp_" + taskId;
                    PreferenceStore.getInstance().putBoolean(key, false);
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
            }
        });
    }

    /**
     * Returns true when less than 1000 ms have passed since the last accepted click. A rejected
     * click does not move the timestamp, so the window is always measured from the last accepted
     * one. If the clock moved backwards (a gap of zero or less), the click is accepted.
     */
    public static boolean isRepeatClick()
    {
        int MINI_CLICK_DELAY = 1000;

        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastClickTime;
        if (0 < timeD && timeD < MINI_CLICK_DELAY)
        {
            return true;
        }
        else
        {
            lastClickTime = currentTime;
        }

        return false;
    }

    public static boolean openAppStore(Activity activity, String appStore, String strPkgName)
    {
        boolean hasAppStore = false;
        try
        {
            if(!TextUtils.isEmpty(appStore) && !TextUtils.isEmpty(strPkgName))
            {
                Uri marketUri = Uri.parse("market://details?id=" + strPkgName);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                marketIntent.setPackage(appStore);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(marketIntent);

                hasAppStore = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return hasAppStore;
    }

    /**
     * URL-encoded (UTF-8) text for a request parameter; null gives "".
     */
    public static String encode(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // URLEncoder always supports UTF-8, so this branch only satisfies the checked
            // exception.
            return text;
        }
    }

    /**
     * A meta-data value of the manifest's application, as text (numbers included); "" when absent.
     */
    public static String getMetaValue(String key) {
        try {
            Context context = AppContext.getContext();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest application declares no meta-data at all, so it
            // is checked before the lookup.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
