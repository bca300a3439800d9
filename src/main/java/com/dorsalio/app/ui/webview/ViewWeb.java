package com.dorsalio.app.ui.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.helper.AppLauncher;
import com.dorsalio.app.ui.helper.ImageSaver;
import com.dorsalio.app.ui.helper.PermissionHelper;
import com.dorsalio.app.ui.webview.bridge.WebBridge;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.GeoPermissionHelper;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Locale;

import org.json.JSONObject;

import app.util.Logger;
import app.util.UrlUtils;

/**
 * Hosts the X5 WebView with a reload panel, the JS bridges and the permission helpers that report
 * back to the page. Most work goes through activity, which is set only in loadUrl, so loadUrl must
 * run before any callback or helper uses it.
 */
public class ViewWeb extends RelativeLayout {

    private BaseActivity activity;

    private WebBridge webBridge;

    private LinearLayout reloadLayout;

    private DWebView webView;

    /**
     * Set by onReceivedError and read in onPageFinished. Only the refresh button clears it.
     */
    private boolean loadFailed;

    private UsageGuide usageGuide;

    private FileChooser fileChooserHandler;

    private LongPressHandler longPressHandler;

    private JsCallback<String> notificationCallback;

    private boolean notificationCallbackPending;

    // 1 和 3 类型的页面不显示加载进度
    private int pageMode;
    private PhoneStatePermissionHelper permissionHelper;

    private GeoPermissionHelper geoPermissionHelper;

    public ViewWeb(Context context) {
        this(context, null);
    }

