/*
 * Shows one task's details fetched from the server for the appId and jtId in the intent, and lets
 * the user submit a screenshot for it. bindTaskInfo fills the views and writes the screenshot time
 * limit, directory list and device flag into GlobalState, which PicTaskFilterActivity reads when
 * it scans. The choose button asks for storage permission and opens that picker with request code
 * 2. onActivityResult decodes and rotates the returned file, saves a size-limited copy and shows
 * it in ViewShotSuccess. The example link opens the task's demo pictures in a PicViewer.
 */
package com.dorsalio.app.ui.task.jt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.DensityUtils;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.image.ImageApi;
import app.image.listener.ImageListener;
import app.util.ImageUtils;
import app.util.JsonUtil;

import com.fc.tjlib.picViewer.PicInfo;
import com.fc.tjlib.picViewer.PicViewer;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;
import com.dorsalio.app.dialog.PermissionDialog;
import com.dorsalio.app.ui.crop.BitmapUtils;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewShotSuccess;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PicTaskGalleryAty extends BaseActivity implements View.OnClickListener {
    private String jtId;
    private String appId;
    /**
     * Null until the detail request succeeds; the click handlers and onActivityResult read it, and
     * they can only be reached after bindTaskInfo sets it.
     */
    private tagTaskDetailInfo taskInfo;
    /**
     * Decoded and possibly rotated picture from the last picker result; saveCroppedScreenshot
     * writes this bitmap.
     */
    private Bitmap screenshot;

    // 视图
    private ImageView iconView;
    private TextView nameView;
    private TextView goldView;
    private TextView stepView;
    private Button chooseButton;
    private ScrollView rootView;
    private ViewShotSuccess successView;
    private TextView exampleView;
    private PicViewer picViewer;

    private Bitmap loadBitmap(String path, int rotation) {
        Bitmap bitmap;

        // Screens taller than 1280 pixels decode through the sampled loader with an argument of 2,
        // others decode the file directly; saveCroppedScreenshot uses the same threshold for its
        // size limit.
        if (GlobalState.screenHeight > 1280) {
            bitmap = ImageUtils.decodeSampledFile(path, 2);
        } else {
            bitmap = ImageUtils.decodeFile(path);
        }
        // The picker only reports 0 or 90, so only entries it marked 90 are rotated; a null decode
        // is returned as is and reported by onActivityResult.
        if (bitmap != null && rotation > 0) {
            bitmap = BitmapUtils.rotateBitmap(rotation, bitmap);
        }
        return bitmap;
    }

    private void showNotice(String message) {
        DialogHelper dialogHelper = new DialogHelper(this);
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
        dialogHelper.showRefusePicSdTip(message);
        dialogHelper.show();
    }

    @Override
    public void exitPage() {
        ActivityUtils.finish(this);
    }

    @Override
    protected boolean needsInit() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            jtId = getIntent().getStringExtra("jtId");
            // Either id alone is enough to open the page; both empty, or no intent, returns false.
            if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(jtId)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_taskpic_gallery);
        ViewTitle viewTitle = findViewById(R.id.title);
        viewTitle.setup(this, "", "深度任务详情");

        rootView = findViewById(R.id.rootContainer);
        rootView.setVisibility(View.INVISIBLE);

        nameView = findViewById(R.id.name);
        iconView = findViewById(R.id.icon);
        goldView = findViewById(R.id.rmb);
        stepView = findViewById(R.id.taskStep);
        exampleView = findViewById(R.id.example);
        chooseButton = findViewById(R.id.choosePic);

        LinearLayout containerLL = findViewById(R.id.containerLL);
        if (GlobalState.screenWidth <= 480) {
            int padding = DensityUtils.dp2px(25.0F);
            containerLL.setPadding(padding, 0, padding, 0);
        }
    }

    @Override
    protected void initContent() {
        // The content stays invisible until bindTaskInfo runs, so a failed or unparsable response
        // leaves the page blank.
        startProgress("/android/appTaskJtDetail", 2);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("IDJT", jtId);

        HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskJtDetail", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                hideProgress();
                tagTaskDetailInfo info = JsonUtil.fromJson(data, tagTaskDetailInfo.class);
                if (info != null)
                    bindTaskInfo(info);
                else {
                    // An unparsable response only shows a toast; the page stays hidden.
                    ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                hideProgress();
                // Only code 10 offers a retry dialog for the same request; any other failure just
                // hides the progress.
                if (response.getCode() == 10) {
                    AppUtils.showRetryDialog(PicTaskGalleryAty.this, "/android/appTaskJtDetail", 2, request);
                }
            }
        });
    }

    private void bindTaskInfo(tagTaskDetailInfo taskInfo) {
        this.taskInfo = taskInfo;
        // These globals must be set before the picker scans; since the choose button gets its
        // listener only below, the picker cannot open earlier.
        GlobalState.screenshotTimeLimit = this.taskInfo.TimeLimit;
        GlobalState.screenshotDirs = this.taskInfo.ScreenshotsDir;
        // isListedDevice turns on the looser size match in the picker's scan.
        GlobalState.isListedDevice = isDeviceSupported(this.taskInfo.limitList);

        rootView.setVisibility(View.VISIBLE);
        ImageApi.loadImage(this.taskInfo.Logo, null, new ImageListener() {
            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                iconView.setImageBitmap(loadedImage);
            }

            @Override
            public void onFailed(String imageUri, View view, String failReason) {

            }
        });
        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), this.taskInfo.Title));
        goldView.setText(this.taskInfo.Gold);
        stepView.setText(Html.fromHtml(this.taskInfo.Content));
        chooseButton.setOnClickListener(this);
        exampleView.setOnClickListener(this);
        // Hiding the link when there are no demo pictures means the example branch of onClick only
        // runs with a non-empty DemoPicList.
        if (this.taskInfo.DemoPicList == null || this.taskInfo.DemoPicList.size() < 1) {
            exampleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.taskInfo.NoticeMsg)) {
            showNotice(this.taskInfo.NoticeMsg);
        }
    }

    public String saveCroppedScreenshot() {
        String path = BitmapUtils.newImageName();
        // The size limit (KB) passed depends on the same threshold as the decode in loadBitmap.
        int sizeLimitKb = GlobalState.screenHeight > 1280 ? 200 : 100;
        // The generated name is where the bitmap is saved; an empty returned path is treated by
        // onActivityResult as a failed save.
        return BitmapUtils.saveBitmap(path, screenshot, sizeLimitKb);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the picker launch in onClick; an empty path, as the picker
        // returns when left without a choice, does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String path = data.getExtras().getString("path");
            if (!TextUtils.isEmpty(path)) {
                final int rotation = data.getExtras().getInt("rotate");
                screenshot = loadBitmap(path, rotation);

                if (screenshot != null) {
                    // 保存截图文件
                    String newPath = saveCroppedScreenshot();
                    if (TextUtils.isEmpty(newPath)) {
                        ToastManager.getInstance().show("保存图片失败，请重新截图", 0);
                    } else {
                        // The success view is built once and reused, so its tip and demo picture
                        // come from the first task info it saw; a task without demo pictures shows none.
                        if (successView == null) {
                            successView = new ViewShotSuccess(PicTaskGalleryAty.this, taskInfo.SubmitTip,
                                    taskInfo.DemoPicList == null || taskInfo.DemoPicList.isEmpty() ? null : taskInfo.DemoPicList.get(0));
                        }
                        successView.show(3, screenshot, newPath, taskInfo.IDTask, taskInfo.IDJT, 0);
                    }
                } else {
                    ToastManager.getInstance().showResource(R.string.get_picresource_fail, 0);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the demo viewer when its dismiss reports true, and is ignored entirely
        // while the success view is showing; only otherwise does the page exit.
        if (picViewer != null && picViewer.dismiss()) {
            return;
        }
        if (successView != null && successView.isShowing()) {
            return;
        }
        handleBack();
    }

    @Override
    public void handleBack() {
        exitPage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choosePic:
                final PermissionDialog permissionDialog = new PermissionDialog(this);
                permissionDialog.ensureStoragePermission(new PermissionDialog.PermissionCallback() {
                    @Override
                    public void onSuccess() {
                        // Request code 2 must match the check in onActivityResult.
                        ActivityUtils.startForResult(PicTaskGalleryAty.this, PicTaskFilterActivity.class, 2, null);
                    }

                    @Override
                    public void onGranted() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.example:
                // The first click builds the viewer from the demo list starting at index 0; later
                // clicks reuse it and show index 0 again.
                if (picViewer == null) {
                    List<PicInfo> picInfoList = new ArrayList<>();
                    for (int i = 0, n = taskInfo.DemoPicList.size(); i < n; i++) {
                        tagPic pic = taskInfo.DemoPicList.get(i);
                        PicInfo picInfo = new PicInfo();
                        picInfo.url = pic.Src;
                        picInfo.height = pic.High;
                        picInfo.width = pic.Width;
                        picInfoList.add(picInfo);
                    }
                    picViewer = new PicViewer(this, picInfoList, 0, GlobalState.screenWidth, GlobalState.screenHeight);
                } else {
                    picViewer.showAt(0);
                }
                break;
        }
    }
}
