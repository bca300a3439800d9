/*
 * Opens a task screen chosen by a numeric task type and later reports that task's outcome to a
 * JavaScript callback. A single shared instance keeps the calling activity, the callback and the
 * pending result between calls. openTask or openPicTask resets the result, stores the caller and
 * launches a screen, which marks a result as pending. setResult may then overwrite the code and
 * toast, and sendResult delivers them once as JSON, clearing the pending flag.
 */
package com.dorsalio.app.ui.webview;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.task.PlayTaskDetailActivity;
import com.dorsalio.app.ui.task.SignTaskInforActivity;
import com.dorsalio.app.ui.task.high.HighPicTaskGalleryAty;
import com.dorsalio.app.ui.task.high.HighPicTaskWebGalleryAty;
import com.dorsalio.app.ui.task.high.HighPicTaskWebShotAty;
import com.dorsalio.app.ui.task.high.HighTaskInforActivity;
import com.dorsalio.app.ui.task.high.PlatformCommentJTAty;
import com.dorsalio.app.ui.task.high.PlatformDownAty;
import com.dorsalio.app.ui.task.high.PlatformDownJTAty;
import com.dorsalio.app.ui.task.jt.PicTaskGalleryAty;
import com.dorsalio.app.ui.task.jt.PicTaskInforActivity;
import com.dorsalio.app.ui.task.jt.PicTaskWebShotAty;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.ActivityUtils;

import app.util.NetworkUtils;

import org.json.JSONObject;

/**
 * 负责任务详情页的跳转与结果回传。
 */
public class TaskNavigator {
    /**
     * Caller and callback from the latest openTask or openPicTask; each call overwrites them, so
     * only the most recent task's callback can receive a result.
     */
    private BaseActivity activity;
    /**
     * Set on every launch and cleared by sendResult, so each launch completes its callback at most
     * once.
     */
    private boolean resultPending;
    private int resultCode;
    private String toastMessage;
    private JsCallback<String> callback;

    private TaskNavigator() {
    }

    /**
     * Holder idiom: INSTANCE is built when this class is first initialized, on the first
     * getInstance call, and JVM class initialization makes that happen once.
     */
    public static final class InstanceHolder {
        private static final TaskNavigator INSTANCE = new TaskNavigator();
    }

    public static TaskNavigator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 设置结果，在 {@link #sendResult()} 时回传。
     */
    public void setResult(int result, String toast) {
        // Only overwrites the values sendResult reads; it does not mark a result pending, and
        // openTask or openPicTask resets both values before each launch.
        resultCode = result;
        toastMessage = toast;
    }

    /**
     * Returns false with nothing sent unless a launch is pending. For example, setResult(1,
     * "done") gives {"result":1,"toast":"done"}, while an empty toast is left out, giving
     * {"result":0} after a reset.
     */
    public boolean sendResult() {
        if (resultPending) {
            resultPending = false;
            JSONObject response = new JSONObject();
            try {
                response.put("result", resultCode);
                if (!TextUtils.isEmpty(toastMessage)) {
                    response.put("toast", toastMessage);
                }
            } catch (Exception e) {
                // A failed put is only logged, and whatever the object already holds is still
                // sent.
                e.printStackTrace();
            }
            callback.complete(response.toString());
            return true;
        }
        return false;
    }

    public void openTask(BaseActivity activity, String appId, int taskType, JsCallback<String> callback) {
        this.activity = activity;
        this.callback = callback;
        // Reset before launching so a previous task's code and toast are not reported for this
        // one.
        resultPending = false;
        resultCode = 0;
        toastMessage = "";
        launchTask(appId, taskType);
    }

    public void openPicTask(BaseActivity activity, String appId, String jtId, int taskType,
                            JsCallback<String> callback) {
        this.activity = activity;
        this.callback = callback;
        resultPending = false;
        resultCode = 0;
        toastMessage = "";
        launchPicTask(appId, jtId, taskType);
    }

    private void launchTask(String appId, int taskType) {
        // Set before the switch, so a taskType that matches no case, such as 11, starts no screen,
        // yet the next sendResult still completes the callback with the reset defaults.
        resultPending = true;
        Bundle intentData = new Bundle();
        intentData.putString("appId", appId);
        // The type travels as a string, for example 3 becomes "3".
        intentData.putString("taskType", taskType + "");

        switch (taskType) {
            case 1:
            case 3:
                // Only for types 1 and 3: autoDown is "1" on Wi-Fi and "0" for any other network
                // type.
                NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
                if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI) {
                    intentData.putString("autoDown", "1");
                } else {
                    intentData.putString("autoDown", "0");
                }
                if (taskType == 1) {
                    ActivityUtils.startActivity(activity, PlayTaskDetailActivity.class, intentData);
                } else {
                    ActivityUtils.startActivity(activity, HighTaskInforActivity.class, intentData);
                }
                break;
            case 2:
                ActivityUtils.startActivity(activity, SignTaskInforActivity.class, intentData);
                break;
            case 4:
                ActivityUtils.startActivity(activity, HighPicTaskGalleryAty.class, intentData);
                break;
            case 5:
                ActivityUtils.startActivity(activity, HighPicTaskWebShotAty.class, intentData);
                break;
            case 6:
                ActivityUtils.startActivity(activity, HighPicTaskWebGalleryAty.class, intentData);
                break;
            case 7:
            case 8:
                ActivityUtils.startActivity(activity, PlatformCommentJTAty.class, intentData);
                break;
            case 9:
                ActivityUtils.startActivity(activity, PlatformDownJTAty.class, intentData);
                break;
            case 10:
                ActivityUtils.startActivity(activity, PlatformDownAty.class, intentData);
                break;
        }
    }

    private void launchPicTask(String appId, String jtId, int taskType) {
        resultPending = true;
        Bundle intentData = new Bundle();
        intentData.putString("appId", appId);
        // Unlike launchTask, the bundle carries jtId and no taskType, and the same numbers select
        // different screens here, for example 1 opens PicTaskInforActivity.
        intentData.putString("jtId", jtId);

        switch (taskType) {
            case 1:
                ActivityUtils.startActivity(activity, PicTaskInforActivity.class, intentData);
                break;
            case 2:
                ActivityUtils.startActivity(activity, PicTaskGalleryAty.class, intentData);
                break;
            case 3:
                ActivityUtils.startActivity(activity, PicTaskWebShotAty.class, intentData);
                break;
        }
    }
}
