/*
 * Shows an app-update dialog, downloads the APK through DownloadManager and mirrors download
 * progress on the dialog's button and progress bar. Callers first pass the update data and a mode
 * to setUpdateInfo, then call checkUpdate. checkUpdate stores the activity and text-layout sizes,
 * prepares the listener and handler, filters by mode and builds the dialog. Building the dialog
 * also starts the download at once. UpdateDownloadListener callbacks then write to the views the
 * dialog created. If the download fails, a prompt offers to open the APK URL in an external viewer
 * and leaves the page. Progress through the flow is reported to the server with status 1 when the
 * dialog appears and 2 when its button is tapped.
 */
package com.dorsalio.app.utils;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c.b.a.http.HttpApi;
import app.util.Logger;
import app.util.PreferenceStore;

import com.fc.tjlib.apploader.DownloadManager;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.view.MyScrollView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateManager {
    private static UpdateManager instance;
    /**
     * Created once in initHandlers and reused afterwards. It is registered with DownloadManager in
     * startDownloadTask and removed in dismissDialog.
     */
    private UpdateDownloadListener downloadListener;
    private BaseActivity activity;
    private Dialog dialog;
    private tagLoginInfor.tagUpdate updateInfo;
    private Handler handler;
    private ProgressBar progressBar;
    private TextView actionButton;
    /**
     * Line count and per-line pixel height of the update text, supplied to checkUpdate and used by
     * applyContentLayout to size the scroll area.
     */
    private int contentLines;
    private int lineHeight;
    /**
     * Mode from setUpdateInfo. Mode 2 limits checkUpdate to non-ignored optional updates and lets
     * the close button record an ignored version.
     */
    private int updateMode;
    /**
     * Scrollable distance of the update text, measured after the dialog is laid out. It stays 0
     * until then, and while it is 0 the mask does not fade.
     */
    private int scrollRange;
    private TextView contentView;

    private UpdateManager() {}

    /**
     * Lazily creates the single shared instance, so update info, activity and views persist
     * between checkUpdate calls.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    private void startDownloadTask() {
        DownloadTask downloadTask = new DownloadTask(updateInfo.apkUrl);
        downloadTask.setPackageName(activity.getPackageName());
        downloadTask.setAutoInstall(true);
        // The listener is registered before the task is added and started, so callbacks raised
        // from the start onward reach this dialog.
        DownloadManager.addListener(downloadListener);
        DownloadManager.addTask(downloadTask);
        DownloadManager.start(updateInfo.apkUrl);
    }

    private void dismissDialog() {
        // Only the listener is removed here; the task itself is not paused or deleted, so later
        // callbacks simply stop updating the views.
        DownloadManager.removeListener(downloadListener);
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public void setUpdateInfo(tagLoginInfor.tagUpdate updateInfo, int mode) {
        this.updateInfo = updateInfo;
        this.updateMode = mode;
    }

    /**
     * Writes to views created in showUpdateDialog, so it needs that dialog to have been built. The
     * animated setProgress overload only exists from Android 7.0, hence the version check.
     */
    public void updateProgress(int percent, String text) {
        actionButton.setText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(percent, true);
        } else {
            progressBar.setProgress(percent);
        }
    }

    private class UpdateDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(DownloadTask downloadTask) {
            updateProgress(10, "10%");
        }

        @Override
        public void onInstalling(DownloadTask downloadTask) {
            Toast.makeText(AppContext.get(), "应用已通过安全检测，请放心安装", Toast.LENGTH_LONG).show();
            // Type 0 is the forced update (its dialog hides the close button), so only other types
            // close the dialog once installation begins.
            if (updateInfo.updateType != 0) {
                dismissDialog();
            }
        }

        @Override
        public void onDownloaded(DownloadTask downloadTask) {
            actionButton.setText("立即安装");
            actionButton.setClickable(true);
        }

        @Override
        public void onAppReady(DownloadTask downloadTask) {
            actionButton.setText("立即体验");
        }

        @Override
        public void onTaskDeleted(DownloadTask downloadTask) {

        }

        @Override
        public void onAppRemoved(DownloadTask downloadTask) {

        }

        @Override
        public void onDownloadPaused(DownloadTask downloadTask) {
            actionButton.setText("继续下载");
            actionButton.setClickable(true);
        }

        @Override
        public void onDownloadWaiting(DownloadTask downloadTask) {
            updateProgress(5, "5%");
        }

        @Override
        public void onProgress(DownloadTask downloadTask, long totalSize, long downloadedSize) {
            // For example, 3,500,000 of 10,000,000 bytes gives 35.0, so the bar is set to 35 and
            // the button shows "35.0%".
            float percent = (downloadedSize * 100.0f) / totalSize;
            int intPercent = (int) percent;
            // Values up to 10 are skipped so the 5% and 10% set by the waiting and start callbacks
            // are not replaced by lower ones, e.g. 8.7 truncates to 8 and returns.
            if (intPercent <= 10) {
                return;
            }
            String percentText = String.format(Locale.getDefault(), "%.1f", percent);
            Logger.debug("tag", "percent==" + percentText);
            updateProgress(intPercent, percentText + "%");
        }

        @Override
        public void onError(DownloadTask downloadTask, DownloadError downloadError) {
            // A failed download closes the update dialog and falls back to the prompt that opens
            // the APK URL elsewhere.
            dismissDialog();
            showInstallPrompt();
        }

        @Override
        public void onInstalled(DownloadTask downloadTask, String packageName) {

        }
    }

    private void initHandlers() {
        if (downloadListener == null) {
            downloadListener = new UpdateDownloadListener();
        }
        if (handler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so checkUpdate must
            // run on a Looper thread such as the main thread; the delayed scroll measurement runs
            // there too.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == -1) {
                        showInstallPrompt();
                    }
                }
            };
        }
    }

    private void showInstallPrompt() {
        DialogHelper dialogHelper = new DialogHelper(activity);
        dialogHelper.showDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialogHelper.dismiss();
                // ACTION_VIEW on the APK URL lets the system pick an app, such as a browser, to
                // fetch the file, after which the current page is exited.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateInfo.apkUrl));
                activity.startActivity(intent);
                activity.exitPage();
            }

            @Override
            public void onBackKey() {
                dialogHelper.dismiss();
                // Backing out of the prompt also leaves the page, so the user does not stay on an
                // outdated screen after a failure.
                activity.exitPage();
            }
        });
        dialogHelper.showUpdateFailed();
        dialogHelper.show();
    }

    public void reportUpdateStatus(int updateType, int action) {
        Map<String, String> params = new HashMap<>();
        params.put("Type", "" + updateType);
        params.put("Status", "" + action);
        // No response callback is given, so the result of the report is ignored.
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/verUpdateCount", params, null);
    }

    private void showUpdateDialog() {
        Logger.error("show update dialog");
        reportUpdateStatus(updateInfo.updateType, 1);
        dialog = new Dialog(activity, R.style.dialogStyle);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // The dialog is 72% of the screen width. For 1080 px that is 777, the top area 0.57 of it
        // is 442, the title sits 221 below its top and the close button 121.
        int size = (int) (screenWidth * 0.72f);
        dialog.setContentView(R.layout.dialog_app_updaten);
        // The dialog cannot be cancelled by back or an outside touch; it closes only through the
        // close button or dismissDialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams wmParams = dialog.getWindow().getAttributes();
        wmParams.width = size;
        dialog.getWindow().setAttributes(wmParams);
        RelativeLayout topRL = dialog.findViewById(R.id.topRL);
        int topHeight = (int) (size * 0.57);
        topRL.getLayoutParams().height = topHeight;
        TextView titleTV = dialog.findViewById(R.id.dialog_title);
        RelativeLayout.LayoutParams titleLP = (RelativeLayout.LayoutParams) titleTV.getLayoutParams();
        titleLP.setMargins(0, topHeight / 2, 0, 0);
        RelativeLayout closeRL = dialog.findViewById(R.id.closeRL);
        ImageView closeImage = dialog.findViewById(R.id.closeImage);
        RelativeLayout.LayoutParams closeLP = (RelativeLayout.LayoutParams) closeRL.getLayoutParams();
        closeLP.setMargins(0, (int) (topHeight * 0.2745), 0, 0);
        closeRL.setOnClickListener(v -> {
            // Closing an optional update in mode 2 records its versionName, so checkUpdate skips
            // that same version next time.
            if (updateInfo.updateType == 1 && updateMode == 2) {
                PreferenceStore.getInstance().putString("ignoreVersion", updateInfo.versionName);
            }
            dismissDialog();
        });
        TextView versionTV = dialog.findViewById(R.id.versionTV);
        // A type 0 update hides the close button, so the user cannot dismiss the dialog.
        if (updateInfo.updateType == 0) {
            versionTV.setVisibility(View.GONE);
            titleTV.setText("当前使用版本过低\n请升级最新版体验完整功能");
            closeRL.setVisibility(View.GONE);
        } else {
            versionTV.setVisibility(View.VISIBLE);
            titleTV.setText("发现新版本");
            versionTV.setText(String.format("版本: %s (%sM)",
                updateInfo.versionName, updateInfo.apkSize));
        }
        contentView = dialog.findViewById(R.id.dialog_content);
        contentView.setText(updateInfo.updateContent);
        // Needs dialog and contentView set just above, and uses the sizes stored by checkUpdate.
        applyContentLayout(contentLines, lineHeight);
        MyScrollView scrollView = dialog.findViewById(R.id.scrollView);
        LinearLayout svRoot = dialog.findViewById(R.id.svRoot);
        ImageView mask = dialog.findViewById(R.id.mask);
        scrollView.setOnScrollListener(scrollY -> {
            if (scrollRange > 0) {
                // The mask fades with scrolling: with scrollRange 300 and scrollY 150 its alpha is
                // 0.5.
                mask.setAlpha(1.0f - ((float) scrollY * 1.0f / scrollRange));
            }
        });
        progressBar = dialog.findViewById(R.id.downProgress);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        actionButton = dialog.findViewById(R.id.dialog_btn);
        actionButton.setText("立即体验");
        actionButton.setOnClickListener(v -> {
            // Once the button is tapped the close area is disabled and dimmed, so a started
            // download cannot be dismissed from the dialog.
            closeRL.setClickable(false);
            closeRL.setAlpha(0.5f);
            startDownload();
        });
        dialog.show();
        // Measured 500 ms after show so the layout has run; the range is the content height minus
        // the visible scroll height.
        handler.postDelayed(() ->
            scrollRange = svRoot.getMeasuredHeight() - scrollView.getHeight(), 500L);
        // The download begins as soon as the dialog appears, before any tap; the button then acts
        // on this running task.
        startDownloadTask();
    }

    private void startDownload() {
        reportUpdateStatus(updateInfo.updateType, 2);
        // A task reporting status 6 is installed; any other state goes to pauseOrResume for the
        // same URL.
        if (DownloadManager.getStatus(updateInfo.apkUrl) == 6) {
            DownloadManager.install(updateInfo.apkUrl);
        } else {
            DownloadManager.pauseOrResume(updateInfo.apkUrl);
        }
    }

    private void applyContentLayout(int lineCount, int lineHeight) {
        // One line of text is centred, longer text is left-aligned.
        if (lineCount == 1) {
            contentView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            contentView.setGravity(Gravity.LEFT);
        }
        MyScrollView scrollView = dialog.findViewById(R.id.scrollView);
        ImageView mask = dialog.findViewById(R.id.mask);
        // Beyond 7 lines the scroll area is capped at 7 lines and the fade mask shown, e.g. a 60
        // px line height gives 420 px.
        if (lineCount > 7) {
            scrollView.getLayoutParams().height = lineHeight * 7;
            mask.setVisibility(View.VISIBLE);
        } else {
            mask.setVisibility(View.GONE);
        }
    }

    public void checkUpdate(BaseActivity activity, int lineCount, int lineHeight) {
        // Listener, handler and activity are set before the early returns, so even a call that
        // shows nothing replaces the stored activity.
        initHandlers();
        this.activity = activity;
        contentLines = lineCount;
        this.lineHeight = lineHeight;
        // Without update info or a download URL nothing is shown or reported.
        if (updateInfo == null) return;
        if (TextUtils.isEmpty(updateInfo.apkUrl)) return;
        if (updateMode == 2) {
            // Mode 2: only optional updates (type 1) are shown, and only if that version was not ignored
            if (updateInfo.updateType != 1) return;
            String ignoredVersion = PreferenceStore.getInstance().getString("ignoreVersion", "");
            if (ignoredVersion.equals(updateInfo.versionName)) return;
        }
        showUpdateDialog();
    }
}
