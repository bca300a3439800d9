package com.dorsalio.app.ui.webview.bridge;

import com.dorsalio.app.ui.login.LoginManager;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.WechatLogin.WechatCallback;
import com.dorsalio.app.utils.WechatLogin.WechatUserInfo;

import org.json.JSONObject;

/**
 * Bridges a WeChat login result to a JS callback; on success it also starts an app login with the
 * same callback, whose result is the callback's last answer.
 */
class ScriptResultCallback implements WechatCallback {

    final WebBridge owner;
    final JsCallback callback;

    ScriptResultCallback(WebBridge owner, JsCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(WechatUserInfo info) {
        // 回调 JS
        callback.setProgressData("{\"result\":1}");

        // 执行登录
        LoginManager.getInstance().loginByWechat(owner.webView.getActivity(), info.encodedInfo, callback);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // 回调 JS
        callback.complete("{\"result\":" + errCode + ",\"err_msg\":" + JSONObject.quote(String.valueOf(errMsg)) + "}");
    }
}
