/*
 * Runs a paid app-review task page. The user copies a review text, downloads and installs a target
 * app, opens it, and then submits screenshots. needsInit reads the task id and type from the
 * intent, and initPage binds the views and registers the page for download and message callbacks.
 * initContent then fetches the task detail, and bindTaskDetail uses it to build the download task
 * and set the arrows and buttons. Download callbacks move the start button through progress,
 * install and launch, and a matching message unlocks the screenshot picker, whose successful
 * result closes the page.
 */
package com.dorsalio.app.ui.task.high;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorsalio.app.ui.helper.AppLauncher;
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

import com.fc.tjlib.apploader.DownloadManager;
import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.picViewer.PicInfo;
import com.fc.tjlib.picViewer.PicViewer;
import com.google.gson.Gson;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.dotask.TaskMonitor;
import com.dorsalio.app.model.AppMonitorModel;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;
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
 * 高价任务-应用评论-截图模式
 */
public class PlatformCommentJTAty extends BaseActivity implements MessageListener, DownloadListener {
    /**
     * Listens on the four views wired up in bindTaskDetail, so every branch can rely on taskDetail
     * already being set when a click arrives.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Copying the review hides the first arrow and enables the start button. The second
            // arrow appears only while the task is not marked completed, because in the completed
            // layout the third arrow is the active guide.
            if (v.getId() == R.id.copyComments) {
                arrowView1.clearAnimation();
                arrowView1.setVisibility(View.GONE);
                AppUtils.copyToClipboard(taskDetail.GoodContent, "复制评论成功，点击【开始任务】");
                setStartButtonState(true);
                if (!taskCompleted) {
                    arrowView2.setVisibility(View.VISIBLE);
                    arrowView2.startAnimation(taskAnimation);
                }
            } else if (v.getId() == R.id.taskStart) {
                // The flag is set before the download starts because onProgress, onDownloadPaused
                // and onRestart check it to decide whether to change the button text.
                taskStarted = true;
                handleTaskStart();
            } else if (v.getId() == R.id.choicePic) {
                // isRepeatClick keeps a quick double tap from opening the picker twice.
                if (!AppUtils.isRepeatClick()) {
                    tagChoicePicModel model = new tagChoicePicModel();
                    model.from = 4;
                    model.IDTask = taskDetail.IDTask;
                    model.IDJT = taskDetail.IDJT;
                    model.SubmitTip = taskDetail.SubmitTip;
                    model.JTNum = taskDetail.JTNum;
                    model.DemoPicList = taskDetail.DemoPicList;
                    model.OtherInfo = taskDetail.OtherInfo;
                    // The picker gets the task fields as one JSON string under "data" and is
                    // started with request code 1, which onActivityResult matches to close this
                    // page.
                    String data = new Gson().toJson(model);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data);
                    ActivityUtils.startActivityForResult(PlatformCommentJTAty.this, ChoicePicActivity.class, 1, bundle);
                }
            } else if (v.getId() == R.id.example) {
                // The viewer is built on the first tap from demoPicList, which bindTaskDetail
                // fills. Later taps reuse it and reopen at index 0.
                if (picViewer == null) {
                    picViewer = new PicViewer(PlatformCommentJTAty.this, demoPicList, 0, GlobalState.screenWidth, GlobalState.screenHeight);
                } else {
                    picViewer.showAt(0);
                }
            }
        }
    }

    /**
     * Read from the "appId" extra and sent as IDTask in both the detail and the discard requests.
     */
    private String taskId;
    /**
     * Parsed from the "taskType" extra. It is sent as ForAppTaskType, compared with message values
     * in onMessage, and stored in the monitor model.
     */
    private int taskType;
    /**
     * Created in needsInit; launchTargetApp uses it to post a toast with a delay.
     */
    private Handler handler;
    private ScrollView scrollContainer;
    private ImageView iconView;
    private TextView nameView;
    private TextView rmbView;
    private TextView taskTipView;
    private ImageView dividerLine;
    private TextView taskStepView;
    private TextView exampleView;
    private TextView copyCommentsView;
    private TextView taskStartButton;
    private TextView choicePicButton;
    private ImageView arrowView1;
    private ImageView arrowView2;
    private ImageView arrowView3;
    /**
     * One animation instance is shared by all three arrows, which show one at a time.
     */
    private TranslateAnimation taskAnimation;
    private ProgressBar downloadProgress;

