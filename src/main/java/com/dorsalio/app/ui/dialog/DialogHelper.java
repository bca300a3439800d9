/*
 * Builds one PromptDialog for an activity and fills its title, content, picture and buttons by
 * looking up fixed view ids in the dialog's layout. showDialog must run first: it creates the
 * dialog and sizes its window, and every setter is a no-op while no dialog exists. The show*
 * preset methods only chain those setters and then expect the caller to call show(). Each setter
 * needs its view id to exist in the layout picked by the type passed to showDialog. Button clicks
 * and the back key reach the DialogCallback, not this class.
 */
package com.dorsalio.app.ui.dialog;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DensityUtils;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.R;

/**
 * 弹窗辅助类
 */
public class DialogHelper {

    /**
     * Supplies resources and colours, and is checked with isFinishing() before showing.
     */
    private BaseActivity activity;
    /**
     * Replaced by every showDialog call, so later setters and show() act on the newest dialog
     * only.
     */
    private PromptDialog dialog;

    public DialogHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates the dialog for the given layout type and makes its window 72% of the screen width.
     * Tapping outside does not close it unless setCancelOnTouchOutside(true) is called later.
     */
    public void showDialog(int type, DialogCallback callback){
        dialog = new PromptDialog(activity, R.style.dialogStyle, type, callback);
        dialog.setCanceledOnTouchOutside(false);
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // For example, a 1080 px wide screen gives 1080 * 0.72 = 777.6, which the cast truncates
        // to 777 px.
        int width = (int) (display.widthPixels * 0.72f);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);
    }

    public void show(){
        // Showing a dialog for an activity that is finishing can fail, so that case is skipped.
        if (null!= dialog && !activity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    public void setContent(int content) {
        if (null!= dialog) {
            TextView dialogContent = dialog.findViewById(R.id.dialog_content);
            dialogContent.setText(content);
        }
    }

    /**
     * A non-empty text is made scrollable and shown. An empty or null text removes both the spacer
     * and the content view, which is how presets with "" collapse the body. The spacer is hidden
     * only when the title is still visible, so setTitle should run before this method.
     */
    public void setContent(String content) {
        if (null!= dialog) {
            TextView dialogContent = dialog.findViewById(R.id.dialog_content);
            if (!TextUtils.isEmpty(content)) {
                setContentScrollable();
                TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
                if (null != dialogTitle && dialogTitle.getVisibility() != View.GONE) {
                    View view = dialog.findViewById(R.id.dialog_space);
                    if (null != view) { view.setVisibility(View.GONE); }
                }
                dialogContent.setText(content);
            } else {
                View view = dialog.findViewById(R.id.dialog_space);
                if (null != view) { view.setVisibility(View.GONE); }
                dialogContent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as setContent(String), but the text is parsed as HTML first so that markup such as
     * colour or bold tags renders.
     */
    public void setContentHtml(String content) {
        if (null!= dialog) {
            TextView dialogContent = dialog.findViewById(R.id.dialog_content);
            if (!TextUtils.isEmpty(content)) {
                setContentScrollable();
                dialogContent.setText(Html.fromHtml(content));
                TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
                if (null != dialogTitle && dialogTitle.getVisibility() != View.GONE) {
                    View view = dialog.findViewById(R.id.dialog_space);
                    if (null != view) { view.setVisibility(View.GONE); }
                }
            } else {
                View view = dialog.findViewById(R.id.dialog_space);
                if (null != view) { view.setVisibility(View.GONE); }
                dialogContent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 限制内容高度并允许滚动，内容多时也能看全
     */
    public void setContentScrollable() {
        if (null!= dialog) {
            TextView dialogContent = dialog.findViewById(R.id.dialog_content);
            // GlobalState.screenHeight is the screen height in pixels; the cap is that value
            // minus 200 dp and only applied when it is positive.
            if (GlobalState.screenHeight > 0) {
                // For example, if screenHeight is 1920 and dp2px(200) yields 600, the content view
                // can be at most 1320 px tall and scrolls beyond that.
                int height = GlobalState.screenHeight - DensityUtils.dp2px(200.0F);
                dialogContent.setMaxHeight(height);
            }
            // Makes an overflowing TextView scroll inside its capped height.
            dialogContent.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    public void setContentGravity(int gravity) {
        if (null!= dialog) {
            TextView dialogContent = dialog.findViewById(R.id.dialog_content);
            dialogContent.setGravity(gravity);
        }
    }


    /**
     * Left and right buttons exist only in two-button layouts; button-text setters take either a
     * string resource id or a literal string.
     */
    public void setLeftButtonText(int id) {
        if (null!= dialog) {
            TextView dialogBtnLeft = dialog.findViewById(R.id.dialog_btn_left);
            dialogBtnLeft.setText(id);
        }
    }

    public void setLeftButtonText(String text) {
        if (null!= dialog) {
            TextView dialogBtnLeft = dialog.findViewById(R.id.dialog_btn_left);
            dialogBtnLeft.setText(text);
        }
    }

    public void setLeftButtonTextColor(int color) {
        if (null!= dialog) {
            TextView dialogBtnLeft = dialog.findViewById(R.id.dialog_btn_left);
            dialogBtnLeft.setTextColor(color);
        }
    }

    /**
     * A colour value of 0 is skipped, so 0 means "keep the layout's background".
     */
    public void setLeftButtonBackground(int color) {
        if (null != dialog && 0 != color) {
            TextView dialogBtnLeft = dialog.findViewById(R.id.dialog_btn_left);
            dialogBtnLeft.setBackgroundColor(color);
        }
    }


    public void setRightButtonText(int id) {
        if (null!= dialog) {
            TextView dialogBtnRight = dialog.findViewById(R.id.dialog_btn_right);
            dialogBtnRight.setText(id);
        }
    }

    public void setRightButtonText(String text) {
        if (null!= dialog) {
            TextView dialogBtnRight = dialog.findViewById(R.id.dialog_btn_right);
            dialogBtnRight.setText(text);
        }
    }

    public void setRightButtonTextColor(int color) {
        if (null!= dialog) {
            TextView dialogBtnRight = dialog.findViewById(R.id.dialog_btn_right);
            dialogBtnRight.setTextColor(color);
        }
    }

    public void setRightButtonBackground(int color) {
        if (null != dialog && 0 != color) {
            TextView dialogBtnRight = dialog.findViewById(R.id.dialog_btn_right);
            dialogBtnRight.setBackgroundColor(color);
        }
    }


    /**
     * Targets the single-button id used by the one-button layouts.
     */
    public void setButtonText(int id) {
        if (null!= dialog) {
            TextView dialogBtn = dialog.findViewById(R.id.dialog_btn);
            dialogBtn.setText(id);
        }
    }

    public void setButtonText(String text) {
        if (null!= dialog) {
            TextView dialogBtn = dialog.findViewById(R.id.dialog_btn);
            dialogBtn.setText(text);
        }
    }

    public void setButtonTextColor(int color) {
        if (null!= dialog) {
            TextView dialogBtn = dialog.findViewById(R.id.dialog_btn);
            dialogBtn.setTextColor(color);
        }
    }

    public void setButtonBackground(int color) {
        if (null != dialog && 0 != color) {
            TextView dialogBtn = dialog.findViewById(R.id.dialog_btn);
            dialogBtn.setBackgroundColor(color);
        }
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        if (null != dialog) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    public void setTitleGravity(int gravity) {
        if (null!= dialog) {
            TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
            dialogTitle.setGravity(gravity);
        }
    }

    /**
     * A non-empty title is drawn in fake bold. An empty or null title is hidden with GONE, which
     * affects the spacer logic in setContent.
     */
    public void setTitle(String text) {
        if (null!= dialog) {
            TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
            if (!TextUtils.isEmpty(text)) {
                dialogTitle.getPaint().setFakeBoldText(true);
                dialogTitle.setText(text);
            } else {
                dialogTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * HTML titles are not made bold, so any styling must come from the markup.
     */
    public void setTitleHtml(String text) {
        if (null != dialog) {
            TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
            if (!TextUtils.isEmpty(text)) {
                dialogTitle.setText(Html.fromHtml(text));
            } else {
                dialogTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A resource title is always bold and never hidden.
     */
    public void setTitle(int stringRes) {
        if (null != dialog) {
            TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
            dialogTitle.getPaint().setFakeBoldText(true);
            dialogTitle.setText(stringRes);
        }
    }

    public void setCancelable(boolean value) {
        if (null != dialog) {
            dialog.setCancelable(value);
        }
    }

    public void setPicture(Bitmap map) {
        if (null!= dialog) {
            ImageView imageView = dialog.findViewById(R.id.dialog_pic);
            imageView.setImageBitmap(map);
        }
    }

    /**
     * cancel() also fires any cancel listener before dismissing the dialog.
     */
    public void dismiss() {
        if (null != dialog) {
            dialog.cancel();
        }
    }

    public boolean isShowing(){
        if (null!= dialog) {
            return dialog.isShowing();
        } else{
            return false;
        }
    }

    /**
     * Reads the checkbox state from type 8 dialogs and requires showDialog to have run.
     */
    public boolean isChecked() {
        return dialog.isChecked();
    }

    /**
     * Two-button confirm dialog: the title is the app name, the body is collapsed, left is exit,
     * and right is cancel in red.
     */
    public void showExitConfirm(String appName) {
        setTitle(appName);
        setContent("");
        setLeftButtonText(R.string.dialog_btn_exit);
        setRightButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
        setRightButtonText(R.string.dialog_btn_cancel);
    }

    /**
     * Blocks the back button and shows the cash and optional HTML add-on text in their own views.
     * The body comes from the finish_task format string, with rewardPoint as the first argument
     * and taskName as the second.
     */
    public void showTaskFinished(String rewardPoint, String taskName, String cash, String addonStr) {
        setCancelable(false);
        if (null!= dialog) {
            ((TextView) dialog.findViewById(R.id.dialog_title)).setTextColor(activity.getResources().getColor(R.color.red));
            ((TextView) dialog.findViewById(R.id.dialog_rmb)).setText(cash);
            TextView score = dialog.findViewById(R.id.dialog_score);
            // The score view is optional in the layout, and an empty add-on string leaves its
            // existing text.
            if (null != score && !TextUtils.isEmpty(addonStr)) {
                score.setText(Html.fromHtml(addonStr));
            }
        }
        setContentHtml(String.format(activity.getResources().getString(R.string.finish_task), rewardPoint, taskName));
    }

    /**
     * deleteOrBan picks between two title messages. The body is collapsed, and the dialog can be
     * closed only through the give-up or continue buttons.
     */
    public void showGiveUpTask(boolean deleteOrBan) {
        setCancelable(false);
        setCancelOnTouchOutside(false);
        if (deleteOrBan) {
            setTitle(R.string.dialog_content_giveup_taskpro);
        } else {
            setTitle(R.string.dialog_content_giveup_tasknotpro);
        }
        setTitleGravity(Gravity.CENTER_HORIZONTAL);
        setContent("");
        setLeftButtonText(R.string.dialog_btn_giveup);
        setRightButtonText(R.string.dialog_btn_continuefinish);
        setRightButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }

    /**
     * Single-button tip whose HTML body is passed in by the caller.
     */
    public void showRefusePicTip(String adTaskPercent) {
        setTitle(R.string.dialog_title_refusepic_tip);
        setContentHtml(adTaskPercent);
        setButtonText(R.string.dialog_btn_i_know);
        setButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }

    public void showRefusePicSdTip(String changeAppTip) {
        setTitle(R.string.dialog_title_refusepic_sd_tip);
        setContentHtml(changeAppTip);
        setButtonText(R.string.dialog_btn_i_know);
        setButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }

    public void showScreenshotError() {
        setTitle(R.string.dialog_title_screenshot);
        setContent(R.string.dialog_content_not_find_dir);
        setButtonText(R.string.dialog_btn_i_know);
        setButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }

    /**
     * 相册截图出错提示
     */
    public void showGarreryScreenshotError() {
        setTitle(R.string.dialog_title_garreryscreenshot);
        setContent(R.string.dialog_content_garreryscreenshot);
        setContentGravity(Gravity.LEFT);
        setButtonText(R.string.dialog_btn_ok_i_know);
        setButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }

    /**
     * 任务下载失败提示框
     */
    public void showDownloadFailed() {
        // Literal strings are used instead of resources, and the dialog cannot be cancelled by
        // back or by an outside tap.
        setTitle("任务下载失败");
        setContent("请检查您的网络，如网络没有问题，请通过“在线客服”反馈该问题！");
        setButtonText("好的");
        setButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
        setCancelable(false);
        setCancelOnTouchOutside(false);
    }

    /**
     * 更新失败提示
     */
    public void showUpdateFailed() {
        setTitle(R.string.dialog_title_update_fail);
        setContent(R.string.dialog_content_update_fail);
        setButtonText(R.string.dialog_btn_ok);
        setButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }

    /**
     * The title depends on whether the app is already installed. The left button's wording depends
     * on whether a download is paused, and the right button continues the task in red.
     */
    public void showDropTask(boolean isInstalled, boolean isPaused) {
        setCancelable(false);
        setCancelOnTouchOutside(false);
        if (isInstalled) {
            setTitle("该任务已安装，放弃后将无法再次参与，请勿随意放弃！");
        } else {
            setTitle("任务份数有限，放弃后可能无法再次参与，请勿随意放弃！");
        }
        setTitleGravity(Gravity.CENTER_HORIZONTAL);
        setContent("");
        if (isPaused) {
            setLeftButtonText("放弃并暂停下载");
        } else {
            setLeftButtonText("放弃");
        }
        setRightButtonText("继续任务");
        setRightButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }

    /**
     * No button colour is set, so the layout's default applies.
     */
    public void showSimulatorWarning() {
        setTitle(R.string.dialog_title_warm);
        setContent(R.string.dialog_content_is_simulator);
        setButtonText("确定");
        setContentGravity(Gravity.CENTER);
    }

    /**
     * No title is set, so the layout's own title, if any, stays as it is.
     */
    public void showNetTimeout() {
        setContent(R.string.dialog_content_nettimeout);
        setButtonText(R.string.dialog_btn_clickrefresh);
        setContentGravity(Gravity.CENTER_HORIZONTAL);
        setButtonTextColor(activity.getResources().getColor(R.color.red_f44336));
    }
}
