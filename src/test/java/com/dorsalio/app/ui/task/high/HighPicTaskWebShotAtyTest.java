package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HighPicTaskWebShotAtyTest extends StandInCase {
    @Test
    public void onlyTheAllowedPageIsShotAndUploaded() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1005\",\"ForAppTaskType\":5}", R.id.containerRL);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        DWebView web = AppHost.page(task.findViewById(R.id.viewWeb));
        // The task's web view starts on shop.html.
        assertEquals(server.fileUrl("shop.html"), web.getUrl());

        // On shop.html the shot is refused with a toast, and no submit button appears.
        task.findViewById(R.id.shotPic).performClick();
        assertEquals("请按照截图要求进行截图", ShadowToast.getTextOfLatestToast());
        assertNull(task.findViewById(R.id.submit));

        web.loadUrl(server.fileUrl("item.html")); // the user follows the shop's link
        Thread.sleep(1000); // a second tap within 1 s counts as a repeat
        task.findViewById(R.id.shotPic).performClick();
        task.findViewById(R.id.submit).performClick();
        Await.until(task::isFinishing);
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}.data);delete window.cb1", AppHost.lastScript(page));
        // One picture is uploaded for task 1005.
        assertEquals(Integer.valueOf(1), server.uploads.get("1005"));
    }

    @Test
    public void taskWithoutDemoPicturesTakesTheScreenshotToo() throws Exception {
        // Task index 4 is task 1005; here DemoPicList is an empty array rather than removed.
        server.tasks.data.getJSONArray("tasks").getJSONObject(4).put("DemoPicList", new JSONArray());
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1005\",\"ForAppTaskType\":5}", R.id.containerRL);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice

        // This is the first shot tap, so no pause for the one-second repeat rule is needed.
        AppHost.page(task.findViewById(R.id.viewWeb)).loadUrl(server.fileUrl("item.html"));
        task.findViewById(R.id.shotPic).performClick();
        task.findViewById(R.id.submit).performClick();
        Await.until(task::isFinishing);
        assertEquals(Integer.valueOf(1), server.uploads.get("1005"));
    }
}
