/*
 * Shows the details of one screenshot task, lets the user download, install and open the task's
 * app, and then hands off to ChoicePicActivity to submit pictures. The activity reads the task and
 * JT ids from the intent, fetches details from "/android/appTaskJtDetail", and fills the views in
 * bindTaskInfo. It registers a DownloadTask and then drives the download button and the open
 * button from DownloadListener callbacks. A PreferenceStore flag, set in startTaskApp and read in
 * onAppReady and the open click, unlocks submission once the app has been launched. GlobalState
 * and PicMonitorManager are shared singletons that this page configures, starts and stops.
 */
package com.dorsalio.app.ui.task.jt;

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
import c.b.a.message.MessageDispatcher;
import c.b.a.message.MessageListener;
import app.util.JsonUtil;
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
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.TaskTipAnimator;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.task.high.ChoicePicActivity;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.upload.PicMonitorManager;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PicTaskInforActivity extends BaseActivity implements MessageListener, DownloadListener {
    private ScrollView rootScroll;
    private ImageView appIcon;
    private TextView nameText;
    private TextView goldText;
    private TextView stepText;
    private TextView downStatusText;
    private TextView openButton;
    private TextView openTipText;
    private ProgressBar downProgressBar;
    private TextView exampleButton;
    /**
     * Read from the "appId" intent extra in needsInit and sent as IDTask.
     */
    private String taskId;
    private String jtId;
    /**
     * Created only when needsInit succeeds, before initPage hands it to TaskTipAnimator and before
     * startTaskApp posts its delayed runnable.
     */
    private Handler handler;
    /**
     * Null until the detail request succeeds and passes validation; exitPage and onResume check it
     * for null.
     */
    private tagTaskDetailInfo taskInfo;
    private PicViewer picViewer;
    private TaskTipAnimator taskTip;


    @Override
    protected boolean needsInit() {
        // The page is initialised only if at least one of the two ids is present. With both empty,
        // or with no intent, it returns false and no handler is created.
        if (getIntent() != null) {
            taskId = getIntent().getStringExtra("appId");
            jtId = getIntent().getStringExtra("jtId");
            if (TextUtils.isEmpty(taskId) && TextUtils.isEmpty(jtId)) {
                return false;
            }
            handler = new Handler();
            return true;
        }
        return false;
    }

    @Override
    protected void initPage(Bundle state) {
        setContentView(R.layout.activity_taskpic_openapp);
        // Both listeners are registered here and removed in exitPage and again in onDestroy.
        DownloadManager.addListener(this);
        MessageDispatcher.getInstance().addListener(this);
        ViewTitle vt = findViewById(R.id.title);
        vt.setup(this, "", "深度任务详情");

        rootScroll = findViewById(R.id.rootContainer);
        // Kept hidden until bindTaskInfo has valid data, so a failed or rejected request leaves an
        // empty page.
        rootScroll.setVisibility(View.INVISIBLE);
        appIcon = findViewById(R.id.icon);
        nameText = findViewById(R.id.name);
        goldText = findViewById(R.id.rmb);
        stepText = findViewById(R.id.taskStep);

        downStatusText = findViewById(R.id.downStatus);
        openButton = findViewById(R.id.open);
        openTipText = findViewById(R.id.openTip);
        openTipText.setVisibility(View.GONE);
        downProgressBar = findViewById(R.id.downProgress);
        exampleButton = findViewById(R.id.example);

        LinearLayout llContainer = findViewById(R.id.containerLL);
        // narrower side padding on small screens
        if (GlobalState.screenWidth <= 480) {
            int padding25 = DensityUtils.dp2px(25.0F);
            int padding10 = DensityUtils.dp2px(10.0F);
            llContainer.setPadding(padding25, 0, padding25, padding10);
        }
        // Needs the handler created in needsInit, so initPage must run after a successful
        // needsInit.
        taskTip = new TaskTipAnimator(4, getApplicationContext(), handler, downStatusText, openTipText);
    }

    @Override
    public void exitPage() {
        // Leaving the page also stops screenshot monitoring and cancels the download of this
        // task's URL, if task data was ever loaded.
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
        PicMonitorManager.getInstance().stop();
        PicMonitorManager.getInstance().cancelNotification();
        if (taskInfo != null) {
            DownloadManager.cancel(taskInfo.UrlDownload);
        }
        ActivityUtils.removeActivity(this);
    }

    /**
     * Both the back key and the button only dismiss the dialog, so the notice is informational and
     * never blocks the page.
     */
    private void showNoticeDialog(String msg) {
        final DialogHelper dialog = new DialogHelper(this);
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
        dialog.showRefusePicSdTip(msg);
        dialog.show();
    }

    @Override
    protected void initContent() {
        // The same path and the value 1 are passed to showRetryDialog on failure, so a retry can
        // reissue the stored request.
        startProgress("/android/appTaskJtDetail", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", taskId);
        params.put("IDJT", jtId);
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskJtDetail", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                hideProgress();
                tagTaskDetailInfo info = JsonUtil.fromJson(jsonObject, tagTaskDetailInfo.class);
                // Both the download URL and CredentialID are required, because the download task,
                // the install check and the launch all depend on them. Without them the page only
                // shows a toast.
                if (info == null || TextUtils.isEmpty(info.UrlDownload)
                        || TextUtils.isEmpty(info.CredentialID)) {
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
                    return;
                }
                bindTaskInfo(info);
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                hideProgress();
                // Only response code 10 offers a retry dialog. Any other failure just hides the
                // progress and leaves the page invisible.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(PicTaskInforActivity.this, "/android/appTaskJtDetail", 1, request);
                }
            }
        });
    }

    /**
     * Stores the task, publishes its screenshot limits to GlobalState, fills the views and wires
     * the click listener. Its last steps register and refresh the download task.
     */
    private void bindTaskInfo(tagTaskDetailInfo info) {
        PicMonitorManager.getInstance().notifyTask(info.IDTask, info.AppName);
        // Must be assigned before the click listener is attached below, because every click path
        // and download callback reads taskInfo without a null check.
        this.taskInfo = info;

        GlobalState.screenshotTimeLimit = taskInfo.TimeLimit;
        GlobalState.screenshotDirs = taskInfo.ScreenshotsDir;
        // isDeviceSupported is given taskInfo.limitList, and its result is stored as
        // GlobalState.isListedDevice.
        GlobalState.isListedDevice = isDeviceSupported(taskInfo.limitList);

        rootScroll.setVisibility(View.VISIBLE);
        ImageApi.loadImage(taskInfo.Logo, appIcon, new ImageListener() {
            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                appIcon.setImageBitmap(loadedImage);
            }

            @Override
            public void onFailed(String imageUri, View view, String error) {

            }
        });
        nameText.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
        goldText.setText(taskInfo.Gold);

        stepText.setText(Html.fromHtml(taskInfo.Content));


        TaskClickListener clickListener = new TaskClickListener();
        openButton.setOnClickListener(clickListener);
        downStatusText.setOnClickListener(clickListener);
        exampleButton.setOnClickListener(clickListener);
        // Hiding the button when DemoPicList is null or empty keeps the example click from reading
        // an empty or null list.
        if (taskInfo.DemoPicList == null || taskInfo.DemoPicList.size() < 1) {
            exampleButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
            showNoticeDialog(taskInfo.NoticeMsg);
        }
        taskTip.setTaskTag(taskInfo.CredentialID);
        // These are the starting button states. If DownloadManager reports progress through the
        // callbacks below, those calls replace them.
        downStatusText.setText("下载");
        setDownEnabled(true);
        setOpenEnabled(false);
        // The task is keyed by the download URL, which is also the key for getStatus, start,
        // install, refresh and cancel elsewhere in this class. The package name is what
        // onInstalled later compares with CredentialID.
        DownloadTask task = new DownloadTask(taskInfo.UrlDownload);
        task.setTaskId(taskInfo.IDTask);
        task.setPackageName(taskInfo.CredentialID);
        DownloadManager.addTask(task);
        DownloadManager.refresh(taskInfo.UrlDownload);
    }

    /**
     * Handles the three buttons attached in bindTaskInfo. Because it is attached only after
     * taskInfo is set, the download and example branches rely on taskInfo being non-null.
     */
    class TaskClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.downStatus) {
                int status = DownloadManager.getStatus(taskInfo.UrlDownload);
                // the download button acts on the current download status
                switch (status) {
                    // Statuses 0 and 5 start the download; the button is made unclickable until a
                    // later callback such as onDownloaded, onReset or onAppReady enables it
                    // again.
                    case 0:
                    case 5:
                        DownloadManager.start(taskInfo.UrlDownload);
                        // The progress bar is shown only when a download starts. onDownloaded,
                        // onReset, onInstalling and onAppReady hide it again.
                        if (downProgressBar.getVisibility() != View.VISIBLE)
                            downProgressBar.setVisibility(View.VISIBLE);
                        downStatusText.setClickable(false);
                        downStatusText.setBackgroundResource(0);
                        break;
                    // Status 6 installs and status 8 opens the task app; any other status ignores
                    // the click.
                    case 6:
                        DownloadManager.install(taskInfo.UrlDownload);
                        break;
                    case 8:
                        startTaskApp();
                        break;
                    default:
                        break;
                }
            } else if (v.getId() == R.id.open) {
                if (taskInfo != null) {
                    // Submission opens only when the app is in status 8 and the launch flag saved
                    // by startTaskApp is true. The flag key concatenates three values with no
                    // separator: IDTask "12", CredentialID "com.x" and IDJT "7" give "12com.x7".
                    if ((DownloadManager.getStatus(taskInfo.UrlDownload) == 8)
                            && (PreferenceStore.getInstance().getBoolean(taskInfo.IDTask
                            + taskInfo.CredentialID + taskInfo.IDJT, false))) {
                        Bundle params = new Bundle();
                        tagChoicePicModel model = new tagChoicePicModel();
                        model.from = 1;
                        model.IDTask = taskInfo.IDTask;
                        model.IDJT = taskInfo.IDJT;
                        model.SubmitTip = taskInfo.SubmitTip;
                        model.JTNum = 1;
                        model.DemoPicList = taskInfo.DemoPicList;
                        Gson gson = new Gson();
                        params.putString("data", gson.toJson(model));
                        // Request code 1 is the one onActivityResult checks. A RESULT_OK reply
                        // closes this page.
                        ActivityUtils.startActivityForResult(PicTaskInforActivity.this, ChoicePicActivity.class,
                                1, params);
                    } else {
                        ToastManager.getInstance().show("请先下载安装，且按要求完成任务！", 0);
                    }
                }
            } else if (v.getId() == R.id.example) {
                // The viewer is built from DemoPicList on the first click only and then kept.
                // Later clicks reopen it at picture 0, and a change to the list afterwards is not
                // picked up.
                if (picViewer == null) {
                    List<PicInfo> pics = new ArrayList<>();
                    int len = taskInfo.DemoPicList.size();
                    for (int i = 0; i < len; i++) {
                        tagPic pic = taskInfo.DemoPicList.get(i);
                        PicInfo picInfo = new PicInfo();
                        picInfo.url = pic.Src;
                        picInfo.height = pic.High;
                        picInfo.width = pic.Width;
                        pics.add(picInfo);
                    }
                    picViewer = new PicViewer(PicTaskInforActivity.this, pics, 0
                            , GlobalState.screenWidth, GlobalState.screenHeight);
                } else {
                    picViewer.showAt(0);
                }
            }
        }
    }

    /**
     * Disabling changes only the background and leaves clickability as it was. The open click
     * handler gates submission itself by checking status 8 and the saved flag.
     */
    private void setOpenEnabled(boolean enabled) {
        if (enabled) {
            openButton.setBackgroundResource(R.drawable.selector_shape_red);
            openButton.setClickable(true);
        } else {
            openButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
        }
    }

    private void setDownEnabled(boolean enabled) {
        if (enabled) {
            downStatusText.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusText.setClickable(true);
        } else {
            downStatusText.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusText.setClickable(false);
        }
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // reportTaskStatus is called with 1 on download start, 2 when downloaded, 3 when installed
        // and 4 when the app is launched.
        AppUtils.reportTaskStatus(0, 1, taskInfo.IDTask);
    }

    @Override
    public void onDownloadWaiting(DownloadTask task) {

    }

    @Override
    public void onProgress(DownloadTask task, long total, long current) {
        // calculatePercent turns current and total bytes into the bar value, while the label shows
        // the formatted byte progress instead.
        int progress = AppUtils.calculatePercent(current, total);
        downStatusText.setText(AppUtils.formatDownloadProgress(current, total));
        downProgressBar.setProgress(progress);
    }

    @Override
    public void onDownloadPaused(DownloadTask task) {
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        AppUtils.handleDownloadError(this, task, error);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        // The package name is taken from the DownloadTask, not from the callback's packageName
        // argument.
        handleInstalled(task.getPackageName());
        AppUtils.reportTaskStatus(0, 3, taskInfo.IDTask);
    }

    @Override
    public void onInstalling(DownloadTask task) {
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusText.setText("安装中");
        downStatusText.setClickable(false);
        // The red background is set while the button is unclickable, so during install it looks
        // active but ignores taps.
        downStatusText.setBackgroundResource(R.drawable.selector_shape_red);
        setOpenEnabled(false);
    }

    @Override
    public void onDownloaded(DownloadTask task) {
        // Downloading has finished, so the download button is re-enabled. Its next click hits the
        // install branch of the status switch.
        AppUtils.reportTaskStatus(0, 2, taskInfo.IDTask);
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusText.setText("安装");
        setDownEnabled(true);
        setOpenEnabled(false);
    }


    @Override
    public void onAppRemoved(DownloadTask task) {
        // taskTip.hideTip is called with the removed task's package name.
        taskTip.hideTip(task.getPackageName());
    }

    @Override
    public void onReset(DownloadTask task) {
        // Returns both buttons to the same state that bindTaskInfo sets before refresh.
        downStatusText.setText("下载");
        downProgressBar.setVisibility(View.INVISIBLE);
        setDownEnabled(true);
        setOpenEnabled(false);
    }

    @Override
    public void onReadyToInstall(DownloadTask task) {
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onAppReady(DownloadTask task) {
        // Once the app is ready, the download button becomes "open app", and the open button is
        // enabled only if the app has already been launched from this page for this task and JT.
        openTipText.setVisibility(View.VISIBLE);
        downProgressBar.setVisibility(View.INVISIBLE);
        downStatusText.setText("打开应用");
        setDownEnabled(true);
        if (PreferenceStore.getInstance().getBoolean(taskInfo.IDTask
                + taskInfo.CredentialID + taskInfo.IDJT, false)) {
            setOpenEnabled(true);
        } else {
            setOpenEnabled(false);
        }
    }

    /**
     * Acts only when the installed package is this task's credential. Other installs reported to
     * the shared listener are ignored.
     */
    private void handleInstalled(String credential) {
        if (credential.equals(taskInfo.CredentialID)) {
            LinearLayout ll = findViewById(R.id.LL);
            int childH = ll.getHeight();
            int rootH = rootScroll.getHeight();
            // Scrolls to the bottom when the content is taller than the viewport, so the tip shown
            // next is visible. For example, a 1800px layout in a 1200px scroll view scrolls to y
            // 600.
            if (childH > rootH) {
                rootScroll.scrollTo(0, childH - rootH);
            }
            taskTip.showTip(this, credential);
        }
    }

    public void startTaskApp() {
        taskTip.hideTip(taskInfo.CredentialID);
        AppUtils.reportTaskStatus(0, 4, taskInfo.IDTask);
        // The task app (the credential's package) is launched before monitoring starts.
        AppLauncher.launchApp(this, taskInfo.CredentialID);
        // Monitoring starts one second after the launch, together with the screenshot toast. If
        // the page resumes within that second, onResume's stop() runs before startPicTask.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastManager.getInstance().show("请按任务要求截图", 1);
                PicMonitorManager.getInstance().startPicTask(taskInfo.IDTask, taskInfo.AppName,
                        taskInfo.CredentialID, getApplicationContext());
            }
        }, 1000L);
        // remember that the task app has been opened, which enables submitting
        PreferenceStore.getInstance().putBoolean(taskInfo.IDTask
                + taskInfo.CredentialID + taskInfo.IDJT, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the submission screen started with request code 1 is handled. A cancelled
        // submission keeps the user on this page.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                handleBack();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When dismiss() returns true, the back press only closes the picture viewer and the page
        // stays open.
        if (picViewer != null && picViewer.dismiss()) {
            return;
        }
        handleBack();
    }

    @Override
    public void handleBack() {
        // Both back paths and a successful submission leave through exitPage, which unregisters
        // the listeners, stops monitoring and cancels the download.
        exitPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listeners are removed again in case the activity is destroyed without passing
        // through exitPage.
        DownloadManager.removeListener(this);
        MessageDispatcher.getInstance().removeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check skips the first resume, before the details have loaded. On later resumes, such
        // as returning from the task app, it re-syncs the download state, hides the open tip and
        // stops screenshot monitoring.
        if (taskInfo != null) {
            DownloadManager.refresh(taskInfo.UrlDownload);
            openTipText.setVisibility(View.GONE);
            PicMonitorManager.getInstance().stop();
        }
    }
}
