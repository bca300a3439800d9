/*
 * A row that pairs an example image with a picture the user picks, each shown in a box sized from
 * the screen width. setData stores the listener, request code and example path and starts loading
 * the example image. A tap on the picture box asks the listener to pick a picture with this row's
 * request code; the host must forward onActivityResult here, where the picked file is decoded with
 * a sample factor of 2, rotated as needed and saved under a new name. hasPicture and getSavedPath
 * expose that saved file.
 */
package com.dorsalio.app.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.image.ImageApi;
import app.image.listener.ImageListener;
import app.util.DensityUtils;
import app.util.ImageUtils;
import app.util.Logger;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.crop.BitmapUtils;
import com.dorsalio.app.ui.task.high.TaskListener;
import com.dorsalio.app.ui.toast.ToastManager;

public class ViewChoicePicItem extends LinearLayout{

	private RelativeLayout exampleRL;
	private RelativeLayout picRL;
	private ImageView flag;
	private ImageView exPic;
	private ImageView pic;
	private ImageView openIcon;
	private TextView exPicLoading;
	/**
	 * Path of the file written by the last successful save; empty until then, which makes
	 * hasPicture false.
	 */
	private String savedPath;
	private String examplePath;
	
	/**
	 * Passed to onPickPicture and compared in onActivityResult, so a row reacts only to the result
	 * it asked for.
	 */
	private int requestCode;
	private TaskListener listener;
	private String lastPath;//记录上次用于截图的图片路径，用于比较是否是同一张图片
	
	public ViewChoicePicItem(Context context) {
		super(context);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_piclist_item, this);
		initViews();
	}

	public void setData(TaskListener listener,int requestCode,String examplePath){
		this.listener = listener;
		this.requestCode = requestCode;
		this.examplePath=examplePath;
		// With no example path the row shows placeholder text, hides the flag and loads nothing;
		// the example tap then does nothing either.
		if(TextUtils.isEmpty(examplePath)){
			exPicLoading.setText("暂无示例图");
			flag.setVisibility(View.INVISIBLE);
			return;
		}
		exPicLoading.setText("示例图加载中");
		ImageApi.loadImage(examplePath, exPic,new ImageListener() {
			
			@Override
			public void onFailed(String imageUri, View view, String errorMessage) {
				exPicLoading.setText("暂无示例图");
				flag.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
				exPicLoading.setText("");
				exPic.setImageBitmap(loadedImage);
			}
		});
	}
	
	private void initViews(){
		exampleRL = findViewById(R.id.exampleRL);
		picRL = findViewById(R.id.picRL);
		flag = findViewById(R.id.flag);
		exPic = findViewById(R.id.exPic);
		pic = findViewById(R.id.pic);
		openIcon = findViewById(R.id.open);
		exPicLoading = findViewById(R.id.exPicLoading);
		
		// Each box gets half of the screen width less 75dp, and its height is three quarters of
		// the full reduced width; for example, 1080 px with 75dp = 225 px gives 855, so each box
		// is 427 wide and 641 tall.
		int width = GlobalState.screenWidth-DensityUtils.dp2px(75.0F);
		LayoutParams lSize = (LayoutParams) exampleRL.getLayoutParams();
		lSize.width=width/2;
		lSize.height=(int)(width*.75);
		exampleRL.setLayoutParams(lSize);//要重新设置布局参数
		lSize= (LayoutParams) picRL.getLayoutParams();
		lSize.width=width/2;
		lSize.height=(int)(width*.75);
		picRL.setLayoutParams(lSize);
		
		picRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on setData having stored the listener and request code.
				listener.onPickPicture(requestCode);
			}
		});
		exampleRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(examplePath)){
					listener.onShowExample(examplePath);
				}
			}
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK or carry another request code are ignored; the path and rotate
		// angle are read from the result extras.
		if(resultCode==Activity.RESULT_OK&&requestCode==this.requestCode){
			Bundle bundle = data.getExtras();
			String path = bundle.getString("path");
			if(!TextUtils.isEmpty(path)){
				int rotate = data.getExtras().getInt("rotate");
				processPic(path,rotate);
			}
		}
	}
	
	public boolean hasPicture(){
		return !TextUtils.isEmpty(savedPath);
	}
	
	public String getSavedPath() {
		return savedPath;
	}
	
	private void processPic(String path,int rotate){
		// Picking the same file as the last saved one returns early without decoding it again.
		if(!TextUtils.isEmpty(lastPath)){
			boolean same = lastPath.equals(path);
			if(same){
				Logger.debug("tag","choice same pic ");
				return;
			}
		}
		// Sample factor 2 and the rotate angle come from the picker result.
		Bitmap bitmap = decodeBitmap(path, 2,rotate);      
		if(bitmap!=null){
			String saved = saveBitmap(bitmap);
			boolean valid = !TextUtils.isEmpty(saved);
			if(!valid){
				ToastManager.getInstance().show("保存截图失败，请重新选择",0);
			}else{
				// savedPath and lastPath change only after a successful save, so a failed save can
				// be retried with the same image and leaves the shown one saved.
				savedPath = saved;
				lastPath = path;
				openIcon.setVisibility(View.INVISIBLE);
				pic.setImageBitmap(bitmap);
			}
		}else{
			ToastManager.getInstance().show("获取截图失败，请重新选择",0);
		}
	}
	
	/**
	 * 按缩放因子解码图片，必要时旋转
	 * @param path 图片路径
	 * @param scale 缩放因子，0为原图
	 * @param rotate 旋转角度，-1为按宽高自动判断
	 * @return 解码后的bitmap，失败为null
	 */
	private Bitmap decodeBitmap(String path,int scale,int rotate){
		Bitmap target=null;
		// Scale 0 decodes the full image and a positive scale decodes a sampled one; a negative
		// scale decodes nothing and returns null.
		if(scale==0){
			target=ImageUtils.decodeFile(path);
		}else if(scale>0){
			target=ImageUtils.decodeSampledFile(path, scale);
		}
		if(target!=null){
			// For -1, a landscape bitmap gets 90 degrees, while portrait or square gets 0; for
			// example, 4000x3000 turns by 90.
			if(rotate==-1){
				int width = target.getWidth();
				int height = target.getHeight();
				rotate = 0;
				if(width>height){
					rotate = 90;
				}
				if(height>width){
					rotate = 0;
				}
			}
			// Only positive angles trigger a rotation; 0 keeps the decoded bitmap as it is.
			if(rotate > 0){
				target = BitmapUtils.rotateBitmap(rotate, target);
			}
		}
		return target;
	}
	
	private String saveBitmap(Bitmap bitmap){
		String name = BitmapUtils.newImageName();
		// The file size limit is 200 KB on screens taller than 1280 px and 100 KB otherwise; for
		// example, a height of 2340 gives 200.
		int sizeLimitKb = GlobalState.screenHeight>1280?200:100;
		return BitmapUtils.saveBitmap(name, bitmap,sizeLimitKb);
	}
}
