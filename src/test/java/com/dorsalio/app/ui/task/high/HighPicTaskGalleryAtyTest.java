package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;
import com.fc.tjlib.picViewer.PicViewer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighPicTaskGalleryAtyTest extends StandInCase {

    private DWebView page;

    /** The page opens the task with a screenshot in the gallery; the task's notice is closed. */
    private Activity openTask() throws Exception {
        page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        // One screen-sized screenshot in the gallery, for the picker's slot 0.
        AppHost.screenshot("Screenshots", GlobalState.screenWidth, GlobalState.screenHeight, 60);
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1004\",\"ForAppTaskType\":4}", R.id.rootContainer);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        return task;
    }

    /** The screenshot is chosen and submitted; the screen closes when it is uploaded. */
    private static void submitScreenshot(Activity task) throws Exception {
        task.findViewById(R.id.choosePic).performClick();
        AppHost.pickScreenshot(0);
        task.findViewById(R.id.submit).performClick();
        // The screen finishing marks the end of the upload.
        Await.until(task::isFinishing);
    }

    @Test
    public void screenshotFromTheGalleryIsUploadedAndThePageGetsResult1() throws Exception {
        Activity task = openTask();
        task.findViewById(R.id.example).performClick();
        ViewGroup content = task.findViewById(android.R.id.content);
        // The example picture opens a PicViewer as the topmost child of the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof PicViewer);
        task.onBackPressed(); // closes the viewer, asks nothing
        assertFalse(AppHost.dialog().isShowing());

        submitScreenshot(task);
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}.data);delete window.cb1", AppHost.lastScript(page));
        assertEquals(Integer.valueOf(1), server.uploads.get("1004"));
        // The upload request must carry tokenTime.
        assertTrue(sent("/android/appTaskGeUpload").has("tokenTime"));
    }

    @Test
    public void taskWithoutDemoPicturesTakesTheScreenshotToo() throws Exception {
        // Task index 3 is task 1004; with no DemoPicList at all, the screenshot path must still
        // upload.
        server.tasks.data.getJSONArray("tasks").getJSONObject(3).remove("DemoPicList");
        Activity task = openTask();
        submitScreenshot(task);
        assertEquals(Integer.valueOf(1), server.uploads.get("1004"));
    }

    /**
     * Recorded calls are "path json". The space after path keeps "/android/appTaskGeUpload" from
     * matching "/android/appTaskGeUploadList"; throws if path was never called.
     */
    private JSONObject sent(String path) throws Exception {
        for (String call : server.calls) {
            if (call.startsWith(path + " ")) return new JSONObject(call.substring(path.length() + 1));
        }
        throw new AssertionError(path + " not called");
    }
}
