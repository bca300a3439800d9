package com.dorsalio.app.ui.login;

import android.text.TextUtils;

import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.util.AppInfoProvider;
import app.util.JsonUtil;
import app.util.PreferenceStore;
import c.b.a.http.HttpApi;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.dotask.TaskNotifier;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.webview.dsbridge.JsCallback;
import com.dorsalio.app.utils.AppUtils;
import com.dorsalio.app.utils.WelcomeUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the user in (as the device's user, by phone code or by WeChat) and keeps the reply in
 * {@link GlobalState#loginInfo}.
 */
public class LoginManager {

    public interface LoginCallback {
        void onStart();

        void onResponse();

        void onSuccess();
    }

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The device's login; a failure offers a retry, so only success is reported. */
    public void login(final BaseActivity activity, final LoginCallback callback) {
        // onStart comes first, then onResponse on every reply or failure, and onSuccess only when
        // the reply holds a user.
        callback.onStart();
        Map<String, String> params = new HashMap<>();
        // The saved user id is empty on the first run; apply stores the one the server returns, so
        // later logins send it.
        params.put("userId", PreferenceStore.getInstance().getString("user_id_new", ""));
        params.put("pkg", activity.getPackageName());
        params.put("versionCode", "" + AppInfoProvider.getAppInfo(activity.getPackageName()).versionCode);
        params.put("channel", GlobalState.channel);
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/login", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                callback.onResponse();
                if (apply(obj)) {
                    callback.onSuccess();
                } else {
                    // A reply without a user sends a whole new login, while a network failure
                    // resends the same request.
                    showRetry(activity, () -> login(activity, callback));
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                callback.onResponse();
                showRetry(activity, () -> HttpApi.enqueue(request));
            }
        });
    }

    public void loginByPhone(BaseActivity activity, String phone, String code, JsCallback<String> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        loginWith("/android/phoneLogin", params, callback);
    }

    /** encodedInfo: Base64 of the WeChat user's JSON. */
    public void loginByWechat(BaseActivity activity, String encodedInfo, JsCallback<String> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("wxInfo", encodedInfo);
        loginWith("/android/wechatLogin", params, callback);
    }

    private void loginWith(String path, Map<String, String> params, final JsCallback<String> callback) {
        HttpApi.request(ApiConfig.apiBaseUrl + path, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Result 1 means GlobalState.loginInfo now holds the new user; an unusable reply
                // gives result 0 with an empty errMsg.
                callback.complete(apply(obj) ? "{\"result\":1}" : "{\"result\":0,\"errMsg\":\"\"}");
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                // quote escapes the message as a JSON string; String.valueOf turns a null message
                // into "null".
                callback.complete("{\"result\":0,\"errMsg\":" + JSONObject.quote(String.valueOf(response.getMessage())) + "}");
            }
        });
    }

    /** Takes the login reply: the user, the welcome pictures, the task notification and the install tip picture. */
    private boolean apply(JSONObject obj) {
        tagLoginInfor info = JsonUtil.fromJson(obj, tagLoginInfor.class);
        // A reply without a userId leaves the previous GlobalState.loginInfo in place.
        if (info == null || TextUtils.isEmpty(info.userId)) {
            return false;
        }
        // Each reply is a new object, which HomeController uses to tell logins apart.
        GlobalState.loginInfo = info;
        PreferenceStore.getInstance().putString("user_id_new", info.userId);
        WelcomeUtils.saveWelcomeConfig(info.welcomePicConfig);
        TaskNotifier.getInstance().setEnabled(info.noticeBar == 1);
        AppUtils.preloadHoldInstallPic();
        return true;
    }

    private void showRetry(final BaseActivity activity, final Runnable retry) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.showDialog(5, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
                retry.run();
            }
        });
        dialog.showNetTimeout();
        // The dialog can't be cancelled, so the retry button is the only way out.
        dialog.setCancelable(false);
        dialog.setCancelOnTouchOutside(false);
        dialog.show();
    }
}
