/*
 * Shows a sign-in task's details, runs the download, install and launch of the task's app, and
 * settles the task once TaskMonitor reports it finished. needsInit reads appId and taskType from
 * the intent. initPage wires the views and registers the activity as a DownloadManager listener,
 * and initContent fetches the detail, whose success path calls bindTaskDetail. bindTaskDetail
 * registers the download under UrlDownload and refreshes it; from then on the DownloadListener
 * callbacks set the button's text and state, and DownStatusClickListener picks the next action
 * from the current download status. Launching the app starts a TaskMonitor record, and coming back
 * to the page checks that record to show either the finished dialog or a reminder, while exitPage
 * or a discard request closes the page.
 */
package com.dorsalio.app.ui.task;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorsalio.app.ui.helper.AppLauncher;
import app.util.DensityUtils;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.image.ImageApi;
import app.image.listener.ImageListener;
import app.util.JsonUtil;
import app.util.Logger;

import com.fc.tjlib.apploader.DownloadManager;
import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.model.AppMonitorModel;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.TaskTipAnimator;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewSignItem;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;
import com.dorsalio.app.dotask.TaskMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 签到任务的主界面。
 */
public class SignTaskInforActivity extends BaseActivity implements DownloadListener {

    /**
     * Both values come from the intent in needsInit and are sent as IDTask and ForAppTaskType with
     * the detail and discard requests; taskType is also the first argument of every
     * reportTaskStatus call.
     */
    private String appId;
    private int taskType;
    /**
     * Set once the finished dialog has been shown, so verifyTaskCompletion returns at once on
     * later restarts and the dialog cannot appear twice.
     */
    private boolean taskSettled = false;

    private ScrollView rootContainer;
    private ImageView appIcon;
    private TextView appNameView;
    private TextView goldView;
    private TextView finishStepView;
    private TextView downStatusView;
    private ProgressBar downProgressBar;
    private LinearLayout signListLayout;
    private RelativeLayout expandLayout;
    private TextView openTipView;
    /**
     * Created in needsInit and handed to TaskTipAnimator in initPage, so taskTip only gets a
     * non-null handler if needsInit has returned true before initPage runs; startTrial also posts
     * its delayed toast on it.
     */
    private Handler handler;
    private TaskTipAnimator taskTip;

    /**
     * Null until the detail request succeeds. handleBack, onResume, onShow, onDownloaded and
     * onPackageInstalled check it, while startTrial, recordPlayTask and the click listener expect
     * it to be set.
     */
    private tagTaskDetailInfo taskDetail;

    /**
     * Index of the last sign item whose State is 1, or 0 when none is; bindTaskDetail uses it to
     * fold the earlier items and expandSignList to put them back.
     */
    private int signIndex = 0;

