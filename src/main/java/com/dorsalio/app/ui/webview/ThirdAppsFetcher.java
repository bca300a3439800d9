package com.dorsalio.app.ui.webview;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

import app.util.Logger;
import app.network.StringCodec;

public class ThirdAppsFetcher {
    private BaseActivity activity;
    private JsCallback<String> callback;

    public ThirdAppsFetcher(BaseActivity activity, JsCallback<String> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Reads installed app labels off the main thread, then completes the callback on the UI thread
     * with the encoded JSON map.
     */
    public void fetchInstalledApps() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final HashMap<String, String> result = AppUtils.getUserInstalledAppLabels(activity.getApplicationContext());
                // If the activity is finishing, the callback is never completed.
                if (activity != null && !activity.isFinishing()) {
                    final String js = StringCodec.encode((new JSONObject(result)).toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.i("tag", "thirds apps:" + js);
                            callback.complete(js);
                        }
                    });
                }
            }
        }.start();
    }
}
