/*
 * Loads a task's detail from the server, shows the task's web page and lets the user capture and
 * save a screenshot of the window once the page URL meets the task's rule. needsInit reads appId
 * and jtId from the intent, initPage builds the views with the content container hidden, and
 * initContent requests the detail, whose success path calls showDetail to store taskInfo, show any
 * notice, load the page and reveal the container. onClick then uses taskInfo for the example
 * viewer and the screenshot, whose saved file and bitmap go to a ViewShotSuccess view. The
 * previous-page button is shown or hidden from the web view's back history after a back step and
 * in onRequestResult.
 */
package com.dorsalio.app.ui.task.jt;

import android.annotation.SuppressLint;
import android.content.Intent;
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

public class PicTaskWebShotAty extends BaseActivity implements View.OnClickListener{

	/**
	 * Set INVISIBLE in initPage and made visible only in showDetail, once detail data is present.
	 */
	private RelativeLayout containerLayout;
	private ViewWeb webView;
	private Button exampleButton;
	private Button prePageButton;
	
	private String jtId;
	private String appId;
	/**
	 * True only while takeScreenshot runs; onClick ignores screenshot clicks while it is set.
	 */
	private boolean shotInProgress;
	
	/**
	 * Assigned in showDetail; the example and screenshot branches of onClick read it.
	 */
	private tagTaskDetailInfo taskInfo;
	
	/**
	 * Latest cropped capture, replaced on each successful takeScreenshot and handed to
	 * shotSuccessView together with its saved file path.
	 */
	private Bitmap screenshot;
	
	/**
	 * Created on the first example click and reused after that; onBackPressed gives it the first
	 * chance to consume back.
	 */
	private PicViewer picViewer;
	private ViewShotSuccess shotSuccessView;
	
	/**
	 * Both the dialog button and the back key only dismiss the dialog; the message is set through
	 * showRefusePicSdTip before it is shown.
	 */
	private void showNotice(String message) {
		final DialogHelper dialog = new DialogHelper(this);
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
		dialog.showRefusePicSdTip(message);
		dialog.show();
	}
	
	/**
	 * Draws the decor view into its drawing cache, cuts off the status-bar rows at the top and
	 * saves the result as a JPEG with a size limit; it returns the saved path, or "" after showing
	 * a failure toast.
	 */
	private String takeScreenshot() {
		String path = "";
		
		shotInProgress=true;
		
		View screenView = getWindow().getDecorView();
		screenView.setDrawingCacheEnabled(true);
		screenView.buildDrawingCache();
		
		Bitmap bitmap =screenView.getDrawingCache();
		
		if(bitmap!=null){
			Rect frame=new Rect();
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible display frame is taken as the status-bar height; for example
			// a 1080x2340 cache with top 66 yields a 1080x2274 screenshot.
			int statusBarHeight=frame.top;			
			screenshot=Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(), bitmap.getHeight()-statusBarHeight);
			// The cropped bitmap is created before the drawing cache is turned off.
			screenView.setDrawingCacheEnabled(false);
			if(screenshot!=null){
				int size=screenshot.getByteCount();
				// A 70 KB file limit when the bitmap is at most 1536 KB, otherwise 150 KB; a 1080x2260
				// ARGB bitmap is about 9534 KB, so it gets 150 unless its height is 1280 or less.
				int sizeLimitKb=size/1024<=1536?70:150;
				if(screenshot.getHeight()<=1280)
					sizeLimitKb=70;
				path=BitmapUtils.saveBitmap("okzhuanwebscreenshot.jpg", screenshot,sizeLimitKb);
				if(TextUtils.isEmpty(path)){
					ToastManager.getInstance().show("截图保存失败请重试",0);
				}
			}else
				ToastManager.getInstance().show("截图失败请重试",0);				
			bitmap.recycle();
		}else
			ToastManager.getInstance().show("截图失败请重试", 0);
		
		// No early return comes before this, so the flag is cleared on each path that does not
		// throw.
		shotInProgress=false;
		
