/*
 * Shows one app-install task fetched by appId and taskType, drives download and install of the
 * task app, and then lets the user submit screenshots. initContent requests the task detail, and
 * bindTaskDetail stores it in taskDetail, fills the views, registers a DownloadTask and attaches
 * the click handler. The DownloadListener callbacks then switch the download and open buttons
 * through download, install and launch states, and report task progress along the way. Launching
 * the app records a preference flag and starts screenshot monitoring. The open button later checks
 * that flag and the monitor time before moving on to ChoicePicActivity. needsInit creates the
 * handler that initPage passes to TaskTipAnimator, so needsInit must run before initPage.
 */
package com.dorsalio.app.ui.task.high;

import android.app.Activity;
import android.content.Intent;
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

import app.util.AppInfoProvider;
import com.dorsalio.app.ui.helper.AppLauncher;
import app.util.DensityUtils;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.image.ImageApi;
import app.image.listener.ImageListener;
import c.b.a.message.MessageDispatcher;
import c.b.a.message.MessageListener;
import app.util.JsonUtil;
import app.util.Logger;
import app.util.PreferenceStore;

import com.fc.tjlib.apploader.DownloadManager;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.picViewer.PicInfo;
import com.fc.tjlib.picViewer.PicViewer;
import com.google.gson.Gson;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.upload.PicMonitorManager;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.TaskTipAnimator;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives dispatcher messages and download/install callbacks for its own lifetime: it registers
 * in initPage and unregisters in both onDestroy and exitPage.
 */
public class HighTaskInforActivity extends BaseActivity implements MessageListener, DownloadListener {
    private ImageView iconView;
    private TextView nameText;
    private TextView rmbText;
    private TextView taskStepText;
    private TextView downStatusText;
    private TextView openButton;
    private TextView openTipText;
    private ProgressBar downProgressBar;
    private Handler handler;
    /**
     * Null until the detail request succeeds, so every callback that may arrive earlier checks it
     * before use.
     */
    private tagTaskDetailInfo taskDetail;
    private TextView exampleText;
    private ScrollView rootScrollView;
    private RelativeLayout extraTipLayout;
    private TextView extraTipView;
    private PicViewer picViewer;
    TaskTipAnimator taskTip;
    private String taskType;
    private String appId;
    /**
     * Taken from the "autoDown" extra and forced to "0" when the wifiAutoDown preference is off;
     * only "1" triggers an automatic download.
     */
    private String autoDownload;

    /**
     * Cancels any running download of the task app first, then reports the discard to the server.
     */
    private void discardTask() {
        if (taskDetail != null) {
            //取消正在下载的任务
            DownloadManager.cancel(taskDetail.UrlDownload);
        }

        startProgress("/android/appTaskDiscard", 1);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("IDTask", appId);
        paramsMap.put("ForAppTaskType", taskType);

        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDiscard", paramsMap, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                //放弃任务上报接口
                stopProgress("/android/appTaskDiscard");
                TaskNavigator.getInstance().setResult(0, "");
                exitPage();
            }

