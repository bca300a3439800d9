package com.dorsalio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.master.wxapi.WXEntryActivity;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.Accounts;

@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest extends StandInCase {

    /** WeChat's signing certificate, which the WeChat SDK checks before it talks to WeChat. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355"
            + "04061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e"
            + "63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74"
            + "204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e"
            + "74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813"
            + "094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f677928"
            + "5368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f75205265736561"
            + "72636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d0101"
            + "01050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241"
            + "be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373"
            + "550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c"
            + "764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc1"
            + "68b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The WeChat OAuth calls go to the stub server, and this is set before every test.
        WechatLogin.oauthHost = server.url();
    }

    /** WeChat, asked to sign in, answers the app's WXEntryActivity with a code, as WeChat's own SDK sends it. */
    private void wechatAnswers(String code) throws Exception {
        // The SDK reaches WeChat by starting an activity in WeChat's package.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", asked.getComponent().getPackageName());
        // The request is rebuilt from its extras to read its scope and state.
        SendAuth.Req request = new SendAuth.Req(asked.getExtras());
        assertEquals("snsapi_userinfo", request.scope);
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = code;
        // The answer echoes the request's state, as WeChat does.
        answer.state = request.state;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = new Bundle();
        answer.toBundle(args.bundle);
        // These two values are set as WeChat sets them when it sends a response.
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.content = "weixin://sendresp";
        // The sender reports WeChat's package, so the response appears to come from WeChat.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Activity entry = AppHost.startRequested();
        assertEquals(WXEntryActivity.class, entry.getClass());
        // WXEntryActivity finishes once it has handled the response.
        Await.until(entry::isFinishing);
    }

    @Test
    public void weChatsCodeSignsInThroughItsOAuthAndTheAuthCodeGoesToThePage() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        AppHost.install("com.tencent.mm");
        // The package gets WeChat's certificate, because the SDK checks it before sending the
        // sign-in request.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.tencent.mm").signatures =
                new Signature[]{new Signature(WECHAT_CERT)};

        AppHost.call(page, "natWechatLogin", "{\"data\":{},\"_dscbstub\":\"cb1\"}");
        AppHost.settle(100);
        wechatAnswers("code1");
        // The wait lasts until the whole callback script, including its delete, has been sent.
        Await.until(() -> String.valueOf(AppHost.lastScript(page)).matches("cb1\\(.*delete window.cb1"));
        assertEquals(1, new JSONObject(AppHost.answer(AppHost.lastScript(page))).getInt("result"));
        // The code from WeChat reached the server in an access_token request.
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("/sns/oauth2/access_token") && c.contains("\"code1\"")));
        // Signing in created a user for the logged-in id.
        Accounts.User user = server.accounts.users.get(GlobalState.loginInfo.userId);
        assertTrue(user.unionId.startsWith("u") && user.nickName.startsWith("微信用户"));

        // onWechatAuth hands WeChat's code to the page.
        AppHost.call(page, "onWechatAuth", "{\"data\":{},\"_dscbstub\":\"cb2\"}");
        AppHost.settle(100);
        wechatAnswers("code2");
        JSONObject auth = new JSONObject(AppHost.answer(AppHost.lastScript(page)));
        assertEquals(1, auth.getInt("result"));
        assertEquals("code2", auth.getString("code"));
    }
}
