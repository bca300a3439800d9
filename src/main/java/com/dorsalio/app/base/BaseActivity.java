package com.dorsalio.app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.util.Logger;
import c.b.a.http.HttpApi;

import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.helper.PermissionHelper;
import com.dorsalio.app.ui.home.MainActivityNew;
import com.dorsalio.app.ui.view.CircleLoadingView;
import com.dorsalio.app.ui.view.NetLoadingView;
import com.dorsalio.app.ui.webview.ShareManager;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.AppUtils;
import com.dorsalio.app.utils.UpdateManager;
import com.dorsalio.app.utils.XStatusBar;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every screen's base: builds the page only when {@link #needsInit()} allows it, owns the top progress bar, the
 * circle loading view and the share manager, and keeps the list of open screens.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Set on create and on each resume, and cleared on destroy only while it still points at this
     * screen, so it may be null.
     */
    public static BaseActivity currentActivity;
    /**
     * Holds screens that got past the restore check, in creation order; each is removed on
     * destroy.
     */
    private static final List<BaseActivity> activities = new ArrayList<>();

    /**
     * Read in onCreate right after super.onCreate, so a subclass must change it before calling
     * super.onCreate.
     */
    private boolean restoreRequired = true;
    private boolean resumedBefore;
    private NetLoadingView netLoading;
    private CircleLoadingView circleLoading;
    private ShareManager shareManager;

    /** Reads the intent; false closes the screen without building it. */
    protected abstract boolean needsInit();

    protected abstract void initPage(Bundle savedInstanceState);

    protected abstract void initContent();

    /** What back and the title's close button do. */
    public abstract void handleBack();

    /** Leaves the screen, with its own clean-up. */
    public abstract void exitPage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen brought back in a new process has no login: start again from the home screen.
        if (restoreRequired && GlobalState.loginInfo == null && !(this instanceof MainActivityNew)) {
            // CLEAR_TASK drops every screen of the task, so back cannot return to this one.
            startActivity(new Intent(this, MainActivityNew.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            // Returns before the screen is listed and before needsInit runs; onDestroy then
            // removes nothing.
            return;
        }
        activities.add(this);
        currentActivity = this;
        // A screen that needsInit rejects still stays in the list until onDestroy.
        if (needsInit()) {
            initPage(savedInstanceState);
            initContent();
        } else {
            finish();
        }
    }

    protected void setRestoreRequired(boolean restoreRequired) {
        this.restoreRequired = restoreRequired;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        if (shareManager != null) {
            // Runs on every resume, including the first, and before onShow.
            shareManager.checkShareResult();
        }
        // Skips the first resume, which follows onCreate.
        if (resumedBefore) {
            onShow();
        }
        resumedBefore = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareManager != null) {
            shareManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activities.remove(this);
        if (currentActivity == this) {
            currentActivity = null;
        }
        hideProgress();
        hideLoading();
    }

    /** The page is in front again (each resume but the first). */
    public void onShow() {
    }

    public void onHide() {
    }

    /** The web page finished loading. */
    public void onRequestResult(boolean success, String url) {
    }

    /** The web page's title. */
    public void onReceivedTitle(String title) {
    }

    /** Starts the top progress bar for a request; stage says how much of the screen it blocks. */
    public void startProgress(String tag, int stage) {
        // Creates the bar on first use; stop and hide calls before that do nothing.
        netLoading().start(tag, stage);
    }

    /** Stops the progress bar started for that request. */
    public void stopProgress(String tag) {
        if (netLoading != null) {
            netLoading.stopForTag(tag);
        }
    }

    public void showProgress() {
        netLoading().show();
    }

    /** Sets the progress bar to this percentage. */
    public void setProgressPercent(int progress) {
        netLoading().setProgress(progress);
    }

    public void hideProgress() {
        if (netLoading != null) {
            netLoading.hide();
        }
    }

    private NetLoadingView netLoading() {
        if (netLoading == null) {
            netLoading = new NetLoadingView(this);
        }
        return netLoading;
    }

    public void showLoading(boolean touchable, boolean interceptBack) {
        if (circleLoading == null) {
            circleLoading = new CircleLoadingView(this);
        }
        circleLoading.show(touchable, interceptBack);
    }

    public void hideLoading() {
        if (circleLoading != null) {
            circleLoading.hide();
        }
    }

    public boolean isLoadingShowing() {
        return circleLoading != null && circleLoading.isLoading();
    }

    public void closePage() {
        exitPage();
    }

    public void setStatusBarColor(int color) {
        XStatusBar.setColor(this, color, 0);
    }

    /** The update dialog, with the content measured at the dialog's width (72 % of the screen). */
    public void showUpdateDialog(tagLoginInfor.tagUpdate info, int mode) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        // For example, a screen 1080 px wide gives 777 px of line width.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.72f);
        String text = info.updateContent == null ? "" : info.updateContent;
        // Kept at 1 px or more so the layout always gets a positive width.
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, width), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // The info is set before checkUpdate, which receives the line count and the font's line
        // spacing in px.
        UpdateManager.getInstance().setUpdateInfo(info, mode);
        UpdateManager.getInstance().checkUpdate(this, layout.getLineCount(), paint.getFontMetricsInt(null));
    }

    public void share(String json, JsCallback<String> callback) {
        if (shareManager == null) {
            shareManager = new ShareManager(this);
        }
        shareManager.share(json, callback);
    }

    public void logAppError(int code, ApiResponse response) {
        Logger.logError("AppError", "code:" + code + ", url:" + response.getRawText() + ", message:" + response.getMessage());
    }

    public void logHttpError(String url, String detail, int status) {
        Logger.logError("HttpError", "url:" + url + ", status:" + status + ", detail:" + detail);
    }

    /** Closes every other open screen. */
    public void finishAllActivities() {
        // A copy is walked because onDestroy removes screens from the list.
        for (BaseActivity activity : new ArrayList<>(activities)) {
            if (activity != this) {
                activity.finish();
            }
        }
    }

    /** Asks before giving up the task; giving up is reported, then the page closes. */
    protected void confirmDiscardTask(final String appId, final String taskType) {
        final DialogHelper dialog = new DialogHelper(this);
        // The left button discards the task; the right button only closes the dialog.
        dialog.showDialog(2, new DialogCallback() {
            @Override
            public void onLeftButtonClick() {
                dialog.dismiss();
                discardTask(appId, taskType);
            }

            @Override
            public void onRightButtonClick() {
                dialog.dismiss();
            }
        });
        dialog.showDropTask(false, false);
        dialog.show();
    }

    private void discardTask(String appId, String taskType) {
        final String path = "/android/appTaskDiscard";
        // The path doubles as the progress tag, so every stopProgress call matches this start.
        startProgress(path, 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType);
        HttpApi.request(ApiConfig.apiBaseUrl + path, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                stopProgress(path);
                TaskNavigator.getInstance().setResult(0, "");
                exitPage();
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                stopProgress(path);
                // Code 10 offers a retry of the same request, and -1 closes the page as after a
                // discard; any other code only stops the bar.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(BaseActivity.this, path, 1, request);
                } else if (response.getCode() == -1) {
                    TaskNavigator.getInstance().setResult(0, "");
                    exitPage();
                }
            }
        });
    }

    /** Whether this device is one of the listed models (and versions, where given). */
    protected boolean isDeviceSupported(List<tagTaskDetailInfo.TagModelVersion> list) {
        // A null list matches no device, and null items are skipped.
        if (list == null) {
            return false;
        }
        for (tagTaskDetailInfo.TagModelVersion item : list) {
            // The model matches regardless of case; an empty or missing version matches any
            // release, otherwise it must equal the release exactly.
            if (item != null && Build.MODEL.equalsIgnoreCase(item.model)
                    && (item.version == null || item.version.isEmpty() || item.version.equals(Build.VERSION.RELEASE))) {
                return true;
            }
        }
        return false;
    }
}
