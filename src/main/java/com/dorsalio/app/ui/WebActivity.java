/*
 * Hosts a web page in ViewWeb with an optional title bar, close button and status bar color, all
 * passed as intent extras by launch or launchWithStatusBar. needsInit reads the extras and leaves
 * with an error toast when url is empty, initPage sets up the title bar, and initContent applies
 * the color and loads the URL. Back presses follow showClose and backMode, and result and stop
 * events are passed on to the web view.
 */
package com.dorsalio.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.webview.ViewWeb;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;
import com.dorsalio.app.utils.XStatusBar;

import com.dorsalio.app.ui.toast.ToastManager;

public class WebActivity extends BaseActivity {

    private ViewTitle titleBar;
    private ViewWeb webView;
    private String pageUrl;
    private String pageTitle;
    /**
     * Color string from the intent; when it is empty or null, the default colors are kept.
     */
    private String statusBarColor;

    // 0-禁用 1-启用
    private int showNavBar;
    // 网页可后退时：1-网页后退 2-交给网页处理 其他-关闭页面
    private int backMode;
    // 0-禁用 1-启用
    private int showClose;

    /**
     * showClose 1 also selects the bottom-to-top entry animation, which exitPage matches with the
     * reverse exit.
     */
    public static void launch(Activity activity, String title, String url, int showNavBar, int backMode, int showClose) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putInt("showNavBar", showNavBar);
        bundle.putInt("backMode", backMode);
        bundle.putInt("showClose", showClose);
        if (showClose == 1) {
            ActivityUtils.startActivityWithAnim(activity, WebActivity.class, R.anim.aty_bom_to_top, bundle);
        } else {
            ActivityUtils.startActivity(activity, WebActivity.class, bundle);
        }
    }

    /**
     * Same as launch, plus a statusBarColor string used for the system status bar and for the
     * title bar background.
     */
    public static void launchWithStatusBar(Activity activity, String title, String url, int showNavBar, int backMode, int showClose, String statusBarColor) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putInt("showNavBar", showNavBar);
        bundle.putInt("backMode", backMode);
        bundle.putInt("showClose", showClose);
        bundle.putString("statusBarColor", statusBarColor);
        if (showClose == 1) {
            ActivityUtils.startActivityWithAnim(activity, WebActivity.class, R.anim.aty_bom_to_top, bundle);
        } else {
            ActivityUtils.startActivity(activity, WebActivity.class, bundle);
        }
    }

    private void showDataError() {
        ToastManager.getInstance().show("数据错误", Toast.LENGTH_SHORT);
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
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onReceivedTitle(String title) {
        // The web page's title only fills the title bar when the caller gave no title.
        if (TextUtils.isEmpty(pageTitle)) {
            titleBar.setTitle(title);
        }
    }

    @Override
    public void exitPage() {
        if (showClose == 1) {
            ActivityUtils.finishWithAnim(this, R.anim.aty_top_to_bom);
        } else {
            ActivityUtils.finish(this);
        }
    }

    @Override
    public void onRequestResult(boolean success, String result) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(webView != null) {
            // Each time the activity stops, the page is told through the wapEnterBackground
            // handler, with an empty JSON object as the payload.
            webView.callWebHandler("wapEnterBackground", "{}");
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.viewWeb);
        titleBar = findViewById(R.id.title);
        // Only the value 1 shows the bar; it starts with the caller's title, and onReceivedTitle
        // fills it later when that title is empty.
        if (showNavBar == 1) {
            titleBar.setup(this, "", pageTitle);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        if (showClose == 1) {
            titleBar.showCloseButton();
        }
    }

    @Override
    protected boolean needsInit() {
        pageUrl = getIntent().getStringExtra("url");
        pageTitle = getIntent().getStringExtra("title");
        // When extras are missing, the nav bar is shown, backMode is 0 (close on back) and there
        // is no close button.
        showNavBar = getIntent().getIntExtra("showNavBar", 1);
        backMode = getIntent().getIntExtra("backMode", 0);
        showClose = getIntent().getIntExtra("showClose", 0);
        statusBarColor = getIntent().getStringExtra("statusBarColor");
        // An empty url shows the error toast and finishes the page, and true is still returned.
        if (TextUtils.isEmpty(pageUrl)) {
            showDataError();
        }
        return true;
    }

    @Override
    protected void initContent() {
        if(!TextUtils.isEmpty(statusBarColor)) {
            titleBar.setBgColor(statusBarColor);
        }
        webView.loadUrl(this, pageUrl, 2);
    }

    @Override
    public void handleBack() {
        // Trace: showClose 1 always closes. Otherwise, when the page has history, backMode 1 goes
        // back and closes only if goBack returns false, backMode 2 leaves the back press to the
        // page through notifyBackPressed, and any other mode closes. With no history it closes.
        if (showClose == 1) {
            exitPage();
        } else {
            if (webView.canGoBack()) {
                if (backMode == 1) {
                    if (!webView.goBack()) {
                        exitPage();
                    }
                } else if (backMode == 2) {
                    webView.notifyBackPressed();
                } else {
                    exitPage();
                }
            } else {
                exitPage();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRestoreRequired(false);
        super.onCreate(savedInstanceState);

        // statusBarColor is set only in needsInit, so this applies only when super.onCreate has
        // run needsInit; #f44336 is passed as the fallback color.
        if(!TextUtils.isEmpty(statusBarColor)) {
            XStatusBar.setColor(this, AppUtils.parseColorWithFallback(statusBarColor, "#f44336"), 0);
        }
    }
}
