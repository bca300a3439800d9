package com.dorsalio.app.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.dotask.TaskMonitor;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import app.image.ImageApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.server.Tasks;

@RunWith(RobolectricTestRunner.class)
public class PlayTaskDetailActivityTest extends StandInCase {

    /**
     * Set by open(), so each test can read the callback scripts the home page receives.
     */
    private DWebView page;

    /** The page opens the trial task; returns its screen once the detail is shown. */
    private Activity open() throws Exception {
        page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Await.until(() -> ImageApi.isCached(GlobalState.loginInfo.HoldInstall.Pic));
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1001\",\"ForAppTaskType\":1}", R.id.sc);
        return task;
    }

    private Tasks.Progress progress() {
        // The server's record of task 1001 for the logged-in user.
        return server.tasks.progress.get(GlobalState.loginInfo.userId).get("1001");
    }

    @Test
    public void trialDownloadsOnWifiInstallsPlaysAndTellsThePageItIsDone() throws Exception {
        // Task index 0 is task 1001; a RequestTime of 1 lets one short play finish it today
        // (todayFinished reaches 1 below).
        server.tasks.data.getJSONArray("tasks").getJSONObject(0).put("RequestTime", 1);
        // On Wi-Fi the download starts by itself; the 300 ms settle after opening gives it time.
        AppHost.network(android.net.ConnectivityManager.TYPE_WIFI);
        Activity task = open();
        AppHost.settle(300);
        // The install tip must start the installer with the APK MIME type; a toast then reports
        // the package file deleted.
        assertEquals("application/vnd.android.package-archive", AppHost.installFromTip(task, "com.demo.xiaoxiaole").getType());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已删除《趣味消消乐》APK安装包"));

        TextView button = task.findViewById(R.id.downStatus);
        assertEquals("试玩应用", button.getText().toString());
        button.performClick();
        assertEquals("com.demo.xiaoxiaole", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
        // Pausing and stopping the screen stands for the user leaving for the played app, while
        // the monitor counts.
        AppHost.controller(task).pause().stop();
        Await.until(() -> TaskMonitor.getInstance().getTask().todayFinished == 1);
        assertTrue(progress().donePlayed >= 1);
        // Sorted, because the reports come from request threads in any order; all four statuses
        // must arrive.
        assertEquals(List.of(1, 2, 3, 4), progress().statuses.stream().sorted().toList());

        // Coming back shows the reward dialog; its button and one back press let the page receive
        // result 1.
        AppHost.controller(task).restart().resume();
        assertEquals("恭喜获得应用奖励，任务【趣味消消乐】已完成",
                ((TextView) AppHost.dialog().findViewById(R.id.dialog_content)).getText().toString());
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        AppHost.back();
        // The result is a JSON string inside the answer, hence the escaped quotes.
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}.data);delete window.cb1", AppHost.lastScript(page));
    }

    @Test
    public void playingAgainRightAfterComingBackCountsEachSecondOnce() throws Exception {
        AppHost.network(android.net.ConnectivityManager.TYPE_WIFI);
        Activity task = open();
        AppHost.settle(300);
        AppHost.installFromTip(task, "com.demo.xiaoxiaole");
        TextView button = task.findViewById(R.id.downStatus);
        button.performClick();
        AppHost.controller(task).pause().stop();
        // 400 ms keeps the return inside the monitor's one-second count.
        Thread.sleep(400);
        // back within the monitor's second, and playing again at once
        AppHost.controller(task).restart().resume();
        button.performClick();
        AppHost.controller(task).pause().stop();
        int played = TaskMonitor.getInstance().getTask().alreadyPlayTime;
        Thread.sleep(3000);
        // three seconds, and the one the first start counted as the user came back
        assertTrue(TaskMonitor.getInstance().getTask().alreadyPlayTime - played <= 4);
    }

    @Test
    public void givingUpIsRecordedAndThePageGetsResult0() throws Exception {
        Activity task = open();
        // Back on the task screen asks whether to give up instead of closing it.
        task.onBackPressed();
        TextView giveUp = AppHost.dialog().findViewById(R.id.dialog_btn_left);
        assertEquals("放弃", giveUp.getText().toString());
        giveUp.performClick();
        Await.until(task::isFinishing);
        // Giving up is recorded once on the server before the page's callback gets result 0.
        assertEquals(1, progress().discards);
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":0}\"}.data);delete window.cb1", AppHost.lastScript(page));
    }

    @Test
    public void screenMadeAnewAloneAnswersItsDownload() throws Exception {
        Activity task = openTaskMadeAnew("{\"IDTask\":\"1001\",\"ForAppTaskType\":1}", R.id.sc);
        task.findViewById(R.id.downStatus).performClick();
        // the download is done: the screen in front opens the installer, the destroyed one does nothing
        assertEquals(1, AppHost.installersStartedOnceDownloaded());
    }
}
