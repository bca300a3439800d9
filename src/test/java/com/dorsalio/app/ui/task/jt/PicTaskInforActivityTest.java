package com.dorsalio.app.ui.task.jt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicTaskInforActivityTest extends StandInCase {
    @Test
    public void installedAppOpenedThenItsScreenshotIsUploadedAndThePageGetsContent() throws Exception {
        Activity home = AppHost.startHome();
        Application app = home.getApplication();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        AppHost.screenshot("Screenshots", GlobalState.screenWidth, GlobalState.screenHeight, 60);
        Activity task = AppHost.openTask(page, "natJumpPicTaskDetail", "{\"IDTask\":\"2001\",\"IDJT\":\"4001\",\"JTType\":1}", R.id.rootContainer);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        TextView down = task.findViewById(R.id.downStatus);

        // The first click starts the download; the label reads 安装 once it is done.
        down.performClick();
        Await.until(() -> down.getText().toString().equals("安装"));
        // The second click opens the installer.
        down.performClick();
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        AppHost.install("com.demo.puzzle");
        // The label turns to 打开应用 as soon as the package is installed.
        assertEquals("打开应用", down.getText().toString());
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null); // the tip brings the app back
        // The activity that the tip started is taken and then left.
        AppHost.startRequested();
        AppHost.back();

        down.performClick();
        // The third click launches the app by package.
        assertEquals("com.demo.puzzle", shadowOf(app).getNextStartedActivity().getPackage());
        AppHost.controller(task).pause().stop();
        // The screen stays stopped for 1100 ms, as if the user were in the app, before it resumes.
        AppHost.settle(1100);
        AppHost.controller(task).restart().resume(); // back from the app

        // Opens the screenshot choice for the task.
        task.findViewById(R.id.open).performClick();
        Activity choice = AppHost.startRequested();
        choice.findViewById(R.id.picRL).performClick();
        AppHost.pickScreenshot(0);
        choice.findViewById(R.id.submit).performClick();
        Await.until(choice::isFinishing);
        AppHost.back();
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1,\\\"toast\\\":\\\"已收到1张截图，等待审核\\\"}\"}.data);"
                + "delete window.cb1", AppHost.lastScript(page));
        assertEquals(Integer.valueOf(1), server.uploads.get("2001_4001"));
        // All four steps are reported, each once; they are sorted because they may arrive in any
        // order.
        assertEquals(List.of(1, 2, 3, 4), server.tasks.progress.get(GlobalState.loginInfo.userId).get("2001").statuses.stream().sorted().toList());
    }
}
