package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.task.FrontService;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformCommentJTAtyTest extends StandInCase {

    /**
     * Started services and activities are read from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commentInTheMarketThenScreenshotUpload() throws Exception {
        // Task index 6 is task 1007; OpenTime 1 shortens the wait before the screenshot can be
        // chosen.
        server.tasks.data.getJSONArray("tasks").getJSONObject(6).put("OpenTime", 1);
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1007\",\"ForAppTaskType\":7}",
                R.id.rootContainer);
        // Opening this task starts FrontService.
        assertEquals(FrontService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the task's notice
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        // Start stays off until the comment is copied; the last test copies before tapping it.
        assertFalse(task.findViewById(R.id.taskStart).isClickable());
        task.findViewById(R.id.copyComments).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the task's comment text on the clipboard.
        assertEquals("界面清爽，记录旅行很方便，五星推荐！", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        PlatformDownAtyTest.installMarket(task);
        // The market opens on the app's details page.
        assertEquals("market://details?id=com.demo.travel", shadowOf(app).getNextStartedActivity().getDataString());
        // the user comments in the market and comes back once the time is up
        Await.until(() -> task.findViewById(R.id.choicePic).isClickable());
        AppHost.controller(task).restart().resume();
        task.findViewById(R.id.choicePic).performClick();
        Activity choice = AppHost.startRequested();
        // from 4 marks this screen as the chooser's source.
        assertEquals(4, new JSONObject(choice.getIntent().getStringExtra("data")).getInt("from"));
        PlatformDownJTAtyTest.chooseScreenshot(choice);
        choice.findViewById(R.id.submit).performClick();
        Await.until(choice::isFinishing);
        AppHost.back();
        // The task screen has already finished after the upload, before this back press.
        assertTrue(task.isFinishing());
        AppHost.back();

        assertEquals(Integer.valueOf(1), server.uploads.get("1007"));
        // the install (3) and the market opened (34, after a 3) are reported at once; reports come in any order
        assertEquals(List.of(1, 2, 3, 34), server.tasks.progress.get(GlobalState.loginInfo.userId).get("1007").statuses.stream().sorted().toList());
        // Only the start is compared; the message shows the whole script when it fails.
        assertTrue(AppHost.lastScript(page), AppHost.lastScript(page).startsWith("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}"));
    }

    @Test
    public void screenMadeAnewAloneAnswersItsDownload() throws Exception {
        Activity task = openTaskMadeAnew("{\"IDTask\":\"1007\",\"ForAppTaskType\":7}", R.id.rootContainer);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        task.findViewById(R.id.copyComments).performClick();
        task.findViewById(R.id.taskStart).performClick();
        // the download is done: the screen in front opens the installer, the destroyed one does nothing
        assertEquals(1, AppHost.installersStartedOnceDownloaded());
    }
}
