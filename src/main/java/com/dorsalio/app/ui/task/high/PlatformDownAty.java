/*
 * Runs one app task page: it reads a task id and type from the launching intent and fetches the
 * task detail from the server. It then leads the user through copying a search keyword,
 * downloading and installing a market app through DownloadManager, and opening that market app.
 * Download callbacks drive the start button and the progress bar, and each stage is reported with
 * AppUtils.reportTaskStatus codes 1 to 4. TaskMonitor holds the shared record of the running task:
 * recordTaskStart writes it, onResume stops it, onRestart checks it for completion, and exitPage
 * clears it. taskInfo stays null until the detail request succeeds.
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
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.dotask.TaskMonitor;
import com.dorsalio.app.model.AppMonitorModel;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PlatformDownAty extends BaseActivity implements DownloadListener, MessageListener {

	/**
	 * Comes from the "appId" intent extra and is sent as IDTask with the detail and discard
	 * requests.
	 */
	private String taskId;
	/**
	 * Set once the finish dialog has been shown, so checkTaskFinished never shows it twice.
	 */
	private boolean taskFinished;
	/**
	 * Parsed from the "taskType" extra and sent with every request, status report and monitor
	 * record.
	 */
	private int taskType;
	
	private ScrollView rootScrollView;
	private ImageView iconView;
	private TextView nameView;
	private TextView rmbView;
	private TextView taskTipView;
	private ImageView lineView;
	private TextView taskStepView;
	private TextView copyKeywordsView;
	private TextView taskStartButton;
	private ProgressBar progressBar;
	
	private ImageView arrow1View;
	private ImageView arrow2View;
	private TranslateAnimation arrowAnimation;
	
	
	/**
	 * Becomes true on the first tap of the start button; download callbacks rewrite the button
	 * text only after that.
	 */
	private boolean taskStarted;
	/**
	 * Keeps onMessage from starting the reminder service more than once.
	 */
	private boolean frontServiceStarted;
	
	private Handler handler;
	private tagTaskDetailInfo taskInfo;
	
	@Override
	protected boolean needsInit() {
		Intent intent = getIntent();
		if (null != intent) {
			taskId = intent.getStringExtra("appId");
			String type = intent.getStringExtra("taskType");
			// The page is built only when both extras are non-empty; the handler is made here so
			// later posts have one.
			if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(type)) {
				taskType = Integer.valueOf(type);
				handler = new Handler();
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Registers this page with MessageDispatcher and DownloadManager; onDestroy removes both
	 * listeners. The content stays invisible until showTaskDetail runs, and arrowAnimation is one
	 * instance shared by both arrows.
	 */
	@Override
	protected void initPage(Bundle state) {
		MessageDispatcher.getInstance().addListener(this);
		setContentView(R.layout.activity_platform_down);
		
		DownloadManager.addListener(this);
		ViewTitle title = findViewById(R.id.title);
		title.setup(this, "放弃", "应用任务详情");
		
		rootScrollView = findViewById(R.id.rootContainer);
		rootScrollView.setVisibility(View.INVISIBLE);
		
		iconView = findViewById(R.id.icon);
		nameView = findViewById(R.id.name);
		rmbView = findViewById(R.id.rmb);
		taskTipView = findViewById(R.id.taskTip);
		lineView = findViewById(R.id.line);
		taskStepView = findViewById(R.id.taskStep);
		copyKeywordsView = findViewById(R.id.copyKeywords);
		taskStartButton = findViewById(R.id.taskStart);
		arrow1View = findViewById(R.id.arrow1);
		arrow2View = findViewById(R.id.arrow2);
		arrow2View.setVisibility(View.INVISIBLE);
		progressBar = findViewById(R.id.downProgress);
		arrowAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateh);
	}
	
	/**
	 * On success a null parse result only shows a toast. On failure, code 10 offers a retry dialog
	 * and any other code just hides the progress.
	 */
	@Override
	protected void initContent() {
		startProgress("/android/appTaskDetail", 1);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDTask", taskId);
		params.put("ForAppTaskType", String.valueOf(taskType));

		HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDetail", params, new ResponseCallback() {

			@Override
			public void onSuccess(JSONObject data) {
				hideProgress();
				tagTaskDetailInfo info = JsonUtil.fromJson(data, tagTaskDetailInfo.class);
				if (null != info) {
					showTaskDetail(info);
					return;
				}
				ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, 0);
			}

			@Override
			public void onFailure(ApiResponse response, HttpRequest request) {
				hideProgress();
				if (response.getCode() == 10) {
					AppUtils.showRetryDialog(PlatformDownAty.this, "/android/appTaskDetail", 1, request);
				}
			}
		});
	}

	
	/**
	 * Fills the page from the server detail, queues the download, and wires the two buttons. The
	 * start button stays disabled until the keyword is copied.
	 */
	private void showTaskDetail(tagTaskDetailInfo info) {
		
		TaskMonitor.getInstance().init();
		
		taskInfo = info;
		// These are written to GlobalState so that code outside this page can read them.
		GlobalState.screenshotDirs = this.taskInfo.ScreenshotsDir;
		GlobalState.isListedDevice = isDeviceSupported(taskInfo.limitList);
		
		rootScrollView.setVisibility(View.VISIBLE);
		ImageApi.loadImage(taskInfo.Logo, iconView, new ImageListener() {
			@Override
			public void onFailed(String imageUri, View view, String failReason) {
			}
			@Override
			public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
				iconView.setImageBitmap(loadedImage);
			}
		});
		nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
		rmbView.setText(taskInfo.Gold);
		
		if (!TextUtils.isEmpty(taskInfo.Tips)) {
			taskTipView.setText(taskInfo.Tips);
		} else {
			taskTipView.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}
		taskStepView.setText(Html.fromHtml(taskInfo.Content));
		
		copyKeywordsView.setText(String.format("复制关键字：%s", taskInfo.SearchKey));
		taskStartButton.setText("开始任务");
		
		progressBar.setProgress(0);
		progressBar.setVisibility(View.INVISIBLE);
		
		
		
		// The download is keyed by DownloadUrl, and every later getStatus, start, install, cancel
		// and refresh call uses the same URL. The package set here is the market app, while the
		// target package is CredentialID.
		DownloadTask task = new DownloadTask(taskInfo.MarketInfo.DownloadUrl);
		task.setPackageName(taskInfo.MarketInfo.PackageName);
		task.setTargetPackage(taskInfo.CredentialID);
		task.setTaskId(taskInfo.IDTask);
		task.setAutoInstall(true);
		DownloadManager.addTask(task);
		
		TaskClickListener listener = new TaskClickListener();
		copyKeywordsView.setOnClickListener(listener);
		taskStartButton.setOnClickListener(listener);
		
		arrow1View.startAnimation(arrowAnimation);
		setTaskButtonEnabled(false);
	}
	
	
	/**
	 * Coming back to a loaded page stops the running TaskMonitor record.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (null != taskInfo ) {
			TaskMonitor.getInstance().stop();
		}
	}

	/**
	 * Builds a fresh monitor record. Play time already spent carries over only when the stored
	 * record has the same task id and type and todayFinished is 0. For example, a matching record
	 * with alreadyPlayTime 40 gives a new record starting at 40; if its todayFinished is 1, the
	 * new record starts at 0.
	 */
	private void recordTaskStart() {

		int alreadyPlayTime = 0;
		AppMonitorModel model = TaskMonitor.getInstance().getTask();
		if (null != model) {
			if (model.appId.equals(taskInfo.IDTask) && model.taskType == taskType && model.todayFinished == 0) {
				alreadyPlayTime = model.alreadyPlayTime;
			}
		}
		AppMonitorModel monitorModel = new AppMonitorModel();
		monitorModel.appId = taskInfo.IDTask;
		monitorModel.alreadyPlayTime = alreadyPlayTime;
		monitorModel.appName = taskInfo.AppName;
		monitorModel.award = taskInfo.Gold;
		monitorModel.luckyTip = taskInfo.luckyTip;
		monitorModel.taskType = taskType;
		monitorModel.taskStartTime = System.currentTimeMillis();
		monitorModel.mustPlayTime = taskInfo.OpenTime;
		monitorModel.packageName = taskInfo.CredentialID;
		monitorModel.todayFinished = 0;
		
			monitorModel.platformPkg = taskInfo.MarketInfo.PackageName;
		TaskMonitor.getInstance().start(monitorModel);
	}
	
	/**
	 * Reports status 4 and records the start before leaving for the market. The screenshot
	 * reminder toast is posted 1000 ms later, after the market app has been opened.
	 */
	private void openMarketApp() {
		AppUtils.reportTaskStatus(taskType, 4, taskInfo.IDTask);
		recordTaskStart();
		
		// Fall back to plainly launching the market app when it can't jump to the detail page
		if (taskInfo.MarketInfo.JumpDetail == 0 || !AppUtils.openAppStore(PlatformDownAty.this, taskInfo.MarketInfo.PackageName, taskInfo.CredentialID)) {
			AppLauncher.launchApp(PlatformDownAty.this, taskInfo.MarketInfo.PackageName);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ToastManager.getInstance().show("请按任务要求截图", 1);
			}
		}, 1000);
	}
	
	
	/**
	 * The disabled state changes both the background and clickability, not the text.
	 */
	private void setTaskButtonEnabled(boolean enabled) {
		if (enabled) {
			taskStartButton.setBackgroundResource(R.drawable.selector_shape_red);
			taskStartButton.setClickable(true);
		} else {
			taskStartButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
			taskStartButton.setClickable(false);	
		}
	}
	

	/**
	 * The button is re-enabled here only after the user has already tapped start; status 1 is
	 * reported for every download start.
	 */
	@Override
	public void onDownloadStart(DownloadTask task) {
		if (taskStarted) {
			setTaskButtonEnabled(true);
		}
		AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
	}
	
	/**
	 * The button is kept unclickable while bytes arrive. Its text shows the progress only after
	 * start was tapped, while the bar is updated regardless.
	 */
	@Override
	public void onProgress(DownloadTask task, long totalBytes, long downloadedBytes) {
		taskStartButton.setClickable(false);
		int percent = AppUtils.calculatePercent(downloadedBytes, totalBytes);
		if (taskStarted) {
			taskStartButton.setText(AppUtils.formatDownloadProgress(downloadedBytes, totalBytes));
		}
		progressBar.setProgress(percent);
	}

	@Override
	public void onError(DownloadTask task, DownloadError error) {
		AppUtils.handleDownloadError(this, task, error);
	}

	/**
	 * Both the market app install and the target app install arrive here and are told apart in
	 * onPackageChanged.
	 */
	@Override
	public void onInstalled(DownloadTask task, String packageName) {
		onPackageChanged(packageName);
	}

	@Override
	public void onDownloadWaiting(DownloadTask task) {
	}
	
	/**
	 * Hides the bar and enables the button so a new tap can go through handleDownloadState.
	 */
	@Override
	public void onReset(DownloadTask task) {
		progressBar.setVisibility(View.INVISIBLE);
		setTaskButtonEnabled(true);
	}
	

	/**
	 * Uses the red background like the enabled state, but taps are ignored while installing.
	 */
	@Override
	public void onInstalling(DownloadTask task) {
		progressBar.setVisibility(View.INVISIBLE);
		taskStartButton.setText("安装中");
		taskStartButton.setBackgroundResource(R.drawable.selector_shape_red);
		taskStartButton.setClickable(false);
	}

	/**
	 * Reports status 2 and enables the button so the next tap reaches handleDownloadState.
	 */
	@Override
	public void onDownloaded(DownloadTask task) {
		progressBar.setVisibility(View.INVISIBLE);
		setTaskButtonEnabled(true);

		AppUtils.reportTaskStatus(taskType, 2, task.getTaskId());
		
	}
	
	@Override
	public void onInstallCancel(DownloadTask task) {
	}

	/**
	 * The button is enabled whether or not the task was started, so a tap goes through
	 * handleDownloadState again.
	 */
	@Override
	public void onDownloadPaused(DownloadTask task) {
		if (taskStarted) {
			taskStartButton.setText("继续任务");
			progressBar.setVisibility(View.INVISIBLE);
		}
		setTaskButtonEnabled(true);
	}
	
	/**
	 * Takes the same branch as status 6 in handleDownloadState: a hold bitmap leads to the install
	 * dialog, otherwise installation starts directly.
	 */
	@Override
	public void onReadyToInstall(DownloadTask task) {
		Bitmap bitmap = AppUtils.getInstallHoldBitmap();
		if (null != bitmap) {
			AppUtils.showInstallDialog(PlatformDownAty.this, bitmap);
		} else {
			DownloadManager.install(task.getUrl());
		}
	}
	
	/**
	 * When the page shows again with the download at status 6, installation is started again.
	 */
	@Override
	public void onShow() {
		super.onShow();
		if (null != taskInfo) {
			if (DownloadManager.getStatus(taskInfo.MarketInfo.DownloadUrl) == 6) {
				DownloadManager.install(taskInfo.MarketInfo.DownloadUrl);
			}
		}
	}
	
	@Override
	public void onAppRemoved(DownloadTask task) {}
	
	@Override
	public void onTaskDeleted(DownloadTask task) {}
	
	/**
	 * After the user returns from another app, the button reads continue and is clickable, the
	 * download status is refreshed, and the monitor record is checked for completion.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (taskStarted) {
			taskStartButton.setText("继续任务");
			taskStartButton.setClickable(true);
			if (null != taskInfo && null != taskInfo.MarketInfo) {
				DownloadManager.refresh(taskInfo.MarketInfo.DownloadUrl);
			}
		}
		checkTaskFinished();
	}

	/**
	 * Stops the front service and removes the two listeners that initPage registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.stopFrontService(this);
		MessageDispatcher.getInstance().removeListener(this);
		DownloadManager.removeListener(this);
	}
	
	/**
	 * The market app install opens the market. The target app install stores its install time
	 * under "firstTime_" plus CredentialID and reports status 3. Other packages are ignored.
	 */
	private void onPackageChanged(String packageName) {
		if (packageName.equals(taskInfo.MarketInfo.PackageName)) {
			openMarketApp();
		} else if (packageName.equals(taskInfo.CredentialID)) {
			long installTime = AppUtils.getInstallTime(getApplicationContext(), packageName);
			// onClick compares this stored time with the current install time to tell this task's
			// install from an earlier one.
			PreferenceStore.getInstance().putLong("firstTime_" + taskInfo.CredentialID, installTime);
			
			AppUtils.reportTaskStatus(taskType, 3, taskInfo.IDTask);
		}
	}
	
	@Override
	public void onMessage(int what, int arg1, int arg2, Object obj) {
		// Only message 22222 is handled, and the reminder service is started at most once per page
		// through frontServiceStarted.
		if (what != 22222) {
			return;
		}
		if (frontServiceStarted) {
			return;
		}
		// The flag is set only when an app name exists, so a message that arrives before the
		// detail loads leaves it false, and a later message can still start the service.
		if (null != taskInfo && !TextUtils.isEmpty(taskInfo.AppName)) {
			frontServiceStarted = true;
			AppUtils.startFrontService(this, 1, taskInfo.AppName);
		}
	}
	
	/**
	 * Handles the keyword copy and the start button; both read taskInfo, so they work only after
	 * showTaskDetail has set it.
	 */
	class TaskClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Copying moves the animated arrow from the keyword to the start button and enables
			// that button.
			if (v.getId() ==  R.id.copyKeywords) {
				arrow1View.clearAnimation();
				arrow1View.setVisibility(View.INVISIBLE);
				AppUtils.copyToClipboard(taskInfo.SearchKey, "复制关键字成功，点击【开始任务】");
				setTaskButtonEnabled(true);
				arrow2View.setVisibility(View.VISIBLE);
				arrow2View.startAnimation(arrowAnimation);
			} else if (v.getId() == R.id.taskStart) {
				// Set before the checks, so download callbacks start showing progress text from
				// this tap on.
				taskStarted = true;
				if (AppInfoProvider.isAppInstalled(taskInfo.CredentialID)) {
					// An install not made through this task must be removed first
					long firstAppInstallTime = PreferenceStore.getInstance().getLong("firstTime_" + taskInfo.CredentialID, 0L);
					long appInstallTime = AppUtils.getInstallTime(getApplicationContext(), taskInfo.CredentialID);
					// Equal times mean the installed app came from this task. A stored value of 0,
					// meaning nothing was recorded, differs from any real install time and leads
					// to the uninstall dialog.
					if (firstAppInstallTime == appInstallTime) {
						handleDownloadState();
					} else {
						showUninstallOldDialog();
					}
				} else {
					handleDownloadState();
				}
			}
		}
	}
	
	/**
	 * Chooses the action from the download status. Statuses 0 and 5 start the download and show
	 * the bar, 6 installs or shows the install dialog, and 8 opens the market. Any other status
	 * does nothing.
	 */
	private void handleDownloadState() {
		
		int state = DownloadManager.getStatus(taskInfo.MarketInfo.DownloadUrl);
		Logger.debug("tag", "state===" + state);
		switch (state) {
		case 0:
		case 5:
			DownloadManager.start(taskInfo.MarketInfo.DownloadUrl);
			if (progressBar.getVisibility() == View.INVISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}
			taskStartButton.setClickable(false);
			// Removes the button background while the download is starting.
			taskStartButton.setBackgroundResource(0);
			break;
		case 6:
			Bitmap bitmap = AppUtils.getInstallHoldBitmap();
			if (null != bitmap) {
				AppUtils.showInstallDialog(this, bitmap);
			} else {
				DownloadManager.install(taskInfo.MarketInfo.DownloadUrl);
			}
			break;
		case 8:
			openMarketApp();
			break;
		}
	}
	
	/**
	 * Not cancelable, so the user must choose cancel or uninstall. Uninstalling removes the old
	 * target app, so the next start finds it missing.
	 */
	private void showUninstallOldDialog() {
		
		final DialogHelper dialog = new DialogHelper(this);
		dialog.showDialog(2, new DialogCallback() {
			@Override
			public void onLeftButtonClick() {
				dialog.dismiss();
			}

			@Override
			public void onRightButtonClick() {
				dialog.dismiss();
				AppInfoProvider.uninstall(PlatformDownAty.this, taskInfo.CredentialID);
			}
		});
		dialog.setTitle("任务提示");
		dialog.setContent("请先卸载已安装的旧版本应用，才能开始任务。");
		dialog.setLeftButtonText(R.string.dialog_btn_cancel);
		dialog.setRightButtonText("立即卸载");
		dialog.setRightButtonTextColor(getResources().getColor(R.color.red_f44336));
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * The left button discards the task and the right one only closes the dialog.
	 */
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
		// The two false flags are passed to the dialog helper as they are.
		dialog.showDropTask(false, false);
		dialog.show();
	}
	
	/**
	 * Cancels the queued download, then tells the server the task is dropped. Success or code -1
	 * sets an empty result and leaves. Code 10 offers a retry, and any other code keeps the page
	 * open.
	 */
	private void discardTask() {
		if (taskInfo != null) {
			
			DownloadManager.cancel(taskInfo.MarketInfo.DownloadUrl);
		}
		
		startProgress("/android/appTaskDiscard", 1);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDTask", taskId);
		params.put("ForAppTaskType", String.valueOf(taskType));
		HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDiscard", params, new ResponseCallback() {
			@Override
			public void onSuccess(JSONObject data) {
				stopProgress("/android/appTaskDiscard");
				TaskNavigator.getInstance().setResult(0, "");
				exitPage();
			}
			@Override
			public void onFailure(ApiResponse response, HttpRequest request) {
				stopProgress("/android/appTaskDiscard");
				if (response.getCode() == 10) {
					AppUtils.showRetryDialog(PlatformDownAty.this, "/android/appTaskDiscard", 1, request);
				} else if (response.getCode() == -1) {
					TaskNavigator.getInstance().setResult(0, "");
					exitPage();
				}
			}
		});
	}

	/**
	 * The hardware back key goes through the same confirmation as the title button.
	 */
	@Override
	public void onBackPressed() {
		handleBack();
	}
	
	/**
	 * Reached from a discard and from the finish dialog: it stops download updates, cancels the
	 * download, clears the monitor record and finishes the activity.
	 */
	@Override
	public void exitPage() {
		
		DownloadManager.removeListener(this);
		if (null != taskInfo) {
			
			DownloadManager.cancel(taskInfo.MarketInfo.DownloadUrl);
		}
		TaskMonitor.getInstance().clear();
		ActivityUtils.finishActivity(this);
	}

	/**
	 * Dialog type 10 has one button, which leaves the page.
	 */
	private void showTaskFinishDialog(AppMonitorModel task) {

		final DialogHelper dialog = new DialogHelper(this);
		dialog.showDialog(10, new DialogCallback() {
			@Override
			public void onButtonClick() {
				dialog.dismiss();
				exitPage();
			}
		});
		dialog.showTaskFinished("应用", task.appName, task.award, task.luckyTip);
		dialog.show();
	}
	
	/**
	 * Returns early when the task is already finished, has no id, or has no monitor record. A
	 * record with todayFinished 1 is cleared and the finish dialog is shown once. Otherwise a
	 * toast asks the user to continue.
	 */
	private synchronized void checkTaskFinished() {
		if (taskFinished) {
			return;
		}
		if (TextUtils.isEmpty(taskId)) {
			return;
		}
		AppMonitorModel model = TaskMonitor.getInstance().getTask();
		if (model == null) {
			return;
		}
		if (model.todayFinished == 1) {
			TaskMonitor.getInstance().clear();
			showTaskFinishDialog(model);
			taskFinished = true;
		} else {
			Logger.debug("tag", "show toast");
			ToastManager.getInstance().show("任务正在进行中，请点击【继续任务】", 1);
		}
	}
}
