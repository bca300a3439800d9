package com.dorsalio.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.home.MainActivityNew;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest extends StandInCase {

    /**
     * The push's extra: it must come back unchanged both as the page's jump and as the reported
     * stat's "custom".
     */
    private static final String JUMP = "{\"type\":2,\"url\":\"/task/7\"}";

    /** The user taps the push: the system opens PushActivity with the push's link. */
    private static Activity open() {
        // The extra is encoded into the query so its quotes and slashes survive parsing the link.
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("okz://push?extra=" + Uri.encode(JUMP)))
                .setClass(RuntimeEnvironment.getApplication(), PushActivity.class);
        return Robolectric.buildActivity(PushActivity.class, tap).setup().get();
    }

    /** Where the page's last handler call jumps to, or null when it was no push jump. */
    private static String jump(DWebView page) throws Exception {
        String script = String.valueOf(AppHost.lastScript(page));
        if (!script.contains("\"method\":\"wapPushJump\"")) return null;
        // The script calls the page with one JSON object, found between the first '(' and the last
        // ')'; its "data" is a JSON array string whose first item is the jump.
        JSONObject call = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        return new JSONArray(call.getString("data")).getString(0);
    }

    @Test
    public void aPushOpenedWhileTheHomeRunsGoesToItsPage() throws Exception {
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        // PushActivity finishes at once; it only hands the link on.
        assertTrue(open().isFinishing());
        assertEquals(JUMP, jump(page));
        Await.until(() -> !server.pushStats.isEmpty());
        assertEquals(JUMP, server.pushStats.get(0).getString("custom"));
        assertEquals("1", server.pushStats.get(0).getString("action"));
    }

    @Test
    public void aPushOpenedWhileTheAppDoesNotRunWaitsForThePage() throws Exception {
        AppHost.startHome();
        // The home ran once, so the welcome picture is cached; the new process leaves the app not
        // running.
        AppHost.newProcess();
        assertTrue(open().isFinishing());
        Activity home = AppHost.startRequested();
        assertEquals(MainActivityNew.class, home.getClass());
        Await.until(() -> AppHost.page(home.getWindow().getDecorView()) != null);
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        AppHost.settle(500);
        // Before the page has loaded, no jump is sent, though the stat below is already reported.
        assertEquals(null, jump(page));
        Await.until(() -> !server.pushStats.isEmpty());
        assertEquals(JUMP, server.pushStats.get(0).getString("custom"));

        // the welcome picture, cached at the first start, stays its 2 s
        AppHost.loadPage(page);
        // 2500 ms outlasts the 2 s welcome, after which the held jump reaches the page.
        AppHost.settle(2500);
        assertEquals(JUMP, jump(page));
    }
}
