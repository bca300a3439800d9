package com.dorsalio.app.ui.task.jt;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class PicTaskWebShotAtyTest extends StandInCase {
    @Test
    public void anyPageIsShotWhenNoneIsRequiredAndThePageGetsContent() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // This task type puts its content in containerRL, not rootContainer.
        Activity task = AppHost.openTask(page, "natJumpPicTaskDetail", "{\"IDTask\":\"2003\",\"IDJT\":\"4003\",\"JTType\":3}", R.id.containerRL);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice

        task.findViewById(R.id.shotPic).performClick(); // on the shop's first page
        // Submitting uploads the shot, and the screen finishes afterwards.
        task.findViewById(R.id.submit).performClick();
        Await.until(task::isFinishing);
        AppHost.back();
        // The whole script is compared, including the deletion of window.cb1 after the answer.
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1,\\\"toast\\\":\\\"已收到1张截图，等待审核\\\"}\"}.data);"
                + "delete window.cb1", AppHost.lastScript(page));
        assertEquals(Integer.valueOf(1), server.uploads.get("2003_4003"));
    }

    @Test
    public void taskWithoutDemoPicturesTakesTheScreenshotToo() throws Exception {
        // An empty DemoPicList array must still lead to an upload, just as a missing key does.
        server.tasks.data.getJSONArray("jtTasks").getJSONObject(2).put("DemoPicList", new JSONArray());
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        Activity task = AppHost.openTask(page, "natJumpPicTaskDetail", "{\"IDTask\":\"2003\",\"IDJT\":\"4003\",\"JTType\":3}", R.id.containerRL);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice

        task.findViewById(R.id.shotPic).performClick();
        task.findViewById(R.id.submit).performClick();
        Await.until(task::isFinishing);
        assertEquals(Integer.valueOf(1), server.uploads.get("2003_4003"));
    }
}
