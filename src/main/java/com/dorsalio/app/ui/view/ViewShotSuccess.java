/*
 * Shows a full-screen panel after a screenshot is taken, with an optional example picture beside
 * the captured shot and buttons to close it or submit it. The activity constructor inflates the
 * panel, adds it to the activity and wires the buttons. show must then supply the task fields and
 * file path before submit is pressed. uploadShot sends the file to one of two endpoints, chosen by
 * taskType. On success the panel closes, deletes the file and hands a result to TaskNavigator; on
 * failure it re-enables the buttons and logs the error through the activity.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.upload.PicUploadScheduler;
import com.dorsalio.app.upload.UploadListener;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.webview.TaskNavigator;
import app.util.DensityUtils;
import app.image.ImageApi;
import app.image.listener.ImageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ViewShotSuccess extends RelativeLayout {
    private boolean       viewAdded;
    private ImageView     exampleImage;
    private ImageView     shotPic;
    private Button        dialogButton;
    private Button        submitButton;
    private BaseActivity  activity;
    private tagPic        picInfo;
    private String        content;
    private int           taskType;
    private String        picPath;
    private String        taskId;
    private String        jtId;
    /**
     * Time in seconds taken from the first upload attempt and reused on every retry of the same
     * panel.
     */
    private long          tokenTime;

    public ViewShotSuccess(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewShotSuccess(BaseActivity _activity,
            String _content,
            tagPic _picInfo) {
        super(_activity);
        activity = _activity;
        picInfo = _picInfo;
        content = _content;
        LayoutInflater lif =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout to this view and returns this view,
        // so the object itself is added to the activity below.
        View view = lif.inflate(R.layout.dialog_notitle_onebtn_shotsuccess, this);
        RelativeLayout rl = view.findViewById(R.id.rl);
        if (!viewAdded) {
            viewAdded = true;
            activity.addContentView(view, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Consuming every touch keeps taps from reaching the screen beneath the panel.
        rl.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initViews();
    }

    /**
     * The file at picPath is deleted at once, but the panel stays visible, and isShowing stays
     * true, until the zoom-out animation ends and sets it GONE.
     */
    public void dismiss() {
        try {
            // If show never set picPath, new File throws, and the catch lets the closing animation
            // still run.
            File f = new File(picPath);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.activity_zoom_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }
        });
        this.startAnimation(animation);
    }

    private void initViews() {
        TextView dialog_content = findViewById(R.id.dialog_content);
        RelativeLayout exampleRL = findViewById(R.id.exampleRL);
        exampleImage = findViewById(R.id.exampleImage);
        shotPic = findViewById(R.id.shotPic);
        dialogButton = findViewById(R.id.dialog_btn);
        submitButton = findViewById(R.id.submit);
        // Empty or null content hides the text; otherwise the content is read as HTML.
        if (TextUtils.isEmpty(content)) {
            dialog_content.setVisibility(View.GONE);
        } else {
            dialog_content.setText(Html.fromHtml(content));
        }
        // Both image boxes take half of this width and five sixths of it as height; with width 900
        // each box is 450 by 750.
        int width = GlobalState.screenWidth - DensityUtils.dp2px(75f);
        // The example box is shown only when the picture has a source and both dimensions are
        // positive; otherwise it is hidden.
        if (picInfo == null || TextUtils.isEmpty(picInfo.Src) || picInfo.High <= 0
                || picInfo.Width <= 0) {
            exampleRL.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams rLayoutParams = exampleRL.getLayoutParams();
            rLayoutParams.width = (width / 2);
            rLayoutParams.height = width * 5 / 6;
            exampleRL.setLayoutParams(rLayoutParams);
            // The load is asynchronous; on failure the example box stays blank.
            ImageApi.loadImage(picInfo.Src, null, new ImageListener() {
                @Override
                public void onLoaded(String imageUrl, View view, Bitmap loadedImage) {
                    exampleImage.setImageBitmap(loadedImage);
                }

                @Override
                public void onFailed(String imageUrl, View view, String message) {
                }
            });
        }
        ViewGroup.LayoutParams sParams = shotPic.getLayoutParams();
        sParams.width = (width / 2);
        sParams.height = width * 5 / 6;
        shotPic.setLayoutParams(sParams);
        dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled while uploading; only the failure callback turns them
                // back on, and a success dismisses the panel.
                dialogButton.setClickable(false);
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
                submitButton.setText("提交截图中，请稍后");
                uploadShot();
            }
        });
    }

    public void uploadShot() {
        if (tokenTime == 0) {
            tokenTime = System.currentTimeMillis() / 1000;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("IDTask", taskId);
        params.put("tokenTime", tokenTime + "");
        List<String> paths = new ArrayList<String>();
        paths.add(picPath);
        String url = null;
        // For example, taskType 5 or 6 goes to the Ge endpoint without IDJT, while taskType 2, 3
        // or 4 goes to the Jt endpoint and also sends jtId.
        if (taskType > 4) {
            url = ApiConfig.apiBaseUrl + "/android/appTaskGeUpload";
        } else {
            params.put("IDJT", jtId);
            url = ApiConfig.apiBaseUrl + "/android/appTaskJtUpload";
        }
        PicUploadScheduler.getInstance()
                .upload(params, paths, url, 0, 2, new UploadListener() {
                    @Override
                    public void onResultWithPayload(
                            int uploadCode,
                            int taskId,
                            Object payload) {
                        // The payload is cast to JSONObject, and onUploadSuccess reads its Content
                        // field for task types 2 and 3.
                        onUploadSuccess((JSONObject) payload);
                    }

                    @Override
                    public void onResultWithText(int uploadCode, int taskId, int status, String errorInfo) {
                        dialogButton.setClickable(true);
                        submitButton.setClickable(true);
                        submitButton.setBackgroundResource(R.drawable.selector_shape_red);
                        submitButton.setText("提交失败，重新提交");
                        reportError(errorInfo, status);
                    }

                    @Override
                    public void onResult(int uploadCode, int status, int taskId) {

                    }
                });
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * position is accepted but not stored; picPath must point to the file to upload, because
     * dismiss deletes it.
     */
    public void show(int taskType, Bitmap bitmap, String picPath, String taskId, String jtId,
            int position) {
        this.taskType = taskType;
        this.picPath = picPath;
        this.taskId = taskId;
        this.jtId = jtId;
        shotPic.setImageBitmap(bitmap);
        setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the same endpoint as uploadShot, so the logged URL matches the one that failed.
     */
    private void reportError(String detail, int status) {
        String url = null;
        if (taskType > 4) {
            url = ApiConfig.apiBaseUrl + "/android/appTaskGeUpload";
        } else {
            url = ApiConfig.apiBaseUrl + "/android/appTaskJtUpload";
        }
        activity.logHttpError(url, detail, status);
    }

    /**
     * Always dismisses first. Types 5 and 6 report result 1 with no content and then leave the
     * page. Types 2 and 3 leave the page and then report result 1 with the server's Content, or an
     * empty string. Any other type, such as 4, only closes the panel.
     */
    public void onUploadSuccess(JSONObject data) {
        dismiss();
        switch (taskType) {
            case 5:
            case 6:
                TaskNavigator.getInstance().setResult(1, null);
                activity.exitPage();
                break;
            case 2:
            case 3:
                activity.exitPage();
                String content = data.optString("Content", "");
                TaskNavigator.getInstance().setResult(1, content);
                break;
            default:
                break;
        }
    }
}
