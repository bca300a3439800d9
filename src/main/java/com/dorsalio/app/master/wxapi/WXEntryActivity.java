/*
 * Receives WeChat SDK callbacks. The intent that starts the activity, and each later one, goes to
 * an IWXAPI built with the configured app id, which then calls back onReq or onResp. An auth
 * response whose echoed state matches GlobalState.wechatAuthState is sent through
 * MessageDispatcher as message 4: with 1 and the auth code on success, -2 on user cancel, and -3
 * for any other error code. Every callback ends in finish(), so the activity lasts for a single
 * callback, and the BaseActivity hooks are left empty.
 */
package com.dorsalio.app.master.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.util.Logger;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.SettingKeys;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import c.b.a.message.MessageDispatcher;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{

    private IWXAPI wxApi;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // The true argument asks the SDK to check the app signature.
        wxApi = WXAPIFactory.createWXAPI(this, SettingKeys.wechatAppId, true);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void handleBack() {

    }

    @Override
    public void exitPage() {

    }

    @Override
    public boolean needsInit() {
        return true;
    }

    @Override
    public void initContent() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setRestoreRequired(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // started the activity.
        setIntent(intent);
        // wxApi is only assigned in initPage, so this line relies on initPage having already run
        // for this instance.
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug("tag", "resp.getType==" + resp.getType());
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Logger.debug("tag","resp==" + resp.errCode+ ",msg==" + resp.errStr);
            // The cast depends on the COMMAND_SENDAUTH check above.
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // The state echoed back from the auth request must match the one it was sent with, or
            // the result is dropped without any message.
            String state = authResp.state;
            // isEmpty also covers null, so a null or empty echoed state is rejected even when the
            // stored state is empty too. A state of "abc" passes only if wechatAuthState is also
            // "abc".
            if (!TextUtils.isEmpty(state) && TextUtils.equals(GlobalState.wechatAuthState, state)) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    // On success the two int arguments are 1 and 0, and the payload is the auth
                    // code.
                    MessageDispatcher.getInstance().send(4, 1, 0, authResp.code);
                }else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
                    MessageDispatcher.getInstance().send(4, -2, resp.errCode, "用户取消授权");
                else {
                    // Any code other than OK and user cancel, such as an auth denial, ends up here
                    // with -3 and the raw errCode.
                    MessageDispatcher.getInstance().send(4, -3, resp.errCode, "授权失败");
                }
            }else {
                finish();
                return;
            }
        }
        // Responses of any other type skip forwarding and only close the activity.
        finish();
    }
}
