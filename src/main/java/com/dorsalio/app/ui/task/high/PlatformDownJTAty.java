/*
 * Shows one app-download task fetched from the server and walks the user through its steps: copy
 * the search keyword, start the download and install of the market app, open that app, then pick
 * pictures to submit. The class registers itself with MessageDispatcher and DownloadManager in
 * initPage, so download and message callbacks drive the start button's text, the progress bar and
 * the arrows. needsInit reads appId and taskType from the intent, initContent requests the detail,
 * and bindTaskDetail fills the views and queues the DownloadTask. The click handler, lifecycle
 * callbacks and download callbacks all share the taskStarted and taskFinished flags. Leaving goes
 * through exitPage, which unregisters the listeners, cancels the download and clears TaskMonitor.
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
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.AppInfoProvider;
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
import app.util.PreferenceStore;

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

public class PlatformDownJTAty extends BaseActivity implements MessageListener, DownloadListener {
    private TextView nameView, rmbView, taskTipView, taskStepView, exampleView,
            copyKeywordsView, taskStartView, choicePicView;
    private ImageView iconView, lineView, arrowView1, arrowView2, arrowView3;
    private ScrollView rootContainer;
    private ProgressBar downProgress;
    private PicViewer picViewer;
    /**
     * Built in bindTaskDetail from only those demo entries that have a source and a positive width
     * and height, then handed to PicViewer.
     */
    private List<PicInfo> demoPics;
    /**
     * Null until the detail request succeeds; later code reads MarketInfo, CredentialID and IDTask
     * from it.
     */
    private tagTaskDetailInfo taskDetail;
    private String appId;
    /**
     * Parsed from the intent string; sent with every request, compared with message arg1 and
     * stored in the monitor model.
     */
    private int taskType;
    private TranslateAnimation shakeAnim;
    /**
     * taskStarted is set by the first start click, and the restart, progress and pause callbacks
     * change the button text only after that. taskFinished is set when today's run is done.
     * frontServiceStarted lets message 22222 start the front service at most once.
     */
    private boolean taskStarted, taskFinished, frontServiceStarted;
    /**
     * Created in needsInit and used only to delay the reminder toast in jumpToPlatform.
     */
    private Handler handler;

    @Override
    protected void initPage(Bundle bundle) {
        setContentView(R.layout.activity_platform_down_jt);
        MessageDispatcher.getInstance().addListener(this);
        DownloadManager.addListener(this);
        ViewTitle viewTitle = findViewById(R.id.title);
        viewTitle.setup(this, "放弃", "应用任务详情");
        rootContainer = findViewById(R.id.rootContainer);
        // Kept hidden until bindTaskDetail has data, so empty views are never shown; after a
        // failed request it stays hidden.
        rootContainer.setVisibility(View.INVISIBLE);
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        rmbView = findViewById(R.id.rmb);
        taskTipView = findViewById(R.id.taskTip);
        lineView = findViewById(R.id.line);
        taskStepView = findViewById(R.id.taskStep);
        exampleView = findViewById(R.id.example);
        copyKeywordsView = findViewById(R.id.copyKeywords);
        taskStartView = findViewById(R.id.taskStart);
        choicePicView = findViewById(R.id.choicePic);
        arrowView1 = findViewById(R.id.arrow1);
        arrowView2 = findViewById(R.id.arrow2);
        arrowView3 = findViewById(R.id.arrow3);
        downProgress = findViewById(R.id.downProgress);
        // Loaded once and reused on each of the three arrows as the current step moves.
        shakeAnim = (TranslateAnimation) AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.translateh);
    }

    @Override
    protected boolean needsInit() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            String taskTypeStr = getIntent().getStringExtra("taskType");
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taskTypeStr)) {
                return false;
            }
            taskType = Integer.valueOf(taskTypeStr);
        } else {
            return false;
        }
        this.handler = new Handler();
        return true;
    }

    @Override
    protected void initContent() {
        // The same path string keys the progress indicator, forms the URL and is passed to the
        // retry dialog, so all three must match.
        startProgress("/android/appTaskDetail", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", this.appId);
        params.put("ForAppTaskType", taskType + "");
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDetail", params, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                hideProgress();
                // A null result means the JSON could not be mapped; the page then stays hidden and
                // only a toast is shown.
                tagTaskDetailInfo data = JsonUtil.fromJson(response, tagTaskDetailInfo.class);
                if (data != null) {
                    bindTaskDetail(data);
                } else {
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                hideProgress();
                // Only code 10 offers a retry; any other failure just hides the progress.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(PlatformDownJTAty.this,
                            "/android/appTaskDetail", 1, request);
                }
            }

        });
    }

    private void bindTaskDetail(final tagTaskDetailInfo data) {
        // Resets TaskMonitor before isTodayFinished reads its task further down.
        TaskMonitor.getInstance().init();
        this.taskDetail = data;
        rootContainer.setVisibility(View.VISIBLE);
        ImageApi.loadImage(data.Logo, iconView, new ImageListener() {

            @Override
            public void onFailed(String url, View view, String reason) {
            }

            @Override
            public void onLoaded(String url, View view, Bitmap bitmap) {
                iconView.setImageBitmap(bitmap);
            }

        });
        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname),
                data.Title));
        rmbView.setText(data.Gold);
        // With no tips, the divider below them is hidden as well.
        if (!TextUtils.isEmpty(data.Tips)) {
            taskTipView.setText(data.Tips);
        } else {
            taskTipView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        taskStepView.setText(Html.fromHtml(data.Content));
        demoPics = new ArrayList<>();
        boolean hasPic = false;
        if (data.DemoPicList != null && data.DemoPicList.size() > 0) {
            int picSize = data.DemoPicList.size();
            Logger.debug("tag", "data.DemoPicList size==" + picSize);
            for (int i = 0; i < picSize; i++) {
                tagPic pic = data.DemoPicList.get(i);
                // Entries lacking a source or a positive size are skipped; for example, two
                // entries where one has Width 0 leave one PicInfo.
                if (pic != null && !TextUtils.isEmpty(pic.Src)
                        && pic.High > 0 && pic.Width > 0) {
                    PicInfo picInfo = new PicInfo();
                    picInfo.url = pic.Src;
                    picInfo.height = pic.High;
                    picInfo.width = pic.Width;
                    demoPics.add(picInfo);
                    hasPic = true;
                }
            }
        }
        Logger.debug("tag", "hasPic==" + hasPic);
        // The example button appears only if at least one valid picture passed the filter.
        if (hasPic) {
            exampleView.setVisibility(View.VISIBLE);
        } else {
            exampleView.setVisibility(View.GONE);
        }
        copyKeywordsView.setText(String.format("复制关键字：%s", data.SearchKey));
        taskStartView.setText("开始任务");

        // The bar stays hidden at zero until startDownloadTask shows it.
        downProgress.setProgress(0);
        downProgress.setVisibility(View.INVISIBLE);
        // The market download URL keys this task; getStatus, start, install, refresh and cancel
        // all look it up by the same URL. PackageName is the market app, CredentialID is the task
        // app, and the install starts automatically.
        DownloadTask task = new DownloadTask(data.MarketInfo.DownloadUrl);
        task.setPackageName(data.MarketInfo.PackageName);
        task.setTargetPackage(data.CredentialID);
        task.setTaskId(data.IDTask);
        task.setAutoInstall(true);
        DownloadManager.addTask(task);
        // A single handler serves all four buttons and dispatches on the view id.
        TaskClickHandler clickHandler = new TaskClickHandler();
        exampleView.setOnClickListener(clickHandler);
        copyKeywordsView.setOnClickListener(clickHandler);
        taskStartView.setOnClickListener(clickHandler);
        choicePicView.setOnClickListener(clickHandler);

        // Written to GlobalState so other screens can read the screenshot limits and the device
        // check result.
        GlobalState.screenshotTimeLimit = data.TimeLimit;
        if (!TextUtils.isEmpty(data.NoticeMsg)) {
            showNotice(data.NoticeMsg);
        }
        GlobalState.screenshotDirs = data.ScreenshotsDir;
        GlobalState.isListedDevice = isDeviceSupported(data.limitList);

        arrowView2.setVisibility(View.INVISIBLE);
        arrowView3.setVisibility(View.INVISIBLE);
        // If the monitor says the task is done today, the page skips to the picture step.
        // Otherwise arrow 1 points at the copy button, and both start and picture selection stay
        // disabled until the keyword is copied.
        if (isTodayFinished()) {
            taskFinished = true;
            taskStartView.setBackgroundResource(R.drawable.selector_shape_red);
            taskStartView.setClickable(true);
            showFinishedState();
        } else {
            arrowView1.startAnimation(shakeAnim);
            setStartButtonEnabled(false);
            choicePicView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            choicePicView.setClickable(false);
        }
    }

    /**
     * The required order is: copy the keyword, which enables start; start, which downloads or
     * opens the app; then choose pictures, which becomes clickable only in showFinishedState.
     */
    class TaskClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.copyKeywords) {
                // Copying stops the first arrow and enables start; arrow 2 is shown only while the
                // task is not finished.
                arrowView1.clearAnimation();
                arrowView1.setVisibility(View.INVISIBLE);
                AppUtils.copyToClipboard(taskDetail.SearchKey, "复制关键字成功，点击【开始任务】");
                setStartButtonEnabled(true);
                if (!taskFinished) {
                    arrowView2.setVisibility(View.VISIBLE);
                    arrowView2.startAnimation(shakeAnim);
                }
            } else if (v.getId() == R.id.taskStart) {
                taskStarted = true;
                // If the task app is already installed, the saved first install time is compared
                // with its actual install time. A match means onPackageChanged recorded that
                // install for this task; otherwise the user must uninstall first. For example, a
                // stored default of 0 against a real install time goes to the uninstall dialog.
                boolean hasInstalled = AppInfoProvider.isAppInstalled(taskDetail.CredentialID);
                if (hasInstalled) {
                    long firstTime = PreferenceStore.getInstance().getLong(
                            "firstTime_"
                                    + taskDetail.CredentialID + "_" + taskDetail.IDTask, 0L);
                    long time = AppUtils.getInstallTime(getApplicationContext(), taskDetail.CredentialID);
                    if (firstTime == time) {
                        startDownloadTask();
                    } else {
                        showOldVersionDialog();
                    }
                } else {
                    startDownloadTask();
                }
            } else if (v.getId() == R.id.choicePic) {
                // isRepeatClick stops a fast double tap from opening the picker twice.
                boolean fast = AppUtils.isRepeatClick();
                if (!fast) {
                    tagChoicePicModel model = new tagChoicePicModel();
                    model.from = 5;
                    model.IDTask = taskDetail.IDTask;
                    model.IDJT = taskDetail.IDJT;
                    model.SubmitTip = taskDetail.SubmitTip;
                    model.JTNum = taskDetail.JTNum;
                    model.DemoPicList = taskDetail.DemoPicList;
                    model.OtherInfo = taskDetail.OtherInfo;
                    Gson gson = new Gson();
                    String json = gson.toJson(model);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", json);
                    // Request code 1 is the one onActivityResult checks to close this page after a
                    // successful submit.
                    ActivityUtils.startForResult(PlatformDownJTAty.this,
                            ChoicePicActivity.class, 1, bundle);
                }
            } else if (v.getId() == R.id.example) {
                // The first tap creates the viewer at index 0; later taps reuse it and move it to
                // index 0.
                if (picViewer == null) {
                    picViewer = new PicViewer(PlatformDownJTAty.this, demoPics,
                            0, GlobalState.screenWidth, GlobalState.screenHeight);
                } else {
                    picViewer.showAt(0);
                }
            }
        }

    }

    /**
     * Keeps the background and clickability in step, so a grey button is never clickable.
     */
    private void setStartButtonEnabled(boolean enabled) {
        if (enabled) {
            taskStartView.setBackgroundResource(R.drawable.selector_shape_red);
            taskStartView.setClickable(true);
        } else {
            taskStartView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            taskStartView.setClickable(false);
        }
    }

    private void showNotice(String msg) {
        // Both the back key and the single button only dismiss; the notice has no other effect.
        final DialogHelper dialog = new DialogHelper(PlatformDownJTAty.this);
        dialog.showDialog(1, new DialogCallback() {

            @Override
            public void onBackKey() {
                dialog.dismiss();
            }

            @Override
            public void onButtonClick() {
                dialog.dismiss();
            }
        });
        dialog.showRefusePicTip(msg);
        dialog.show();
    }

    private void showOldVersionDialog() {
        // Not cancelable; only the right button uninstalls CredentialID. After the uninstall, the
        // next start click takes the not-installed branch.
        final DialogHelper dialog = new DialogHelper(PlatformDownJTAty.this);
        dialog.showDialog(2, new DialogCallback() {

            @Override
            public void onLeftButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onRightButtonClick() {
                dialog.dismiss();
                AppInfoProvider.uninstall(PlatformDownJTAty.this, taskDetail.CredentialID);
            }
        });
        dialog.setTitle("任务提示");
        dialog.setContent("请先卸载已安装的旧版本应用，才能开始任务。");
        dialog.setLeftButtonText(R.string.dialog_btn_cancel);
        dialog.setRightButtonText("立即卸载");
        dialog.setCancelable(false);
        dialog.show();
    }

    private void startDownloadTask() {
        // Status 0 or 5 starts the download, shows the bar and makes the button unclickable with
        // no background. Status 6 shows the install dialog when a hold bitmap exists, otherwise it
        // installs directly. Status 8 opens the app. Any other status does nothing.
        int downloadStatus = DownloadManager.getStatus(taskDetail.MarketInfo.DownloadUrl);
        Logger.debug("tag", "state===" + downloadStatus);
        if (downloadStatus == 0
                || downloadStatus == 5) {
            DownloadManager.start(taskDetail.MarketInfo.DownloadUrl);
            if (downProgress.getVisibility() == View.INVISIBLE) {
                downProgress.setVisibility(View.VISIBLE);
            }
            taskStartView.setClickable(false);
            taskStartView.setBackgroundResource(0);
        } else if (downloadStatus == 6) {
            Bitmap bitmap = AppUtils.getInstallHoldBitmap();
            if (bitmap != null) {
                AppUtils.showInstallDialog(PlatformDownJTAty.this, bitmap);
            } else {
                DownloadManager.install(taskDetail.MarketInfo.DownloadUrl);
            }
        } else if (downloadStatus == 8) {
            jumpToPlatform();
        }
    }

    @Override
    public void onBackPressed() {
        // If the picture viewer reports that it closed, the back press is consumed; otherwise the
        // discard confirmation is shown.
        if (picViewer != null && picViewer.dismiss()) {
            return;
        }
        handleBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the front service that message 22222 may have started.
        AppUtils.stopFrontService(this);
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Acts only after the user started the task: the button becomes clickable again and the
        // download state is refreshed, which can fire callbacks that change the button again.
        if (taskStarted) {
            taskStartView.setText("继续任务");
            taskStartView.setClickable(true);
            if (taskDetail != null && taskDetail.MarketInfo != null) {
                DownloadManager.refresh(taskDetail.MarketInfo.DownloadUrl);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here stops the monitor that jumpToPlatform started.
        if (taskDetail != null) {
            TaskMonitor.getInstance().stop();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        if (taskDetail != null) {
            // Status 6 triggers the install each time the page is shown.
            int downloadStatus = DownloadManager.getStatus(taskDetail.MarketInfo.DownloadUrl);
            if (downloadStatus == 6) {
                DownloadManager.install(taskDetail.MarketInfo.DownloadUrl);
            }
        }
    }

    private void onPackageChanged(String packageName) {
        // An install of the market app opens it. An install of the task app records its install
        // time under firstTime_<CredentialID>_<IDTask>, which the start click compares later, and
        // reports status 3. Any other package is ignored.
        boolean isMarketPackage = packageName.equals(taskDetail.MarketInfo.PackageName);
        boolean isTaskPackage = packageName.equals(taskDetail.CredentialID);
        if (isMarketPackage) {
            jumpToPlatform();
        } else if (isTaskPackage) {
            long installTime = AppUtils.getInstallTime(getApplicationContext(), packageName);
            PreferenceStore.getInstance().putLong("firstTime_"
                    + taskDetail.CredentialID + "_" + taskDetail.IDTask, installTime);
            AppUtils.reportTaskStatus(taskType, 3, taskDetail.IDTask);
        }
    }

    private void jumpToPlatform() {
        // Reports status 4 and starts the monitor before leaving. When JumpDetail is 0, or
        // openAppStore returns false, the market package is launched directly. The toast is posted
        // 1000 ms later so it appears over the opened app.
        AppUtils.reportTaskStatus(taskType, 4, taskDetail.IDTask);
        buildMonitorModel();// 运行任务时长统计
        if (taskDetail.MarketInfo.JumpDetail == 0 || !AppUtils.openAppStore(PlatformDownJTAty.this,
                taskDetail.MarketInfo.PackageName, taskDetail.CredentialID)) {
            AppLauncher.launchApp(this, taskDetail.MarketInfo.PackageName);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastManager.getInstance().show("请按任务要求完成任务", 1);
            }
        }, 1000);
    }

    /**
     * Also called from onMessage; it moves the pointing arrow to the picture button and enables
     * that button.
     */
    private synchronized void showFinishedState() {
        taskFinished = true;
        arrowView1.clearAnimation();
        arrowView1.setVisibility(View.INVISIBLE);
        arrowView2.clearAnimation();
        arrowView2.setVisibility(View.INVISIBLE);
        arrowView3.setVisibility(View.VISIBLE);
        arrowView3.startAnimation(shakeAnim);
        choicePicView.setBackgroundResource(R.drawable.selector_shape_red);
        choicePicView.setClickable(true);
    }

    private void buildMonitorModel() {
        int alreadyPlayTime = 0;
        AppMonitorModel lastModel = TaskMonitor.getInstance().getTask();
        // Time already played carries over only when the last model has the same task id and type.
        // For example, a matching model with 120 starts the new one at 120, while a different task
        // starts at 0.
        if (lastModel != null && lastModel.appId.equals(taskDetail.IDTask) && lastModel.taskType == taskType) {
            alreadyPlayTime = lastModel.alreadyPlayTime;
        }
        AppMonitorModel model = new AppMonitorModel();
        model.appId = taskDetail.IDTask;
        model.alreadyPlayTime = alreadyPlayTime;
        model.appName = taskDetail.AppName;
        model.award = taskDetail.Gold;
        model.taskType = taskType;
        model.taskStartTime = System.currentTimeMillis();
        model.mustPlayTime = taskDetail.OpenTime;
        model.packageName = taskDetail.CredentialID;
        model.todayFinished = 0;
        model.platformPkg = taskDetail.MarketInfo.PackageName;
        TaskMonitor.getInstance().start(model);
    }

    private boolean isTodayFinished() {
        AppMonitorModel lastModel = TaskMonitor.getInstance().getTask();
        // True only when the monitor holds a task marked 1; a null model counts as not finished.
        return lastModel != null && lastModel.todayFinished == 1;
    }

    @Override
    public void handleBack() {
        final DialogHelper dialog = new DialogHelper(PlatformDownJTAty.this);
        // In this dialog the left button discards, whereas in the old-version dialog the right
        // button acts.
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

    private void discardTask() {
        if (taskDetail != null) {
            // The download is cancelled before the server call, so it stays cancelled even if the
            // request fails.
            DownloadManager.cancel(taskDetail.MarketInfo.DownloadUrl);
        }
        startProgress("/android/appTaskDiscard", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType + "");
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDiscard", params, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                stopProgress("/android/appTaskDiscard");
                TaskNavigator.getInstance().setResult(Activity.RESULT_CANCELED, "");
                exitPage();
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                stopProgress("/android/appTaskDiscard");
                // Code 10 offers a retry, code -1 closes the page with a cancelled result, and any
                // other code leaves the user on this page.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(PlatformDownJTAty.this,
                            "/android/appTaskDiscard", 1, request);
                } else if (response.getCode() == -1) {// 其它异常错误
                    TaskNavigator.getInstance().setResult(Activity.RESULT_CANCELED, "");
                    exitPage();
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result from the picture step, launched with code 1, closes this page.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            exitPage();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void exitPage() {
        // Unregisters before cancelling, so the cancel does not call back into this page's
        // listeners.
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
        if (taskDetail != null) {
            DownloadManager.cancel(taskDetail.MarketInfo.DownloadUrl);
        }
        TaskMonitor.getInstance().clear();
        ActivityUtils.finish(this);
    }

    @Override
    public void onMessage(int messageId, int arg1, int arg2, Object obj) {
        // Message 2 shows the finished state only when arg1 matches this page's taskType.
        if (messageId == 2) {
            if (arg1 == taskType) {
                showFinishedState();
            }

        } else if (messageId == 22222) {
            if (frontServiceStarted) {
                return;
            }
            // The flag is set only when an app name exists, so a later message can still start the
            // service.
            if (taskDetail != null && !TextUtils.isEmpty(taskDetail.AppName)) {
                frontServiceStarted = true;
                AppUtils.startFrontService(this, 1, taskDetail.AppName);
            }
        }

    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // The button is re-enabled only after the user pressed start; the task's own id is
        // reported with status 1.
        if (taskStarted) {
            setStartButtonEnabled(true);
        }
        AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long totalSize, long currentSize) {
        // The button stays unclickable for the whole download, and its text shows progress only
        // after the user pressed start.
        taskStartView.setClickable(false);
        int percent = AppUtils.calculatePercent(currentSize, totalSize);
        if (taskStarted) {
            taskStartView.setText(AppUtils.formatDownloadProgress(currentSize, totalSize));
        }
        downProgress.setProgress(percent);
    }

    @Override
    public void onDownloadWaiting(DownloadTask task) {
    }

    @Override
    public void onInstalling(DownloadTask task) {
        // The button turns red but stays unclickable until a later callback enables it.
        downProgress.setVisibility(View.INVISIBLE);
        taskStartView.setText("安装中");
        taskStartView.setBackgroundResource(R.drawable.selector_shape_red);
        taskStartView.setClickable(false);
    }

    @Override
    public void onDownloaded(DownloadTask task) {
        downProgress.setVisibility(View.INVISIBLE);
        setStartButtonEnabled(true);
        // Reports status 2 once the file is downloaded, and start becomes clickable for the
        // install step.
        AppUtils.reportTaskStatus(taskType, 2, taskDetail.IDTask);
    }

    @Override
    public void onError(DownloadTask task, DownloadError errorInfo) {
        AppUtils.handleDownloadError(this, task, errorInfo);
    }

    @Override
    public void onInstalled(DownloadTask task, String pkgName) {
        // Every install event goes through onPackageChanged, which tells the market app and the
        // task app apart.
        onPackageChanged(pkgName);
    }

    @Override
    public void onInstallFailed(DownloadTask task) {
    }

    @Override
    public void onAppRemoved(DownloadTask task) {
    }

    @Override
    public void onReset(DownloadTask task) {
        // After a reset, the bar is hidden and start is enabled, so the next click goes through
        // startDownloadTask again.
        downProgress.setVisibility(View.INVISIBLE);
        setStartButtonEnabled(true);
    }

    @Override
    public void onDownloadPaused(DownloadTask task) {
        // The continue label is shown only after the user started the task; the button is enabled
        // either way.
        if (taskStarted) {
            taskStartView.setText("继续任务");
            downProgress.setVisibility(View.INVISIBLE);
        }
        setStartButtonEnabled(true);
    }

    @Override
    public void onTaskDeleted(DownloadTask task) {
    }

    @Override
    public void onReadyToInstall(DownloadTask task) {
        // Same choice as status 6 in startDownloadTask, but it uses the URL from the callback's
        // task.
        Bitmap bitmap = AppUtils.getInstallHoldBitmap();
        if (bitmap != null) {
            AppUtils.showInstallDialog(PlatformDownJTAty.this, bitmap);
        } else {
            DownloadManager.install(task.getUrl());
        }
    }

}
