/*
 * Obtains a device advertising identifier and reports it asynchronously through OaidCallback.
 * getOaid picks the path from the constructor's mode: mode 1 hands the work to OaidSdkClient and
 * forwards its result, and any other mode goes through OAIDHelper. On that helper path, a device
 * the helper reports as Honor-supported gets a second, Honor-specific lookup, which either joins
 * its value to the first or replaces it. Results from the helper path always carry empty vaid and
 * aaid. getOaid stores the callback in a field, and the Honor and error branches read that field,
 * so the most recent getOaid call's callback receives those results.
 */
package com.dorsalio.app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lk.oaid.ErrorCode;
import com.lk.oaid.IGetter;
import com.lk.oaid.OAIDHelper;

public class OaidFetcher {
    private Context context;
    /**
     * 1 selects OaidSdkClient; every other value selects the OAIDHelper path.
     */
    private int mode;
    private OaidCallback callback;

    public interface OaidCallback {
        void onSuccess(String oaid, String vaid, String aaid);
        void onError(int code, String msg);
    }

    public OaidFetcher(Context context, int mode){
        this.context=context;
        this.mode=mode;
    }

    //mode为1时通过OaidSdkClient获取oaid，否则通过OAIDHelper获取
    public void getOaid(OaidCallback cb){
        // Kept in the field because fetchHonorOaid and the helper's error branch report through
        // the field, not through the argument.
        this.callback=cb;
        if(mode==1){
            // The client's isSupport flag is dropped; only the three identifiers reach the caller.
            OaidSdkClient client = new OaidSdkClient(new OaidSdkClient.Callback() {
                @Override
                public void onSuccess(String oaid, String vaid, String aaid, boolean isSupport) {
                    if(cb!=null){
                        cb.onSuccess(oaid,vaid,aaid);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if(cb!=null){
                        cb.onError(code,msg);
                    }
                }
            });
            client.fetch(context);
        }else{
            fetchOaid(cb);
        }
    }

    //通过OAIDHelper获取oaid
    private void fetchOaid(OaidCallback cb){
        OAIDHelper helper = new OAIDHelper();
        helper.getOaid(context, new IGetter() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                // 荣耀设备
                if(helper.isHonorSupport(context)){
                    fetchHonorOaid(oaid);
                }else{
                    if(cb!=null) cb.onSuccess(oaid,"","");
                }
            }

            @Override
            public void onOAIDGetError(ErrorCode errorCode, Exception e) {
                // 荣耀设备
                if(helper.isHonorSupport(context)){
                    // Passing an empty oaid means only the Honor result counts: its value on
                    // success, its mapped error on failure.
                    fetchHonorOaid("");
                }else {
                    // Maps helper error codes to callback codes: manufacturer or device not
                    // supported gives 0, call parameter 2, timeout 3, exception 4, get failure 6;
                    // any other ErrorCode matches no branch and the callback is not called.
                    if(callback!=null){
                        // 不支持的设备
                        if (errorCode == ErrorCode.STATE_MANUFACTURER_NOSUPPORT ||
                                errorCode == ErrorCode.STATE_DEVICE_NOSUPPORT) {
                            callback.onError(0, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_CALL_PARAM) {
                            callback.onError(2, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_OCCUR_EXCEPTION) {
                            callback.onError(4, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_GET_FAIL) {
                            callback.onError(6, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_TIME_OUT) {
                            callback.onError(3, e.getMessage());
                        }
                    }
                }
            }
        });
    }

    // 获取荣耀oaid，已有有效oaid时用|||拼接
    private void fetchHonorOaid(String oaid){
        OAIDHelper helper = new OAIDHelper();
        helper.getHonorOaid(context, new IGetter() {
            @Override
            public void onOAIDGetComplete(String honorOaid) {
                if(callback!=null){
                    // An oaid that is empty or starts with "00000" counts as no value, so the
                    // Honor id alone is sent; otherwise both are joined, e.g. "abc" and "xyz"
                    // become "abc|||xyz".
                    if(TextUtils.isEmpty(oaid) || oaid.startsWith("00000")){
                        callback.onSuccess(honorOaid,"","");
                    }else{
                        callback.onSuccess(oaid+"|||"+honorOaid,"","");
                    }
                }
            }

            @Override
            public void onOAIDGetError(ErrorCode errorCode, Exception e) {
                // A failed Honor lookup still succeeds with the first oaid when that one is
                // usable; only without a usable oaid is the error mapped, with the same codes as
                // in fetchOaid.
                if(TextUtils.isEmpty(oaid) || oaid.startsWith("00000")){
                    if(callback!=null){
                        // 不支持的设备
                        if (errorCode == ErrorCode.STATE_MANUFACTURER_NOSUPPORT ||
                                errorCode == ErrorCode.STATE_DEVICE_NOSUPPORT) {
                            callback.onError(0, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_CALL_PARAM) {
                            callback.onError(2, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_OCCUR_EXCEPTION) {
                            callback.onError(4, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_GET_FAIL) {
                            callback.onError(6, e.getMessage());
                        } else if (errorCode == ErrorCode.STATE_TIME_OUT) {
                            callback.onError(3, e.getMessage());
                        }
                    }
                }else{
                    if(callback!=null) callback.onSuccess(oaid,"","");
                }
            }
        });
    }
}
