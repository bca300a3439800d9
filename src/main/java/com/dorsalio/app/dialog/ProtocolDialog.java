/*
 * Shows a one-time agreement dialog with clickable links and reports the user's choice through
 * ProtocolCallback. show checks a stored flag: if the user has already agreed, it calls
 * onResult(false) at once without a dialog. Otherwise the dialog appears, and agreeing saves the
 * flag and calls onResult(true). Declining only reveals a tip row and keeps the dialog open, so
 * the callback fires only on agreement. A fade mask over the scroll view dims as the user scrolls,
 * using a range measured after the dialog is laid out.
 */
package com.dorsalio.app.dialog;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.PreferenceStore;

import com.dorsalio.app.config.SettingKeys;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.view.MyScrollView;

public class ProtocolDialog {
    private ProtocolCallback callback;
    private Handler mainHandler;
    private int scrollRange;
    private BaseActivity activity;

    public ProtocolDialog(BaseActivity activity){
        this.activity=activity;
        mainHandler=new Handler(Looper.getMainLooper());
    }

    public void show(String label,String protocol, ProtocolCallback callback) {
        this.callback = callback;
        if (PreferenceStore.getInstance().getBoolean(SettingKeys.showProtocolKey, false)) {
            if(this.callback!=null){
                this.callback.onResult(false);
            }
        } else {
            showProtocolDialog(label,protocol);
        }
    }

    private void showProtocolDialog(String label,String prtocol) {
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        int mDispixwidth = activity.getResources().getDisplayMetrics().widthPixels;
        int dialogWidth = (int) (mDispixwidth * 0.7);
        dialog.setContentView(R.layout.dialog_protocol_new);
        
        TextView labelTV = dialog.findViewById(R.id.label);
        labelTV.setText(label);

        TextView protocolTV = dialog.findViewById(R.id.protocol);
        SpannableStringBuilder agreement = new LinkSpanHelper().toClickableText(activity,prtocol);
        protocolTV.setText(agreement);
        protocolTV.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dialogWidth;
        dialog.getWindow().setAttributes(params);

        final LinearLayout tipLL=dialog.findViewById(R.id.tipLL);
        // INVISIBLE keeps the row's space, so revealing it later does not shift the layout.
        tipLL.setVisibility(View.INVISIBLE);
        //同意
        final TextView agreeTV=dialog.findViewById(R.id.agreeTV);
        agreeTV.setOnClickListener((v)->{
            // The saved flag makes every later show call skip the dialog and return false.
            PreferenceStore.getInstance().putBoolean(SettingKeys.showProtocolKey, true);
            dialog.cancel();
            if (callback != null) {
                callback.onResult(true);
            }
        });

        final TextView notagreeTV=dialog.findViewById(R.id.notagreeTV);
        notagreeTV.setOnClickListener((v)->{
            tipLL.setVisibility(View.VISIBLE);
        });


        //阅读
        MyScrollView scrollView = dialog.findViewById(R.id.scrollView);
        final LinearLayout svRoot = dialog.findViewById(R.id.svRoot);
        final ImageView mask = dialog.findViewById(R.id.mask);
        scrollView.setOnScrollListener((scrollY) -> {
            // The range stays 0 until the delayed measure runs, so early scrolls leave the mask
            // untouched. For example, with a range of 400, a scrollY of 100 gives alpha 0.75, and
            // a scrollY of 400 gives 0.
            if (scrollRange > 0) {
                mask.setAlpha(1.0f - scrollY * 1.0f / scrollRange);
            }

        });

        dialog.show();

        // The range is measured 500 ms after show so that layout has time to run; it equals the
        // content height minus the visible height.
        mainHandler.postDelayed(() -> {
            scrollRange = svRoot.getMeasuredHeight() - scrollView.getHeight();
        }, 500);
    }


    public interface ProtocolCallback {
        void onResult(boolean isOk);
    }

}
