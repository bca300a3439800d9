/*
 * Turns a WeChat login outcome into a JSON string and passes it to the JS callback. Success sends
 * result 1 with the access token as code. Errors reuse the same two keys with the error code and
 * message.
 */
package com.dorsalio.app.ui.webview.bridge;

import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.WechatLogin.WechatCallback;
import com.dorsalio.app.utils.WechatLogin.WechatUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the WeChat result to JS as JSON; the owner argument is not kept.
 */
class JsonResultCallback implements WechatCallback {

    final JsCallback callback;

    JsonResultCallback(WebBridge owner, JsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(WechatUserInfo info) {
        // 回调 JS
        JSONObject result = new JSONObject();
        try {
            result.put("result", 1);
            result.put("code", info.accessToken);
        } catch (JSONException e) {
            // The failure is only printed, and whatever was already put is still sent below.
            e.printStackTrace();
        }
        callback.complete(result.toString());
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // 回调 JS
        JSONObject result = new JSONObject();
        try {
            result.put("result", errCode);
            // A null errMsg removes the key, so the JSON then holds only result.
            result.put("code", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.complete(result.toString());
    }
}
