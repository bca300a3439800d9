/*
 * Connects the app to the XGPush SDK. registerPush turns off debug, app-list reporting and other
 * vendor channels, then registers the device only for a logged-in user. A successful registration
 * binds the user id as the device account and passes the device token to syncTags, which fetches
 * the server's tag list and replaces the device's tags with it. reportPushStats separately posts a
 * push event's content and an action code to the server.
 */
package com.dorsalio.app.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.util.JsonUtil;
import app.util.Logger;

import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagPushTags;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PushHelper {

    /**
     * Package-visible entry for the tag sync; the token is the device token from a successful
     * registration.
     */
    static void syncTags(String token) {
        fetchPushTags(token);
    }

    private static void fetchPushTags(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("Token", token);
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/pushTagList", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                tagPushTags pushTags = JsonUtil.fromJson(json, tagPushTags.class);
                // A null reply, a null TagList or an empty TagList leaves the device's current
                // tags as they are instead of clearing them.
                if (pushTags != null && pushTags.TagList != null && pushTags.TagList.size() > 0) {
                    // The set drops duplicate tags before clearAndAppendTags swaps the device's
                    // tags for these.
                    Set<String> tags = new HashSet<>(pushTags.TagList);
                    XGPushManager.clearAndAppendTags(AppContext.getContext(), "setTags", tags, null);
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {

            }
        });
    }

    public static void registerPush(Context context) {
        XGPushConfig.enableDebug(context, false);
        XGPushConfig.setHuaweiDebug(false);
        XGPushConfig.setReportApplistEnable(context, false);
        XGPushConfig.enableOtherPush(context, false);

        // Without a logged-in user id there is no registration, so no account binding or tag sync
        // happens either.
        if (GlobalState.loginInfo != null && !TextUtils.isEmpty(GlobalState.loginInfo.userId)) {
            XGPushManager.registerPush(context, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Log.e("TPush", "注册成功，设备token为：" + data);
                    // GlobalState.loginInfo is read again here at callback time, after the earlier
                    // check; the account is added with type UNKNOWN and the user id as a string.
                    XGPushManager.AccountInfo accountInfo = new XGPushManager.AccountInfo(
                            XGPushManager.AccountType.UNKNOWN.getValue(),
                            GlobalState.loginInfo.userId + "");
                    List<XGPushManager.AccountInfo> list = new ArrayList<>();
                    list.add(accountInfo);
                    XGPushManager.upsertAccounts(context, list, null);
                    syncTags(data.toString());
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    Log.e("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                }
            });
        }
    }

    public static void reportPushStats(int type, String pushContent) {
        int action = 0;
        // Type 2 maps to action 1, and every other type maps to action 2; for example, type 1
        // sends action=2.
        if (type == 2) {
            action = 1;
        } else {
            action = 2;
        }
        if (!TextUtils.isEmpty(pushContent)) {
            Logger.log("tag", "push content==" + pushContent);
            Map<String, String> params = new HashMap<>();
            params.put("custom", pushContent);
            params.put("action", action + "");
            // No callback is passed, so the result of the request is not observed.
            HttpApi.request(ApiConfig.apiBaseUrl + "/android/pushStats", params, null);
        }
    }
}
