package com.dorsalio.app.ui.webview.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

import app.util.AppInfoProvider;
import com.dorsalio.app.ui.helper.AppLauncher;
import app.util.NetworkUtils;
import app.util.SystemUtils;
import c.b.a.message.MessageDispatcher;
import app.util.JsonUtil;
import app.util.Logger;
import app.util.PreferenceStore;

import com.fc.tjlib.apploader.DownloadManager;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.AppContext;
import com.lingku.xuanshang.XSSDK;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagGameTaskDetaileInfo;
import com.dorsalio.app.model.tagJsDialog;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.ui.SetActivity;
import com.dorsalio.app.ui.WebActivity;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.login.LoginManager;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.webview.TaskManager;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.ui.webview.ThirdAppsFetcher;
import com.dorsalio.app.ui.webview.ViewWeb;
import com.dorsalio.app.ui.webview.WebSettingsBridge;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;
import com.dorsalio.app.utils.DeviceInfoCollector;
import com.dorsalio.app.utils.OaidFetcher;
import com.dorsalio.app.utils.WechatLogin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Web 桥接器 - 处理 JavaScript 调用 Native 的方法
 */
public class WebBridge {

    private final Handler handler;
    final ViewWeb webView;

    public WebBridge(ViewWeb webView) {
        this.webView = webView;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // ==================== 分享相关 ====================

    /**
     * 原生分享
     */
    @JavascriptInterface
    public void onShare(Object jsonStr, final JsCallback<String> callback) {
        // jsonStr.toString() runs later on the main thread, together with share(), not at call
        // time.
        handler.post(() -> webView.getActivity().share(jsonStr.toString(), callback));
    }

    // ==================== Toast 相关 ====================

    /**
     * 显示 Toast
     */
    @JavascriptInterface
    public void onShowToast(Object jsonStr) {
        handler.post(() -> {
            try {
                JSONObject obj = new JSONObject(jsonStr.toString());
                String msg = obj.optString("msg");
                int time = obj.optInt("time");
                if (!TextUtils.isEmpty(msg)) {
                    ToastManager.getInstance().show(msg, time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ==================== 页面跳转相关 ====================

    /**
     * 重新加载 WebView
     */
    @JavascriptInterface
    public void onWebReload(Object jsonStr) {
        handler.post(webView::reload);
    }

    /**
     * 用系统浏览器打开
     */
    @JavascriptInterface
    public int natOpenBrowser(Object jsonStr) {
        // Declared final so the posted lambda can capture it after the try block assigns it.
        final String url;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr.toString());
            url = jsonObj.optString("url", "");

            // Resolution happens synchronously on the calling thread so the return value can tell
            // the page whether anything can open the URL. Only the launch itself is posted.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> resolveInfo = webView.getActivity().getPackageManager()
                    .queryIntentActivities(intent, 0);
            // Returns 1 when at least one activity can handle the URL and 0 otherwise. A parse
            // failure also returns 0.
            if (resolveInfo.size() > 0) {
                handler.post(() -> {
                    Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getActivity().startActivity(openBrowser);
                });
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 打开新的 WebView
     */
    @JavascriptInterface
    public void natOpenWebView(Object jsonStr) {
        try {
            // Parsing happens before posting, so malformed input is dropped on the calling thread
            // and nothing reaches the main thread.
            final JSONObject jsonObj = new JSONObject(jsonStr.toString());
            handler.post(() -> {
                try {
                    String url = jsonObj.optString("url");
                    String title = jsonObj.optString("title");
                    // Defaults when the keys are absent: nav bar shown (1) and back mode 0.
                    int showNavBar = jsonObj.optInt("showNav", 1);
                    int backMode = jsonObj.optInt("backMode", 0);
                    // This key is "statusbarColor", while the task-detail methods read
                    // "statusBarColor". The value is passed to the launch directly, and the global
                    // is cleared.
                    String statusbarColor = jsonObj.optString("statusbarColor", "");
                    GlobalState.statusBarColor = null;
                    WebActivity.launchWithStatusBar(webView.getActivity(), title, url, showNavBar, backMode, 0, statusbarColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转到 App 设置页面
     */
    @JavascriptInterface
    public void natJumpSet(Object jsonStr) {
        handler.post(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("data", jsonStr.toString());
                ActivityUtils.startActivity(webView.getActivity(), SetActivity.class, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 跳转到应用任务详情
     */
    @JavascriptInterface
    public void natJumpAppTaskDetail(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                final JSONObject jsonObj = new JSONObject(jsonStr.toString());
                // The global colour is always overwritten, with null when the key is absent, so a
                // colour set by an earlier page never carries over to this one.
                String statusBarColor = jsonObj.optString("statusBarColor", "");
                if (!TextUtils.isEmpty(statusBarColor)) {
                    GlobalState.statusBarColor = statusBarColor;
                } else {
                    GlobalState.statusBarColor = null;
                }
                String taskId = jsonObj.optString("IDTask", "");
                // optInt returns 0 for a missing or non-numeric value, so 0 counts as "no type"
                // and is rejected together with an empty task id.
                int taskType = jsonObj.optInt("ForAppTaskType", 0);
                if (!TextUtils.isEmpty(taskId) && taskType != 0) {
                    TaskNavigator.getInstance().openTask(webView.getActivity(), taskId, taskType, callback);
                } else {
                    ToastManager.getInstance().show("数据错误", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 跳转到图片任务详情
     */
    @JavascriptInterface
    public void natJumpPicTaskDetail(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                final JSONObject jsonObj = new JSONObject(jsonStr.toString());
                String statusBarColor = jsonObj.optString("statusBarColor", "");
                if (!TextUtils.isEmpty(statusBarColor)) {
                    GlobalState.statusBarColor = statusBarColor;
                } else {
                    GlobalState.statusBarColor = null;
                }
                String taskId = jsonObj.optString("IDTask", "");
                String jtId = jsonObj.optString("IDJT", "");
                int jtType = jsonObj.optInt("JTType", 0);
                // All three fields are required. A jtType of 0 means the key was missing or not a
                // number.
                if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(jtId) && jtType != 0) {
                    TaskNavigator.getInstance().openPicTask(webView.getActivity(), taskId, jtId, jtType, callback);
                } else {
                    ToastManager.getInstance().show("数据错误", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ==================== 退出相关 ====================

    /**
     * 退出 WebView
     */
    @JavascriptInterface
    public void onExit(Object jsonStr) {
        handler.post(() -> webView.getActivity().closePage());
    }

    /**
     * 退出 WebView（在调用线程上直接执行）
     */
    @JavascriptInterface
    public void natExitWebView(Object jsonStr) {
        // Unlike onExit, this is not posted, so closePage() runs on whichever thread the bridge
        // uses for the call.
        webView.getActivity().closePage();
    }

    /**
     * 退出 App
     */
    @JavascriptInterface
    public void onExitApp(Object jsonStr) {
        MessageDispatcher.getInstance().send(19, 0, 0, null);
    }

    /**
     * 登出
     */
    @JavascriptInterface
    public void natLoginout(Object jsonStr) {
        // Logout only blanks the stored user id by writing an empty string. No other state is
        // touched here.
        PreferenceStore.getInstance().putString("user_id_new", "");
    }

    // ==================== 加载相关 ====================

    /**
     * 显示 Loading
     */
    @JavascriptInterface
    public void onShowLoading(Object jsonStr) {
        handler.post(() -> {
            try {
                // These defaults (intercept the page, don't intercept back) stay in effect if the
                // JSON below fails to parse. That inner catch lets the loading view still appear
                // on bad input.
                int interceptPage = 1;
                int interceptBack = 0;
                try {
                    JSONObject obj = new JSONObject(jsonStr.toString());
                    interceptPage = obj.optInt("interceptPage", 1);
                    interceptBack = obj.optInt("interceptBack", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webView.getActivity().showLoading(interceptPage == 1, interceptBack == 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 隐藏 Loading
     */
    @JavascriptInterface
    public void onHideLoading(Object jsonStr) {
        handler.post(() -> webView.getActivity().hideLoading());
    }

    // ==================== 剪贴板相关 ====================

    /**
     * 复制文本到剪贴板
     */
    @JavascriptInterface
    public int onTextCopy(Object jsonStr) {
        return copyText(jsonStr.toString());
    }

    /**
     * 获取剪贴板文本
     */
    @JavascriptInterface
    public String natGetClipboardText(Object jsonStr) {
        // Runs synchronously on the calling thread, and the clipboard is read before the arguments
        // are parsed.
        String str = SystemUtils.getClipboardText(webView.getContext());
        try {
            JSONObject jsonObj = new JSONObject(jsonStr.toString());
            String filter = jsonObj.optString("filter", "");
            // Filtering applies only when both the clipboard text and the filter are non-empty.
            // Example: the clipboard holds "abc123" and the filter is "123", so "abc123" is
            // returned. With the filter "xyz" the result is "". If the filter is missing or the
            // JSON is bad, the clipboard text comes back unfiltered.
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(filter)) {
                if (!str.contains(filter)) {
                    return "";
                }
                return str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    // ==================== 任务相关 ====================

    /**
     * 添加下载任务
     */
    @JavascriptInterface
    public void natAddDownloadTask(Object jsonStr) {
        handler.post(() -> {
            final tagGameTaskDetaileInfo taskInfo = JsonUtil.fromJson(jsonStr.toString(), tagGameTaskDetaileInfo.class);
            // The appName message goes out whenever a name is present, even if the task below is
            // not added.
            if (!TextUtils.isEmpty(taskInfo.appName)) {
                MessageDispatcher.getInstance().send(33333, 0, 0, taskInfo.appName);
            }
            // A task is queued only when appId, apkUrl and appPackage are all non-empty.
            if (!TextUtils.isEmpty(taskInfo.appId)
                    && !TextUtils.isEmpty(taskInfo.apkUrl)
                    && !TextUtils.isEmpty(taskInfo.appPackage)) {
                TaskManager.getInstance().addTask(webView, taskInfo);
            }
        });
    }

    /**
     * 获取任务状态
     */
    @JavascriptInterface
    public int natGetTaskState(Object jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr.toString());
            String appId = jsonObj.optString("appId", "");
            String apkUrl = jsonObj.optString("apkUrl", "");
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(apkUrl)) {
                return TaskManager.getInstance().getTaskState(appId, apkUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 means the arguments were missing or unparseable. Otherwise the value comes from
        // TaskManager.
        return -1;
    }

    /**
     * 任务操作
     */
    @JavascriptInterface
    public void natTaskOperate(Object jsonStr) {
        handler.post(() -> {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr.toString());
                String appId = jsonObj.optString("appId", "");
                String apkUrl = jsonObj.optString("apkUrl", "");
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(apkUrl)) {
                    TaskManager.getInstance().operateTask(appId, apkUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 任务操作（停止）
     */
    @JavascriptInterface
    public void natTaskStop(Object jsonStr) {
        handler.post(() -> {
            try {
                // The message and the service stop come before parsing, so they happen even when
                // the JSON is malformed or the ids are empty.
                MessageDispatcher.getInstance().send(55555);
                AppUtils.stopFrontService(webView.getActivity());
                JSONObject jsonObj = new JSONObject(jsonStr.toString());
                String appId = jsonObj.optString("appId", "");
                String apkUrl = jsonObj.optString("apkUrl", "");
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(apkUrl)) {
                    TaskManager.getInstance().stopTask(appId, apkUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 任务自动下载（WiFi 自动下载）
     */
    @JavascriptInterface
    public int natTaskAutoDownload(Object jsonStr) {
        // Synchronous, so the page gets the result at once. The status-bar global is updated even
        // when no download starts.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr.toString());
            String statusBarColor = jsonObj.optString("statusBarColor", "");
            if (!TextUtils.isEmpty(statusBarColor)) {
                GlobalState.statusBarColor = statusBarColor;
            } else {
                GlobalState.statusBarColor = null;
            }
            String appid = jsonObj.optString("IDTask", "");
            String apkUrl = jsonObj.optString("UrlDownload", "");
            String credentialId = jsonObj.optString("CredentialID", "");
            // The preference defaults to true, so auto-download is on until the user turns it off.
            // It also needs an active WiFi connection.
            boolean autoDownloadWifi = PreferenceStore.getInstance().getBoolean("wifiAutoDown", true);
            if (autoDownloadWifi && NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
                DownloadTask task = new DownloadTask(apkUrl);
                task.setTaskId(appid);
                // CredentialID is stored as the task's package name.
                task.setPackageName(credentialId);
                DownloadManager.addTask(task);
                DownloadManager.start(apkUrl);
                // The status is read right after start(). The call reports 1 unless that status is
                // 6 or 8. It reports 0 when no download was attempted.
                int state = DownloadManager.getStatus(apkUrl);
                if ((state != 6) && (state != 8)) {
                    return 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // ==================== 应用信息相关 ====================

    /**
     * 获取应用信息
     */
    @JavascriptInterface
    public String natAppInfo(Object jsonStr) {
        AppInfoProvider.AppInfo info = AppInfoProvider.getAppInfo(webView.getActivity().getPackageName());
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("appName", info.appName);
            jsonObj.put("appPkg", info.packageName);
            jsonObj.put("versionStr", info.versionName);
            // versionInt is a number here, while sysInt below is sent as a string.
            jsonObj.put("versionInt", info.versionCode);
            jsonObj.put("appChannel", GlobalState.channel);
            jsonObj.put("sysInt", String.valueOf(Build.VERSION.SDK_INT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If a put() throws, the fields written before it are still returned.
        return jsonObj.toString();
    }

    /**
     * 获取应用列表
     */
    @JavascriptInterface
    public void natApps(Object jsonStr, final JsCallback<String> callback) {
        try {
            // Not posted; the fetcher starts on the bridge thread and completes the callback
            // itself.
            ThirdAppsFetcher fetcher = new ThirdAppsFetcher(webView.getActivity(), callback);
            fetcher.fetchInstalledApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 批量检查应用是否安装
     */
    @JavascriptInterface
    public void natAppIsInstall(Object jsonStr, final JsCallback<String> callback) {
        try {
            // Input must be a JSON array of objects. A non-object element throws, and the callback
            // is then never completed.
            JSONArray list = new JSONArray(jsonStr.toString());
            int size = list.length();
            JSONArray result = new JSONArray();
            for (int i = 0; i < size; i++) {
                JSONObject obj = list.getJSONObject(i);
                String credentialId = obj.optString("CredentialID", "");
                // Entries without a CredentialID are passed back unchanged. Others get "installed"
                // set to 1 when installed and 2 when not.
                if (!TextUtils.isEmpty(credentialId)) {
                    obj.put("installed", AppInfoProvider.isAppInstalled(credentialId) ? 1 : 2);
                }
                result.put(obj);
            }
            callback.complete(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查是否有应用使用权限
     */
    @JavascriptInterface
    public int natGetUsageStatus(Object jsonStr) {
        try {
            // 1 means permission granted, 0 means not granted, and -1 means the check threw.
            return SystemUtils.hasUsagePermission(AppContext.getContext()) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 申请应用使用权限
     */
    @JavascriptInterface
    public void natUsagePermission(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            int isGuide = 0;
            try {
                JSONObject jsonObj = new JSONObject(jsonStr.toString());
                isGuide = jsonObj.optInt("showGuide", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only showGuide == 1 shows the guide. Any other value, or unparseable input, requests
            // the permission directly.
            if (isGuide == 1) {
                webView.showUsageGuide(callback);
            } else {
                webView.requestUsagePermission(callback);
            }
        });
    }

    // ==================== 通知相关 ====================

    /**
     * 通知权限设置
     */
    @JavascriptInterface
    public void natNotificationSet(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                SystemUtils.openNotificationSettings(AppContext.getContext());
                // The callback is stored on the view rather than completed here. The result is
                // reported later, after the user returns from the settings screen.
                webView.setNotificationCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取通知权限状态
     */
    @JavascriptInterface
    public void natNotificationState(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                NotificationManagerCompat notification = NotificationManagerCompat.from(webView.getActivity().getApplicationContext());
                boolean isEnabled = notification.areNotificationsEnabled();
                // The page receives {"result":1} when notifications are enabled and {"result":0}
                // otherwise.
                callback.complete(isEnabled ? "{\"result\":1}" : "{\"result\":0}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ==================== 第三方入口相关 ====================

    /**
     * 打开 XSSDK
     */
    @JavascriptInterface
    public void natOpenXSSDK(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr.toString());
                String mtId = jsonObj.optString("mtId", "");
                String mtKey = jsonObj.optString("mtKey", "");
                String pageRouter = jsonObj.optString("pageRouter", "");
                // Both mtId and mtKey are required. pageRouter may be empty.
                if (TextUtils.isEmpty(mtId) || TextUtils.isEmpty(mtKey)) {
                    ToastManager.getInstance().show("mtId 和 mtKey 不能为空", 1);
                    return;
                }
                // Reads GlobalState.loginInfo.userId. If loginInfo is null, the exception lands in
                // the catch below and nothing is shown.
                XSSDK.init(mtId, mtKey, GlobalState.loginInfo.userId);
                // From Android Q onward the SDK is opened from the OAID callback once the id is
                // fetched. Below Q it opens at once with an empty id. The fetcher type defaults to
                // 2 when not stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int oaidSdkType = PreferenceStore.getInstance().getInt("oaidGetSdkType", 2);
                    OaidFetcher fetcher = new OaidFetcher(AppContext.getContext(), oaidSdkType);
                    fetcher.getOaid(new XssdkOaidCallback(this, pageRouter));
                } else {
                    XSSDK.show(webView.getActivity(), "", pageRouter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 显示 JS 配置的对话框
     */
    @JavascriptInterface
    public void onShowDialog(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> showDialog(jsonStr.toString(), callback));
    }

    /**
     * 显示对话框
     */
    private void showDialog(String json, final JsCallback<String> callback) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // If mapping fails and returns null, no dialog is shown and the callback is never
            // completed.
            final tagJsDialog dialogInfo = JsonUtil.fromJson(jsonObject, tagJsDialog.class);
            if (dialogInfo != null) {
                final DialogHelper dialog = new DialogHelper(webView.getActivity());
                // The listeners are attached before show(), so no click can arrive without a
                // handler.
                dialog.showDialog(dialogInfo.type, new DialogCallback() {
                    @Override
                    public void onButtonClick() {
                        dialog.dismiss();
                        // Single-button and left-button clicks both report "0". Only the right
                        // button reports "1".
                        callback.complete("0");
                    }

                    @Override
                    public void onBackKey() {
                        // Back dismisses only when backEnable is 1, and in that case the callback
                        // is never completed.
                        if (dialogInfo.backEnable == 1) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onLeftButtonClick() {
                        dialog.dismiss();
                        callback.complete("0");
                    }

                    @Override
                    public void onRightButtonClick() {
                        dialog.dismiss();
                        callback.complete("1");
                    }
                });
                // Cancelable follows backEnable, but touching outside never cancels, so a button
                // or back is the only way out.
                dialog.setCancelable(dialogInfo.backEnable == 1);
                dialog.setCancelOnTouchOutside(false);
                if (dialogInfo.title != null) {
                    // textType 0 is plain text and any other value is rendered as HTML. The same
                    // rule applies to content below.
                    if (dialogInfo.title.textType == 0) {
                        dialog.setTitle(dialogInfo.title.text);
                    } else {
                        dialog.setTitleHtml(dialogInfo.title.text);
                    }
                    // Gravity 1 aligns to the start, and any other value centres.
                    if (dialogInfo.title.gravity == 1) {
                        dialog.setTitleGravity(Gravity.START);
                    } else {
                        dialog.setTitleGravity(Gravity.CENTER);
                    }
                } else {
                    dialog.setTitle("");
                }
                if (dialogInfo.content != null) {
                    if (dialogInfo.content.textType == 0) {
                        dialog.setContent(dialogInfo.content.text);
                    } else {
                        dialog.setContentHtml(dialogInfo.content.text);
                    }
                    if (dialogInfo.content.gravity == 1) {
                        dialog.setContentGravity(Gravity.START);
                    } else {
                        dialog.setContentGravity(Gravity.CENTER);
                    }
                } else {
                    dialog.setContent("");
                }
                // Type 1 reads oneBtn, and type 2 reads leftBtn and rightBtn. Other types set no
                // button text. A colour string that Color.parseColor rejects throws, so the dialog
                // is not shown.
                switch (dialogInfo.type) {
                    case 1:
                        dialog.setButtonText(dialogInfo.oneBtn.btnText);
                        if (!TextUtils.isEmpty(dialogInfo.oneBtn.btnTextColor)) {
                            dialog.setButtonTextColor(Color.parseColor(dialogInfo.oneBtn.btnTextColor));
                        }
                        break;
                    case 2:
                        dialog.setLeftButtonText(dialogInfo.leftBtn.btnText);
                        if (!TextUtils.isEmpty(dialogInfo.leftBtn.btnTextColor)) {
                            dialog.setLeftButtonTextColor(Color.parseColor(dialogInfo.leftBtn.btnTextColor));
                        }
                        dialog.setRightButtonText(dialogInfo.rightBtn.btnText);
                        if (!TextUtils.isEmpty(dialogInfo.rightBtn.btnTextColor)) {
                            dialog.setRightButtonTextColor(Color.parseColor(dialogInfo.rightBtn.btnTextColor));
                        }
                        break;
                }
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置状态栏颜色
     */
    @JavascriptInterface
    public void onSetStatusBarColor(Object jsonStr) {
        handler.post(() -> {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr.toString());
                String color = jsonObj.optString("color", "");
                if (!TextUtils.isEmpty(color)) {
                    // Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a colour name. Anything
                    // else throws and is caught, leaving the bar unchanged.
                    webView.getActivity().setStatusBarColor(Color.parseColor(color));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on the calling thread. Returns 1 when non-empty text was copied, and 0 for empty text
     * or bad JSON.
     */
    private int copyText(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            String text = jsonObj.optString("text");
            if (!TextUtils.isEmpty(text)) {
                ClipboardManager clipboard = (ClipboardManager) webView.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is always "url", whatever the text is.
                clipboard.setPrimaryClip(ClipData.newPlainText("url", text));
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // ==================== 登录相关 ====================

    /**
     * 微信登录
     */
    @JavascriptInterface
    public void natWechatLogin(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> WechatLogin.getInstance().authorize(webView.getActivity(), new ScriptResultCallback(this, callback)));
    }

    /**
     * 打开微信
     */
    @JavascriptInterface
    public void onOpenWechat(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            boolean isWxInstalled = AppInfoProvider.isAppInstalled("com.tencent.mm");
            if (isWxInstalled) {
                // The result is reported before the launch, so "1" means installed, not launched.
                callback.complete("1");
                AppLauncher.launchApp(webView.getActivity(), "com.tencent.mm");
            } else {
                callback.complete("0");
            }
        });
    }

    /**
     * 微信授权
     */
    @JavascriptInterface
    public void onWechatAuth(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                WechatLogin.getInstance().authorizeAndWait(webView.getActivity(), new JsonResultCallback(this, callback));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 打开 QQ
     */
    @JavascriptInterface
    public void onOpenQQ(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            boolean isQQInstalled = AppInfoProvider.isAppInstalled("com.tencent.mobileqq");
            if (isQQInstalled) {
                // "1" is sent as soon as the app is installed, even if the URL is empty or no
                // activity handles it.
                callback.complete("1");
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr.toString());
                    String url = jsonObj.optString("url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                callback.complete("0");
            }
        });
    }

    /**
     * 获取渠道标签
     */
    @JavascriptInterface
    public String okzChannel(Object jsonStr) {
        // Returned as is. Null is possible if the channel was never set.
        return GlobalState.channel;
    }

    // ==================== 其他功能 ====================

    /**
     * 获取配置
     */
    @JavascriptInterface
    public String onGetConfig(Object jsonStr) {
        // Stays "" when the key is empty or the JSON is bad.
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonStr.toString());
            String key = jsonObject.optString("key");
            if (!TextUtils.isEmpty(key)) {
                // Web keys live under a "web_" prefix, so key "theme" is stored as "web_theme" and
                // cannot clash with native preference keys.
                result = PreferenceStore.getInstance().getString("web_" + key, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置配置
     */
    @JavascriptInterface
    public void onSetConfig(Object jsonStr) {
        // This write is posted but onGetConfig reads synchronously, so a read issued right after a
        // set may still return the old value.
        handler.post(() -> {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr.toString());
                String key = jsonObject.optString("key");
                String value = jsonObject.optString("value");
                // An empty value is ignored, so a stored key cannot be cleared through this call.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    PreferenceStore.getInstance().putString("web_" + key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 是否使用 X5 内核
     */
    @JavascriptInterface
    public void onIsX5(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                if (webView.hasX5Extension()) {
                    callback.complete("1");
                } else {
                    callback.complete("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 版本更新
     */
    @JavascriptInterface
    public void onVersionUpdate(Object json) {
        handler.post(() -> {
            final tagLoginInfor.tagUpdate updateInfo = JsonUtil.fromJson(json.toString(), tagLoginInfor.tagUpdate.class);
            if (updateInfo != null) {
                // A null result from JsonUtil means the payload could not be mapped, and no dialog
                // is shown.
                webView.getActivity().showUpdateDialog(updateInfo, 3);
            }
        });
    }

    /**
     * 恢复成功
     */
    @JavascriptInterface
    public void onRestoreSuccess(Object jsonStr) {
        handler.post(() -> {
            try {
                MessageDispatcher.getInstance().send(10, 0, 0, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 手机号验证码登陆 - 发送验证码
     */
    @JavascriptInterface
    public void natPhoneCode(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr.toString());
                String phone_number = jsonObject.optString("phone_number", "");
                // The phone number is not checked here. An empty string goes to sendSmsCode as is.
                AppUtils.sendSmsCode(phone_number, callback);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception inner) {
                    inner.printStackTrace();
                }
            }
        });
    }

    /**
     * 手机号登录
     */
    @JavascriptInterface
    public void natPhoneLogin(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr.toString());
                String phone_number = jsonObject.optString("phone_number", "");
                String verify_code = jsonObject.optString("verify_code", "");
                // Both the phone number and the code must be non-empty, or a toast is shown and
                // the callback is never completed.
                if (!TextUtils.isEmpty(phone_number)
                        && !TextUtils.isEmpty(verify_code)) {
                    LoginManager.getInstance().loginByPhone(webView.getActivity(), phone_number, verify_code, callback);
                } else {
                    ToastManager.getInstance().show("数据错误", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ==================== 广告相关 ====================

    /**
     * 视频广告（空实现）
     */
    @JavascriptInterface
    public void natShowVideoAD(Object jsonStr, final JsCallback<String> callback) {
    }

    /**
     * 设置界面管理（使用 WebSettingsBridge）
     */
    @JavascriptInterface
    public void natAppSet(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr.toString());
                // optInt yields 0 for missing keys, so absent fields reach applySetting as type 0
                // and set 0.
                int type = jsonObject.optInt("type");
                int set = jsonObject.optInt("set");
                WebSettingsBridge.applySetting(type, set, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取当前设置（使用 WebSettingsBridge）
     */
    @JavascriptInterface
    public void natGetAppSet(Object jsonStr, final JsCallback<String> callback) {
        // Not posted; the settings JSON is built and returned on the bridge thread.
        callback.complete(WebSettingsBridge.getSettingsJson());
    }

    /**
     * 获取手机权限
     */
    @JavascriptInterface
    public void natReqPhonePermission(Object jsonStr, final JsCallback<String> callback) {
        // Not posted. requestPhoneStatePermission is called on the bridge thread.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr.toString());
            webView.requestPhoneStatePermission(jsonObject, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存网图
     */
    @JavascriptInterface
    public void natSaveWebPic(Object jsonStr, final JsCallback<String> callback) {
        handler.post(() -> {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr.toString());
                String pic = jsonObject.optString("pic", "");
                // With an empty pic nothing happens and the callback is never completed.
                if (!TextUtils.isEmpty(pic)) {
                    webView.handleLongPress(pic, callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ==================== 获取设备信息 ====================

    /**
     * 获取设备信息
     */
    @JavascriptInterface
    public void natDeviceInfo2(Object jsonStr, final JsCallback<String> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr.toString());
                    // Only isEncrypt == 1 enables encryption. A missing key or any other value
                    // collects in plain form.
                    boolean isEncrypt = jsonObject.optInt("isEncrypt", 0) == 1;
                    DeviceInfoCollector collector = new DeviceInfoCollector(webView.getActivity(), new DeviceInfoCollector.DeviceInfoCallback() {
                        @Override
                        public void onDeviceInfo(int result, String deviceInfo) {
                            // JSONObject.quote escapes deviceInfo into a JSON string literal, so
                            // quotes or backslashes in it cannot break the surrounding object.
                            String str = "{\"result\":" + result + ",\"deviceInfo\":" + JSONObject.quote(deviceInfo) + "}";
                            callback.complete(str);
                            Logger.log("tag", "device info:" + str);
                        }
                    });
                    collector.collect(isEncrypt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
