/*
 * Stand-in for the XSSDK bounty-task SDK (com.lingku.xuanshang), which no registry serves: only the members the app
 * calls. It keeps the configuration it is given; its task wall is not available here, which show() says.
 */
package com.lingku.xuanshang;

import android.app.Activity;
import android.widget.Toast;

public class XSSDK {

    static String mtId;
    static String mtKey;
    static String userId;

    public static void init(String mtId, String mtKey, String userId) {
        XSSDK.mtId = mtId;
        XSSDK.mtKey = mtKey;
        XSSDK.userId = userId;
    }

    public static void show(Activity activity, String oaid, String pageRouter) {
        Toast.makeText(activity, "任务墙暂不可用", Toast.LENGTH_SHORT).show();
    }
}
