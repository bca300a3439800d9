/*
 * Requests a task's details by appId and taskType, shows its logo, title, reward, steps and demo
 * pictures, then lets the user pick a screenshot. The picked file is decoded at a size chosen by
 * screen height, rotated and saved, and the saved path is shown in a success view. needsInit needs
 * at least one id, initPage registers the message listener and keeps the content hidden, and
 * initContent sends the request whose success calls bindTaskDetail. Back first closes the picture
 * viewer, then waits while the success view is showing, and otherwise asks to discard the task.
 * Message 22222 calls AppUtils.startFrontService once after the details load, and onDestroy stops
 * it and unregisters the listener.
 */
package com.dorsalio.app.ui.task.high;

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
import android.widget.Toast;

import app.util.DensityUtils;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.image.ImageApi;
import app.image.listener.ImageListener;
import c.b.a.message.MessageDispatcher;
import c.b.a.message.MessageListener;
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
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivity;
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

public class HighPicTaskGalleryAty extends BaseActivity implements View.OnClickListener, MessageListener {
	private String taskType;
	private String appId;
	
	private tagTaskDetailInfo taskInfo;
	
	private ScrollView rootScroll;
	private ImageView iconView;
	private TextView nameView;
	private TextView goldView;
	private TextView stepView;
	private TextView exampleView;
	private Button chooseButton;

	private PicViewer picViewer;
	private ViewShotSuccess shotSuccessView;

	/**
	 * The latest decoded screenshot, replaced on each successful pick and read by saveShotFile.
	 */
	private Bitmap screenshot;

    /**
     * Makes sure startFrontService is called at most once per page.
     */
    private boolean frontServiceStarted;

	/**
	 * 加载数据
	 * @see #initContent()
	 */
	@Override
	protected boolean needsInit() {

		if(getIntent() != null){

			appId = getIntent().getStringExtra("appId");
	        taskType = getIntent().getStringExtra("taskType");
	        // Valid when either extra is non-empty; both are still sent in the request even if one
	        // is null.
	        return !TextUtils.isEmpty(appId) || !TextUtils.isEmpty(taskType);
        }

        return false;
	}
	
	/**
	 * 初始化界面元素
	 * @see #initContent()
	 */
	@Override
	protected void initPage(Bundle savedInstanceState){
		
		// Removed again in onDestroy.
		MessageDispatcher.getInstance().addListener(this);

		setContentView(R.layout.activity_taskpic_gallery);

		// 标题
		ViewTitle title = this.findViewById(R.id.title);
		title.setup(this, "放弃", "应用任务详情");
		
		rootScroll = this.findViewById(R.id.rootContainer);
		// Stays invisible until bindTaskDetail runs, so a failed or unparsable response leaves an
		// empty page.
		rootScroll.setVisibility(View.INVISIBLE);
		iconView = this.findViewById(R.id.icon);
		nameView = this.findViewById(R.id.name);
		goldView = this.findViewById(R.id.rmb);
		stepView = this.findViewById(R.id.taskStep);
		exampleView = this.findViewById(R.id.example);
		chooseButton = this.findViewById(R.id.choosePic);

		LinearLayout containerLL = findViewById(R.id.containerLL);
		// Extra side padding of 25dp is applied only when GlobalState.screenWidth is 480 or less.
		if(GlobalState.screenWidth <= 480){

			int padding = DensityUtils.dp2px(25.0F);
			containerLL.setPadding(padding, 0, padding, 0);
		}
	}	
	
