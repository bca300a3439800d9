/*
 * Shows one app task fetched from the server and takes it through download, install and trial
 * launch with DownloadManager, or lets the user discard it. needsInit reads the task id and type
 * from the intent and registers a download listener. initPage wires the views, and initContent
 * requests the task detail; on success bindTaskInfo fills the views, registers a DownloadTask for
 * the download URL and may start it automatically. Listener callbacks drive the button's label and
 * clickability, while the click handler chooses its action from the manager's current status.
 * Launching the trial stores a play record in TaskMonitor, which checkPlayFinished reads when the
 * activity restarts.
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

import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.image.ImageApi;
import app.image.listener.ImageListener;
import app.util.AppInfoProvider;
import com.dorsalio.app.ui.helper.AppLauncher;
import app.util.DensityUtils;
import app.util.JsonUtil;
import app.util.Logger;
import app.util.PreferenceStore;

import com.fc.tjlib.apploader.DownloadManager;
import com.fc.tjlib.apploader.info.DownloadInfo;
import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.dotask.TaskMonitor;
import com.dorsalio.app.model.AppMonitorModel;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.TaskTipAnimator;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayTaskDetailActivity extends BaseActivity {

	/**
	 * Stays null until the detail request succeeds, which is why handleBack, discardTask,
	 * exitPage, onResume and onShow check it first.
	 */
	private tagTaskDetailInfo taskInfo;

	private String taskId;
	private int taskType;
	private TaskDownloadListener downloadListener;

	private TaskTipAnimator taskTip;

	private ScrollView scrollView;
	private RelativeLayout extraTipLayout;
	private TextView extraTipView;
	private Handler handler;

	private ImageView iconView;
	private TextView appNameView;
	private TextView awardView;
	private TextView stepView;
	private TextView downloadButton;
	private TextView openTipView;
	private ProgressBar downloadProgress;
	/**
	 * The value "1" makes bindTaskInfo press the download button once automatically. needsInit
	 * forces it to "0" when the wifiAutoDown preference is off (it defaults to on), and
	 * autoStartDownload resets it to "0" so it fires at most once.
	 */
	private String autoDownload;
	/**
	 * A latch set once the finish dialog is shown, so later restarts neither show the dialog again
	 * nor show the reminder toast.
	 */
	private boolean taskFinished;

	@Override
	protected boolean needsInit() {

		if (getIntent() != null) {
			taskId = getIntent().getStringExtra("appId");
			String taskTypeStr = getIntent().getStringExtra("taskType");

			autoDownload = getIntent().getStringExtra("autoDown");
			boolean isWifiAuto = PreferenceStore.getInstance().getBoolean("wifiAutoDown", true);
			if (!isWifiAuto) {
				autoDownload = "0";
			}

			// Returns true only when both extras are non-empty. The listener is registered here,
			// before any view exists, and is removed in exitPage and onDestroy.
			if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(taskTypeStr)) {
				taskType = Integer.valueOf(taskTypeStr);

				downloadListener = new TaskDownloadListener();
				DownloadManager.addListener(downloadListener);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		setContentView(R.layout.activity_taskdowninfor);

		handler = new Handler();

		ViewTitle pageTitle = findViewById(R.id.title);
		pageTitle.setup(this, "放弃", "应用任务详情");

		scrollView = findViewById(R.id.sc);
		// Kept invisible until bindTaskInfo has data, so a failed detail request leaves the page
		// blank instead of showing empty fields.
		scrollView.setVisibility(View.INVISIBLE);

		extraTipLayout = findViewById(R.id.paRL);
		extraTipView = findViewById(R.id.picAward);

		iconView = findViewById(R.id.icon);
		appNameView = findViewById(R.id.name);

		awardView = findViewById(R.id.rmb);
		stepView = findViewById(R.id.taskStep);
		downloadButton = findViewById(R.id.downStatus);

		openTipView = findViewById(R.id.openTip);
		openTipView.setVisibility(View.GONE);

		downloadProgress = findViewById(R.id.downProgress);

		LinearLayout containerLayout = findViewById(R.id.containerLL);
		// Screens 480 px wide or narrower get 25 dp of side padding and 10 dp of bottom padding on
		// the container.
		if (GlobalState.screenWidth <= 480) {
			int padding = DensityUtils.dp2px(25.0f);
			containerLayout.setPadding(padding, 0, padding, DensityUtils.dp2px(10.0f));
		}

		taskTip = new TaskTipAnimator(1, getApplicationContext(),
				handler, downloadButton, openTipView);
	}

	@Override
	protected void initContent() {
		// The progress indicator is keyed by the endpoint path. The success path hides it with
		// hideProgress, while discardTask stops its own with stopProgress and the same path.
		startProgress("/android/appTaskDetail", 1);

		Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", taskId);
		params.put("ForAppTaskType", "" + taskType);

		HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDetail", params,
				new ResponseCallback() {
					@Override
					public void onSuccess(JSONObject data) {
						hideProgress();

						tagTaskDetailInfo info = JsonUtil.fromJson(data,
								tagTaskDetailInfo.class);
						if (info != null) {
							bindTaskInfo(info);
						} else {
							ToastManager.getInstance().showResource(
									R.string.toast_error_data_analyze,
									0);
						}
					}

					@Override
					public void onFailure(ApiResponse response, HttpRequest request) {
						hideProgress();
						// Only code 10 offers a retry of the same request. Any other failure just
						// hides the progress, leaving the content invisible.
						if (response.getCode() == 10) {
							AppUtils.showRetryDialog(PlayTaskDetailActivity.this,
									"/android/appTaskDetail", 1, request);
						}
					}
				});

	}

	private void bindTaskInfo(tagTaskDetailInfo info) {

		TaskMonitor.getInstance().init();
		TaskMonitor.getInstance().showNotification(info.IDTask, info.AppName);

		this.taskInfo = info;
		scrollView.setVisibility(View.VISIBLE);

		// The extra tip is HTML; when it is empty the whole tip layout is hidden rather than shown
		// empty.
		if (!TextUtils.isEmpty(this.taskInfo.extraTaskTip)) {
			extraTipView.setText(Html.fromHtml(this.taskInfo.extraTaskTip));
		} else {
			extraTipLayout.setVisibility(View.GONE);
		}

		ImageApi.loadImage(this.taskInfo.Logo, iconView, new ImageListener() {
			@Override
			public void onLoaded(String uri, View view, Bitmap bitmap) {
				iconView.setImageBitmap(bitmap);
			}

			@Override
			public void onFailed(String uri, View view, String reason) {
			}
		});

		appNameView.setText(String.format(
				getResources().getString(R.string.downtask_appname),
				this.taskInfo.AppName));
		awardView.setText(this.taskInfo.Gold);
		stepView.setText(Html.fromHtml(this.taskInfo.stepTips));

		// Starts from the download label and an enabled button. The listener callbacks then
		// replace the label and state as the manager reports progress, completion or readiness.
		downloadButton.setText("下载");
		setDownloadEnabled(true);

		// The task is identified by UrlDownload, and CredentialID serves as its package name.
		// onAppInstalled, handleBack and startTrialApp compare or launch by that same
		// CredentialID.
		DownloadTask task = new DownloadTask(this.taskInfo.UrlDownload);
		task.setTaskId(this.taskInfo.IDTask);
		task.setPackageName(this.taskInfo.CredentialID);
		task.setAutoInstall(true);
		DownloadManager.addTask(task);
		DownloadManager.refresh(this.taskInfo.UrlDownload);

		DownloadButtonClickListener clickListener = new DownloadButtonClickListener();
		downloadButton.setOnClickListener(clickListener);

		int state = DownloadManager.getStatus(taskInfo.UrlDownload);
		// Status 0 or 5 is the case the click handler treats as starting the download, so the
		// automatic click runs only when a press would start the download.
		if (state == 0 || state == 5) {
			autoStartDownload();
		}

		taskTip.setTaskTag(taskInfo.CredentialID);
	}

	private void autoStartDownload() {
		if (!TextUtils.isEmpty(autoDownload) && autoDownload.equals("1")) {
			autoDownload = "0";

			// The 200 ms delayed performClick goes through DownloadButtonClickListener, so an
			// automatic start takes exactly the same path as a user tap.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					downloadButton.performClick();

				}
			}, 200);
		}
	}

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

		// Picks the discard dialog variant: (true, false) if the package is already installed,
		// (false, true) if the download status is 2, otherwise (false, false). The left button
		// discards the task; the right one only closes the dialog.
		if (taskInfo != null) {
			if (AppInfoProvider.isAppInstalled(taskInfo.CredentialID)) {
				dialog.showDropTask(true, false);
			} else if (DownloadManager.getStatus(taskInfo.UrlDownload) == 2) {
				dialog.showDropTask(false, true);
			} else {
				dialog.showDropTask(false, false);
			}
		} else {
			dialog.showDropTask(false, false);
		}

		dialog.show();
	}

	private void discardTask() {
		if (taskInfo != null) {
			// Cancels any local download before asking the server to drop the task.
			DownloadManager.cancel(taskInfo.UrlDownload);
		}

		startProgress("/android/appTaskDiscard", 1);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDTask", taskId);
		params.put("ForAppTaskType", "" + taskType);

		HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDiscard",
				params, new ResponseCallback() {
					@Override
					public void onSuccess(JSONObject data) {
						stopProgress("/android/appTaskDiscard");
						TaskNavigator.getInstance().setResult(0, "");
						exitPage();
					}

					@Override
					public void onFailure(ApiResponse response, HttpRequest request) {
						stopProgress("/android/appTaskDiscard");

						// Code 10 offers a retry, and -1 is handled like success by setting the
						// navigator result and leaving. Any other code keeps the page open.
						if (response.getCode() == 10) {
							AppUtils.showRetryDialog(PlayTaskDetailActivity.this,
									"/android/appTaskDiscard", 1, request);
						} else if (response.getCode() == -1) {
							TaskNavigator.getInstance().setResult(0, "");
							exitPage();
						}
					}
				});
	}

	@Override
	public void exitPage() {

		// Tears down in this order: cancel the notification, unregister the listener, cancel the
		// download, clear the monitor record, then finish the activity.
		TaskMonitor.getInstance().cancelNotification();
		DownloadManager.removeListener(downloadListener);

		if (taskInfo != null) {
			DownloadManager.cancel(taskInfo.UrlDownload);
		}

		TaskMonitor.getInstance().clear();
		ActivityUtils.finishActivity(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.debug("tag", "PlayTaskDetailActivity onRestart()");
		// Runs when the activity returns after being stopped, for example after the trial app was
		// in front, to check whether the monitor has marked the task finished.
		checkPlayFinished();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters again for destruction paths that never reach exitPage.
		DownloadManager.removeListener(downloadListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.debug("tag", "PlayTaskDetailActivity onResume()");
		// While this page is in front, the monitor is stopped, the open tip is hidden and the
		// download state is refreshed.
		if (taskInfo != null) {
			DownloadManager.refresh(taskInfo.UrlDownload);
			openTipView.setVisibility(View.GONE);
			TaskMonitor.getInstance().stop();
		}
	}

	public void startTrialApp() {
		// Hides the tip, reports status 4, stores the play record and then launches the app. The
		// content toast appears one second later, after the trial app has been started.
		taskTip.hideTip(taskInfo.CredentialID);
		AppUtils.reportTaskStatus(taskType, 4, taskInfo.IDTask);
		savePlayRecord();
		AppLauncher.launchApp(this, taskInfo.CredentialID);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ToastManager.getInstance().show(taskInfo.Content,
						1);
			}
		}, 1000);
	}

	/**
	 * Carries over the earlier play time only if the current monitor record is for the same task
	 * id and type and is not finished today. For example, a record for task "A", type 1,
	 * todayFinished 0 and alreadyPlayTime 30 gives a new record with 30; with todayFinished 1 it
	 * starts from 0. The start time is reset on every launch.
	 */
	private void savePlayRecord() {
		AppMonitorModel task = TaskMonitor.getInstance().getTask();
		int alreadyPlayTime = 0;
		if (task != null && taskInfo != null) {
			if (task.appId.equals(taskInfo.IDTask)
					&& task.taskType == taskType && task.todayFinished == 0) {
				alreadyPlayTime = task.alreadyPlayTime;
			}
		}

		AppMonitorModel info = new AppMonitorModel();
		info.appId = taskInfo.IDTask;
		info.alreadyPlayTime = alreadyPlayTime;
		info.appName = taskInfo.AppName;
		info.luckyTip = taskInfo.luckyTip;
		info.award = taskInfo.Gold;
		info.taskType = taskType;
		info.taskStartTime = System.currentTimeMillis();
		info.mustPlayTime = taskInfo.RequestTime;
		info.packageName = taskInfo.CredentialID;
		info.todayFinished = 0;

		TaskMonitor.getInstance().start(info);
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * Synchronized together with the taskFinished latch, so the finish dialog appears at most
	 * once. If there is no monitor record, nothing is shown; an unfinished record produces a
	 * reminder toast.
	 */
	private synchronized void checkPlayFinished() {
		if (taskFinished) {
			return;
		}
		if (!TextUtils.isEmpty(taskId)) {
			AppMonitorModel monitorInfo = TaskMonitor.getInstance().getTask();
			if (monitorInfo != null) {
				if (monitorInfo.todayFinished == 1) {
					TaskMonitor.getInstance().clear();
					showFinishDialog(monitorInfo);
					taskFinished = true;
				} else {
					Logger.debug("tag", "show toast");
					ToastManager
							.getInstance()
							.show("任务正在进行中，请点击“试玩应用”继续完成！",
									1);
				}
			}
		}
	}

	private void showFinishDialog(AppMonitorModel monitorInfo) {
		final DialogHelper dialog = new DialogHelper(this);
		dialog.showDialog(10, new DialogCallback() {
			@Override
			public void onButtonClick() {
				super.onButtonClick();
				dialog.dismiss();
				exitPage();
			}
		});
		// Type 1 and type 2 get a label; any other type passes an empty string to the dialog.
		String taskTypeStr = "";
		if (monitorInfo.taskType == 1) {
			taskTypeStr = "应用";
		} else if (monitorInfo.taskType == 2) {
			taskTypeStr = "签到";
		}
		dialog.showTaskFinished(taskTypeStr, monitorInfo.appName,
				monitorInfo.award, monitorInfo.luckyTip);
		dialog.show();
	}

	/**
	 * Enabled means a red selector background and clickable; disabled means a gray background and
	 * not clickable. onInstalling sets the red background but leaves the button unclickable.
	 */
	private void setDownloadEnabled(boolean enabled) {
		if (enabled) {
			downloadButton.setBackgroundResource(R.drawable.selector_shape_red);
			downloadButton.setClickable(true);
		} else {
			downloadButton
					.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
			downloadButton.setClickable(false);
		}
	}

	private void onAppInstalled(String installedPackageName) {
		if (taskInfo != null) {
			if (!TextUtils.isEmpty(taskInfo.CredentialID)) {
				Logger.debug("tag", "packageName===" + installedPackageName
						+ ",data.CredentialID==" + taskInfo.CredentialID);
				if (installedPackageName.equals(taskInfo.CredentialID)) {

					// Scrolls to the bottom when the content is taller than the scroll view. With
					// a 900 px container and a 600 px scroll view, it scrolls to y = 300 before
					// the tip is shown.
					LinearLayout containerLayout = findViewById(R.id.ll);
					int containerHeight = containerLayout.getHeight();
					int scrollHeight = scrollView.getHeight();
					if (containerHeight > scrollHeight) {
						int offset = containerHeight - scrollHeight;
						scrollView.scrollTo(0, offset);
					}
					taskTip.showTip(PlayTaskDetailActivity.this,
							installedPackageName);
				}
			}
		}
	}

	private class TaskDownloadListener implements DownloadListener {

		@Override
		public void onError(DownloadTask task, DownloadError error) {
			AppUtils.handleDownloadError(PlayTaskDetailActivity.this, task,
					error);
		}

		@Override
		public void onInstalled(DownloadTask task, String packageName) {
			// Reports status 3 and then deletes the downloaded APK, whose path is the file info's
			// directory, a separator and the file name, before checking whether the installed
			// package is this task's.
			AppUtils.reportTaskStatus(taskType, 3, task.getTaskId());
			DownloadInfo downloadInfo = DownloadManager.getDownloadInfo(task);
			if (downloadInfo != null) {
				AppUtils.deleteApkAndNotify(taskInfo.AppName,
						taskInfo.CredentialID, downloadInfo.getFileInfo().getDirectory()
								+ File.separator + downloadInfo.getFileInfo().getFileName());
			}
			onAppInstalled(task.getPackageName());
		}

		@Override
		public void onProgress(DownloadTask task, long total, long current) {
			// Converts bytes into a percent for the bar, while the button shows the formatted byte
			// counts.
			int progress = AppUtils.calculatePercent(current, total);
			downloadButton.setText(AppUtils.formatDownloadProgress(current,
					total));
			downloadProgress.setProgress(progress);
		}

		@Override
		public void onDownloadWaiting(DownloadTask task) {
		}

		@Override
		public void onDownloadStart(DownloadTask task) {
			AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
		}

		@Override
		public void onInstalling(DownloadTask task) {
			downloadProgress.setVisibility(View.INVISIBLE);
			downloadButton.setText("安装中");
			downloadButton.setClickable(false);
			downloadButton
					.setBackgroundResource(R.drawable.selector_shape_red);
		}

		@Override
		public void onDownloaded(DownloadTask task) {
			if (taskInfo != null) {
				AppUtils.reportTaskStatus(taskType, 2, taskInfo.IDTask);
			}
			downloadProgress.setVisibility(View.INVISIBLE);
			downloadButton.setText("安装");
			setDownloadEnabled(true);
		}

		@Override
		public void onDownloadPaused(DownloadTask task) {
		}

		@Override
		public void onReadyToInstall(DownloadTask task) {

			// When an install hold bitmap is available, a dialog is shown instead of installing
			// directly; click status 6 follows the same rule.
			Bitmap holdBitmap = AppUtils.getInstallHoldBitmap();
			if (holdBitmap != null) {
				AppUtils.showInstallDialog(PlayTaskDetailActivity.this,
						holdBitmap);
			} else {
				DownloadManager.install(task.getUrl());
			}
		}

		@Override
		public void onInstallStart(DownloadTask task) {
		}

		@Override
		public void onInstallFailed(DownloadTask task) {
		}

		@Override
		public void onInstallCancel(DownloadTask task) {
		}

		@Override
		public void onAppReady(DownloadTask task) {
			// Ready state: the open tip appears and the button is enabled as the trial launcher.
			openTipView.setVisibility(View.VISIBLE);
			downloadProgress.setVisibility(View.INVISIBLE);
			downloadButton.setText("试玩应用");
			setDownloadEnabled(true);
		}

		@Override
		public void onReset(DownloadTask task) {
			downloadButton.setText("下载");
			downloadProgress.setVisibility(View.INVISIBLE);
			setDownloadEnabled(true);
		}

		@Override
		public void onAppRemoved(DownloadTask task) {
			taskTip.hideTip(task.getPackageName());
		}

		@Override
		public void onTaskDeleted(DownloadTask task) {
		}
	}

	private class DownloadButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// The status is read on each click, so the action follows the manager's current state.
			// Statuses not listed in the switch do nothing.
			int state = DownloadManager.getStatus(taskInfo.UrlDownload);
			Logger.debug("tag", "status:" + state);
			if (v.getId() == R.id.downStatus) {

				// 0 and 5 start the download, 6 installs, 8 opens the app for the trial
				switch (state) {
				case 0:
				case 5:
					Logger.debug("tag", "start click");
					if (downloadProgress.getVisibility() == View.INVISIBLE) {
						downloadProgress.setVisibility(View.VISIBLE);
					}
					// Disabled with no background while downloading; onDownloaded, onAppReady and
					// onReset re-enable it.
					downloadButton.setClickable(false);
					downloadButton.setBackgroundResource(0);
					DownloadManager.start(taskInfo.UrlDownload);
					break;

				case 6:
					Bitmap holdBitmap = AppUtils.getInstallHoldBitmap();
					if (holdBitmap != null) {
						AppUtils.showInstallDialog(
								PlayTaskDetailActivity.this, holdBitmap);
					} else {
						DownloadManager.install(taskInfo.UrlDownload);
					}
					break;

				case 8:
					startTrialApp();
					break;
				}
			}
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		if (taskInfo != null) {
			int state = DownloadManager.getStatus(taskInfo.UrlDownload);
			// When the page is shown at status 6, installation starts directly, without the
			// hold-bitmap dialog that the click path checks for.
			if (state == 6) {
				DownloadManager.install(taskInfo.UrlDownload);
			}
		}
	}

}
