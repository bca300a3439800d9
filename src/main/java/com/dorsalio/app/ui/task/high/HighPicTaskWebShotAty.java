/*
 * Runs a task in which the user opens a task web page, captures the current window and submits
 * that capture. The task detail is fetched on start, and showTaskDetail shows any notice, hides
 * the example button when there are no demo pictures and loads the page. A capture is allowed only
 * while the current URL contains JTUrl_Allow. captureScreen then saves a JPEG, and ViewShotSuccess
 * is shown with the bitmap, the file path and the task ids. The bitmap is kept in a field so the
 * success view always gets the latest capture, and shotInProgress stops a second capture from
 * starting while one runs.
 */
package com.dorsalio.app.ui.task.high;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.util.JsonUtil;
import app.util.Logger;

import com.fc.tjlib.picViewer.PicInfo;
import com.fc.tjlib.picViewer.PicViewer;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.crop.BitmapUtils;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewShotSuccess;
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
 * 高质量图片类 网页+截屏 做任务
 */
public class HighPicTaskWebShotAty extends BaseActivity implements View.OnClickListener {
    private RelativeLayout containerLayout;
    private ViewWeb webView;
    private Button prePageButton;
    private Button exampleButton;
    private PicViewer picViewer;
    private String appId;
    private String taskType;
    private tagTaskDetailInfo taskDetail;
    /**
     * True only while captureScreen is running; the shotPic handler returns early while it is set.
     */
    private boolean shotInProgress;
    private ViewShotSuccess shotSuccessView;
    /**
     * The cropped capture from the most recent captureScreen call, replaced on each call and
     * passed to the success view.
     */
    private Bitmap screenshot;


