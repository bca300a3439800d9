package com.dorsalio.app.ui.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignTaskInforActivityTest extends StandInCase {
    @Test
    public void signInShowsTheDaysFromBeforeTheLastSignedOneThenSignsInByPlaying() throws Exception {
        // Task index 1 is task 1002; a RequestTime of 1 lets one short sign-in play finish it.
        server.tasks.data.getJSONArray("tasks").getJSONObject(1).put("RequestTime", 1);
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Await.until(() -> ImageApi.isCached(GlobalState.loginInfo.HoldInstall.Pic));
        // Nothing waits for this answer here; it comes only once the task ends (checked at the
        // bottom).
        AppHost.call(page, "natJumpAppTaskDetail", "{\"data\":{\"IDTask\":\"1002\",\"ForAppTaskType\":2},\"_dscbstub\":\"cb1\"}");
        AppHost.settle(100);
        Activity task = AppHost.startRequested();
        ViewGroup days = task.findViewById(R.id.signList);
        // The day list fills only after the task's data arrives, so its size is read once children
        // exist.
        Await.until(() -> days.getChildCount() > 0);
        // day 4 is the last signed day (State 1): days 3 to 7 are shown, "展开全部" adds days 1 and 2
        assertEquals(5, days.getChildCount());
        task.findViewById(R.id.expandRL).performClick();
        assertEquals(7, days.getChildCount());
        // The expander hides once all seven days are shown.
        assertEquals(View.GONE, task.findViewById(R.id.expandRL).getVisibility());

        TextView button = task.findViewById(R.id.downStatus);
        // The first tap starts the download; after the tip installs the package, the same button
        // turns into the sign-in label.
        button.performClick();
        AppHost.installFromTip(task, "com.demo.reader");
        assertEquals("签到应用", button.getText().toString());
        button.performClick();
        assertEquals("com.demo.reader", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
        AppHost.controller(task).pause().stop();
        Await.until(() -> TaskMonitor.getInstance().getTask().todayFinished == 1);
        // Sorted, because the reports arrive in any order.
        assertEquals(List.of(1, 2, 3, 4), server.tasks.progress.get(GlobalState.loginInfo.userId).get("1002").statuses.stream().sorted().toList());

        AppHost.controller(task).restart().resume();
        assertEquals("恭喜获得签到奖励，任务【天天阅读】已完成",
                ((TextView) AppHost.dialog().findViewById(R.id.dialog_content)).getText().toString());
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}.data);delete window.cb1", AppHost.lastScript(page));
    }

    @Test
    public void screenMadeAnewAloneAnswersItsDownload() throws Exception {
        Activity task = openTaskMadeAnew("{\"IDTask\":\"1002\",\"ForAppTaskType\":2}", R.id.rootContainer);
        task.findViewById(R.id.downStatus).performClick();
        // the download is done: the screen in front opens the installer, the destroyed one does nothing
        assertEquals(1, AppHost.installersStartedOnceDownloaded());
    }
}