		return path;
	}
	
	
	@Override
	public void exitPage() {
		ActivityUtils.finishActivity(this);
	}
	
	@Override
	protected boolean needsInit() {
		Intent intent=getIntent();
		if(intent!=null){
			// Both values are stored in fields for the detail request in initContent; without an
			// intent, init does not run.
			appId = intent.getStringExtra("appId");
			jtId = intent.getStringExtra("jtId");
			// Init goes ahead when at least one of appId or jtId is present; only both empty
			// stops it.
			return TextUtils.isEmpty(appId)&&TextUtils.isEmpty(jtId)?false:true;
		}
		return false;
	}

	@Override
	protected void initContent() {
		// Sends IDTask=appId and IDJT=jtId; success parses the JSON into tagTaskDetailInfo and
		// passes it to showDetail, and a parse result of null only shows a toast.
		startProgress("/android/appTaskJtDetail", 1);
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("IDTask",appId);
        params.put("IDJT",jtId);
        HttpApi.request(ApiConfig.apiBaseUrl+"/android/appTaskJtDetail", params, new ResponseCallback(){
			@Override
			public void onSuccess(JSONObject json) {
				hideProgress();
				tagTaskDetailInfo detailInfo = JsonUtil.fromJson(json,tagTaskDetailInfo.class);
				if(detailInfo!=null){
					showDetail(detailInfo);
				}else{
					ToastManager.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onFailure(ApiResponse response, HttpRequest request) {
				hideProgress();
				// Only code 10 offers a retry dialog that reuses the same request; other failures
				// just hide the progress.
				if(response.getCode()==10){
					AppUtils.showRetryDialog(PicTaskWebShotAty.this, "/android/appTaskJtDetail", 1, request);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is first offered to the picture viewer, then swallowed while the success view is
		// showing, and only otherwise closes the page.
		boolean consume = false;
		if(picViewer!=null){
			consume = picViewer.dismiss();
		}
		if(consume){
			return;
		}
		if(shotSuccessView!=null&&shotSuccessView.isShowing()){
			return;
		}
		handleBack();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.example:
			if(picViewer==null){
				List<PicInfo> picInfos = new ArrayList<PicInfo>();
				// This loop reads DemoPicList directly; showDetail hides the example button when
				// that list is null or empty.
				for(int i = 0,s=taskInfo.DemoPicList.size();i<s;i++){
					tagPic info = taskInfo.DemoPicList.get(i);
					PicInfo picInfo = new PicInfo();
					picInfo.url = info.Src;
					picInfo.height = info.High;
					picInfo.width = info.Width;
					picInfos.add(picInfo);
				}
				// The viewer is opened at index 0 at full screen size; later clicks reopen it at
				// index 0.
				picViewer = new PicViewer(this, picInfos, 0,GlobalState.screenWidth,GlobalState.screenHeight);
			}else{
				picViewer.showAt(0);
			}
			break;
		case R.id.shotPic://截图
			// Both a too-quick repeat click and a capture still running drop the click.
			if(AppUtils.isRepeatClick()){
				return;
			}
			if(shotInProgress){
				return;
			}
			// The shot is allowed when the task sets no URL fragment, or when the current URL
			// contains it; for example, fragment "/order" accepts ".../order/123".
			boolean validUrl =TextUtils.isEmpty(taskInfo.JTUrl_Allow)|| webView.getUrl().contains(taskInfo.JTUrl_Allow);
			if(!validUrl){
				ToastManager.getInstance().show("请按照截图要求进行截图",0);
			}
			if(validUrl){
				// Show the success view only when a file path came back; a failed capture has
				// already shown its own toast.
				String imagePath = takeScreenshot();
				if(!TextUtils.isEmpty(imagePath)){
					if(shotSuccessView==null){
						// The success view is built once with the first demo picture, or
						// none when the task has no demo pictures.
						shotSuccessView=new ViewShotSuccess(this, taskInfo.SubmitTip,
								taskInfo.DemoPicList==null||taskInfo.DemoPicList.isEmpty() ? null : taskInfo.DemoPicList.get(0));
					}
					shotSuccessView.show(2, screenshot, imagePath, taskInfo.IDTask, taskInfo.IDJT,0);
				}
			}
			break;
		case R.id.refresh:
			if(webView!=null){
				webView.reload();
			}
			break;
		case R.id.prePage:
			// After a successful back step, the button stays visible only while more history
			// remains.
			if(webView.goBack()){
				if(webView.canGoBack()){
					prePageButton.setVisibility(View.VISIBLE);
				}else{
					prePageButton.setVisibility(View.INVISIBLE);
				}
			}
			break;
		default:
			break;
		}
	}

	
	@Override
	protected void initPage(Bundle bundle) {
		// Inflates the layout, hides the container and the previous-page button until there is
		// data or history, and routes all four controls' clicks to onClick.
		setContentView(R.layout.activity_taskpic_shotweb);
		containerLayout = findViewById(R.id.containerRL);
		RelativeLayout refresh = findViewById(R.id.refresh);
		containerLayout.setVisibility(View.INVISIBLE);
		ViewTitle title = findViewById(R.id.title);
		title.setup(this, "", "深度任务详情");
		webView = findViewById(R.id.viewWeb);
		exampleButton = findViewById(R.id.example);
		Button shotButton=findViewById(R.id.shotPic);
		prePageButton = findViewById(R.id.prePage);
		prePageButton.setVisibility(View.INVISIBLE);
		exampleButton.setOnClickListener(this);
		shotButton.setOnClickListener(this);
		prePageButton.setOnClickListener(this);
		refresh.setOnClickListener(this);
		exampleButton.setOnClickListener(this);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void showDetail(tagTaskDetailInfo detailInfo){
		// Null detail closes the page through handleBack.
		if(detailInfo==null){
			handleBack();
			return;
		}
		
		taskInfo = detailInfo;
		
		if(!TextUtils.isEmpty(taskInfo.NoticeMsg)){
			showNotice(taskInfo.NoticeMsg);
		}
		
		// No demo pictures means the example button is hidden, so the example branch of onClick is
		// not offered.
		if(taskInfo.DemoPicList==null||taskInfo.DemoPicList.size()<1){
			exampleButton.setVisibility(View.INVISIBLE);
		}
	
		containerLayout.setVisibility(View.VISIBLE);
		// The content is revealed before the task's page starts loading.
		webView.loadUrl(this, taskInfo.JTUrl_AD,4);
	
	}
	
	@Override
	public void handleBack() {
		// Back handling here does nothing but finish the activity.
		exitPage();
	}
	
	@Override
	public void onRequestResult(boolean result, String message) {
		// The result and message are not used; only the previous-page button is synced with the
		// web view's history.
		if(webView.canGoBack()){
			prePageButton.setVisibility(View.VISIBLE);
		}else{
			prePageButton.setVisibility(View.INVISIBLE);
		}
	}
}
