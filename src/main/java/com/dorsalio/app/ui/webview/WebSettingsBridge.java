/*
 * Reads and changes the web page's download settings, and measures or clears the APK files in the
 * download directory. Three of the settings are booleans in PreferenceStore that default to on.
 * The non-WiFi download setting is also pushed to DownloadManager. Sizes and deletions look only
 * at plain files directly inside the download directory and its "cache" subdirectory.
 */
package com.dorsalio.app.ui.webview;

import android.text.TextUtils;

import com.fc.tjlib.apploader.DownloadManager;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.AppUtils;
import app.util.PreferenceStore;

import java.io.File;

import org.json.JSONObject;

public class WebSettingsBridge {
    /**
     * 获取目录下文件的总大小（不含子目录）
     * @param dir 目录路径
     * @return 总大小
     */
    private static long getDirSize(String dir) {
        // Returns 0 for a missing path, a non-directory or an empty folder. Files inside
        // subdirectories are not counted.
        long size = 0;
        File folder = new File(dir);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        // The per-file amount comes from AppUtils.getAvailableBytes and is summed
                        // over the top-level files.
                        size += AppUtils.getAvailableBytes(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * 获取设置项
     * {"downTip":1,"autoDown":1,"deleteApk":1,"apkCache":124880338}
     * @return 设置项json，出错时返回空字符串
     */
    public static String getSettingsJson() {
        try{
            //是否非wifi下载apk, 默认开启
            boolean downTip = PreferenceStore.getInstance().getBoolean("nonWifiDown", true);

            //wifi下是否自动下载, 默认开启
            boolean autoDown = PreferenceStore.getInstance().getBoolean("wifiAutoDown", true);

            //是否删除apk安装包, 默认开启
            boolean deleteApk = PreferenceStore.getInstance().getBoolean("deleteApk", true);

            // When no download directory is set, apkCache is reported as 0.
            String downloadDir = DownloadManager.getDownloadDir();
            long apkCache = 0;
            if (!TextUtils.isEmpty(downloadDir)) {
                //下载目录容量
                apkCache += getDirSize(downloadDir);

                //缓存目录容量
                apkCache += getDirSize(downloadDir + "/cache");
            }

            JSONObject jsonObject = new JSONObject();
            // Booleans are sent as 1 or 0, for example
            // {"downTip":1,"autoDown":0,"deleteApk":1,"apkCache":2048}.
            jsonObject.put("downTip", downTip ? 1 : 0);
            jsonObject.put("autoDown", autoDown ? 1 : 0);
            jsonObject.put("deleteApk", deleteApk ? 1 : 0);
            jsonObject.put("apkCache", apkCache);
            return jsonObject.toString();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws. The page then gets an empty string.
        return "";
    }

    /**
     * 应用设置
     * @param type 1 非WiFi下载，2 WiFi下自动下载，3 删除apk安装包，4 清除apk缓存
     * @param isOn 1 开启， 0 关闭
     * @param callback 完成后回调"1"
     */
    public static void applySetting(int type, int isOn, JsCallback<String> callback) {
        // Any type other than 1 to 4 changes nothing and never calls the callback. For types 1 to
        // 4 the callback must be non-null.
        switch (type) {
            //设置是否非WiFi下载
            case 1:
                // Any isOn other than 1 stores false.
                boolean isNonWifiDown = (isOn == 1) ? true : false;
                PreferenceStore.getInstance().putBoolean("nonWifiDown", isNonWifiDown);
                //关闭时只在WiFi下下载
                DownloadManager.setWifiOnly(isOn == 0);
                callback.complete("1");
                break;

            //设置是否wifi下自动下载
            case 2:
                boolean isAutoDown = (isOn == 1) ? true : false;
                PreferenceStore.getInstance().putBoolean("wifiAutoDown", isAutoDown);
                callback.complete("1");
                break;

            //设置是否删除apk安装包
            case 3:
                boolean isDelApk = (isOn == 1) ? true : false;
                PreferenceStore.getInstance().putBoolean("deleteApk", isDelApk);
                callback.complete("1");
                break;

            //清除apk缓存数据
            case 4:
                // Deletion runs synchronously before "1" is returned to the page.
                clearCache();
                callback.complete("1");
                break;
        }
    }

    /**
     * 清除apk下载缓存文件
     */
    private static void clearCache() {
        // Nothing is deleted when no download directory is set.
        String downloadDir = DownloadManager.getDownloadDir();
        if (!TextUtils.isEmpty(downloadDir)) {
            File cacheDir = new File(downloadDir + "/cache");
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                //删除缓存目录中的文件
                File[] files = cacheDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            // Only files are deleted, so the cache directory and any nested
                            // folders remain.
                            file.delete();
                        }

                    }
                }
            }

            //删除下载目录中的文件
            File downDir = new File(downloadDir);
            if (downDir.exists() && downDir.isDirectory()) {
                File[] files = downDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            // Deletes files in the download directory after the cache files. The
                            // cache subdirectory is skipped because it is not a file.
                            file.delete();
                        }
                    }
                }
            }
        }
    }

}
