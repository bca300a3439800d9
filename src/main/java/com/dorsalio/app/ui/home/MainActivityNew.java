/*
 * Home activity that runs the startup chain: agreement dialog, then a permission check on Android
 * 10 and later, then login, then the web view. The path is onResume → checkAgreementOnResume →
 * showUserAgreement → showProtocolDialog → checkPermissionAndStart → startMainFlow →
 * LoginManager.login → WelcomeCallback.onSuccess → onLoginSuccess → loadWebView. The needReload
 * flag gates the agreement step. webInitialized makes only the first startMainFlow log in, while
 * later calls resume the existing web view. onRequestResult hides the welcome view after the
 * remaining welcome time and passes the login outcome to HomeController.
 */
package com.dorsalio.app.ui.home;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.util.AppInfoProvider;
import com.dorsalio.app.utils.AppUtils;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.util.Logger;
import app.util.PreferenceStore;

import com.dorsalio.app.dialog.ProtocolDialog;
import com.dorsalio.app.base.AppInitializer;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.config.SettingKeys;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.login.LoginManager;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewWelcome;
import com.dorsalio.app.ui.webview.TaskManager;
import com.dorsalio.app.ui.webview.ViewWeb;
import com.dorsalio.app.utils.PemManager;
import com.dorsalio.app.utils.WelcomeUtils;
import com.tencent.smtt.sdk.CookieManager;

import java.util.HashMap;

import org.json.JSONObject;

public class MainActivityNew extends BaseActivity {

    private RelativeLayout rootLayout;
    private ViewWeb webView;
    private ViewWelcome welcomeView;
    public boolean needReload;

    private boolean webInitialized;
    private Handler handler;
    private HomeController homeController;

    /**
     * 欢迎界面回调
     */
    private class WelcomeCallback implements LoginManager.LoginCallback {
        /**
         * Routes LoginManager events: onStart starts the welcome loading animation, onSuccess
         * continues into onLoginSuccess, and onResponse does nothing.
         */
        @Override
        public void onStart() {
            welcomeView.startLoading();
        }

        @Override
        public void onResponse() {
        }

        @Override
        public void onSuccess() {
            onLoginSuccess();
        }
    }

