package com.dorsalio.app.ui.task.jt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicTaskGalleryAtyTest extends StandInCase {

    /**
     * Set by openTask, so a test can read the page's last script.
     */
    private DWebView page;

    /** The page opens the task with a screenshot in the gallery; the task's notice is closed. */
    private Activity openTask() throws Exception {
        page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        // Taken before the task opens, so the gallery already holds it.
        AppHost.screenshot("Screenshots", GlobalState.screenWidth, GlobalState.screenHeight, 60);
        Activity task = AppHost.openTask(page, "natJumpPicTaskDetail", "{\"IDTask\":\"2002\",\"IDJT\":\"4002\",\"JTType\":2}", R.id.rootContainer);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        return task;
    }

    /** The screenshot is chosen and submitted; the screen closes when it is uploaded. */
    private static void submitScreenshot(Activity task) throws Exception {
        task.findViewById(R.id.choosePic).performClick();
        // Index 0 is the only screenshot in the gallery.
        AppHost.pickScreenshot(0);
        task.findViewById(R.id.submit).performClick();
        Await.until(task::isFinishing);
    }

    @Test
    public void screenshotFromTheGalleryIsUploadedAndThePageGetsContent() throws Exception {
        Activity task = openTask();
        submitScreenshot(task);
        AppHost.back();
        // The whole script is compared: cb1 gets result 1 and the toast, then window.cb1 is
        // deleted so it answers only once.
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1,\\\"toast\\\":\\\"已收到1张截图，等待审核\\\"}\"}.data);"
                + "delete window.cb1", AppHost.lastScript(page));
        // Uploads are keyed by IDTask and IDJT joined with an underscore.
        assertEquals(Integer.valueOf(1), server.uploads.get("2002_4002"));
    }

    @Test
    public void taskWithoutDemoPicturesTakesTheScreenshotToo() throws Exception {
        // With the DemoPicList key removed altogether, the upload must still happen.
        server.tasks.data.getJSONArray("jtTasks").getJSONObject(1).remove("DemoPicList");
        Activity task = openTask();
        submitScreenshot(task);
        assertEquals(Integer.valueOf(1), server.uploads.get("2002_4002"));
    }
}
