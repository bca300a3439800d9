/*
 * Shows a full-screen overlay that guides the user to the system usage-access settings, and
 * reports to a JavaScript callback whether that access was granted. The overlay view is inflated
 * lazily on first show or hide and added on top of the activity's content. Opening the settings
 * sets a flag. reportPermissionResult then consumes that flag and completes the stored callback
 * with the permission state. show and requestPermission both store the callback, and only show
 * displays the overlay first.
 */
package com.dorsalio.app.ui.webview;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.AppUtils;

import app.util.AppInfoProvider;
import app.util.SystemUtils;

/**
 * 负责使用情况访问权限引导层（Oppo/小米品牌）的视图懒加载与权限跳转。
 */
public class UsageGuide {
    private BaseActivity activity;
    /**
     * Set when the settings screen is requested and cleared by reportPermissionResult, so each
     * request yields one reported result.
     */
    private boolean awaitingPermission;

    private RelativeLayout usageGuideLayout;
    private LinearLayout guideBg;
    private View whiteSpaceView;
    private LinearLayout oppoGuideLayout;
    private LinearLayout xiaomiGuideLayout;
    private TextView oppoNameText;
    private TextView xiaomiNameText;

    /**
     * Prevents repeat inflation; every inflation would stack another overlay onto the activity
     * through addContentView.
     */
    private boolean viewInflated;

    private JsCallback<String> callback;

    public UsageGuide(BaseActivity activity) {
        this.activity = activity;
    }

    private void ensureViewInflated() {
        if (!viewInflated) {
            // The flag must be set before inflateView, because inflateView ends with hide(), which
            // calls back here; setting it afterwards would recurse.
            viewInflated = true;
            inflateView();
        }
    }

    private void inflateView() {
        View root = LayoutInflater.from(activity).inflate(R.layout.view_usage_guide, null);
        usageGuideLayout = root.findViewById(R.id.usageGuideRL);
        guideBg = root.findViewById(R.id.guideBg);
        whiteSpaceView = root.findViewById(R.id.whiteSpace);
        oppoGuideLayout = root.findViewById(R.id.usageLL1);
        xiaomiGuideLayout = root.findViewById(R.id.usageLL2);
        ImageView oppoIcon = root.findViewById(R.id.icon1);
        ImageView xiaomiIcon = root.findViewById(R.id.icon2);
        oppoNameText = root.findViewById(R.id.name1);
        xiaomiNameText = root.findViewById(R.id.name2);

        String manufacturer = Build.MANUFACTURER;
        // A case-insensitive match on the manufacturer selects the first layout. Any other value,
        // including an empty one, selects the second layout and shows the white space.
        if (!TextUtils.isEmpty(manufacturer) && manufacturer.equalsIgnoreCase("oppo")) {
            guideBg.setBackgroundResource(R.drawable.oppo_pic);
            whiteSpaceView.setVisibility(View.GONE);
            oppoGuideLayout.setVisibility(View.VISIBLE);
            xiaomiGuideLayout.setVisibility(View.GONE);
            oppoNameText.setText(AppInfoProvider.getAppInfo(activity.getPackageName()).appName);
        } else {
            guideBg.setBackgroundResource(R.drawable.xiaomi_pic);
            whiteSpaceView.setVisibility(View.VISIBLE);
            oppoGuideLayout.setVisibility(View.GONE);
            xiaomiGuideLayout.setVisibility(View.VISIBLE);
            xiaomiNameText.setText(AppInfoProvider.getAppInfo(activity.getPackageName()).appName);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The overlay fills the activity's content area and is hidden at once, so inflating alone
        // shows nothing.
        activity.addContentView(root, params);
        hide();
    }

    private void openUsageAccessSettings() {
        if (activity != null) {
            try {
                // The flag is set before the launch, so it stays set even when startActivity
                // throws and the failure toast is shown.
                awaitingPermission = true;
                AppUtils.reportUsageStatsPower(2, null, null);
                activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } catch (Exception e) {
                ToastManager.getInstance().show("跳转授权页面失败", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns true when the guide consumed the dismiss; a guide never shown consumes nothing.
     */
    public boolean dismissIfShowing() {
        // The layout is null until first inflation, so a guide never shown returns false here.
        if (usageGuideLayout != null && usageGuideLayout.getVisibility() == View.VISIBLE) {
            hide();
            return true;
        }
        return false;
    }

    public boolean reportPermissionResult() {
        if (awaitingPermission) {
            awaitingPermission = false;
            try {
                // The callback receives "1" if granted, "0" if not, and "-1" if the check throws;
                // returning true signals that a pending request was resolved.
                if (SystemUtils.hasUsagePermission(AppContext.getContext()))
                    callback.complete("1");
                else
                    callback.complete("0");
            } catch (Exception e) {
                callback.complete("-1");
            }
            return true;
        }
        return false;
    }

    // 显示权限引导层
    public void show(final JsCallback<String> _callback) {
        callback = _callback;
        ensureViewInflated();
        usageGuideLayout.setVisibility(View.VISIBLE);
        // The listener is replaced on each show; a tap opens the settings screen and then hides
        // the overlay.
        guideBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openUsageAccessSettings();
                hide();
            }
        });
    }

    public void requestPermission(final JsCallback<String> _callback) {
        callback = _callback;
        // Skips the overlay and opens the settings directly; the result is later reported through
        // reportPermissionResult in the same way.
        openUsageAccessSettings();
    }

    public void hide() {
        // Inflates if needed, so calling hide before any show still adds the overlay to the
        // activity, hidden.
        ensureViewInflated();
        usageGuideLayout.setVisibility(View.GONE);
    }
}
