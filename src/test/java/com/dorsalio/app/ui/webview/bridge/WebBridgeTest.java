package com.dorsalio.app.ui.webview.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.ui.WebActivity;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    @Test
    public void pageCallsReachWebBridgeAndTheAnswersComeBack() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.launch(host, "帮助", "http://127.0.0.1:9/help.html", 1, 0, 0);
        Activity web = AppHost.startRequested();
        DWebView page = AppHost.page(web.getWindow().getDecorView());

        JSONObject sync = new JSONObject(AppHost.call(page, "natAppInfo", "{\"data\":{}}"));
        assertEquals(0, sync.getInt("code"));
        JSONObject info = new JSONObject(sync.getString("data"));
        assertEquals("com.dorsalio.app.one", info.getString("appPkg"));
        assertEquals(web.getString(com.dorsalio.app.one.R.string.app_name), info.getString("appName"));

        AppHost.call(page, "natNotificationState", "{\"data\":{},\"_dscbstub\":\"dscb1\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.lastScript(page), AppHost.lastScript(page).startsWith("dscb1({\"code\":0,\"data\":\"{\\\"result\\\":"));
        assertTrue(AppHost.lastScript(page).endsWith("delete window.dscb1"));

        assertEquals(-1, new JSONObject(AppHost.call(page, "noSuchMethod", "{\"data\":{}}")).getInt("code"));
    }
}
