package com.dorsalio.app.base;

import app.util.Logger;

import com.fc.tjlib.base.AppContext;
import com.tencent.smtt.sdk.QbSdk;

/**
 * What starts only after the user has agreed to the terms.
 */
public final class AppInitializer {

    private static boolean x5Started;

    /** No analytics SDK is part of the app; this only marks the point where it would start. */
    public static void initUmeng() {
        Logger.info("AppInitializer", "analytics: none");
    }

    /** Starts Tencent's X5 web engine once; without its core the system WebView is used. */
    public static void initX5() {
        // Later calls do nothing, even if the first start did not get a core.
        if (x5Started) {
            return;
        }
        x5Started = true;
        QbSdk.initX5Environment(AppContext.getContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Logger.info("AppInitializer", "x5 core:" + isX5);
            }
        });
    }
}
