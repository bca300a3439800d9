package com.dorsalio.app.ui.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest extends StandInCase {

    /** The page's call and the result its callback gets. */
    private static int call(DWebView page, String cb, String method, String data) throws Exception {
        // The bridge request carries the arguments under "data" and the callback name under
        // "_dscbstub"; the answer arrives as a script that calls that name.
        AppHost.call(page, method, "{\"data\":" + data + ",\"_dscbstub\":\"" + cb + "\"}");
        // The wait is for a script starting with this call's own name, so an earlier callback's
        // script is never read as this answer.
        Await.until(() -> String.valueOf(AppHost.lastScript(page)).startsWith(cb + "("));
        return new JSONObject(AppHost.answer(AppHost.lastScript(page))).getInt("result");
    }

    @Test
    public void phoneCodeIsSentOnceAMinuteAndItsCodeLogsIn() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        String phone = "{\"phone_number\":\"13800138000\"";

        assertEquals(1, call(page, "cb1", "natPhoneCode", phone + "}"));
        assertEquals(60, new JSONObject(AppHost.answer(AppHost.lastScript(page))).getInt("wait"));
        // A second request within the 60-second wait gets -1, and the server sees only the first
        // (next line).
        assertEquals(-1, call(page, "cb2", "natPhoneCode", phone + "}"));
        assertEquals(1, server.calls.stream().filter(c -> c.startsWith("/android/smsCode")).count());
        // Five digits fail the format check, which answers 0 with an error message.
        assertEquals(0, call(page, "cb3", "natPhoneCode", "{\"phone_number\":\"12345\"}"));
        assertEquals("{\"result\":0,\"errMsg\":\"手机号格式不正确\"}", AppHost.answer(AppHost.lastScript(page)));

        String code = server.accounts.smsCodes.get("13800138000");
        // The code with an extra leading "x" must be refused (0) before the real code logs in.
        assertEquals(0, call(page, "cb4", "natPhoneLogin", phone + ",\"verify_code\":\"x" + code + "\"}"));
        assertEquals(1, call(page, "cb5", "natPhoneLogin", phone + ",\"verify_code\":\"" + code + "\"}"));
        assertEquals("13800138000", server.accounts.users.get(GlobalState.loginInfo.userId).phone);
    }
}
