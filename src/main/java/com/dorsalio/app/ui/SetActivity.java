/*
 * Settings screen with three on/off switches stored under nonWifiDown, wifiAutoDown and deleteApk,
 * a download-cache size readout with a row that clears it, and extra web-page rows supplied in the
 * launching intent. needsInit parses the intent's data JSON into setData, initPage builds the
 * views and loads the switch states from PreferenceStore, and initContent measures the cache.
 * Switch states live in switchStates and are written back in exitPage; the auto-download switch is
 * also saved as soon as it changes.
 */
package com.dorsalio.app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.JsonUtil;
import app.util.PreferenceStore;

import com.fc.tjlib.apploader.DownloadManager;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.model.tagSetData;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.AppUtils;

import java.io.File;

public class SetActivity extends BaseActivity {

    /**
     * Indexes 0, 1 and 2 line up with switchStates and with the keys nonWifiDown, wifiAutoDown and
     * deleteApk.
     */
    private ImageView[] switchImages;
    private boolean[] switchStates;
    /**
     * Indexed by the switch state: false picks 0 (the off icon) and true picks 1 (the on icon).
     */
    private final int[] switchIcons = new int[]{
            R.drawable.setting_check_off,
            R.drawable.setting_check_on
    };

    private TextView cacheText;
    /**
     * Byte total shown in cacheText; it stays 0 when there is no download directory.
     */
    private long cacheSize;

    private LinearLayout pageContainer;
    private tagSetData setData;

    /**
     * Deletes only the plain files directly inside downloadDir/cache and then downloadDir itself;
     * subfolders and their contents stay, and each delete result is ignored.
     */
    private void clearCache() {
        String downloadDir = DownloadManager.getDownloadDir();
        if (!TextUtils.isEmpty(downloadDir)) {
            File cacheFolder = new File(downloadDir + "/cache");
            if (cacheFolder.exists() && cacheFolder.isDirectory()) {
                File[] files = cacheFolder.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
            File downloadFolder = new File(downloadDir);
            if (downloadFolder.exists() && downloadFolder.isDirectory()) {
                File[] files = downloadFolder.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示自动下载弹窗
     */
    private void showAutoDownDialog() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.showDialog(2, new DialogCallback() {
            @Override
            public void onBackKey() {
                super.onBackKey();
                dialog.dismiss();
            }

            @Override
            public void onLeftButtonClick() {
                super.onLeftButtonClick();
                dialog.dismiss();
                // The dialog is shown only while the switch is on, so this always turns it off and
                // saves it at once instead of waiting for exitPage.
                switchStates[1] = !switchStates[1];
                switchImages[1].setImageResource(switchIcons[switchStates[1] ? 1 : 0]);
                PreferenceStore.getInstance().putBoolean("wifiAutoDown", switchStates[1]);
            }

            @Override
            public void onRightButtonClick() {
                super.onRightButtonClick();
                dialog.dismiss();
            }
        });
        dialog.setTitle("你确定要关闭吗？（仅在WIFI环境下，进人任务详情时自动下载，提高了做任务速度）");
        dialog.setContent("");
        dialog.setLeftButtonText("确认关闭");
        dialog.setRightButtonText("暂不关闭");
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void handleBack() {
        exitPage();
    }

    /**
     * 获取文件夹文件大小
     */
    private long calculateDirSize(String filePath) {
        // Counts only files directly in the folder, not those in subfolders, adding
        // AppUtils.getAvailableBytes for each file; a missing path or a non-directory gives 0.
        long size = 0;
        File pathFile = new File(filePath);
        if (pathFile.exists() && pathFile.isDirectory()) {
            File[] files = pathFile.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += AppUtils.getAvailableBytes(file);
                    }
                }
            }
        }
        return size;
    }

    @Override
    public void exitPage() {
        // DownloadManager gets the inverse of switch 0, so turning non-Wi-Fi download on turns
        // Wi-Fi-only off.
        PreferenceStore.getInstance().putBoolean("nonWifiDown", switchStates[0]);
        DownloadManager.setWifiOnly(!switchStates[0]);
        PreferenceStore.getInstance().putBoolean("wifiAutoDown", switchStates[1]);
        PreferenceStore.getInstance().putBoolean("deleteApk", switchStates[2]);
        ActivityUtils.finish(this);
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set);
        ViewTitle title = findViewById(R.id.title);
        title.setup(this, "", "设置");
        RelativeLayout[] settings = new RelativeLayout[]{
                findViewById(R.id.set_down_rl),
                findViewById(R.id.set_autodown_rl),
                findViewById(R.id.set_apk_rl),
                findViewById(R.id.set_statement_rl)
        };
        switchImages = new ImageView[]{
                findViewById(R.id.set_down_img),
                findViewById(R.id.set_autodown_img),
                findViewById(R.id.set_apk_img)
        };
        cacheText = findViewById(R.id.cache);
        pageContainer = findViewById(R.id.pageContainer);
        // Each switch defaults to on when no preference has been saved yet.
        switchStates = new boolean[]{
                PreferenceStore.getInstance().getBoolean("nonWifiDown", true),
                PreferenceStore.getInstance().getBoolean("wifiAutoDown", true),
                PreferenceStore.getInstance().getBoolean("deleteApk", true)
        };
        switchImages[0].setImageResource(switchIcons[switchStates[0] ? 1 : 0]);
        switchImages[1].setImageResource(switchIcons[switchStates[1] ? 1 : 0]);
        switchImages[2].setImageResource(switchIcons[switchStates[2] ? 1 : 0]);
        SettingClickListener settingClickListener = new SettingClickListener();
        // All four rows share one listener, which tells them apart by view id.
        for (RelativeLayout item : settings) {
            item.setOnClickListener(settingClickListener);
        }

        // Each page from the intent's data gets its own inflated row, which opens its url in
        // WebActivity with nav bar, back mode and close button all set to 0.
        if (setData != null && setData.pages != null) {
            for (tagSetData.WebPage page : setData.pages) {
                View view = View.inflate(getApplicationContext(), R.layout.view_set_item, null);
                TextView pageTitle = view.findViewById(R.id.pageTitle);
                pageTitle.setText(page.title);
                view.setOnClickListener(v -> WebActivity.launch(this, page.title, page.url, 0, 0, 0));
                pageContainer.addView(view);
            }
        }
        AppUtils.setAgreementLinks(this, findViewById(R.id.userProtocol), " 《用户协议》 与 《隐私政策》 ", new int[]{1, 7, 10, 16});
    }

