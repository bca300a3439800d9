/*
 * Stand-in for the app's client of the MSA OAID SDK (com.bun.miitmdid), which no registry serves: OaidFetcher uses it
 * when the preference "oaidGetSdkType" is 1. It answers as the SDK does on a device without OAID support, with the
 * SDK's code for that, 1008612 (INIT_ERROR_DEVICE_NOSUPPORT).
 */
package com.dorsalio.app.utils;

import android.content.Context;

public class OaidSdkClient {

    static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public interface Callback {
        void onSuccess(String oaid, String vaid, String aaid, boolean isSupport);

        void onError(int code, String msg);
    }

    private final Callback callback;

    public OaidSdkClient(Callback callback) {
        this.callback = callback;
    }

    public void fetch(Context context) {
        callback.onError(INIT_ERROR_DEVICE_NOSUPPORT, "device does not support OAID");
    }
}
