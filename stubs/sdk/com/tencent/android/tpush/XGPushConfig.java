/*
 * Stand-in for the XG push SDK (com.tencent.android.tpush), which no registry serves: the settings the app makes before
 * registering. There is no debug log, vendor channel or app-list report here, so they change nothing.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    public static void enableDebug(Context context, boolean debug) {
    }

    public static void setHuaweiDebug(boolean debug) {
    }

    public static void setReportApplistEnable(Context context, boolean enable) {
    }

    public static void enableOtherPush(Context context, boolean enable) {
    }
}
