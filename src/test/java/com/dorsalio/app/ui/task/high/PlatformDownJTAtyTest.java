package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformDownJTAtyTest extends StandInCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oldInstallMustGoThenMarketDownloadAndScreenshotUpload() throws Exception {
        // The ninth task entry gets an OpenTime of 1.
        server.tasks.data.getJSONArray("tasks").getJSONObject(8).put("OpenTime", 1);
        // Installed before the task opens, so the task finds a copy it did not install.
        AppHost.install("com.demo.account");
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1009\",\"ForAppTaskType\":9}",
                R.id.rootContainer);
        // the task's notice
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        task.findViewById(R.id.copyKeywords).performClick();
        task.findViewById(R.id.taskStart).performClick();

        // installed before, not through this task: it must be uninstalled first
        assertEquals("请先卸载已安装的旧版本应用，才能开始任务。",
                ((TextView) AppHost.dialog().findViewById(R.id.dialog_content)).getText().toString());
        // The right button starts the system uninstall for that package.
        AppHost.dialog().findViewById(R.id.dialog_btn_right).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.demo.account", uninstall.getAction() + " " + uninstall.getDataString());
        // The package is removed and the broadcast sent by hand, so the screen learns of the
        // removal as it would from the system.
        shadowOf(app.getPackageManager()).removePackage("com.demo.account");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.demo.account")));

        PlatformDownAtyTest.installMarket(task);
        // Once the market is installed, the task launches the market app.
        assertEquals("com.demo.market", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Installed again, this time through the task, which unlocks the screenshot step.
        AppHost.install("com.demo.account");
        // choicePic becomes clickable only after the install is seen.
        Await.until(() -> task.findViewById(R.id.choicePic).isClickable());
        AppHost.controller(task).restart().resume();
        task.findViewById(R.id.choicePic).performClick();
        Activity choice = AppHost.startRequested();
        // The picker is told which task type opened it: from is 5 here.
        assertEquals(5, new JSONObject(choice.getIntent().getStringExtra("data")).getInt("from"));
        ((EditText) choice.findViewById(R.id.edit)).setText("小明");
        chooseScreenshot(choice);
        choice.findViewById(R.id.submit).performClick();
        Await.until(choice::isFinishing);
        AppHost.back();
        assertTrue(task.isFinishing());
        AppHost.back();

        // One screenshot was uploaded under the task's ID.
        assertEquals(Integer.valueOf(1), server.uploads.get("1009"));
        assertEquals(List.of(1, 2, 3, 4), server.tasks.progress.get(GlobalState.loginInfo.userId).get("1009").statuses.stream().sorted().toList());
        assertTrue(AppHost.lastScript(page), AppHost.lastScript(page).startsWith("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}"));
    }

    /** The user has taken a screenshot and picks it for the first slot of ChoicePicActivity. */
    static void chooseScreenshot(Activity choice) throws Exception {
        // Screen-sized and in the task folder, so the picker offers it in the first slot.
        AppHost.screenshot("Screenshots", GlobalState.screenWidth, GlobalState.screenHeight, 60);
        choice.findViewById(R.id.picRL).performClick();
        AppHost.pickScreenshot(0);
    }

    @Test
    public void screenMadeAnewAloneAnswersItsDownload() throws Exception {
        // Exactly one installer may start: only the new screen answers the download.
        Activity task = openTaskMadeAnew("{\"IDTask\":\"1009\",\"ForAppTaskType\":9}", R.id.rootContainer);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        task.findViewById(R.id.copyKeywords).performClick();
        task.findViewById(R.id.taskStart).performClick();
        // the download is done: the screen in front opens the installer, the destroyed one does nothing
        assertEquals(1, AppHost.installersStartedOnceDownloaded());
    }
}