    /**
     * Stays null until the detail request succeeds; the lifecycle callbacks check it before
     * touching the download entry.
     */
    private tagTaskDetailInfo taskDetail;
    private PicViewer picViewer;
    private List<PicInfo> demoPicList;
    /**
     * Set by showCompletedState, or in bindTaskDetail when the monitor reports today finished. It
     * stops a copy click from bringing back the second arrow.
     */
    private boolean taskCompleted;
    private boolean taskStarted;
    /**
     * Makes message 22222 start the foreground service only once. bindTaskDetail starts the
     * service without setting this flag.
     */
    private boolean frontServiceStarted;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful screenshot submission with request code 1 leaves the page.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            exitPage();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The picture viewer gets the back press first; the discard dialog appears only when
        // dismiss returns false.
        if (picViewer != null) {
            if (picViewer.dismiss()) {
                return;
            }
        }
        handleBack();
    }

    @Override
    public void handleBack() {
        DialogHelper dialog = new DialogHelper(this);
        // The left button discards the task on the server and leaves; the right button only closes
        // the dialog.
        dialog.showDialog(2, new DialogCallback() {
            @Override
            public void onRightButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onLeftButtonClick() {
                dialog.dismiss();
                discardTask();
            }
        });
        dialog.showDropTask(false, false);
        dialog.show();
    }

    @Override
    public void exitPage() {
        // Listeners are removed before finishing so callbacks stop reaching this page. The task's
        // download is cancelled and the monitor cleared, which ends tracking for this task.
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
        if (taskDetail != null) {
            DownloadManager.cancel(taskDetail.MarketInfo.DownloadUrl);
        }
        TaskMonitor.getInstance().clear();
        ActivityUtils.finishActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal is repeated here because the page can be destroyed without going through
        // exitPage.
        AppUtils.stopFrontService(this);
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after the task was started, the button is relabelled "继续任务" and made
        // clickable again, and the download entry for the task URL is refreshed.
        if (taskStarted) {
            taskStartButton.setText("继续任务");
            taskStartButton.setClickable(true);
            if (taskDetail != null && taskDetail.MarketInfo != null) {
                DownloadManager.refresh(taskDetail.MarketInfo.DownloadUrl);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskDetail != null) {
            // Each return to the foreground with a loaded task stops the monitor; saveMonitorModel
            // starts it again on the next launch of the target app.
            TaskMonitor.getInstance().stop();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Status 6 is the same value that handleTaskStart sends to install, so showing the page
        // again retries the install for a finished download.
        if (taskDetail != null && DownloadManager.getStatus(taskDetail.MarketInfo.DownloadUrl) == 6) {
            DownloadManager.install(taskDetail.MarketInfo.DownloadUrl);
        }
    }

    @Override
    public void onDownloadStart(DownloadTask downloadTask) {
        // The report codes 1 to 4 are sent in order along this flow: download start, download end,
        // matching install, app launch.
        if (taskStarted) {
            setStartButtonState(true);
        }
        AppUtils.reportTaskStatus(taskType, 1, downloadTask.getTaskId());
    }

    @Override
    public void onTaskDeleted(DownloadTask downloadTask) {

    }

    @Override
    public void onReset(DownloadTask downloadTask) {
        // After a reset, the bar is hidden and the start button is usable again, so the user can
        // restart the download.
        downloadProgress.setVisibility(View.INVISIBLE);
        setStartButtonState(true);
    }

    @Override
    public void onProgress(DownloadTask downloadTask, long total, long current) {
        // The button is locked while bytes arrive. The text readout appears only after the user
        // started the task, but the bar is updated either way.
        taskStartButton.setClickable(false);
        // Percent is derived from the second count against the first, e.g. total = 2000 and
        // current = 500 gives 25 on the bar.
        int percent = AppUtils.calculatePercent(current, total);
        if (taskStarted) {
            taskStartButton.setText(AppUtils.formatDownloadProgress(current, total));
        }
        downloadProgress.setProgress(percent);
    }

    @Override
    public void onInstalling(DownloadTask downloadTask) {
        // handleTaskStart cleared the button background to 0, so the red background is restored
        // here along with the label.
        downloadProgress.setVisibility(View.INVISIBLE);
        taskStartButton.setText("安装中");
        taskStartButton.setBackgroundResource(R.drawable.selector_shape_red);
        taskStartButton.setClickable(false);
    }

    @Override
    public void onDownloaded(DownloadTask downloadTask) {
        // Once the download ends, the bar is hidden and the button unlocked. Installation itself
        // is handled by the auto-install set in bindTaskDetail and by onReadyToInstall.
        downloadProgress.setVisibility(View.INVISIBLE);
        setStartButtonState(true);
        AppUtils.reportTaskStatus(taskType, 2, downloadTask.getTaskId());
    }

    @Override
    public void onAppRemoved(DownloadTask downloadTask) {

    }

    @Override
    public void onDownloadPaused(DownloadTask downloadTask) {
        // The text and bar change only if the user started the task; the button is unlocked in
        // every case.
        if (taskStarted) {
            taskStartButton.setText("继续任务");
            downloadProgress.setVisibility(View.INVISIBLE);
        }
        setStartButtonState(true);
    }

    @Override
    public void onError(DownloadTask downloadTask, DownloadError error) {
        AppUtils.handleDownloadError(this, downloadTask, error);
    }

    @Override
    public void onDownloadWaiting(DownloadTask downloadTask) {

    }

    @Override
    public void onAppReady(DownloadTask downloadTask) {

    }

    @Override
    public void onInstalled(DownloadTask downloadTask, String packageName) {
        // Any package install arrives here; onPackageInstalled drops the ones that don't match the
        // task's package.
        onPackageInstalled(packageName);
    }

    @Override
    public void onReadyToInstall(DownloadTask downloadTask) {
        // If a hold bitmap is available, a dialog is shown instead of installing at once.
        // handleTaskStart uses the same branch for status 6.
        Bitmap holdBitmap = AppUtils.getInstallHoldBitmap();
        if (holdBitmap != null) {
            AppUtils.showInstallDialog(this, holdBitmap);
        } else {
            DownloadManager.install(downloadTask.getUrl());
        }
    }

    @Override
    public void onInstallCancel(DownloadTask downloadTask) {

    }

    @Override
    public void onInstallFailed(DownloadTask downloadTask) {

    }

    @Override
    public void onMessage(int messageId, int value, int extra, Object data) {
        // A message with id 2 unlocks the screenshot step only when its value equals this page's
        // taskType. Id 22222 starts the foreground service once, and only if an app name is known.
        if (messageId == 2) {
            if (value == taskType) {
                showCompletedState();
            }
        } else if (messageId == 22222) {
            if (frontServiceStarted) return;
            if (taskDetail != null && !TextUtils.isEmpty(taskDetail.AppName)) {
                frontServiceStarted = true;
                AppUtils.startFrontService(this, 1, taskDetail.AppName);
            }
        }
    }

    /**
     * 放弃任务
     */
    private void discardTask() {
        //先取消下载
        if (taskDetail != null) {
            DownloadManager.cancel(taskDetail.MarketInfo.DownloadUrl);
        }
        Map<String, String> params = null;
        // The progress indicator is keyed by the endpoint path, and the same key stops it in both
        // callbacks.
        startProgress("/android/appTaskDiscard", 1);
        params = new HashMap<>();
        params.put("IDTask", taskId);
        params.put("ForAppTaskType", taskType + "");
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDiscard", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                stopProgress("/android/appTaskDiscard");
                // On success, the navigator result is set to 0 with empty text before the page
                // exits.
                TaskNavigator.getInstance().setResult(0, "");
                exitPage();
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                stopProgress("/android/appTaskDiscard");
                // Code 10 offers a retry with the same request, and -1 leaves the page just like
                // success. Any other code only hides the progress and keeps the user on the page.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(PlatformCommentJTAty.this, "/android/appTaskDiscard", 1, request);
                } else if (response.getCode() == -1) {
                    TaskNavigator.getInstance().setResult(0, "");
                    exitPage();
                }
            }
        });
    }

    /**
     * 显示审核完成状态
     */
    private synchronized void showCompletedState() {
        // taskCompleted is set first so a later copy click won't show the second arrow. Then the
        // guide moves to the third arrow and the picker button becomes red and clickable.
        taskCompleted = true;
        arrowView1.clearAnimation();
        arrowView1.setVisibility(View.GONE);
        arrowView2.clearAnimation();
        arrowView2.setVisibility(View.INVISIBLE);
        arrowView3.setVisibility(View.VISIBLE);
        arrowView3.startAnimation(taskAnimation);
        choicePicButton.setBackgroundResource(R.drawable.selector_shape_red);
        choicePicButton.setClickable(true);
    }

    /**
     * 今日是否已完成任务
     */
    private boolean isTodayFinished() {
        // Returns true only when a monitor model exists and its todayFinished is 1.
        // saveMonitorModel on this page always writes 0.
        AppMonitorModel model = TaskMonitor.getInstance().getTask();
        if (model != null) {
            if (model.todayFinished == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean needsInit() {
        // Both extras must be non-empty, otherwise false is returned and no handler is created.
        if (getIntent() != null) {
            taskId = getIntent().getStringExtra("appId");
            String taskTypeStr = getIntent().getStringExtra("taskType");
            if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(taskTypeStr)) {
                return false;
            }
            // The extra must be numeric text, because Integer.valueOf throws NumberFormatException
            // otherwise.
            taskType = Integer.valueOf(taskTypeStr);
            handler = new Handler();
            return true;
        }
        return false;
    }

    @Override
    protected void initContent() {
        // The page content stays invisible until bindTaskDetail runs. A failed parse shows a
        // toast, code 10 offers a retry, and any other failure only hides the progress.
        startProgress("/android/appTaskDetail", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", taskId);
        params.put("ForAppTaskType", taskType + "");
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDetail", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                hideProgress();
                tagTaskDetailInfo info = JsonUtil.fromJson(jsonObject, tagTaskDetailInfo.class);
                if (info != null) {
                    bindTaskDetail(info);
                } else {
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                hideProgress();
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(PlatformCommentJTAty.this, "/android/appTaskDetail", 1, request);
                }
            }
        });
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_platform_commentjt);
        // Registration happens before the detail request, so callbacks may arrive while taskDetail
        // is still null.
        MessageDispatcher.getInstance().addListener(this);
        DownloadManager.addListener(this);
        ViewTitle titleView = findViewById(R.id.title);
        titleView.setup(this, "放弃", "应用任务详情");
        scrollContainer = findViewById(R.id.rootContainer);
        // The content is hidden until bindTaskDetail shows it with real task data.
        scrollContainer.setVisibility(View.INVISIBLE);
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        rmbView = findViewById(R.id.rmb);
        taskTipView = findViewById(R.id.taskTip);
        dividerLine = findViewById(R.id.line);
        taskStepView = findViewById(R.id.taskStep);
        exampleView = findViewById(R.id.example);
        copyCommentsView = findViewById(R.id.copyComments);
        taskStartButton = findViewById(R.id.taskStart);
        choicePicButton = findViewById(R.id.choicePic);
        arrowView1 = findViewById(R.id.arrow1);
        arrowView2 = findViewById(R.id.arrow2);
        arrowView3 = findViewById(R.id.arrow3);
        downloadProgress = findViewById(R.id.downProgress);
        // The animation is loaded once here and started on whichever arrow is current.
        taskAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateh);
    }

    /**
     * 设置开始任务按钮状态
     */
    private void setStartButtonState(boolean enable) {
        // Enabled means a red background and clickable; disabled means a gray background and not
        // clickable.
        if (enable) {
            taskStartButton.setBackgroundResource(R.drawable.selector_shape_red);
            taskStartButton.setClickable(true);
        } else {
            taskStartButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            taskStartButton.setClickable(false);
        }
    }

    
    /**
     * Fills the views from the task detail, registers the download task, and picks one of four
     * arrow and button layouts. Every later click and callback depends on the taskDetail set here.
     */
    private void bindTaskDetail(tagTaskDetailInfo taskDetailInfo) {
        TaskMonitor.getInstance().init();
        this.taskDetail = taskDetailInfo;

        //悬浮窗服务
        if (!TextUtils.isEmpty(taskDetail.AppName)) {
            // The foreground service starts here whenever an app name exists, while
            // frontServiceStarted stays false.
            AppUtils.startFrontService(this, 1, taskDetail.AppName);
        }

        scrollContainer.setVisibility(View.VISIBLE);
        ImageApi.loadImage(taskDetail.Logo, iconView, new ImageListener() {
            @Override
            public void onFailed(String imageUri, View view, String msg) {
            }

            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                iconView.setImageBitmap(loadedImage);
            }
        });
        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskDetail.Title));
        rmbView.setText(taskDetail.Gold);
        if (!TextUtils.isEmpty(taskDetail.Tips)) {
            taskTipView.setText(taskDetail.Tips);
        } else {
            taskTipView.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        }

        taskStepView.setText(Html.fromHtml(taskDetail.Content));
        demoPicList = new ArrayList<>();
        boolean hasPic = false;
        // A demo picture is kept only if it has a source and a positive height and width. For
        // example, three entries where one has Width 0 give two PicInfo entries and show the
        // example link.
        if (taskDetail.DemoPicList != null && taskDetail.DemoPicList.size() > 0) {
            for (int i = 0, size = taskDetail.DemoPicList.size(); i < size; i++) {
                tagPic pic = taskDetail.DemoPicList.get(i);
                if (pic != null) {
                    if (!TextUtils.isEmpty(pic.Src) && pic.High > 0 && pic.Width > 0) {
                        hasPic = true;
                        PicInfo info = new PicInfo();
                        info.url = pic.Src;
                        info.height = pic.High;
                        info.width = pic.Width;
                        demoPicList.add(info);
                    }
                }
            }
        }
        if (hasPic) {
            exampleView.setVisibility(View.VISIBLE);
        } else {
            exampleView.setVisibility(View.GONE);
        }

        copyCommentsView.setText("复制评论");
        taskStartButton.setText("开始任务");
        downloadProgress.setProgress(0);
        downloadProgress.setVisibility(View.INVISIBLE);

        //下载管理
        DownloadTask downloadTask = new DownloadTask(taskDetail.MarketInfo.DownloadUrl);
        downloadTask.setPackageName(taskDetail.MarketInfo.PackageName);
        downloadTask.setTargetPackage(taskDetail.CredentialID);
        downloadTask.setTaskId(taskDetail.IDTask);
        downloadTask.setAutoInstall(true);
        DownloadManager.addTask(downloadTask);

        ButtonClickListener listener = new ButtonClickListener();
        exampleView.setOnClickListener(listener);
        copyCommentsView.setOnClickListener(listener);
        taskStartButton.setOnClickListener(listener);
        choicePicButton.setOnClickListener(listener);

        // The time limit, screenshot directories and device-support flag are copied into
        // GlobalState for the screenshot flow.
        GlobalState.screenshotTimeLimit = taskDetail.TimeLimit;
        if (!TextUtils.isEmpty(taskDetail.NoticeMsg)) {
            showNoticeDialog(taskDetail.NoticeMsg);
        }
        GlobalState.screenshotDirs = taskDetail.ScreenshotsDir;
        GlobalState.isListedDevice = isDeviceSupported(taskDetail.limitList);

        //根据当前已完成的情况显示审核进行下一步
        if (isTodayFinished()) taskCompleted = true;
        // With no review text, the copy step is skipped: the start button is enabled and either
        // the third arrow (completed) or the second arrow (not completed) is shown. With review
        // text, a completed task jumps to the third arrow. Otherwise the first arrow animates and
        // start stays disabled until the review is copied.
        if (TextUtils.isEmpty(taskDetail.GoodContent)) {
            copyCommentsView.setVisibility(View.GONE);
            arrowView1.setVisibility(View.GONE);
            setStartButtonState(true);
            if (taskCompleted) {
                arrowView2.setVisibility(View.INVISIBLE);
                arrowView3.setVisibility(View.VISIBLE);
                arrowView3.startAnimation(taskAnimation);
                choicePicButton.setBackgroundResource(R.drawable.selector_shape_red);
                choicePicButton.setClickable(true);
            } else {
                arrowView2.setVisibility(View.VISIBLE);
                arrowView2.startAnimation(taskAnimation);
                arrowView3.setVisibility(View.INVISIBLE);
                choicePicButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
                choicePicButton.setClickable(false);
            }
        } else {
            if (taskCompleted) {
                //任务已完成
                arrowView1.setVisibility(View.INVISIBLE);
                arrowView2.setVisibility(View.INVISIBLE);
                setStartButtonState(true);
                arrowView3.setVisibility(View.VISIBLE);
                arrowView3.startAnimation(taskAnimation);
                choicePicButton.setBackgroundResource(R.drawable.selector_shape_red);
                choicePicButton.setClickable(true);
            } else {
                arrowView1.startAnimation(taskAnimation);
                setStartButtonState(false);
                arrowView2.setVisibility(View.INVISIBLE);
                arrowView3.setVisibility(View.INVISIBLE);
                choicePicButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
                choicePicButton.setClickable(false);
            }
        }
    }

    /**
     * 显示任务提示弹框
     */
    private void showNoticeDialog(String msg) {
        final DialogHelper dialog = new DialogHelper(this);
        // Dialog type 1 is closed either by its button or by the back key.
        dialog.showDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onBackKey() {
                dialog.dismiss();
            }
        });
        dialog.showRefusePicTip(msg);
        dialog.show();
    }

    /**
     * 任务开始按钮点击操作
     */
    private void handleTaskStart() {
        // Status 0 or 5 starts the download, shows the bar, locks the button and clears its
        // background. Status 6 installs or shows the hold dialog, and status 8 launches the app.
        // Any other status does nothing.
        int downloadStatus = DownloadManager.getStatus(taskDetail.MarketInfo.DownloadUrl);
        Logger.debug("tag", "state===" + downloadStatus);
        if (downloadStatus == 0
                || downloadStatus == 5
        ) {
            DownloadManager.start(taskDetail.MarketInfo.DownloadUrl);
            if (downloadProgress.getVisibility() == View.INVISIBLE) {
                downloadProgress.setVisibility(View.VISIBLE);
            }
            taskStartButton.setClickable(false);
            taskStartButton.setBackgroundResource(0);
        } else if (downloadStatus == 6) {
            Bitmap bitmap = AppUtils.getInstallHoldBitmap();
            if (bitmap != null) {
                AppUtils.showInstallDialog(this, bitmap);
            } else {
                DownloadManager.install(taskDetail.MarketInfo.DownloadUrl);
            }
        } else if (downloadStatus == 8) {
            launchTargetApp();
        }
    }

    /**
     * 安装完毕通知
     */
    private void onPackageInstalled(String packageName) {
        // Only the task's own package reports code 3 and launches; installs of other packages are
        // ignored.
        if (packageName.equals(taskDetail.MarketInfo.PackageName)) {
            AppUtils.reportTaskStatus(taskType, 3, taskDetail.IDTask);
            launchTargetApp();
        }
    }

    /**
     * 启动目标应用
     */
    private void launchTargetApp() {
        // The monitor model is saved before leaving for the target app, so its start time is taken
        // at launch.
        AppUtils.reportTaskStatus(taskType, 4, taskDetail.IDTask);
        saveMonitorModel();
        // 不跳转或跳转市场详情失败时直接打开应用
        if (taskDetail.MarketInfo.JumpDetail == 0
                || !AppUtils.openAppStore(this, taskDetail.MarketInfo.PackageName, taskDetail.CredentialID)) {
            AppLauncher.launchApp(this, taskDetail.MarketInfo.PackageName);
        }
        // The screenshot reminder toast is posted 1000 ms later, after the other app has had time
        // to open.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastManager.getInstance().show("请按任务要求截图", 1);
            }
        }, 1000);
    }

    /**
     * 保存需要监控的任务模型
     */
    private void saveMonitorModel() {
        // alreadyPlayTime is carried over only when the previous model has the same appId and
        // taskType. For example, an earlier model for this task with 120 keeps 120, while a
        // different task starts again at 0.
        AppMonitorModel oldModel = TaskMonitor.getInstance().getTask();
        int alreadyPlayTime = 0;
        if (oldModel != null && oldModel.appId.equals(taskDetail.IDTask) && oldModel.taskType == taskType) {
            alreadyPlayTime = oldModel.alreadyPlayTime;
        }
        AppMonitorModel model = new AppMonitorModel();
        model.appId = taskDetail.IDTask;
        model.alreadyPlayTime = alreadyPlayTime;
        model.appName = taskDetail.AppName;
        model.award = taskDetail.Gold;
        model.taskType = taskType;
        model.taskStartTime = System.currentTimeMillis();
        model.mustPlayTime = taskDetail.OpenTime;
        model.packageName = taskDetail.MarketInfo.PackageName;
        model.todayFinished = 0;
        // The new model always has todayFinished 0 and a start time of now. It replaces any
        // previous model through start.
        TaskMonitor.getInstance().start(model);
    }

}