    private void checkPermissionAndStart() {
        // On Android 10 (Q) and later, only PemManager's onReady continues the flow; onResult is
        // ignored. The checker is created once and reused by later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (permissionChecker == null) {
                permissionChecker = new PemManager(this, new PemManager.PemCallback() {
                    @Override
                    public void onReady() {
                        startMainFlow();
                    }

                    @Override
                    public void onResult(int status, String msg) {
                    }
                });
            }
            permissionChecker.loadPem();
        } else {
            startMainFlow();
        }
    }

    private PemManager permissionChecker;

    private void checkAgreementOnResume() {
        if (needReload) {
            // The flag is cleared before the agreement starts, so another resume while the request
            // is in flight does not start a second one.
            needReload = false;
            showUserAgreement();
        }
    }

    private void showUserAgreement() {
        // Until showProtocolKey is stored as true, the agreement title and text are fetched from
        // the server. Otherwise the dialog is shown with empty strings.
        if (!PreferenceStore.getInstance().getBoolean(SettingKeys.showProtocolKey, false)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("pkg", getPackageName());
            AppInfoProvider.AppInfo info = AppInfoProvider.getAppInfo(getPackageName());
            params.put("name", AppUtils.encode(info.appName));
            params.put("versionCode", "" + info.versionCode);
            params.put("versionName", info.versionName);
            params.put("sysVerCode", "" + Build.VERSION.SDK_INT);
            params.put("channel", GlobalState.channel);
            params.put("maskPkg", "1");

            HttpApi.request(ApiConfig.apiBaseUrl + "/android/appAgreement", params, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    String title = json.optString("title", "");
                    String message = json.optString("message", "");
                    showProtocolDialog(title, message);
                }

                @Override
                public void onFailure(ApiResponse response, HttpRequest httpRequest) {
                    // The retry dialog is always shown. Only response code 10 skips the toast and
                    // the error log.
                    showErrorDialog(response, httpRequest);

                    if (response.getCode() != 10) {
                        ToastManager.getInstance().show(response.getMessage(), 1);
                        logAppError(response.getCode(), response);
                    }
                }
            });
        } else {
            showProtocolDialog("", "");
        }
    }

    private void startMainFlow() {
        // Setting this again means the next onResume re-runs the agreement path, which ends back
        // here and reaches webView.onResume.
        needReload = true;
        if (!webInitialized) {
            webInitialized = true;
            AppInitializer.initUmeng();
            LoginManager.getInstance().login(this, new WelcomeCallback());
        } else if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void initContent() {
        // Must run before any path that uses homeController, such as onLoginSuccess, exitPage or
        // handleBack.
        homeController = new HomeController(this);
        homeController.handleIntent(getIntent());
    }

    /**
     * 加载WebView，WebView仅在首次调用时创建
     */
    protected void loadWebView() {
        // The web view is created only once, and initX5 runs just before it is built. Index 0
        // places it beneath the welcome view, which is already in the layout.
        if (webView == null) {
            Logger.debug("tag","time1:"+System.currentTimeMillis());
            AppInitializer.initX5();
            webView = new ViewWeb(this);
            rootLayout.addView(webView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Logger.debug("tag","time2:"+System.currentTimeMillis());
        }

        String url;
        // A non-empty loginUrl takes priority over mainUrl.
        if (!TextUtils.isEmpty(GlobalState.loginInfo.loginUrl)) {
            url = GlobalState.loginInfo.loginUrl;
        } else {
            url = GlobalState.loginInfo.mainUrl;
        }

        // Empty stored id: store the current one. A different id: store it and clear the web
        // view's browsing data before loading. The same id: nothing changes.
        String uid = PreferenceStore.getInstance().getString("OKUserId", "");
        if (TextUtils.isEmpty(uid)) {
            PreferenceStore.getInstance().putString("OKUserId", GlobalState.loginInfo.userId);
        } else if (!uid.equals(GlobalState.loginInfo.userId)) {
            PreferenceStore.getInstance().putString("OKUserId", GlobalState.loginInfo.userId);
            webView.clearBrowsingData();
        }
        Logger.debug("tag","time3:"+System.currentTimeMillis());
        webView.loadUrl(this, url, 1);
    }

    public void onLoginSuccess() {
        // The update check and battery warning run before the web page starts loading.
        homeController.checkAppUpdate();
        homeController.showBatteryWarning();
        //加载WebView
        loadWebView();
    }

    protected void restartFlow() {
        finishAllActivities();
        exitPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed here. With the welcome view up, or after a failed
            // page load, it asks to confirm exit. After a successful load it passes the press to
            // the page.
            if (welcomeView.getVisibility() == View.VISIBLE) {
                handleBack();
            } else if (webView == null || webView.isLoadSuccess()) {
                //WebView不存在或者加载成功
                if (webView != null && !isLoadingShowing() && !webView.dismissUsageGuide()) {
                    webView.notifyBackPressed();
                }
            } else {
                //WebView已存在但是加载失败
                handleBack();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TaskManager.getInstance().refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAgreementOnResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (webView != null) {
            // Tells the page, through the web handler, that the app went to the background,
            // sending an empty JSON payload.
            webView.callWebHandler("wapEnterBackground", "{}");
        }
    }

    /**
     * 重置流程，重新加载数据
     */
    protected void resetApp() {
        // webInitialized is left unchanged, so after this login onLoginSuccess reuses the existing
        // web view and reloads its URL.
        finishAllActivities();
        welcomeView.show();
        welcomeView.startLoading();
        LoginManager.getInstance().login(this, new WelcomeCallback());
    }

    /**
     * 退出登录
     */
    protected void logout() {
        GlobalState.homeRunning = false;
        // Cookies and the stored "user_id_new" are cleared before resetApp logs in again.
        CookieManager.getInstance().removeAllCookie();
        PreferenceStore.getInstance().putString("user_id_new", "");
        resetApp();
    }

    private void showErrorDialog(ApiResponse response, HttpRequest request) {
        DialogHelper dialog = new DialogHelper(this);
        // The button dismisses the dialog and re-enqueues the same request object that failed.
        dialog.showDialog(5, new DialogCallback() {
            @Override
            public void onButtonClick() {
                super.onButtonClick();
                dialog.dismiss();
                HttpApi.enqueue(request);
            }
        });
        dialog.showNetTimeout();
        // Only a raw response of "非法请求" replaces the timeout text with the server's message.
        if (TextUtils.equals("非法请求", response.getRawText())) {
            dialog.setContent(response.getMessage());
        }
        // The dialog cannot be cancelled, so the retry button is the only way to close it.
        dialog.setCancelable(false);
        dialog.setCancelOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void exitPage() {
        if (webView != null && webView.hasX5Extension()) {
            // Records x5InitKey = 1 when the web view reports the X5 extension, before
            // HomeController exits.
            PreferenceStore.getInstance().putInt(SettingKeys.x5InitKey, 1);
        }
        homeController.exitApp();
    }

    protected void pushJump(String jumpInfo) {
        if (webView != null) {
            webView.pushJump(jumpInfo);
        }
    }

    @Override
    protected boolean needsInit() {
        // Makes the first onResume show the agreement.
        needReload = true;
        return true;
    }

    private void delayedLoad(final String msg) {
        // After 300 ms, reloads the login or main URL if the page's isDsReady is still false. Any
        // exception, including from a web view not yet created, is printed and swallowed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!webView.isDsReady()) {
                        String url;
                        if (!TextUtils.isEmpty(GlobalState.loginInfo.loginUrl)) {
                            url = GlobalState.loginInfo.loginUrl;
                        } else {
                            url = GlobalState.loginInfo.mainUrl;
                        }
                        webView.loadUrl(MainActivityNew.this,url, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        Logger.debug("tag","create aty time:"+System.currentTimeMillis());
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.rootRL);
        welcomeView = findViewById(R.id.viewWelcome);
        welcomeView.show();
        // Main-thread handler used for the delayed reload and for hiding the welcome view.
        handler = new Handler(getMainLooper());
    }

    @Override
    public void handleBack() {
        homeController.confirmExit();
    }

    private void showProtocolDialog(String title, String message) {
        new ProtocolDialog(this).show(title, message, new ProtocolDialog.ProtocolCallback() {
            @Override
            public void onResult(boolean success) {
                checkPermissionAndStart();
            }
        });
    }

    @Override
    public void onRequestResult(final boolean success, final String url) {
        super.onRequestResult(success, url);
        // While the welcome view is up, the reload check runs at 300 ms and the view is hidden
        // after WelcomeUtils' remaining time. For example, 1200 ms remaining hides it at 1200 ms
        // and only then calls onLoginReady. Otherwise the result goes to onLoginReady at once.
        if (welcomeView.getVisibility() == View.VISIBLE) {
            delayedLoad(url);
            long delay = WelcomeUtils.getRemainingMillis();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    welcomeView.hide();
                    welcomeView.stopLoading();
                    homeController.onLoginReady(success, url);
                }
            }, delay);
        } else {
            homeController.onLoginReady(success, url);
        }
    }
}
