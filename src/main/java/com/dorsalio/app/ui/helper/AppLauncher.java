/*
 * Static helpers that start another installed app by package name and check whether a package is
 * installed; launchWeChat uses isAppInstalled first, so it never tries to start a missing package.
 */
package com.dorsalio.app.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * App启动工具类
 */
public class AppLauncher {

    /**
     * 启动指定包名的App
     *
     * @param activity Context
     * @param pkgName  包名
     */
    public static void launchApp(Activity activity, String pkgName) {
        try {
            if (activity != null && !TextUtils.isEmpty(pkgName)) {
                // getLaunchIntentForPackage gives null for a package with no launcher entry. Any
                // exception from starting is printed and swallowed, so the caller gets no signal
                // that the launch failed.
                activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(pkgName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 直接启动微信, -1 启动失败, 0 未安装, 1 已安装启动中
     *
     * @param context Context
     * @return 启动状态
     */
    public static int launchWeChat(Context context) {
        // Result: 0 when the package is not installed, 1 when startActivity returned, -1 when
        // building or starting the intent threw.
        int weChatLaunched = 0;
        if (isAppInstalled(context, "com.tencent.mm")) {
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                // If getLaunchIntentForPackage returns null, this call throws and the catch below
                // turns it into -1.
                intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                // NEW_TASK is required because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return weChatLaunched;
    }

    /**
     * 判断App是否已安装
     *
     * @param context Context
     * @param pkgName 包名
     * @return true-是
     */
    public static boolean isAppInstalled(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }

        try {
            PackageInfo packageInfo;
            // A package that is not installed makes getPackageInfo throw NameNotFoundException,
            // which is caught below and returns false.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo == null) {
                //未安装
                return false;
            } else {
                //已安装
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