    public ViewWeb(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initView(Context context) {
        View.inflate(context, R.layout.view_web, this);
        webView = findViewById(R.id.webView);
        TextView btnRefresh = findViewById(R.id.refresh);
        reloadLayout = findViewById(R.id.web_reload);
        btnRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the flag before reloading, otherwise onPageFinished would show the error
                // panel again.
                loadFailed = false;
                reloadLayout.setVisibility(View.INVISIBLE);
                webView.reload();
            }
        });

        webBridge = new WebBridge(this);
        initWebSettings();
    }

    void setupChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.d("tag", "web msg:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String location, GeolocationPermissionsCallback callback) {
                Logger.d("tag", "onGeolocationPermissionsShowPrompt location:" + location);
                // Created lazily and kept, so onResume can dismiss its prompt.
                if (geoPermissionHelper == null) {
                    geoPermissionHelper = new GeoPermissionHelper();
                }
                geoPermissionHelper.requestPermission(activity, location, new GeoPermissionHelper.GeoPermissionCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.d("tag", "onGeolocationPermissionsShowPrompt 1");
                        // The third argument false means the decision is not retained, so the page
                        // will be asked again next time.
                        callback.invoke(location, true, false);
                        
                    }

                    @Override
                    public void onError(int code) {
                        Logger.d("tag", "onGeolocationPermissionsShowPrompt type:" + code);
                        callback.invoke(location, false, false);
                    }
                });
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.d("tag", "web progress==" + newProgress);
                // Modes 1 and 3 never show progress. loadUrl applies the same rule.
                if (pageMode != 1 && pageMode != 3) {
                    activity.showProgress();
                    activity.setProgressPercent(newProgress);
                    // Hide the bar one second after it reaches 100, so the full bar is briefly
                    // visible. onPageFinished also hides it.
                    if (newProgress == 100) {
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideProgress();
                            }
                        }, 1000);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                Logger.d("tag", "web onReceivedTitle==" + title);
                activity.onReceivedTitle(title);

            }

            @Override
            public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String acceptType = "";
                int size = fileChooserParams.getAcceptTypes().length;
                for (int i = 0; i < size; i++) {
                    acceptType = acceptType + fileChooserParams.getAcceptTypes()[i] + ",";
                }
                Logger.d("tag", "acceptType:" + acceptType + ",title:" + fileChooserParams.getTitle() + ",mode:" + fileChooserParams.getMode());
                if (fileChooserHandler == null) {
                    fileChooserHandler = new FileChooser(activity);
                }
                fileChooserHandler.openFileChooser(filePathCallback, null, acceptType);
                // Returning true tells the WebView that filePathCallback will be answered by the
                // chooser.
                return true;
            }

            // Older entry point with a single-Uri callback. FileChooser gets whichever of the two
            // callbacks is non-null.
            @Override
            public void openFileChooser(ValueCallback<Uri> fileChooserValue, String acceptType, String capture) {
                Logger.d("ta", "acceptType:" + acceptType);
                if (fileChooserHandler == null) {
                    fileChooserHandler = new FileChooser(activity);
                }
                fileChooserHandler.openFileChooser(null, fileChooserValue, acceptType);
            }
        });
    }



    void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d("tag", "web onPageFinished url==" + url);
                activity.hideProgress();
                // loadFailed comes from onReceivedError during this load. On failure the page is
                // hidden behind the reload panel.
                if (loadFailed) {
                    activity.onRequestResult(false, url);
                    reloadLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(INVISIBLE);
                } else {
                    activity.onRequestResult(true, url);
                    reloadLayout.setVisibility(View.GONE);
                    webView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Logger.d("tag", "web onPageStarted url==" + url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                Logger.d("tag", "errorCode：" + errorCode + ",onReceivedError：" + description);
                // onPageFinished still fires after an error and reads this flag.
                loadFailed = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any scheme not starting with "http" is handed to another app and never loaded
                // here. The prefix test matches both http and https.
                if (!url.startsWith("http")) {
                    try {
                        final Intent intent;
                        String lowerUrl = url.toLowerCase(Locale.getDefault());
                        
                        // The scheme is matched on a lowercase copy, but the original string is
                        // parsed.
                        if (lowerUrl.startsWith("android-app://")) {
 
                            // 处理应用间相互跳转
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                // URI_ANDROID_APP_SCHEME exists only from Lollipop MR1. Older
                                // devices parse the URL as an intent: URI.
                                intent = Intent.parseUri(url,
                                    Intent.URI_ANDROID_APP_SCHEME);
                            } else {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            }
                            intent.addCategory("android.intent.category.BROWSABLE");
                            // Clearing component and selector stops the page from naming an exact
                            // target. Only action, data and the browsable category choose the app.
                            intent.setComponent(null);
                            intent.setSelector(null);

                        } else if (lowerUrl.startsWith("intent")) {

                            // 处理多种app跳转协议
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory("android.intent.category.BROWSABLE");
                            intent.setComponent(null);
                            intent.setSelector(null);

                        } else {
                            // Other custom schemes open with a plain VIEW intent.
                            intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));

                        }

                        // 真正执行Intent地址
                        if (!TextUtils.isEmpty(intent.getScheme())) {
                            // NEW_TASK is required because the start goes through the application
                            // context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.getApplication().startActivity(intent);
                        }

                    } catch (Exception e) {
                        // Parse errors and start failures are only logged, and the URL still
                        // counts as handled.
                        Logger.d("tag", "shouldOverrideUrlLoading()-->" + e.getMessage());
                    }
                    // Returning true stops the WebView from trying to load the custom scheme
                    // itself.
                    return true;
                }
                boolean openInBrowser = false;
                // The marker may arrive raw or percent-encoded ("%25" is an encoded "%"). It is
                // stripped before the URL is handed to the browser.
                String jumpMarker = "%jumpbrowser%";
                if (url.contains(jumpMarker)) {
                    openInBrowser = true;
                    url = url.replace(jumpMarker, "");
                } else if(url.contains("%25jumpbrowser%25")){
                    openInBrowser = true;
                    url = url.replace("%25jumpbrowser%25", "");
                }

                if (openInBrowser) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Returning false lets the WebView load ordinary http(s) links itself.
                return false;
            }
        });
    }

    /**
     * One-shot: the flag is cleared before completing, so a later resume does not answer again.
     * The result is 1 when notifications are enabled and 0 otherwise.
     */
    private void sendNotificationStatus() {
        if (!notificationCallbackPending || notificationCallback == null) {
            return;
        }
        notificationCallbackPending = false;
        NotificationManagerCompat compat = NotificationManagerCompat.from(activity.getApplicationContext());
        boolean open = compat.areNotificationsEnabled();
        String result = "{\"result\":0}";
        if (open){
            result = "{\"result\":1}";
        }
        notificationCallback.complete(result);
    }

    private boolean isNotificationCallbackPending() {
        return notificationCallbackPending && notificationCallback != null;
    }

    void initWebSettings() {
        // Remote debugging of web contents is turned on for every build.
        DWebView.setWebContentsDebuggingEnabled(true);
        webView.addJavascriptObject(webBridge, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);//设置可以访问文件
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setGeolocationEnabled(true);

        String userAgent = webView.getSettings().getUserAgentString();
        // 在默认UA后追加应用标识
        userAgent += ";dorsalioApp";
        webView.getSettings().setUserAgentString(userAgent);  
        Logger.d("tag", "UA:" + webView.getSettings().getUserAgentString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page may never load http subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        setupWebViewClient();
        setupChromeClient();
        setupDownloadListener();
        // A long press on the X5 view goes through the same handler that handleLongPress uses.
        webView.getView().setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (longPressHandler == null) {
                    longPressHandler = new LongPressHandler(activity);
                }
                com.tencent.smtt.sdk.WebView.HitTestResult result = webView.getHitTestResult();
                return longPressHandler.handle(result);
            }
        });
        // Exposed to page scripts as partyMethod, separately from the dsbridge object added above.
        webView.addJavascriptInterface(new PartyJsBridge(), "partyMethod");
    }

    void setupDownloadListener() {
        webView.setDownloadListener(new DownloadIntentListener());
    }

    class PartyJsBridge {
        private ImageSaver imageSaver;

        @JavascriptInterface
        public void exit() {
            activity.exitPage();
        }

        /**
         * Returns 1 or 0 to the page script instead of a boolean.
         */
        @JavascriptInterface
        public int isInstall(final String packageName) {
            return AppLauncher.isAppInstalled(activity.getApplication(), packageName) ? 1 : 0;
        }

        @JavascriptInterface
        public void openApp(final String packageId) {
            AppLauncher.launchApp(activity, packageId);
        }

        @JavascriptInterface
        public void openBrowser(String url) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public int openWechatScan() {
            return AppLauncher.launchWeChat(activity.getApplicationContext());
        }
        @JavascriptInterface
        public void savePic(final String imageUrl) {
            if (imageSaver == null) {
                imageSaver = new ImageSaver(activity.getApplication());
            }
            // 120 is the request code for this storage request. The image is loaded only from
            // onGranted.
            PermissionHelper.requestPermissions(activity, 120,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            imageSaver.loadImage(imageUrl);
                        }

                        @Override
                        public void onDenied() {
                            Toast.makeText(activity.getApplicationContext(), "无存储权限，无法保存图片到相册", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
        }

    }

    /**
     * True until onReceivedError fires, and true again after the refresh button resets the flag.
     */
    public boolean isLoadSuccess() {
        return !loadFailed;
    }


    public void requestUsagePermission(JsCallback<String> callback) {
        if (usageGuide == null) {
            usageGuide = new UsageGuide(activity);
        }
        usageGuide.requestPermission(callback);
    }

    public void showUsageGuide(JsCallback<String> callback) {
        if (usageGuide == null) {
            usageGuide = new UsageGuide(activity);
        }
        usageGuide.show(callback);
    }

    public boolean dismissUsageGuide() {
        if (usageGuide != null) {
            return usageGuide.dismissIfShowing();
        }
        return false;
    }

    /**
     * A resume goes to at most one consumer, tried in this order. The page gets wapAppResume only
     * if none of them claims it. The geolocation prompt is dismissed on every resume.
     */
    public void onResume() {
        if (geoPermissionHelper != null) {
            geoPermissionHelper.dismiss();
        }
        // A pending notification query is answered before any other consumer is asked.
        if (isNotificationCallbackPending()) {
            sendNotificationStatus();
            return;
        }
        if (usageGuide != null && usageGuide.reportPermissionResult()) {
            return;
        }
        if (fileChooserHandler != null && fileChooserHandler.consumePickerLaunched()) {
            return;
        }
        if (permissionHelper != null && permissionHelper.handleResume()) {
            return;
        }
        if (TaskNavigator.getInstance().sendResult()) {
            return;
        }
        callWebHandler("wapAppResume", "{}");
    }

    public void loadUrl(BaseActivity activity, String url, int requestMode) {
        // pageMode and activity are set before loading because the chrome callbacks read them.
        this.pageMode = requestMode;
        this.activity = activity;     
        if (requestMode != 1 && requestMode != 3) {
            this.activity.showProgress();
        }
        Logger.d("tag", "loadUrl==" + url);
        // The URL passes through UrlUtils with the debug flag before it is loaded.
        webView.loadUrl(UrlUtils.buildUrl(GlobalState.isDebug, url));
    }

    public boolean hasX5Extension() {
        return (webView != null && webView.getX5WebViewExtension() != null);
    }

    public void reload() {
        webView.reload();
    }

    /**
     * The status is sent on the next onResume, and only once.
     */
    public void setNotificationCallback(JsCallback<String> callback) {
        notificationCallbackPending = true;
        notificationCallback = callback;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void pushJump(String jumpInfo) {
        if (webView != null) {
            Logger.d("viewWeb", "java call pushJump() data:" + jumpInfo);
            callWebHandler("wapPushJump", jumpInfo);
        }
    }

    //监听到返回操作发送给远端
    public void notifyBackPressed() {
        if (webView != null) {
            Logger.d("viewWeb", "java call userBack()");
            callWebHandler("wapBackPressed", "{}");
        }
    }

    public void callWebHandler(String handlerName, String jsonData) {
        Logger.d("tag", "call web handlerName:" + handlerName + ",jsonData:" + jsonData);
        // The JSON string is passed as the handler's single argument.
        webView.callHandler(handlerName, new Object[]{jsonData});
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fileChooserHandler != null) {
            fileChooserHandler.onActivityResult(requestCode, resultCode, data);
        }

    }

    public void handleLongPress(String url, final JsCallback<String> callback) {
        if (longPressHandler == null) {
            longPressHandler = new LongPressHandler(activity);
        }
        longPressHandler.handle(url, callback);
    }

    public void requestPhoneStatePermission(JSONObject object, final JsCallback<String> callback) {
        if (permissionHelper == null) {
            permissionHelper = new PhoneStatePermissionHelper(activity);
        }
        // A missing toSet defaults to true, which opens settings instead of the system dialog.
        permissionHelper.requestPermission(object.optBoolean("toSet", true), callback);
    }

    public BaseActivity getActivity() {
        return activity;
    }

    /**
     * Both branches remove session and persistent cookies. Only the way the change is persisted
     * differs by API level.
     */
    public void clearBrowsingData() {
        CookieSyncManager.createInstance(ZhuanApplication.getInstance().getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookie();
            cookieManager.flush();
        } else {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }

        webView.clearFormData();
        webView.clearHistory();
        webView.clearCache(true);
    }

    private class DownloadIntentListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            // Downloads are not handled in the WebView. The URL is handed to whatever app views
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    public boolean isDsReady() {
        return webView != null && webView.bridgeReady;
    }
}