    private void discardTask() {
        if (taskDetail != null) {
            // The download is cancelled before the request, so it stays cancelled even when the
            // request fails with a code other than 10 or -1 and the page stays open.
            DownloadManager.cancel(taskDetail.UrlDownload);
        }
        startProgress("/android/appTaskDiscard", 1);
        HashMap<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType + "");
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDiscard", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                stopProgress("/android/appTaskDiscard");
                // Result 0 with an empty message is set on success and on code -1 alike, so the
                // caller sees the same outcome for both.
                TaskNavigator.getInstance().setResult(0, "");
                exitPage();
            }

            @Override
            public void onFailure(ApiResponse apiResponse, HttpRequest request) {
                stopProgress("/android/appTaskDiscard");
                // Code 10 passes the original request to a retry dialog, -1 closes the page as if
                // the discard had worked, and any other code only stops the progress indicator.
                if (apiResponse.getCode() == 10) {
                    AppUtils.showRetryDialog(SignTaskInforActivity.this, "/android/appTaskDiscard", 1, request);
                } else if (apiResponse.getCode() == -1) {
                    TaskNavigator.getInstance().setResult(0, "");
                    exitPage();
                }
            }
        });
    }

    //当拿到签到任务数据后，先把图标、名称、图标加载出来，然后判断数据中的urlDownload字段，然后先去下载框架中，
    //判断状态，然后分别显示不同的按钮状态，最后签到动态用来显示今日的流程
    private void bindTaskDetail(tagTaskDetailInfo data) {
        // The task notification is shown with IDTask and AppName before any view is filled in.
        TaskMonitor.getInstance().init();
        TaskMonitor.getInstance().showNotification(data.IDTask, data.AppName);
        taskDetail = data;
        rootContainer.setVisibility(View.VISIBLE);
        // On failure the icon keeps whatever image the layout gave it.
        ImageApi.loadImage(taskDetail.Logo, appIcon, new ImageListener() {
            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                appIcon.setImageBitmap(loadedImage);
            }

            @Override
            public void onFailed(String imageUri, View view, String failReason) {

            }
        });

        appNameView.setText(String.format(getResources().getString(R.string.signtask_appname), taskDetail.AppName));
        goldView.setText(taskDetail.Gold);
        if (!TextUtils.isEmpty(taskDetail.finishStep)) {
            // finishStep is rendered as HTML; an empty or null value shows a fixed error text
            // instead.
            finishStepView.setText(Html.fromHtml(taskDetail.finishStep));
        } else {
            finishStepView.setText("数据错误");
        }
        //第一步先将任务信息在下载框架中注册一下
        DownloadTask task = new DownloadTask(taskDetail.UrlDownload);
        task.setTaskId(taskDetail.IDTask);
        task.setPackageName(taskDetail.CredentialID);
        // The package name is CredentialID, the same value that onPackageInstalled compares
        // against and that startTrial launches, and auto-install is turned on for this task.
        task.setAutoInstall(true);
        DownloadManager.addTask(task);

        // refresh has the manager report the task's current state through this activity's
        // callbacks, which set the button text. The click listener is attached only here, so taps
        // before the detail arrives do nothing.
        DownloadManager.refresh(taskDetail.UrlDownload);
        DownStatusClickListener downListener = new DownStatusClickListener();
        downStatusView.setOnClickListener(downListener);

        //单个签到任务详情
        signListLayout.removeAllViews();

        // Example: five items where indices 1 and 3 have State 1 give signIndex 3, so indices 2, 3
        // and 4 are added and the expand row stands in for 0 and 1.
        List<tagTaskDetailInfo.tagSignItem> signList = taskDetail.SignDetail;
        if (signList != null && signList.size() > 0) {
            int signListSize = taskDetail.SignDetail.size();
            for (int i = 0; i < signListSize; i++) {
                if (taskDetail.SignDetail.get(i).State == 1) {
                    signIndex = i;
                }
            }


            // With signIndex 0 or 1, the start index signIndex - 1 would be -1 or 0, so nothing is
            // folded and every item is added.
            if (signIndex >= 2) {
                expandLayout.setVisibility(View.VISIBLE);
                expandLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandSignList();
                    }
                });
                for (int i = signIndex - 1; i < signListSize; ) {
                    ViewSignItem signItem = new ViewSignItem(getApplicationContext());
                    // In either branch only the last item of the whole list is given true.
                    if (signListSize == i + 1) {
                        signItem.setData(taskDetail.SignDetail.get(i), true);
                    } else {
                        signItem.setData(taskDetail.SignDetail.get(i), false);
                    }
                    signListLayout.addView(signItem);
                    i++;
                }
            } else {
                for (int i = 0; i < signListSize; ) {
                    ViewSignItem signItem = new ViewSignItem(getApplicationContext());
                    if (signListSize == i + 1) {
                        signItem.setData(taskDetail.SignDetail.get(i), true);
                    } else {
                        signItem.setData(taskDetail.SignDetail.get(i), false);
                    }
                    signListLayout.addView(signItem);
                    i++;
                }
            }
        } else {
            // A null or empty SignDetail hides the list, and signIndex keeps its earlier value.
            signListLayout.setVisibility(View.GONE);
        }

        // The tag is the app's package name, the same value onPackageInstalled and onAppRemoved
        // pass to showTip and hideTip.
        taskTip.setTaskTag(taskDetail.CredentialID);
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tasksigninfor);
        // Registers before any task exists so callbacks from refresh are received; exitPage and
        // onDestroy remove this listener.
        DownloadManager.addListener(this);
        ViewTitle title = findViewById(R.id.title);
        title.setup(this, "放弃", "签到任务详情");
        rootContainer = findViewById(R.id.rootContainer);
        // The content stays invisible until bindTaskDetail runs, so a failed or unparsable detail
        // request leaves the page blank.
        rootContainer.setVisibility(View.INVISIBLE);
        appIcon = findViewById(R.id.icon);
        appNameView = findViewById(R.id.name);
        goldView = findViewById(R.id.rmb);
        finishStepView = findViewById(R.id.taskStep);
        downStatusView = findViewById(R.id.downStatus);
        downProgressBar = findViewById(R.id.downProgress);
        signListLayout = findViewById(R.id.signList);
        LinearLayout containerLL = findViewById(R.id.containerLL);
        // Adds 25 dp of horizontal padding to the container when GlobalState.screenWidth is 480 or
        // less.
        if (GlobalState.screenWidth <= 480) {
            int padding = DensityUtils.dp2px(25f);
            containerLL.setPadding(padding, 0, padding, 0);
        }
        expandLayout = findViewById(R.id.expandRL);
        expandLayout.setVisibility(View.GONE);

        openTipView = findViewById(R.id.openTip);
        openTipView.setVisibility(View.GONE);
        // The handler passed here is the one needsInit created.
        taskTip = new TaskTipAnimator(2, getApplicationContext(), handler, downStatusView, openTipView);
        downProgressBar.setVisibility(View.VISIBLE);
        downStatusView.setText("下载");
        // The button starts red, clickable and labelled for download, but it has no click listener
        // until bindTaskDetail adds one.
        updateDownButton(true);
    }

    @Override
    protected void initContent() {
        startProgress("/android/appTaskDetail", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType + "");
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDetail", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                hideProgress();
                // A null parse result shows a toast and leaves the content hidden; in onFailure
                // only code 10 is handled, and other failures just hide the progress indicator.
                tagTaskDetailInfo data = JsonUtil.fromJson(jsonObject, tagTaskDetailInfo.class);
                if (data != null) {
                    bindTaskDetail(data);
                } else {
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
                }
            }

            @Override
            public void onFailure(ApiResponse apiResponse, HttpRequest request) {
                hideProgress();
                if (apiResponse.getCode() == 10) {
                    AppUtils.showRetryDialog(SignTaskInforActivity.this, "/android/appTaskDetail", 1, request);
                }
            }
        });
    }

    @Override
    protected boolean needsInit() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            String taskTypeStr = getIntent().getStringExtra("taskType");
            // Returns false when either extra is empty (the task notification's tap gives only
            // appId).
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taskTypeStr)) {
                return false;
            } else {
                // A non-numeric taskType makes Integer.valueOf throw NumberFormatException here
                // instead of returning false.
                taskType = Integer.valueOf(taskTypeStr);
                handler = new Handler();
                return true;
            }
        }
        return false;
    }

    /**
     * The clickable state is paired with a red or gray background; onInstalling and the download
     * click change clickability directly and keep or clear the background instead.
     */
    private void updateDownButton(boolean clickable) {
        if (clickable) {
            downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusView.setClickable(true);
        } else {
            downStatusView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusView.setClickable(false);
        }
    }

    private void showResultDialog(AppMonitorModel monitorModel) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.showDialog(10, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
                exitPage();
            }
        });
        // Type 1 and type 2 get their own labels; any other type passes an empty name to the
        // dialog.
        String name = monitorModel.taskType == 1 ? "试玩" : monitorModel.taskType == 2 ? "签到" : "";
        dialog.showTaskFinished(name, monitorModel.appName, monitorModel.award, monitorModel.luckyTip);
        dialog.show();
    }

    @Override
    public void onProgress(DownloadTask task, long total, long current) {
        // current and total turn into a percentage for the bar, while the text shows the formatted
        // byte progress.
        int progress = AppUtils.calculatePercent(current, total);
        downStatusView.setText(AppUtils.formatDownloadProgress(current, total));
        downProgressBar.setProgress(progress);
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // Status codes reported for the task: 1 when the download starts, 2 when it finishes, 3
        // when the app is installed and 4 when it is launched for the trial.
        AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
    }

    @Override
    public void onError(DownloadTask task, DownloadError errorType) {
        AppUtils.handleDownloadError(this, task, errorType);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        AppUtils.reportTaskStatus(taskType, 3, task.getTaskId());
        // The tip appears only if the installed package equals the task's CredentialID.
        onPackageInstalled(task.getPackageName());
    }

    @Override
    public void onDownloadPaused(DownloadTask task) {
    }

    @Override
    public void onInstalling(DownloadTask task) {
        // Clickability is turned off but the red background stays, unlike updateDownButton(false),
        // which would turn the button gray.
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装中");
        downStatusView.setClickable(false);
        downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
    }

    @Override
    public void onDownloaded(DownloadTask task) {
        if (taskDetail != null) {
            // Unlike the other reports this one uses taskDetail.IDTask rather than the task's own
            // id, so nothing is reported before the detail is bound.
            AppUtils.reportTaskStatus(taskType, 2, taskDetail.IDTask);
        }
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装");
        updateDownButton(true);
    }

    @Override
    public void onInstallCancel(DownloadTask task) {
    }

    @Override
    public void onReadyToInstall(DownloadTask task) {
        // This is the same choice as status 6 in DownStatusClickListener: when a hold bitmap
        // exists the install dialog is shown, otherwise installation starts at once.
        Bitmap holdBitmap = AppUtils.getInstallHoldBitmap();
        if (holdBitmap != null) {
            AppUtils.showInstallDialog(SignTaskInforActivity.this, holdBitmap);
        } else {
            DownloadManager.install(task.getUrl());
        }
    }

    @Override
    public void onDownloadWaiting(DownloadTask task) {
    }

    @Override
    public void onTaskDeleted(DownloadTask task) {
    }

    @Override
    public void onAppReady(DownloadTask task) {
        // The open tip shown here is hidden again by onResume each time the page returns.
        openTipView.setVisibility(View.VISIBLE);
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusView.setText("签到应用");
        updateDownButton(true);
    }

    @Override
    public void onReset(DownloadTask task) {
        downStatusView.setText("下载");
        updateDownButton(true);
        downProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAppRemoved(DownloadTask task) {
        taskTip.hideTip(task.getPackageName());
    }

    public void startTrial() {
        // recordPlayTask runs before the app is launched, so TaskMonitor already holds the record
        // when the app comes to the foreground.
        taskTip.hideTip(taskDetail.CredentialID);
        AppUtils.reportTaskStatus(taskType, 4, taskDetail.IDTask);
        recordPlayTask();
        AppLauncher.launchApp(this, taskDetail.CredentialID);
        // The reminder toast with RequestTime seconds is posted 1000 ms after the launch call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastManager.getInstance().show("请深度体验任务" + taskDetail.RequestTime + "秒！", 1);
            }
        }, 1000);

    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    //点击返回按钮时弹出提示框询问是否放弃任务
    @Override
    public void handleBack() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.showDialog(2, new DialogCallback() {
            @Override
            public void onLeftButtonClick() {
                dialog.dismiss();
                discardTask();
            }

            @Override
            public void onRightButtonClick() {
                dialog.dismiss();
            }
        });
        // showGiveUpTask gets true only when the download status is 2; it gets false for any other
        // status and when no detail has been bound.
        if (taskDetail != null) {
            if (DownloadManager.getStatus(taskDetail.UrlDownload) == 2) {
                dialog.showGiveUpTask(true);
            } else {
                dialog.showGiveUpTask(false);
            }
        } else {
            dialog.showGiveUpTask(false);
        }
        dialog.show();
    }


    @Override
    public void onShow() {
        super.onShow();
        if (taskDetail != null) {
            // Coming back while the status is 6 starts installation again without a tap.
            if (DownloadManager.getStatus(taskDetail.UrlDownload) == 6) {
                DownloadManager.install(taskDetail.UrlDownload);
            }
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("tag", "SignTaskInforActivity onRestart()");
        // onRestart runs before onResume, so the monitor record is read here before onResume stops
        // TaskMonitor.
        verifyTaskCompletion(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadManager.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskDetail != null) {
            // Refreshing re-sends the current state through the callbacks, so the button matches
            // any change made while the page was hidden.
            DownloadManager.refresh(taskDetail.UrlDownload);
            openTipView.setVisibility(View.GONE);
            TaskMonitor.getInstance().stop();
        }
    }

    /**
     * synchronized together with taskSettled makes sure the finished dialog is shown only once.
     */
    private synchronized void verifyTaskCompletion(boolean fromInstall) {
        if (taskSettled) return;
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        AppMonitorModel monitorModel = TaskMonitor.getInstance().getTask();
        // With no record nothing is shown; a record not yet finished today only gets a reminder
        // toast, and nothing checks that the record belongs to this page's task.
        if (monitorModel != null) {
            if (monitorModel.todayFinished == 1) {//达成任务需要的要求
                // The record is cleared before the dialog, so a later read finds no record and
                // cannot show the dialog again.
                TaskMonitor.getInstance().clear();
                showResultDialog(monitorModel);
                taskSettled = true;
            } else {
                ToastManager.getInstance().show("任务正在进行中，请点击“签到应用”继续完成！", 1);
            }
        }
    }

    @Override
    public void exitPage() {
        // Every exit removes the notification and the listener, cancels the download and clears
        // the monitor record before the activity is finished; onDestroy removes the listener
        // again.
        TaskMonitor.getInstance().cancelNotification();
        DownloadManager.removeListener(this);
        if (taskDetail != null) {
            DownloadManager.cancel(taskDetail.UrlDownload);
        }

        TaskMonitor.getInstance().clear();
        ActivityUtils.finishActivity(this);
    }

    private void recordPlayTask() {
        int alreadyPlayTime = 0;
        AppMonitorModel taskInfo = TaskMonitor.getInstance().getTask();
        // Play time carries over only for the same task id and type and only when the task was not
        // finished today. Example: an unfinished record for this task with 40 s played starts the
        // new record at 40, while a finished one starts it at 0.
        if (taskInfo != null && taskInfo.appId.equals(taskDetail.IDTask) && taskInfo.taskType == taskType) {
            if (taskInfo.todayFinished == 0) {
                alreadyPlayTime = taskInfo.alreadyPlayTime;
            }
        }
        AppMonitorModel appMonitorModel = new AppMonitorModel();
        appMonitorModel.appId = taskDetail.IDTask;
        appMonitorModel.alreadyPlayTime = alreadyPlayTime;
        appMonitorModel.appName = taskDetail.AppName;
        appMonitorModel.award = taskDetail.Gold;
        appMonitorModel.luckyTip = taskDetail.luckyTip;
        appMonitorModel.taskType = taskType;
        // A new start time is stamped on each launch, while mustPlayTime copies RequestTime from
        // the detail.
        appMonitorModel.taskStartTime = System.currentTimeMillis();
        appMonitorModel.mustPlayTime = taskDetail.RequestTime;
        appMonitorModel.packageName = taskDetail.CredentialID;
        appMonitorModel.todayFinished = 0;
        TaskMonitor.getInstance().start(appMonitorModel);
    }

    private void onPackageInstalled(String packageName) {
        if (taskDetail != null && !TextUtils.isEmpty(taskDetail.CredentialID)) {
            Logger.debug("tag", "packageName===" + packageName + ",data.CredentialID==" + taskDetail.CredentialID);
            // The installed package is compared with the task's CredentialID, so installs of other
            // apps show no tip.
            if (packageName.equals(taskDetail.CredentialID)) {
                taskTip.showTip(this, packageName);
            }
        }
    }

    //展开之前折叠起来的签到记录
    private void expandSignList() {
        expandLayout.setVisibility(View.GONE);
        // Items 0 to signIndex - 2 are inserted at their own index ahead of the rows already
        // shown. Example: signIndex 3 inserts item 0 at position 0 and item 1 at position 1, in
        // front of item 2.
        for (int i = 0; i < signIndex - 1; i++) {
            ViewSignItem viewSignItem = new ViewSignItem(getApplicationContext());
            viewSignItem.setData(taskDetail.SignDetail.get(i), false);
            signListLayout.addView(viewSignItem, i);
        }
    }

    class DownStatusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.downStatus) {
                // Each tap reads the status from DownloadManager; statuses other than 6, 8, 0 and
                // 5 leave the tap with no effect.
                int status = DownloadManager.getStatus(taskDetail.UrlDownload);
                switch (status) {
                    case 6:
                        // Status 6 either shows the install dialog or starts installation, as
                        // onReadyToInstall does.
                        Bitmap holdBitmap = AppUtils.getInstallHoldBitmap();
                        if (holdBitmap != null) {
                            AppUtils.showInstallDialog(SignTaskInforActivity.this, holdBitmap);
                        } else {
                            DownloadManager.install(taskDetail.UrlDownload);
                        }
                        break;
                    case 8:
                        startTrial();
                        break;
                    // Status 0 has no body and falls through to 5, so both start the download.
                    case 0:

                    case 5:
                        DownloadManager.start(taskDetail.UrlDownload);
                        if (downProgressBar.getVisibility() != View.VISIBLE) {
                            downProgressBar.setVisibility(View.VISIBLE);
                        }
                        // The button stays unclickable while downloading until a callback such as
                        // onDownloaded or onReset turns it back on.
                        downStatusView.setClickable(false);
                        // Resource 0 removes the button's background while the download runs.
                        downStatusView.setBackgroundResource(0);
                        break;
                }
            }
        }
    }
}