	/**
	 * 填充页面内容
	 * @see #initPage(Bundle)
	 */
	@Override
	protected void initContent(){
		
		// The progress started here is hidden in both request callbacks.
		super.startProgress("/android/appTaskDetail", 2);

		// 请求任务详情
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("IDTask", appId);

		//指定分配任务的类型
		params.put("ForAppTaskType", taskType);

		String url = ApiConfig.apiBaseUrl + "/android/appTaskDetail";
		HttpApi.request(url, params, new ResponseCallback(){

			@Override
			public void onSuccess(JSONObject json) {

				//隐藏等待框
				hideProgress();

				//任务数据
				tagTaskDetailInfo taskInfo = JsonUtil.fromJson(json, tagTaskDetailInfo.class);
				if(null != taskInfo) {
					// Only a parsed result is bound; taskInfo stays null otherwise, and the click
					// and result handlers depend on it.
					bindTaskDetail(taskInfo);
				}
				else {
					ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(ApiResponse response, HttpRequest request) {
				
				//隐藏等待框
				hideProgress();
				
				//错误码为10时弹出任务提示框
				if(10 == response.getCode()){
					// Only error code 10 offers a retry; other failures just hide the progress.
					AppUtils.showRetryDialog(HighPicTaskGalleryAty.this, "/android/appTaskDetail", 2, request);
				}
			}
			
		});
	}

	
	private void bindTaskDetail(tagTaskDetailInfo taskDetail){

		taskInfo = taskDetail;

		// Copies the time limit, the screenshot directories and the isDeviceSupported result over
		// limitList into GlobalState.
		GlobalState.screenshotTimeLimit = taskInfo.TimeLimit;
		GlobalState.screenshotDirs = taskInfo.ScreenshotsDir;
		GlobalState.isListedDevice = isDeviceSupported(taskInfo.limitList);
		
		//显示页面内容
		rootScroll.setVisibility(View.VISIBLE);

		//图片
		ImageApi.loadImage(taskInfo.Logo, null, new ImageListener() {

			@Override
			public void onLoaded(String uri, View view, Bitmap bitmap) {
				// A failed load leaves the icon unchanged.
				iconView.setImageBitmap(bitmap);
			}

			@Override
			public void onFailed(String uri, View view, String msg) {
			}
		});

		//名字
		nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
		
		//金额
		goldView.setText(taskInfo.Gold);
		
		//步骤
		stepView.setText(Html.fromHtml(taskInfo.Content));

		// 操作 - 点击“截图”
		chooseButton.setOnClickListener(this);
		
		// 操作 - 点击“样图”
		exampleView.setOnClickListener(this);
		// A view set to GONE gets no clicks, so the example branch of onClick never runs with a
		// null or empty list.
		if(taskInfo.DemoPicList == null || taskInfo.DemoPicList.size() < 1) {
			exampleView.setVisibility(View.GONE);
		}

		//有提示信息时弹窗显示
		if(!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
			this.showNotice(taskInfo.NoticeMsg);
		}
	}
	
	/**
	 * 点击事件
	 * @see #initPage(Bundle)
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		
		case R.id.choosePic:

			new PermissionDialog(this).ensureStoragePermission(new PermissionDialog.PermissionCallback() {

				@Override
				public void onSuccess() {

					// Request code 2 is the one onActivityResult accepts.
					ActivityUtils.startForResult(HighPicTaskGalleryAty.this, PicTaskFilterActivity.class, 2, null);
				}

				@Override public void onGranted() {}
				@Override public void onCancel() {}
			});

			break;

		case R.id.example:

			//首次点击时创建图片浏览器
			if(null == picViewer) {

				List<PicInfo> picInfos = new ArrayList<PicInfo>();
				// Every demo picture is used without the Src and size check, and the viewer always
				// opens at the first one.
				for(int index = 0; index < taskInfo.DemoPicList.size(); index++){
					tagPic pic = taskInfo.DemoPicList.get(index);
					
					//处理样图
					PicInfo picInfo = new PicInfo();
					picInfo.url = pic.Src;
					picInfo.height = pic.High;
					picInfo.width = pic.Width;
					picInfos.add(picInfo);
				}
				picViewer = new PicViewer(this, picInfos, 0, GlobalState.screenWidth, GlobalState.screenHeight);
			}
			else picViewer.showAt(0);

			break;
		}
	}
	
    /**
     * 获取志愿者选择的截图文件
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		// Any other request code or a non-OK result is ignored.
		if (resultCode == RESULT_OK && requestCode == 2) {

			//加载截图并按旋转角度调整
            String path = data.getExtras().getString("path");
            if(TextUtils.isEmpty(path)) return;
            // A missing rotate extra reads as 0, which means no rotation.
            screenshot = loadScreenshot(path, data.getExtras().getInt("rotate"));
            if(screenshot == null){
                ToastManager.getInstance().showResource(R.string.get_picresource_fail, Toast.LENGTH_SHORT);
                return;
            }

			//保存截图
			String savedPath = saveShotFile();
			if(TextUtils.isEmpty(savedPath)){
                ToastManager.getInstance().show("保存图片失败，请重新截图", Toast.LENGTH_SHORT);
                return;
            }

            //显示截图成功界面
            if(null == shotSuccessView){
                // The first demo picture is shown beside the shot; a task without any shows none.
                shotSuccessView = new ViewShotSuccess(this, taskInfo.SubmitTip,
                        taskInfo.DemoPicList == null || taskInfo.DemoPicList.isEmpty() ? null : taskInfo.DemoPicList.get(0));
            }

            // The success view is created once and reused for every later screenshot.
            shotSuccessView.show(5, screenshot, savedPath, taskInfo.IDTask, taskInfo.IDJT, 0);
		}
    }

    /**
     * Above a screen height of 1280 the file is decoded with sampling 2, otherwise at full size;
     * for example a height of 1920 gives a sampled decode, and 1280 a full one.
     */
    private Bitmap loadScreenshot(String path, int rotate){

        //加载原始图片
        Bitmap shot = GlobalState.screenHeight > 1280 ? ImageUtils.decodeSampledFile(path, 2) :
                                                        ImageUtils.decodeFile(path);
		
        //根据实际方向调整图片方向
        if(null != shot && rotate > 0){
        	shot = BitmapUtils.rotateBitmap(rotate, shot);
        }

        return shot;
    }

    //保存截图并返回文件路径
	public String saveShotFile(){

		//写入文件
		String fileName = BitmapUtils.newImageName();
		// The size limit passed when saving is 200 KB above a screen height of 1280 and 100 KB otherwise,
		// matching the sampled decode chosen in loadScreenshot.
		int sizeLimitKb = GlobalState.screenHeight > 1280 ? 200 : 100;
		// Returns an empty or null path when saving fails, which the caller reports with a toast.
		return BitmapUtils.saveBitmap(fileName, screenshot, sizeLimitKb);
	}
	
	/**
	 * 弹窗显示任务提示信息
	 * @param noticeMsg 提示信息
	 * @see #initContent()
	 */
	private void showNotice(String noticeMsg){
		
		DialogHelper dialog = new DialogHelper(this);
		dialog.showDialog(1, new DialogCallback() {
			
			// Both the back key and the button only dismiss the dialog.
			@Override public void onBackKey() {dialog.dismiss();}

			@Override
			public void onButtonClick() {dialog.dismiss();}
		});
		// The notice text is set before show so it is in place when the dialog appears.
		dialog.showRefusePicTip(noticeMsg);
		dialog.show();
	}
	
	@Override
	public void onBackPressed() {

		//图片浏览器处理关闭操作
		if(null != picViewer && picViewer.dismiss()) return;

        //截图成功界面处理关闭操作
        if(null != shotSuccessView && shotSuccessView.isShowing()) return;

        //关闭任务页面
        this.handleBack();
	}
	
	/**
	 * Never finishes the page directly; discarding goes through confirmDiscardTask with both ids.
	 */
	@Override 
	public void handleBack(){
		
		//放弃该任务
		confirmDiscardTask(appId, taskType);
	}

	
	@Override 
	public void exitPage(){
		
		ActivityUtils.finishActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the service started in onMessage, whether or not it was started.
		AppUtils.stopFrontService(this);
		MessageDispatcher.getInstance().removeListener(this);
	}

	@Override
	public void onMessage(int msgId, int arg1, int arg2, Object extra) {
		
		// A 22222 message that arrives before the details load, or when AppName is empty, is
		// ignored and leaves the flag false, so a later message can still start the service.
		if(msgId == 22222) {
			
			if(frontServiceStarted) return;
			if(taskInfo != null && !TextUtils.isEmpty(taskInfo.AppName)){
                frontServiceStarted = true;
				AppUtils.startFrontService(this, 1, taskInfo.AppName);
			}
		}
	}
}
