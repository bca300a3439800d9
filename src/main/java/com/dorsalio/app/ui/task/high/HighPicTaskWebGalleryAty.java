/*
 * Runs a task in which the user browses a task web page and then picks screenshots to submit.
 * needsInit reads the task ids from the intent, and initContent fetches the task detail.
 * showTaskDetail then stores the detail, writes the time limit, screenshot directories and a
 * device check into GlobalState, builds the demo picture list and loads the page. The select
 * button opens ChoicePicActivity with request code 1, and a RESULT_OK from it closes this page as
 * well. Message 22222 from MessageDispatcher can start a foreground service once the detail is
 * known; onDestroy stops the service and removes the listener.
 */
package com.dorsalio.app.ui.task.high;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import c.b.a.message.MessageDispatcher;
import c.b.a.message.MessageListener;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.util.JsonUtil;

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
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.webview.ViewWeb;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 高质量图片类 网页+相册 做任务
 */
public class HighPicTaskWebGalleryAty extends BaseActivity implements View
        .OnClickListener, MessageListener {
    private RelativeLayout containerLayout;
    private ViewWeb webView;
    private Button prePageButton;
    private Button exampleButton;
    /**
     * Holds only demo entries that passed the checks in showTaskDetail and is rebuilt on each
     * successful load; the example viewer is created from it on first tap.
     */
    private List<PicInfo> picList;
    private PicViewer picViewer;
    private String appId;
    private String taskType;
    /**
     * Null until the detail request succeeds and showTaskDetail stores it; onMessage checks for
     * null before reading it, but the shotPic branch reads it directly.
     */
    private tagTaskDetailInfo taskDetail;
    private boolean frontServiceStarted;

    @Override
    public void exitPage() {
        ActivityUtils.finishActivity(this);
    }


    @Override
    protected boolean needsInit() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            taskType = getIntent().getStringExtra("taskType");
            // Either id being non-empty is enough to continue, and the request later sends both
            // even if one is null; with no intent at all the page is not initialised.
            return (!TextUtils.isEmpty(appId) || !TextUtils.isEmpty(taskType));
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the ChoicePicActivity launch in onClick, so a successful pick
        // finishes this task page too; a cancelled or failed result leaves it open.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                exitPage();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initContent() {
        // The progress tag and code 1 are the same values handed to showRetryDialog when the
        // request fails.
        startProgress("/android/appTaskDetail", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType);
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDetail", params, new ResponseCallback() {
            @Override
            public void onSuccess(org.json.JSONObject object) {
                hideProgress();
                tagTaskDetailInfo taskDetailInfo = JsonUtil.fromJson(object,
                        tagTaskDetailInfo.class);
                // A null parse result shows a data error toast and leaves the container hidden,
                // because only showTaskDetail makes it visible.
                if (taskDetailInfo != null) {
                    showTaskDetail(taskDetailInfo);
                } else {
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, Toast
                            .LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                hideProgress();
                // Only error code 10 offers a retry dialog; any other failure just hides the
                // progress.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(HighPicTaskWebGalleryAty.this,
                            "/android/appTaskDetail", 1, request);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the picture viewer reports that dismiss closed it, that back press is consumed;
        // otherwise back goes to the discard confirmation.
        if (picViewer != null && picViewer.dismiss()) {
            return;
        }
        handleBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prePage: {
                // The button state is refreshed only when goBack reports a step back, and the
                // button hides once the web view has no history left.
                if (webView.goBack()) {
                    if (webView.canGoBack()) {
                        prePageButton.setVisibility(View.VISIBLE);
                    } else {
                        prePageButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            }
            case R.id.refresh: {
                // 刷新
                if (webView != null) {
                    webView.reload();
                }
                break;
            }
            case R.id.example: {
                // The viewer is built lazily on the first tap from picList; later taps reopen the
                // same viewer at the first picture.
                if (picViewer == null) {
                    picViewer = new PicViewer(this, picList, 0, GlobalState.screenWidth, GlobalState
                            .screenHeight);
                } else {
                    picViewer.showAt(0);
                }
                break;
            }
            case R.id.shotPic: {
                // Repeated taps are ignored. Otherwise the selection page receives the task fields
                // as JSON with from set to 3, and its answer returns through onActivityResult with
                // code 1.
                if (AppUtils.isRepeatClick()) {
                } else {
                    Bundle bundle = new Bundle();
                    tagChoicePicModel taskData = new tagChoicePicModel();
                    taskData.from = 3;
                    taskData.IDTask = taskDetail.IDTask;
                    taskData.IDJT = taskDetail.IDJT;
                    taskData.SubmitTip = taskDetail.SubmitTip;
                    taskData.JTNum = taskDetail.JTNum;
                    taskData.DemoPicList = taskDetail.DemoPicList;
                    taskData.OtherInfo = taskDetail.OtherInfo;
                    bundle.putString("data", new Gson().toJson(taskData));
                    ActivityUtils.startActivityForResult(this, ChoicePicActivity.class, 1, bundle);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called on every destroy, whether or not onMessage ever started the service.
        AppUtils.stopFrontService(this);
        MessageDispatcher.getInstance().removeListener(this);
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // Registering here and removing in onDestroy ties the message listener to this activity's
        // lifetime.
        MessageDispatcher.getInstance().addListener(this);
        setContentView(R.layout.activity_taskpic_shotweb);
        containerLayout = findViewById(R.id.containerRL);
        RelativeLayout refreshRL = findViewById(R.id.refresh);
        // 默认不可见，待网络请求完后再根据情况显示
        containerLayout.setVisibility(View.INVISIBLE);
        ViewTitle viewTitle = findViewById(R.id.title);
        viewTitle.setup(this, "放弃", "应用任务详情");
        webView = findViewById(R.id.viewWeb);
        exampleButton = findViewById(R.id.example);
        Button shotButton = findViewById(R.id.shotPic);
        shotButton.setText("选择截图");
        prePageButton = findViewById(R.id.prePage);
        prePageButton.setVisibility(View.INVISIBLE);
        exampleButton.setOnClickListener(this);
        shotButton.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        refreshRL.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void showTaskDetail(tagTaskDetailInfo taskDetailInfo) {
        taskDetail = taskDetailInfo;
        // These GlobalState fields are static, so they keep their values after this page closes,
        // and each newly loaded detail overwrites them.
        GlobalState.screenshotTimeLimit = taskDetail.TimeLimit;
        if (!TextUtils.isEmpty(taskDetailInfo.NoticeMsg)) {
            showNotice(taskDetailInfo.NoticeMsg);
        }

        GlobalState.screenshotDirs = taskDetailInfo.ScreenshotsDir;
        GlobalState.isListedDevice = isDeviceSupported(taskDetailInfo.limitList);

        boolean hasDemoPic = false;
        picList = new ArrayList<>();
        if (taskDetailInfo.DemoPicList != null && taskDetailInfo.DemoPicList.size() > 0) {
            for (int i = 0, size = taskDetailInfo.DemoPicList.size(); i < size; i++) {
                tagPic pic = taskDetailInfo.DemoPicList.get(i);
                // An entry counts only with a non-empty Src and positive High and Width. For
                // example, an entry with Width 0 is skipped, and if every entry is skipped,
                // hasDemoPic stays false and the example button is hidden.
                if (pic != null && !TextUtils.isEmpty(pic.Src) && pic.High > 0 && pic.Width > 0) {
                    hasDemoPic = true;
                    PicInfo info = new PicInfo();
                    info.url = pic.Src;
                    info.height = pic.High;
                    info.width = pic.Width;
                    picList.add(info);
                }
            }
        }
        if (hasDemoPic) {
            exampleButton.setVisibility(View.VISIBLE);
        } else {
            exampleButton.setVisibility(View.INVISIBLE);
        }
        // The container becomes visible only here, after a successful parse; the notice dialog may
        // already be on screen above it.
        containerLayout.setVisibility(View.VISIBLE);
        webView.loadUrl(this, taskDetailInfo.JTUrl_AD, 4);
    }

    @Override
    public void handleBack() {
        // Asks the user to confirm giving up the task identified by appId and taskType instead of
        // closing directly.
        confirmDiscardTask(appId, taskType);
    }

    private void showNotice(String msg) {
        // The notice dialog closes on either its button or the back key, and the message is set
        // before show is called.
        final DialogHelper dialogHelper = new DialogHelper(HighPicTaskWebGalleryAty.this);
        dialogHelper.showDialog(1, new DialogCallback() {
            @Override
            public void onBackKey() {
                dialogHelper.dismiss();
            }

            @Override
            public void onButtonClick() {
                dialogHelper.dismiss();
            }
        });
        dialogHelper.showRefusePicTip(msg);
        dialogHelper.show();
    }

    @Override
    public void onRequestResult(boolean isSuccess, String errMsg) {
        // Re-checks the web view history after each request result, so the back button shows only
        // when there is a page to return to.
        if (webView.canGoBack()) {
            prePageButton.setVisibility(View.VISIBLE);
        } else {
            prePageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onMessage(int message, int arg1, int arg2, Object msgObject) {
        // Message 22222 starts the foreground service at most once per activity, and only when the
        // detail carries an AppName. A message that arrives before the detail leaves frontServiceStarted
        // false, so a later message can still start the service.
        if (message == 22222) {
            if (frontServiceStarted) {
                return;
            }
            if (taskDetail == null || TextUtils.isEmpty(taskDetail.AppName)) {
                return;
            }
            frontServiceStarted = true;
            AppUtils.startFrontService(this, 1, taskDetail.AppName);
        }
    }
}