    @Override
    protected boolean needsInit() {
        if (getIntent() != null) {
            // Parses the intent's data extra into setData, which initPage reads to add the extra
            // page rows; true is returned whatever the extra holds.
            setData = JsonUtil.fromJson(getIntent().getStringExtra("data"), tagSetData.class);
        }
        return true;
    }

    @Override
    protected void initContent() {
        String downloadDir = DownloadManager.getDownloadDir();
        if (!TextUtils.isEmpty(downloadDir)) {
            // calculateDirSize skips subfolders, so the top folder and its cache subfolder are
            // summed separately without counting any file twice; for example, 3 MB of files in
            // downloadDir plus 1 MB in cache shows 4 MB.
            long dirSize = calculateDirSize(downloadDir);
            long cacheDirSize = calculateDirSize(downloadDir + "/cache");
            cacheSize = dirSize + cacheDirSize;
        }
        cacheText.setText(AppUtils.formatFileSize(cacheSize));
    }

    /**
     * 点击监听
     */
    class SettingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Switches 0 and 2 change only in memory here and are saved by exitPage.
                case R.id.set_down_rl:
                    switchStates[0] = !switchStates[0];
                    switchImages[0].setImageResource(switchIcons[switchStates[0] ? 1 : 0]);
                    break;
                case R.id.set_autodown_rl:
                    // Turning auto-download off asks for confirmation through the dialog first,
                    // while turning it on happens at once and is saved immediately.
                    if (switchStates[1]) {
                        showAutoDownDialog();
                    } else {
                        switchStates[1] = !switchStates[1];
                        switchImages[1].setImageResource(switchIcons[switchStates[1] ? 1 : 0]);
                        PreferenceStore.getInstance().putBoolean("wifiAutoDown", switchStates[1]);
                    }
                    break;
                case R.id.set_apk_rl:
                    switchStates[2] = !switchStates[2];
                    switchImages[2].setImageResource(switchIcons[switchStates[2] ? 1 : 0]);
                    break;
                case R.id.set_statement_rl:
                    // The set_statement_rl row clears the cache; isRepeatClick filters a quick
                    // second tap, and the display is set to zero before the files are deleted.
                    if (!AppUtils.isRepeatClick()) {
                        cacheSize = 0;
                        cacheText.setText(AppUtils.formatFileSize(cacheSize));
                        clearCache();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
