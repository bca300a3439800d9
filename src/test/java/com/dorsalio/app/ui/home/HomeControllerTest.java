package com.dorsalio.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.task.FrontService;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeControllerTest extends StandInCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private DWebView page;

    @Before
    public void startHome() throws Exception {
        page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
    }

    /**
     * The system sends this broadcast with a reason; the settle lets the app's receiver run.
     */
    private void systemDialogsClose(String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        AppHost.settle(100);
    }

    @Test
    public void homeKeyOnATaskScreenStartsTheReminderWithTheAppName() throws Exception {
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1010\",\"ForAppTaskType\":10}", R.id.rootContainer);
        // the power menu is no reason the login's HomeKey lists
        systemDialogsClose("globalactions");
        // No service is started for "globalactions".
        assertNull(shadowOf(app).getNextStartedService());
        systemDialogsClose("homekey");
        Intent reminder = shadowOf(app).getNextStartedService();
        assertEquals(FrontService.class.getName(), reminder.getComponent().getClassName());
        assertEquals("天气通", reminder.getStringExtra("appName"));

        // given up, the screen goes and the reminder with it
        task.onBackPressed();
        // The left button gives the task up; the screen finishes later, hence the wait.
        AppHost.dialog().findViewById(R.id.dialog_btn_left).performClick();
        Await.until(task::isFinishing);
        AppHost.back();
        assertEquals(FrontService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pageDownloadStartsTheReminderAndTaskStopStopsIt() throws Exception {
        String apk = server.fileUrl("app.apk?task=1010");
        AppHost.call(page, "natAddDownloadTask", "{\"data\":{\"appId\":\"1010\",\"appName\":\"天气通\",\"apkUrl\":\"" + apk
                + "\",\"appPackage\":\"com.demo.weather\"}}");
        AppHost.settle(100);
        assertEquals("天气通", shadowOf(app).getNextStartedService().getStringExtra("appName"));
        // natTaskStop, with the same appId and apkUrl as the download, stops the reminder.
        AppHost.call(page, "natTaskStop", "{\"data\":{\"appId\":\"1010\",\"apkUrl\":\"" + apk + "\"}}");
        AppHost.settle(100);
        assertEquals(FrontService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
