package com.dorsalio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends StandInCase {

    /** The page opens the browser with a back mode; the browser's page goes on to another page; back is pressed. */
    private WebActivity open(DWebView home, int backMode) throws Exception {
        AppHost.call(home, "natOpenWebView", "{\"data\":{\"url\":\"" + server.fileUrl("shop.html") + "\",\"title\":\"商城\","
                + "\"showNav\":1,\"backMode\":" + backMode + ",\"statusbarColor\":\"#3366ff\"},\"_dscbstub\":\"cb1\"}");
        AppHost.settle(100);
        WebActivity web = (WebActivity) AppHost.startRequested();
        DWebView page = AppHost.page(web.getWindow().getDecorView());
        assertEquals(server.fileUrl("shop.html"), page.getUrl());
        assertEquals("商城", ((TextView) web.findViewById(R.id.title).findViewById(R.id.titleTV)).getText().toString());
        AppHost.loadPage(page);
        // The history puts item.html on top of shop.html, so the browser has a page to go back to.
        ShadowWebView history = Shadow.extract(page.getView());
        history.pushEntryToHistory(server.fileUrl("shop.html"));
        history.pushEntryToHistory(server.fileUrl("item.html"));
        web.onBackPressed();
        return web;
    }

    @Test
    public void backModesOfTheBrowserThePageOpens() throws Exception {
        DWebView home = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        WebActivity web = open(home, 0);
        // Mode 0: back closes the browser even with history left.
        assertTrue(web.isFinishing());
        AppHost.back();

        web = open(home, 1);
        DWebView page = AppHost.page(web.getWindow().getDecorView());
        // Mode 1: back goes back in the history to shop.html; only a back with no history left
        // closes it.
        assertFalse(web.isFinishing());
        assertEquals(server.fileUrl("shop.html"), page.getUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
        AppHost.back();

        web = open(home, 2);
        page = AppHost.page(web.getWindow().getDecorView());
        assertFalse(web.isFinishing());
        // Mode 2: back is handed to the page as wapBackPressed, and the browser stays until the
        // page calls natExitWebView.
        assertTrue(AppHost.lastScript(page).contains("\"method\":\"wapBackPressed\""));
        AppHost.call(page, "natExitWebView", "{\"data\":{}}");
        assertTrue(web.isFinishing());
    }

    @Test
    public void theAgreementsLinksOpenTheBrowser() throws Exception {
        Robolectric.buildActivity(TestActivity.class).setup();
        AppHost.startRequested();
        // The agreements dialog shows later, once its data is in, so the test waits for it.
        Await.until(() -> AppHost.dialog() != null && AppHost.dialog().isShowing());
        Spanned text = (Spanned) ((TextView) AppHost.dialog().findViewById(R.id.protocol)).getText();
        // getSpans gives no promise of text order, so below the later span is picked by where it
        // starts.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // the second link, 《隐私政策》
        (text.getSpanStart(links[0]) > text.getSpanStart(links[1]) ? links[0] : links[1]).onClick(null);
        Activity web = AppHost.startRequested();
        assertTrue(web instanceof WebActivity);
        // The privacy link opens the server's privacy.html in WebActivity.
        assertEquals(server.fileUrl("privacy.html"), AppHost.page(web.getWindow().getDecorView()).getUrl());
    }
}
