/*
 * Parses the task model from the "data" extra, builds one picture-picking item per required
 * screenshot and one input item per extra info field, then uploads the chosen pictures together
 * with the inputs. needsInit parses the model, initPage wires the submit check, and initContent
 * fills both containers or exits when parsing failed. Each picture item gets this activity and its
 * index, and that index is the request code, so onActivityResult hands the picked file back to the
 * item at that position. While the uploading flag is set, back, re-picking and resubmitting are
 * all ignored. The model's from value picks the upload URL, the success handling and the error-log
 * path.
 */
package com.dorsalio.app.ui.task.high;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.JsonUtil;

import com.fc.tjlib.picViewer.PicInfo;
import com.fc.tjlib.picViewer.PicViewer;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.one.R;
import com.dorsalio.app.dialog.PermissionDialog;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivity;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.view.ViewChoiceInforItem;
import com.dorsalio.app.ui.view.ViewChoicePicItem;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.upload.PicUploadScheduler;
import com.dorsalio.app.upload.UploadListener;
import com.dorsalio.app.utils.ActivityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoicePicActivity extends BaseActivity implements TaskListener
{
    /**
     * Null when the extra is missing or fails to parse; initContent then leaves the page at once.
     */
    private tagChoicePicModel taskModel;
	private LinearLayout picContainer;
	private LinearLayout inforContainer;
	private TextView submitTipView;
	private Button submitButton;

    /**
     * The array position doubles as the request code for picking; stays null when JTNum is not
     * positive.
     */
    private ViewChoicePicItem[] picItems;
	private ViewChoiceInforItem[] inforItems;

	/**
	 * Holds only demo pictures that passed the Src and size check, so its positions can differ
	 * from picItems indexes.
	 */
	private List<PicInfo> demoPicViewItems;
	private PicViewer picViewer;

	/**
	 * Set in submitPics and cleared only by the failure callback; success finishes the page
	 * instead.
	 */
	private boolean uploading;
	
    /**
     * 加载数据
     * @see #initPage(Bundle)
     * @see #initContent()
     */
    @Override
    protected boolean needsInit(){
    	
        // needsInit returns true even when parsing yields null, because initContent deals with
        // that case.
        String data = getIntent().getStringExtra("data");
        //截图数据
    	taskModel = JsonUtil.fromJson(data, tagChoicePicModel.class);

		return true;
    }

	    
    /**
     * 初始化界面元素
     * @see #initContent()
     */
    @Override 
    protected void initPage(Bundle savedInstanceState){
        
        setContentView(R.layout.activity_choice_pic);
		
        ViewTitle title = this.findViewById(R.id.title);
        title.setup(this, "", "选择截图");

    	LinearLayout contentLayout = findViewById(R.id.LL);
    	picContainer = this.findViewById(R.id.picList);
		inforContainer = this.findViewById(R.id.inforList);
		submitTipView = this.findViewById(R.id.submitTip);
		submitButton = this.findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				//正在提交时不再提交
				if(uploading) return;

				//判断是否已选择所有截图
				if(null != picItems){
					// Every item must have a picture; the first missing one shows a toast and
					// stops the submit.
					for(ViewChoicePicItem item : picItems){
						if(!item.hasPicture()){
							ToastManager.getInstance().show("请先选择所有截图！", Toast.LENGTH_SHORT);
							return;
						}
					}
				}
				
				//判断是否输入所需信息
				if(null != inforItems){
					for(ViewChoiceInforItem item : inforItems){
						// Stops at the first item whose validate fails; no toast is shown from
						// here.
						if(!item.validate()) return;
					}
				}
				
				//提交截图
				submitPics();
			}
		});

		//正在提交时屏蔽界面
		contentLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Returning true consumes, while an upload is running, the touches that no child
				// takes; the submit button and the picture items check uploading themselves.
				return uploading;
			}
		});
    }

    
    /**
     * 填充页面内容
     * @see #initPage(Bundle)
     */
	@Override
	protected void initContent(){
		
		//初始化任务数据
    	if(null != this.taskModel){
    		
    		//初始化任务文案
    		if(TextUtils.isEmpty(taskModel.SubmitTip)){
    			
    			//无提交说明时隐藏
    			submitTipView.setVisibility(View.GONE);
    		}
			else submitTipView.setText(Html.fromHtml(taskModel.SubmitTip));

    		//初始化任务要求的截图列表
    		this.demoPicViewItems = new ArrayList<PicInfo>();
        	// A zero or negative JTNum hides the container and leaves picItems null, so submit
        	// skips the picture check and uploads an empty path list.
        	if(taskModel.JTNum > 0){
        		picItems = new ViewChoicePicItem[taskModel.JTNum];
        		for(int index=0; index<taskModel.JTNum; index++){
        			
        			// Stays empty when this index has no usable demo picture.
        			String picUrl = "";
					picItems[index] = new ViewChoicePicItem(this.getApplicationContext());

        			//初始化样图
        			if(taskModel.DemoPicList != null && taskModel.DemoPicList.size() > index){

        				tagPic pic = taskModel.DemoPicList.get(index);
            			// A demo picture is used only with a non-empty Src and positive High and
            			// Width; for example, with JTNum 3 and two demo pictures, item 2 gets an
            			// empty URL.
            			if(pic != null          &&
						   !TextUtils.isEmpty(pic.Src) &&
						   pic.High > 0             &&
						   pic.Width > 0)
						{
							picUrl = pic.Src;

							//处理样图
							PicInfo picInfo = new PicInfo();
							picInfo.url = pic.Src;
							picInfo.height = pic.High;
							picInfo.width = pic.Width;
							this.demoPicViewItems.add(picInfo);
        				}
        			}

					//初始化部件
					picItems[index].setData(this, index, picUrl);
        			this.picContainer.addView(picItems[index]);
        		}
        	}
        	else this.picContainer.setVisibility(View.GONE);

        	//初始化任务要求的完成任务所需信息
			int infoNum = taskModel.OtherInfo != null && taskModel.OtherInfo.size() > 0 ? taskModel.OtherInfo.size() : 0;
        	if(infoNum > 0){
				inforItems = new ViewChoiceInforItem[infoNum];
        		for(int index=0; index<infoNum; index++){
        			
					//填充部件
        			inforItems[index] = new ViewChoiceInforItem(this.getApplicationContext());
					inforItems[index].setData(taskModel.OtherInfo.get(index));
					inforContainer.addView(inforItems[index]);
        		}
        	}
        	else this.inforContainer.setVisibility(View.GONE);
    	}
    	else this.exitPage();//任务数据解析失败
	}

    
    /**
     * 获取志愿者选择的截图文件
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

    	//交给请求码对应的截图项处理
    	if(null != picItems && requestCode < picItems.length) {

    		// Request codes from 0 to length minus 1 go to the item at that index; any other code
    		// reaches only the base class.
    		picItems[requestCode].onActivityResult(requestCode, resultCode, data);
    	}

        super.onActivityResult(requestCode, resultCode, data);
    }

    
    /**
     * 用户点击“返回”
     * @see #handleBack()
     */
	@Override
	public void onBackPressed() {

		//图片浏览器处理关闭操作
		if(null != picViewer && picViewer.dismiss()) return;

		//关闭任务页面
		this.handleBack();
	}

	
	/**
	 * 处理关闭任务页面
	 * @see #onBackPressed()
	 */
	@Override 
	public void handleBack(){
		
		//正在上传截图时不允许关闭
		if(uploading) return;

		//取消任务
		this.setResult(RESULT_CANCELED);
		// Reports a cancelled result before finishing, so the caller can tell it apart from
		// RESULT_OK after an upload.
		this.exitPage();
	}

	
	/**
	 * 退出页面
	 * @see #handleBack()
	 * @see #initContent()
	 */
	@Override
	public void exitPage(){
		
		ActivityUtils.finishActivity(this);
	}

    
	/**
	 * 显示所点击的样图
	 * @see #showDemoPic(String)
	 */
	@Override
	public void onShowExample(String picUrl) {
		
		//点击样例图片查看大图
		this.showDemoPic(picUrl);
	}

	
	/**
	 * 显示所点击的样图
	 * @param picUrl   所点击的要查看的示例图的url
	 * @see #onShowExample(String)
	 */
	public void showDemoPic(String picUrl){

		// Starts at the first picture when no URL matches, for example when an item was given an
		// empty URL; otherwise the first equal URL wins.
		int index = 0;
		for(int i=0; i<demoPicViewItems.size(); i++){
			if(demoPicViewItems.get(i).url.equals(picUrl)){
				index = i;
				break;
			}
		}

		//加载图片
		if(null == picViewer) {
			// The viewer is built once over the list filled in initContent; later taps only move
			// it to the new index.
			picViewer = new PicViewer(this, demoPicViewItems, index, GlobalState.screenWidth, GlobalState.screenHeight);
		}
		else picViewer.showAt(index);
	}

	
	/**
	 * 获取截图文件
	 * @see #onActivityResult(int, int, Intent)
	 */
	@Override
	public void onPickPicture(final int requestCode){
		
		//正在提交时不能更换截图
		if(uploading) return;

		// The item's index comes as the request code, so the chosen picture returns to the item
		// with that index.
		new PermissionDialog(this).ensureStoragePermission(new PermissionDialog.PermissionCallback() {
			// Only onSuccess opens the picker; granting or cancelling alone does nothing.
			@Override public void onGranted() {}
			@Override public void onCancel() {}
			@Override
			public void onSuccess() {

				//截取图片
				ActivityUtils.startForResult(ChoicePicActivity.this, PicTaskFilterActivity.class, requestCode, null);
			}
		});

	}

	
	/**
	 * 上传已选取的截图
	 * @see #initPage(Bundle)
	 */
	private void submitPics(){

		//禁止再次提交图片
		uploading = true;
		// The greyed look and text stay until the failure callback restores them; on success the
		// page closes.
		submitButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
		submitButton.setText("提交截图中，请稍后");
		
		//上传到服务器
		String url;
		Map<String, Object> params = new HashMap<String, Object>();
        // Current time in whole seconds as a string, for example 1234567890123 ms gives
        // "1234567890".
        params.put("IDTask", taskModel.IDTask);
        params.put("tokenTime", System.currentTimeMillis() / 1000L + "");
        
        //截图文件路径
        List<String> imgPathFromCrops = new ArrayList<String>();
        if(picItems != null){
        	for(ViewChoicePicItem item: picItems){
            	// One path per item, in item order, so the path list lines up with picItems.
            	imgPathFromCrops.add(item.getSavedPath());
            }
        }

        //获取提交信息列表
        if(null != inforItems && inforItems.length > 0){
        	// The inputs go out as a JSON array in item order, Base64-encoded without line breaks
        	// and marked with Encrypted=1.
        	JSONArray infors = new JSONArray();
        	for(ViewChoiceInforItem item : inforItems){
        		infors.put(item.getInput());
        	}

    		String content = null;
        	byte[] encoded = Base64.encode(infors.toString().getBytes(), Base64.NO_WRAP);
			try {
				// Base64 output is ASCII, so reading it as UTF-8 keeps the characters unchanged.
				content = new String(encoded, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			//用户需提交的信息
        	params.put("OtherInfo", content);
        	params.put("Encrypted", 1);
        }

        //根据来源选择上传地址
        if(taskModel.from == 1){
        	
			// From 1 adds IDJT and uses the Jt upload, 2 uses the Ge upload, and any other value
			// uses the Ge list upload.
			params.put("IDJT", taskModel.IDJT);
			url = ApiConfig.apiBaseUrl + "/android/appTaskJtUpload";
        }
        else if(taskModel.from == 2){
        	url = ApiConfig.apiBaseUrl + "/android/appTaskGeUpload";
        }
        else url = ApiConfig.apiBaseUrl + "/android/appTaskGeUploadList";
        // A payload result counts as success and goes to handleUploadResult; a text result counts
        // as failure; onResult is left empty.
        PicUploadScheduler.getInstance().upload(params, imgPathFromCrops, url, 0, 2, new UploadListener() {

			@Override
			public void onResultWithPayload(int type, int retryCount, Object payload) {
				// The payload is cast to JSONObject, which handleUploadResult reads.
				handleUploadResult((JSONObject) payload);
			}
			
			@Override
			public void onResultWithText(int type, int retryCount, int code, String text) {

				//允许重新提交
				uploading = false;

				//还原操作按钮
				submitButton.setBackgroundResource(R.drawable.selector_shape_red);
				// Clearing uploading above re-enables the submit click, back and picture changes.
				submitButton.setText("提交失败，重新提交");
				
				//处理请求失败
				logUploadError(code, text);
			}
			
			@Override
			public void onResult(int type, int retryCount, int code) {}

		});
	}
	
	/**
	 * 处理截图上传结果
	 * @see #submitPics()
	 */
	private void handleUploadResult(JSONObject result) {
		
		// Each branch reports result 1, sets RESULT_OK and exits; only from 1 passes the server's
		// Content text, or an empty string when it is missing.
		if(taskModel.from == 1) {
			
			String msg = result.optString("Content", "");
			TaskNavigator.getInstance().setResult(1, msg);
			this.setResult(RESULT_OK);
			this.exitPage();
		}
		else if(taskModel.from == 2) {
			
			TaskNavigator.getInstance().setResult(1, null);
			this.setResult(RESULT_OK);
			this.exitPage();

		}
		else {
			
			TaskNavigator.getInstance().setResult(1, null);
			this.setResult(RESULT_OK);
			this.exitPage();
		}
	}

	
	/**
     * 请求失败时处理错误信息
     */
	private void logUploadError(int code, String result){
		
		String path;
		// The same from-to-path mapping as in submitPics, so both must change together.
		if(taskModel.from == 1){
			path = "/android/appTaskJtUpload";
		}
		else if(taskModel.from == 2){
			path = "/android/appTaskGeUpload";
		}
		else path = "/android/appTaskGeUploadList";
		
		String url = ApiConfig.apiBaseUrl + path;
		// Logs the full URL with the response text and code.
		this.logHttpError(url, result, code);
	}
	
}
