package com.dorsalio.app.ui.webview;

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
public class TaskNavigatorTest extends StandInCase {

    /**
     * Set by the test and read by open.
     */
    private DWebView page;

    @Test
    public void leavingATaskAfterAFinishedOneAnswersResult0() throws Exception {
        page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Activity task = open("natJumpPicTaskDetail", "{\"IDTask\":\"2003\",\"IDJT\":\"4003\",\"JTType\":3}", R.id.containerRL);
        task.findViewById(R.id.shotPic).performClick();
        task.findViewById(R.id.submit).performClick();
        Await.until(task::isFinishing);
        AppHost.back();

        // After a finished task, leaving another with back answers result 0, not the earlier 1.
        open("natJumpPicTaskDetail", "{\"IDTask\":\"2002\",\"IDJT\":\"4002\",\"JTType\":2}", R.id.rootContainer).onBackPressed();
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":0}\"}.data);delete window.cb1", AppHost.lastScript(page));

        Activity gallery = open("natJumpAppTaskDetail", "{\"IDTask\":\"1004\",\"ForAppTaskType\":4}", R.id.rootContainer);
        // Leaving this task type first asks in a dialog.
        gallery.onBackPressed();
        AppHost.dialog().findViewById(R.id.dialog_btn_left).performClick(); // 放弃
        Await.until(gallery::isFinishing);
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":0}\"}.data);delete window.cb1", AppHost.lastScript(page));
        // The discard is reported to the server exactly once.
        assertEquals(1, server.tasks.progress.get(GlobalState.loginInfo.userId).get("1004").discards);
    }

    /** The page opens a task; its details show, and the user closes the task's notice. */
    private Activity open(String method, String data, int content) throws Exception {
        Activity task = AppHost.openTask(page, method, data, content);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        return task;
    }
}
