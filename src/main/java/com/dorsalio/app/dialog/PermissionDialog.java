/*
 * Checks the read and write external storage permissions and, if either is missing, requests them
 * and explains why in a custom dialog. ensureStoragePermission stores the caller's callback, and
 * the later steps report to it: onSuccess when both permissions are held or granted, onCancel when
 * the user declines in the dialog, and onGranted just before the app settings screen opens. A
 * denial shows the dialog, whose open button either asks again or sends the user to settings when
 * the helper flags that. So the request and the dialog can repeat until the user agrees or
 * cancels.
 */
package com.dorsalio.app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import c.b.a.permission.PermissionHelper;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.one.R;

import java.util.List;

public class PermissionDialog {

    public interface PermissionCallback {

        void onGranted();
        void onCancel();
        void onSuccess();

    }
    private BaseActivity activity;
    private PermissionCallback callback;

    public PermissionDialog(BaseActivity activity){
        this.activity=activity;
    }

    private void requestStoragePermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionHelper.requestPermissions(activity, permissions, new c.b.a.permission.PermissionCallback() {
            @Override
            public void onGranted() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onDenied(List<String> notGrantedNameList, boolean isGoToSetting) {
                // With a non-null list, only the first denied permission is passed on; a null list
                // falls back to the read permission.
                if (notGrantedNameList != null) {
                    showPermissionDialog(notGrantedNameList.get(0), isGoToSetting);
                } else {
                    showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, isGoToSetting);
                }
            }
        });
    }

    /**
     * Call this before any dialog appears, because the request and dialog handlers read the
     * callback field set here; a later call replaces it.
     */
    public void ensureStoragePermission(PermissionCallback callback) {
        this.callback = callback;
        if (hasStoragePermission()) {
            if (this.callback != null) {
                this.callback.onSuccess();
            }
        } else {
            requestStoragePermission();
        }
    }

    private boolean hasStoragePermission() {
        return PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void showPermissionDialog(String permission, boolean goToSetting) {
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        int mDispixwidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The dialog is 70% of the screen width; for example, 1080 pixels gives 756.
        int dialogWidth = (int) (mDispixwidth * 0.7);
        dialog.setContentView(R.layout.dialog_permission_sd);
        // Neither the back key nor an outside tap closes it, so the user must pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dialogWidth;
        dialog.getWindow().setAttributes(params);

        ImageView icon=dialog.findViewById(R.id.permissionIcon);
        TextView name=dialog.findViewById(R.id.name);
        TextView permissionTxt=dialog.findViewById(R.id.permission);
        TextView tip=dialog.findViewById(R.id.tip);
        icon.setBackgroundResource(R.drawable.icon_sdcard);
        name.setText("请先开启“手机存储”权限");
        permissionTxt.setText("手机存储：使用本产品必要权限。用于下载任务，存储任务截图。不开启，无法进行任务，无法获取奖励。");
        tip.setText("我们承诺不会滥用此权限");
        final TextView open = dialog.findViewById(R.id.open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // When the helper flagged that settings are needed, report onGranted and open the
                // app's settings; otherwise ask again, which may reopen this dialog.
                if (goToSetting) {
                    if (callback != null) {
                        callback.onGranted();
                    }
                    PermissionHelper.openPermissionSettings(activity.getApplicationContext());
                } else {
                    requestStoragePermission();
                }

            }
        });

        final TextView notagreeTV=dialog.findViewById(R.id.notagreeTV);
        notagreeTV.setOnClickListener((v)->{
            dialog.cancel();
            if(this.callback!=null){
                this.callback.onCancel();
            }

        });

        dialog.show();
    }

}