            @Override
            public void onFailure(ApiResponse resp, HttpRequest request) {
                stopProgress("/android/appTaskDiscard");

                // Code 10 offers a retry of the same request. Code -1 exits the same way a success
                // does. Any other code only clears the progress, and the page stays open.
                if (resp.getCode() == 10) {
                    AppUtils.showRetryDialog(HighTaskInforActivity.this, "/android/appTaskDiscard", 1, request);
                } else if (resp.getCode() == -1) {
                    TaskNavigator.getInstance().setResult(0, "");
                    exitPage();
                }
            }
        });
    }

    /**
     * Runs at most once per activity, because the flag is set to "0" before posting the click.
     */
    private void autoStartDownload() {
        if (TextUtils.isEmpty(autoDownload) || !autoDownload.equals("1")) {
            return;
        }

        autoDownload = "0";
        // A simulated click after 200 ms goes through ClickHandler, so the same status switch
        // decides what the tap does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downStatusText.performClick();
            }
        }, 200);
    }

    //检查监控状态：
    //1. 缓存时间 >= OpenTime
    //2. 前台时间 > OpenTime
    private boolean isPicMonitorPassed() {
        // The cached value is compared with >= but the foreground time with a strict >. Example:
        // with OpenTime 60 and a cached 45, the foreground time decides, and 61 passes while 60
        // fails.
        if (taskDetail == null) {
            return false;
        }

        long cacheTime = PreferenceStore.getInstance().getInt("picmonitor_" + taskDetail.CredentialID, 0);
        if (cacheTime >= taskDetail.OpenTime) {
            return true;
        }

        long foregroundTime = AppUtils.getAppForegroundTime(taskDetail.CredentialID);
        return foregroundTime > taskDetail.OpenTime;
    }

    /**
     * Expects taskDetail to be set; it is only reached from the download button's status-8 branch,
     * which calls confirmAndStart.
     */
    private void startScreenshotTask() {
        taskTip.hideTip(taskDetail.CredentialID);
        // Status 4 is reported before the task app is launched and the delayed monitor start is
        // posted.
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 4, taskDetail.IDTask);

        AppLauncher.launchApp(this, taskDetail.CredentialID);

        //启动截图功能
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastManager.getInstance().show("请按任务要求截图", 1);
                PicMonitorManager.getInstance().startPicTask(taskDetail.IDTask, taskDetail.AppName, taskDetail.CredentialID, getApplicationContext());
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picture viewer; only when none was dismissed does it show the
        // discard dialog, which handleBack builds.
        if (picViewer != null && picViewer.dismiss()) {
            return;
        }

        // handleBack here shows the give-up confirmation.
        handleBack();
    }

    @Override
    public void onShow() {
        super.onShow();
        // When the download is in status 6 as the page comes back to the front, installation is
        // triggered again.
        if (taskDetail != null && 6 == DownloadManager.getStatus(taskDetail.UrlDownload)) {
            DownloadManager.install(taskDetail.UrlDownload);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used to open ChoicePicActivity, so a successful submission
        // there closes this page as well.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            exitPage();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("tag", "aty onResume");
        // Returning here, for example from the launched task app, refreshes the download state,
        // hides the open tip and stops the screenshot monitor started by startScreenshotTask.
        if (taskDetail != null) {
            DownloadManager.refresh(taskDetail.UrlDownload);
            openTipText.setVisibility(View.GONE);
            PicMonitorManager.getInstance().stop();
        }
    }

    @Override
    public void onAppRemoved(DownloadTask task) {
        taskTip.hideTip(task.getPackageName());
    }

    @Override
    public void onInstalling(DownloadTask task) {
        // While installing, both buttons are disabled so no second install or open can start.
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusText.setText("安装中");
        downStatusText.setClickable(false);
        downStatusText.setBackgroundResource(R.drawable.selector_shape_red);

        updateOpenButton(false);
    }

    @Override
    public void onInstallStart(DownloadTask task) {

    }

    @Override
    public void onInstallCancel(DownloadTask task) {

    }

    @Override
    public void onReadyToInstall(DownloadTask task) {
        // With a hold bitmap available, the user sees the install dialog instead of a direct
        // install; the status-6 click branch follows the same rule.
        Bitmap bitmap = AppUtils.getInstallHoldBitmap();
        if (bitmap != null) {
            AppUtils.showInstallDialog(this, bitmap);
        } else {
            DownloadManager.install(task.getUrl());
        }
    }

    @Override
    public void onInstallFailed(DownloadTask task) {

    }

    public void confirmAndStart() {
        // The flag is written after launching, and it is what later allows onAppReady and the open
        // button to enable submission.
        startScreenshotTask();
        // The key is the concatenation of task id, package name and IDJT, so it is kept per task
        // and app. Example: "12", "com.example.app" and "3" give "12com.example.app3".
        PreferenceStore.getInstance().putBoolean(taskDetail.IDTask + taskDetail.CredentialID + taskDetail.IDJT, true);
    }

    @Override
    public void onAppReady(DownloadTask task) {
        // The download button now serves to launch the app; the open button is enabled only if
        // that app was launched before for this task.
        openTipText.setVisibility(View.VISIBLE);
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusText.setText("打开应用");

        updateDownButton(true);
        if (taskDetail != null && PreferenceStore.getInstance().getBoolean(taskDetail.IDTask + taskDetail.CredentialID + taskDetail.IDJT, false)) {
            updateOpenButton(true);
        } else {
            updateOpenButton(false);
        }
    }

    @Override
    public void onDownloaded(DownloadTask task) {
        // Status 2 is reported when the download finishes, and the button then offers
        // installation.
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 2, task.getTaskId());

        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusText.setText("安装");

        updateDownButton(true);
        updateOpenButton(false);
    }

    @Override
    public void onDownloadPaused(DownloadTask task) {
    }

    @Override
    public void onReset(DownloadTask task) {
        // A reset puts the download button back to its initial state, as bindTaskDetail sets it.
        downStatusText.setText("下载");
        downProgressBar.setVisibility(View.INVISIBLE);

        updateDownButton(true);
        updateOpenButton(false);
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 1, task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long total, long current) {
        // The bar gets the percentage from AppUtils.calculatePercent, while the label shows the
        // progress text formatted from the same current and total.
        int progress = AppUtils.calculatePercent(current, total);
        downStatusText.setText(AppUtils.formatDownloadProgress(current, total));
        downProgressBar.setProgress(progress);
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        AppUtils.handleDownloadError(this, task, error);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        // Status 3 is reported on install, and the view scrolls to the buttons only when the
        // installed package is this task's app.
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 3, task.getTaskId());
        scrollToCredential(task.getPackageName());
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    protected boolean needsInit() {
        // Returns false when there is no intent or when appId or taskType is empty; the handler
        // exists only when it returns true.
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            taskType = getIntent().getStringExtra("taskType");
            autoDownload = getIntent().getStringExtra("autoDown");
            if (!PreferenceStore.getInstance().getBoolean("wifiAutoDown", true)) {
                autoDownload = "0";
            }

            // The page opens only when both appId and taskType are given (the task notification's
            // tap gives only appId).
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taskType)) {
                return false;
            } else {
                handler = new Handler();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_hightask_openapp);

        MessageDispatcher.getInstance().addListener(this);
        DownloadManager.addListener(this);
        //标题
        ViewTitle viewTitle = findViewById(R.id.title);
        viewTitle.setup(this, "放弃", "应用任务详情");
        rootScrollView = findViewById(R.id.rootContainer);
        // Kept invisible until bindTaskDetail has task data to show.
        rootScrollView.setVisibility(View.INVISIBLE);

        extraTipLayout = findViewById(R.id.paRL);
        extraTipView = findViewById(R.id.signAward);
        iconView = findViewById(R.id.icon);
        nameText = findViewById(R.id.name);
        rmbText = findViewById(R.id.rmb);
        taskStepText = findViewById(R.id.taskStep);
        downStatusText = findViewById(R.id.downStatus); //下载
        openButton = findViewById(R.id.open);
        openTipText = findViewById(R.id.openTip);
        openTipText.setVisibility(View.GONE);
        downProgressBar = findViewById(R.id.downProgress);
        exampleText = findViewById(R.id.example);

        LinearLayout container = findViewById(R.id.containerLL);
        // Screens 480 pixels wide or narrower get 25 dp side padding and 10 dp bottom padding on
        // the content container.
        if (GlobalState.screenWidth <= 480) {
            int padding = DensityUtils.dp2px(25f);
            int bottomPadding = DensityUtils.dp2px(10f);
            container.setPadding(padding, 0, padding, bottomPadding);
        }

        taskTip = new TaskTipAnimator(3, getApplicationContext(), handler, downStatusText, openTipText);
    }

    @Override
    public void handleBack() {
        final DialogHelper dialog = new DialogHelper(this);
        // Dialog type 2: the left button discards the task through discardTask, and the right one
        // only closes the dialog.
        dialog.showDialog(2, new DialogCallback() {
            @Override
            public void onLeftButtonClick() { //放弃
                dialog.dismiss();
                discardTask();
            }

            @Override
            public void onRightButtonClick() { //继续任务
                dialog.dismiss();
            }
        });

        // The dialog variant depends on progress: credential already bound, its download in
        // status 2, or neither.
        if (taskDetail != null) {
            // showDropTask receives true in its first flag when the task app's package is
            // installed, and true in its second when the download is in status 2; otherwise both
            // are false.
            if (AppInfoProvider.isAppInstalled(taskDetail.CredentialID)) {
                dialog.showDropTask(true, false);
            } else if (2 == DownloadManager.getStatus(taskDetail.UrlDownload)) {
                dialog.showDropTask(false, true);
            } else {
                dialog.showDropTask(false, false);
            }
        } else {
            dialog.showDropTask(false, false);
        }

        dialog.show();
    }

    @Override
    public void exitPage() {
        // Besides unregistering, the exit stops screenshot monitoring, removes its notification
        // and cancels the task app's download before finishing.
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
        PicMonitorManager.getInstance().stop();
        PicMonitorManager.getInstance().cancelNotification();


        if (taskDetail != null) {
            DownloadManager.cancel(taskDetail.UrlDownload);
        }

        ActivityUtils.finishActivity(this);
    }

    @Override
    protected void initContent() {
        // Without an appId there is nothing to load, so the page finishes at once.
        if (TextUtils.isEmpty(appId)) {
            ActivityUtils.finishActivity(this);
            return;
        }

        startProgress("/android/appTaskDetail", 1);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("IDTask", appId);
        paramsMap.put("ForAppTaskType", taskType);

        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDetail", paramsMap, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                hideProgress();
                tagTaskDetailInfo taskInfo = JsonUtil.fromJson(data, tagTaskDetailInfo.class);
                // When parsing yields nothing, only a toast is shown, and the content stays
                // invisible.
                if (taskInfo == null) {
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
                } else {
                    bindTaskDetail(taskInfo);
                }
            }

            @Override
            public void onFailure(ApiResponse resp, HttpRequest request) {
                hideProgress();
                // As in discardTask, code 10 offers a retry; every other failure shows the data
                // error toast.
                if (resp.getCode() == 10) {
                    AppUtils.showRetryDialog(HighTaskInforActivity.this, "/android/appTaskDetail", 1, request);
                } else {
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
                }
            }
        });
    }

    private void bindTaskDetail(tagTaskDetailInfo taskDetailInfo) {
        // Screenshot monitoring is told about the task before anything else, and the time limit,
        // screenshot directories and device-list result are stored in GlobalState for use
        // elsewhere.
        PicMonitorManager.getInstance().notifyTask(taskDetailInfo.IDTask, taskDetailInfo.AppName);

        this.taskDetail = taskDetailInfo;
        GlobalState.screenshotTimeLimit = taskDetail.TimeLimit;

        GlobalState.screenshotDirs = taskDetail.ScreenshotsDir;
        GlobalState.isListedDevice = isDeviceSupported(taskDetail.limitList);

        rootScrollView.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(taskDetail.extraTaskTip)) {
            extraTipView.setText(Html.fromHtml(taskDetail.extraTaskTip));
        } else {
            extraTipLayout.setVisibility(View.GONE);
        }

        // load icon
        ImageApi.loadImage(taskDetail.Logo, iconView, new ImageListener() {
            @Override
            public void onLoaded(String uri, View view, Bitmap bitmap) {
                iconView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed(String uri, View view, String reason) {
            }
        });

        nameText.setText(String.format(getResources().getString(R.string.pictask_taskname), taskDetail.Title));
        rmbText.setText(taskDetail.Gold);
        taskStepText.setText(Html.fromHtml(taskDetail.Content));

        // Click listeners are attached only here, so the buttons do nothing until the detail has
        // loaded.
        ClickHandler clickHandler = new ClickHandler();
        openButton.setOnClickListener(clickHandler);
        downStatusText.setOnClickListener(clickHandler);
        exampleText.setOnClickListener(clickHandler);

        List<tagPic> picList = taskDetail.DemoPicList;
        // The example link is hidden when there are no demo pictures, which also keeps
        // ClickHandler from building an empty viewer.
        if (picList == null || picList.size() < 1) {
            exampleText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(taskDetail.NoticeMsg)) {
            showNotice(taskDetail.NoticeMsg);
        }

        taskTip.setTaskTag(taskDetail.CredentialID);

        downStatusText.setText("下载");
        updateDownButton(true);
        updateOpenButton(false);

        // The task is registered with auto-install and refreshed before its status is read, so the
        // read reflects any existing download.
        DownloadTask task = new DownloadTask(taskDetail.UrlDownload);
        task.setTaskId(taskDetail.IDTask);
        task.setPackageName(taskDetail.CredentialID);
        task.setAutoInstall(true);
        DownloadManager.addTask(task);
        DownloadManager.refresh(taskDetail.UrlDownload);

        int status = DownloadManager.getStatus(taskDetail.UrlDownload);
        // Only statuses 0 and 5, the same ones the click handler starts a download from, trigger
        // the automatic download.
        if (status == 0 || status == 5) {
            autoStartDownload();
        }
    }

    /**
     * Enabled means the red selector and clickable; disabled means the gray shape and not
     * clickable. updateDownButton applies the same rule to the download button.
     */
    private void updateOpenButton(boolean available) {
        if (available) {
            openButton.setBackgroundResource(R.drawable.selector_shape_red);
            openButton.setClickable(true);
        } else {
            openButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            openButton.setClickable(false);
        }
    }

    private void updateDownButton(boolean available) {
        if (available) {
            downStatusText.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusText.setClickable(true);
        } else {
            downStatusText.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusText.setClickable(false);
        }
    }

    /**
     * Scrolls to the bottom of the content when it is taller than the scroll view. Example:
     * content 1800 and view 1200 give scrollTo(0, 600). The tip is shown even when no scroll is
     * needed.
     */
    private void scrollToCredential(String credentialId) {
        if (taskDetail != null) {
            if (credentialId.equals(taskDetail.CredentialID)) {
                View root = findViewById(R.id.ll);
                int contentHeight = root.getHeight();
                int scrollViewHeight = rootScrollView.getHeight();
                if (contentHeight > scrollViewHeight) {
                    rootScrollView.scrollTo(0, contentHeight - scrollViewHeight);
                }
                taskTip.showTip(this, credentialId);
            }
        }
    }

    private void showNotice(String notice) {
        final DialogHelper noticeDialog = new DialogHelper(this);
        // Dialog type 1 with the notice text; both the back key and its button just close it.
        noticeDialog.showDialog(1, new DialogCallback() {
            @Override
            public void onBackKey() {
                noticeDialog.dismiss();
            }

            @Override
            public void onButtonClick() {
                noticeDialog.dismiss();
            }
        });

        noticeDialog.showRefusePicTip(notice);
        noticeDialog.show();
    }

    class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.downStatus) {
                // Statuses other than 0, 5, 6 and 8 leave a tap with no effect.
                int status = DownloadManager.getStatus(taskDetail.UrlDownload);
                switch (status) {
                    case 0:
                    case 5:
                        DownloadManager.start(taskDetail.UrlDownload);
                        if (downProgressBar.getVisibility() != View.VISIBLE) {
                            downProgressBar.setVisibility(View.VISIBLE);
                        }
                        // Once a download starts, the button is disabled and its background
                        // removed so the progress bar shows through; later callbacks enable it
                        // again.
                        downStatusText.setClickable(false);
                        downStatusText.setBackgroundResource(0);
                        break;
                    case 8:
                        confirmAndStart();
                        break;
                    case 6:
                        Bitmap bitmap = AppUtils.getInstallHoldBitmap();
                        if (bitmap != null) {
                            AppUtils.showInstallDialog(HighTaskInforActivity.this, bitmap);
                        } else {
                            DownloadManager.install(taskDetail.UrlDownload);
                        }
                        break;
                }
            } else if (v.getId() == R.id.open) {
                // Fast repeated taps are dropped before any checks run.
                if (AppUtils.isRepeatClick()) {
                    return;
                }

                if (taskDetail != null) {
                    // Submission requires status 8 and the launch flag written by confirmAndStart;
                    // otherwise the user is told to download, install and do the task first.
                    if (8 == DownloadManager.getStatus(taskDetail.UrlDownload) &&
                            PreferenceStore.getInstance().getBoolean(taskDetail.IDTask + taskDetail.CredentialID + taskDetail.IDJT, false)) {
                        if (isPicMonitorPassed()) {
                            // The model is sent as JSON in the "data" extra, with from set to 2
                            // and JTNum to 1, and request code 1 so onActivityResult can close
                            // this page.
                            tagChoicePicModel model = new tagChoicePicModel();
                            model.from = 2;
                            model.IDTask = taskDetail.IDTask;
                            model.IDJT = taskDetail.IDJT;
                            model.SubmitTip = taskDetail.SubmitTip;
                            model.JTNum = 1;
                            model.DemoPicList = taskDetail.DemoPicList;

                            Gson gson = new Gson();
                            String json = gson.toJson(model);
                            Bundle bundle = new Bundle();
                            bundle.putString("data", json);
                            ActivityUtils.startActivity(HighTaskInforActivity.this, ChoicePicActivity.class, 1, bundle);
                        } else {
                            // When the monitor check fails, the server-supplied Toast text from
                            // the task detail is shown.
                            ToastManager.getInstance().show(taskDetail.Toast, 0);
                        }
                    } else {
                        ToastManager.getInstance().show("请先下载安装，且按要求完成任务！", 0);
                    }
                }
            } else if (v.getId() == R.id.example) {
                // The viewer is built once from the demo pictures, opened at index 0; later taps
                // reopen the same viewer at 0.
                if (picViewer == null) {
                    List<PicInfo> picList = new ArrayList<>();
                    int itemCount = taskDetail.DemoPicList.size();
                    for (int j = 0; j < itemCount; j++) {
                        tagPic info = taskDetail.DemoPicList.get(j);
                        PicInfo picInfo = new PicInfo();
                        picInfo.url = info.Src;
                        picInfo.height = info.High;
                        picInfo.width = info.Width;
                        picList.add(picInfo);
                    }
                    picViewer = new PicViewer(HighTaskInforActivity.this, picList, 0, GlobalState.screenWidth, GlobalState.screenHeight);
                } else {
                    picViewer.showAt(0);
                }
            }
        }
    }

}