    /**
     * Draws the decor view into its drawing cache, crops off the status bar, and saves the result
     * as a JPEG. It returns the file path, or an empty string on any failure after showing a
     * toast.
     */
    @SuppressLint("NewApi")
    private String captureScreen() {
        shotInProgress = true;
        String filePath = "";
        // View是你需要截图的View
        View view = getWindow().getDecorView();
        // The drawing cache has to be enabled and built before getDrawingCache can return the
        // window content.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap tempBitmap = view.getDrawingCache();
        if (tempBitmap != null) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // frame.top is the height above the visible frame. For example, with top 72 on a cache
            // 1920 pixels high, rows 72 to 1919 are kept, which gives 1848 rows.
            int statusBarHeight = frame.top;
            screenshot = Bitmap.createBitmap(tempBitmap, 0, statusBarHeight, tempBitmap.getWidth(),
                    tempBitmap.getHeight() - statusBarHeight);
            view.setDrawingCacheEnabled(false);
            if (screenshot != null) {
                // Size is the pixel data in bytes. For example, rowBytes 4320 × height 1848 =
                // 7,983,360 bytes, about 7796 KB. The larger file size limit applies only when the
                // height exceeds 1280 and the size exceeds 1536 KB.
                int size = screenshot.getRowBytes() * screenshot.getHeight();
                // 70 KB is the default target passed to saveBitmap. A 1848-row capture of 7796 KB
                // gets 150 KB, while a capture exactly 1280 rows high keeps 70 whatever its size.
                int sizeLimitKb = 70;
                if (screenshot.getHeight() > 1280) {
                    if ((size / 1024) > 1536) {
                        sizeLimitKb = 150;
                    }
                }
                filePath = BitmapUtils.saveBitmap("okzhuanwebscreenshot.jpg", screenshot, sizeLimitKb);
                // An empty path means saving failed; the caller then shows no success view.
                if (TextUtils.isEmpty(filePath)) {
                    ToastManager.getInstance().show("截图保存失败请重试", Toast.LENGTH_SHORT);
                }
            } else {
                // 提示
                ToastManager.getInstance().show("截图失败请重试", Toast.LENGTH_SHORT);
            }
            // Only the drawing-cache bitmap is recycled here; the cropped screenshot stays alive
            // for the success view.
            tempBitmap.recycle();
        } else {
            ToastManager.getInstance().show("截图失败请重试", Toast.LENGTH_SHORT);
        }
        // Reached on every path, success or failure, so the guard in onClick is always released.
        shotInProgress = false;
        return filePath;
    }

    @Override
    public void exitPage() {
        ActivityUtils.finishActivity(this);
    }

    /**
     * 设置 初始化页面相关数据是否存在。 如果存在 当前页面可以正常初始化页面接口数据。 否则 退出
     *
     * @return 是否初始化
     */
    @Override
    protected boolean needsInit() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            taskType = getIntent().getStringExtra("taskType");
            // Only one of appId and taskType has to be non-empty; the detail request sends both,
            // even if one is null.
            return (!TextUtils.isEmpty(appId) || !TextUtils.isEmpty(taskType));
        }
        return false;
    }

    /**
     * 设置页面显示的内容
     */
    @Override
    protected void initContent() {
        // The progress tag and code 1 match the values given to showRetryDialog on failure.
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
                // If parsing fails, a toast is shown and the container stays invisible, because
                // showTaskDetail is the only place that reveals it.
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
                // A retry dialog appears only for error code 10; other failures just end the
                // progress display.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(HighPicTaskWebShotAty.this,
                            "/android/appTaskDetail", 1, request);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (picViewer != null && picViewer.dismiss()) {
            return;
        }
        // Back does nothing while the success view is showing, so the discard confirmation is
        // reached only when neither overlay is up.
        if (shotSuccessView != null && shotSuccessView.isShowing()) {
            return;
        }

        handleBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prePage: {
                // The button state changes only when goBack actually steps back, and the button
                // hides once no history remains.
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
                if (picViewer == null) {
                    // Unlike the filtered list in the gallery page, every demo entry is copied as
                    // it is. The button is visible only when DemoPicList has at least one entry,
                    // so the list is non-empty here.
                    List<PicInfo> picList = new ArrayList<>();
                    for (int i = 0, size = taskDetail.DemoPicList.size(); i < size; i++) {
                        tagPic pic = taskDetail.DemoPicList.get(i);
                        PicInfo info = new PicInfo();
                        info.url = pic.Src;
                        info.height = pic.High;
                        info.width = pic.Width;
                        picList.add(info);
                    }
                    picViewer = new PicViewer(this, picList, 0, GlobalState.screenWidth, GlobalState
                            .screenHeight);
                } else {
                    picViewer.showAt(0);
                }
                break;
            }
            case R.id.shotPic: {
                if (AppUtils.isRepeatClick()) {
                } else {
                    // Fast repeated taps, and taps while a capture is still running, are both
                    // ignored.
                    if (shotInProgress) {
                        break;
                    }
                    boolean allow = false;
                    // With an empty JTUrl_Allow, allow stays false and nothing is captured, with
                    // no toast. Otherwise the page URL must contain it; for example, /step2
                    // matches a URL ending in /task/step2?id=5.
                    if (!TextUtils.isEmpty(taskDetail.JTUrl_Allow)) {
                        String curUrl = webView.getUrl();
                        Logger.debug("tag", "web shot cur url==" + curUrl);
                        if (curUrl.contains(taskDetail.JTUrl_Allow)) {
                            allow = true;
                        } else {
                            ToastManager.getInstance().show("请按照截图要求进行截图", Toast.LENGTH_SHORT);
                        }
                    }
                    if (allow) {
                        // The capture runs synchronously inside this click, so the success view
                        // appears only after the file has been saved.
                        String filePath = captureScreen();
                        // 显示截图成功提示
                        if (!TextUtils.isEmpty(filePath)) {
                            // Created once, using the first demo picture (none when the task has
                            // none). Later shows reuse the same view but pass it the latest
                            // screenshot and file path.
                            if (shotSuccessView == null) {
                                shotSuccessView = new ViewShotSuccess(this, taskDetail.SubmitTip,
                                        taskDetail.DemoPicList == null || taskDetail.DemoPicList.isEmpty() ? null : taskDetail.DemoPicList.get(0));
                            }
                            // Passes the latest screenshot and path on every show, together with
                            // the task and JT ids from the loaded detail.
                            shotSuccessView.show(6, screenshot,
                                    filePath, taskDetail.IDTask, taskDetail.IDJT, 0);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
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
        prePageButton = findViewById(R.id.prePage);
        prePageButton.setVisibility(View.INVISIBLE);
        exampleButton.setOnClickListener(this);
        shotButton.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        refreshRL.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
    }

    private void showTaskDetail(tagTaskDetailInfo taskDetailInfo) {
        taskDetail = taskDetailInfo;
        if (!TextUtils.isEmpty(taskDetail.NoticeMsg)) {
            showNotice(taskDetail.NoticeMsg);
        }
        // The button is hidden only when there are no demo pictures; otherwise it keeps its
        // visibility from the layout.
        if (taskDetailInfo.DemoPicList == null || taskDetailInfo.DemoPicList.size() < 1) {
            exampleButton.setVisibility(View.INVISIBLE);
        }
        // Revealed only after a successful parse; the web page starts loading right after.
        containerLayout.setVisibility(View.VISIBLE);
        webView.loadUrl(this, taskDetailInfo.JTUrl_AD, 4);
    }

    @Override
    public void handleBack() {
        // Routes back presses to the confirmation for discarding the task identified by appId and
        // taskType.
        confirmDiscardTask(appId, taskType);
    }

    private void showNotice(String msg) {
        // Either the button or the back key closes the notice, and the message is set before show
        // is called.
        final DialogHelper dialogHelper = new DialogHelper(HighPicTaskWebShotAty.this);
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
}
