package com.dorsalio.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.view.View;
import android.widget.TextView;

import app.util.PreferenceStore;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest extends StandInCase {
    @Test
    public void startGoesThroughAgreementCertificateAndLoginToTheHomePage() throws Exception {
        MainActivityNew home = (MainActivityNew) AppHost.agree();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // The home page is the server's address followed by the login's mainUrl.
        assertEquals(server.url() + server.data.getJSONObject("login").getString("mainUrl"), page.getUrl());
        List<String> paths = new ArrayList<>();
        for (String call : server.calls) paths.add(call.split(" ")[0]);
        // Only these three calls, in this order, come before the home page.
        assertEquals(List.of("/android/appAgreement", "/android/oaidPem", "/android/login"), paths);
        // The default false shows that the key was written by agreeing.
        assertTrue(PreferenceStore.getInstance().getBoolean("showProtocol", false));
        // The logged-in user id is stored under "user_id_new".
        assertEquals(GlobalState.loginInfo.userId, PreferenceStore.getInstance().getString("user_id_new", ""));

        AppHost.loadPage(page);
        AppHost.settle(500);
        // The bridge is only ready once the page has loaded and settled.
        assertTrue(page.bridgeReady);
        assertEquals(View.GONE, home.findViewById(R.id.viewWelcome).getVisibility());
        // the home is running: push registers and asks for its tags
        Await.until(() -> server.calls.stream().anyMatch(c -> c.startsWith("/android/pushTagList")));
    }

    @Test
    public void backOnTheHomeAsksBeforeLeavingThenGoesToTheLoadedPage() throws Exception {
        MainActivityNew home = (MainActivityNew) AppHost.agree();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // the welcome still covers the page: back asks whether to leave
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TextView exit = AppHost.dialog().findViewById(R.id.dialog_btn_left);
        assertEquals(home.getString(R.string.dialog_btn_exit), exit.getText().toString());
        // The right button stays in the app.
        AppHost.dialog().findViewById(R.id.dialog_btn_right).performClick();
        assertFalse(home.isFinishing());

        AppHost.loadPage(page);
        AppHost.settle(500);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Once the page is loaded, back goes to the page instead of the leave dialog.
        assertTrue(AppHost.lastScript(page).contains("\"method\":\"wapBackPressed\""));

        // the page decides to leave the app
        AppHost.call(page, "onExitApp", "{\"data\":{}}");
        AppHost.settle(100);
        assertTrue(home.isFinishing());
    }

    @Test
    public void thePageHearsOfBackgroundAndResumeAndLeavesThroughPartyMethod() throws Exception {
        MainActivityNew home = (MainActivityNew) AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // Going to the background tells the page at once; the resume message comes later, hence
        // the wait below.
        AppHost.controller(home).pause().stop();
        assertTrue(AppHost.lastScript(page).contains("\"method\":\"wapEnterBackground\""));
        AppHost.controller(home).restart().resume();
        Await.until(() -> AppHost.lastScript(page).contains("\"method\":\"wapAppResume\""));

        Object party = ((ShadowWebView) Shadow.extract(page.getView())).getJavascriptInterface("partyMethod");
        // getMethod finds only public methods; setAccessible is still needed when the object's
        // class is not public.
        java.lang.reflect.Method exit = party.getClass().getMethod("exit");
        exit.setAccessible(true);
        exit.invoke(party);
        assertTrue(home.isFinishing());
    }

    @Test
    public void afterAFailedLoadBackAsksCancelStaysExitLeaves() throws Exception {
        MainActivityNew home = (MainActivityNew) AppHost.startHome();
        WebView view = (WebView) AppHost.page(home.getWindow().getDecorView()).getView();
        ShadowWebView shadow = Shadow.extract(view);
        // An error and then the finish of the same URL, in the order WebView reports them, leave
        // the home in its failed state.
        shadow.getWebViewClient().onReceivedError(view, -2, "net::ERR_CONNECTION_REFUSED", view.getUrl());
        shadow.getWebViewClient().onPageFinished(view, view.getUrl());

        // After a failed load, back asks with "取消" and "退出" instead of calling the page.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TextView cancel = AppHost.dialog().findViewById(R.id.dialog_btn_right);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TextView exit = AppHost.dialog().findViewById(R.id.dialog_btn_left);
        assertEquals("退出", exit.getText().toString());
        exit.performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutThenRestoreLogsInAgainAsANewUser() throws Exception {
        MainActivityNew home = (MainActivityNew) AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        String first = GlobalState.loginInfo.userId;
        String main = page.getUrl();
        // The page moves off its main URL so that the return to it after the restore can be seen.
        page.loadUrl(server.fileUrl("shop.html"));
        AppHost.call(page, "natLoginout", "{\"data\":{}}");
        // Logging out clears the stored user id at once.
        assertEquals("", PreferenceStore.getInstance().getString("user_id_new", ""));

        AppHost.call(page, "onRestoreSuccess", "{\"data\":{}}");
        // The restore logs in again: a second login call, then a new user id.
        Await.until(() -> server.calls.stream().filter(c -> c.startsWith("/android/login")).count() == 2);
        Await.until(() -> !first.equals(GlobalState.loginInfo.userId));
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewWelcome).getVisibility());
        // The second login made a new account on the server.
        assertEquals(2, server.accounts.users.size());
        assertEquals(GlobalState.loginInfo.userId, PreferenceStore.getInstance().getString("user_id_new", ""));
        assertEquals(main, page.getUrl());
        AppHost.loadPage(page);
        // 3000 ms outlasts the welcome, which stays up to 2 s with its cached picture.
        AppHost.settle(3000);
        assertEquals(View.GONE, home.findViewById(R.id.viewWelcome).getVisibility());

        // onExit leaves the app, as onExitApp does.
        AppHost.call(page, "onExit", "{\"data\":{}}");
        AppHost.settle(100);
        assertTrue(home.isFinishing());
    }
}
