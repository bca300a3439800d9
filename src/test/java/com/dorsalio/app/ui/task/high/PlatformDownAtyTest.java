package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import app.util.PreferenceStore;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;
import com.dorsalio.app.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformDownAtyTest extends StandInCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keywordMarketAndTargetInstallThenPlayTimeIsDone() throws Exception {
        // The tenth task entry gets an OpenTime of 1, so the play step can finish while the test
        // waits for appTaskDone.
        server.tasks.data.getJSONArray("tasks").getJSONObject(9).put("OpenTime", 1);
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        PlatformDownAty task = (PlatformDownAty) AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1010\",\"ForAppTaskType\":10}",
                R.id.rootContainer);
        // Start stays unclickable until the keyword is copied; the check after the copy shows that
        // copying unlocks it.
        assertFalse(task.findViewById(R.id.taskStart).isClickable());
        task.findViewById(R.id.copyKeywords).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The keyword must reach the clipboard as plain text in the first item of the primary
        // clip.
        assertEquals("天气通", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(task.findViewById(R.id.taskStart).isClickable());

        installMarket(task);
        assertEquals("market://details?id=com.demo.weather", shadowOf(app).getNextStartedActivity().getDataString());

        // in the market the user installs the target app and plays it
        AppHost.install("com.demo.weather");
        // Progress is read only after the app has reported the task done to the server.
        Await.until(() -> server.calls.stream().anyMatch(c -> c.startsWith("/android/appTaskDone")));
        AppHost.settle(100);
        // Sorted because the steps may be reported in any order; the list must hold exactly steps
        // 1 to 4, each once.
        assertEquals(List.of(1, 2, 3, 4), server.tasks.progress.get(GlobalState.loginInfo.userId).get("1010").statuses.stream().sorted().toList());
        // The stored first time, keyed "firstTime_" plus the package, must equal the package's
        // install time.
        assertEquals(AppUtils.getInstallTime(app, "com.demo.weather"),
                PreferenceStore.getInstance().getLong("firstTime_com.demo.weather", 0L));
        assertTrue(server.tasks.progress.get(GlobalState.loginInfo.userId).get("1010").donePlayed >= 1);

        // Returning to the screen after the task is done shows a dialog, and its button closes the
        // task.
        AppHost.controller(task).restart().resume();
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        assertTrue(task.isFinishing());
        AppHost.back();
        // The script is also the failure message; a done task answers the page's cb1 with result
        // 1.
        assertTrue(AppHost.lastScript(page), AppHost.lastScript(page).startsWith("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}"));
    }

    /** Start: the market APK downloads, the install guide's button opens the installer, the market is installed. */
    static void installMarket(Activity task) {
        Application app = RuntimeEnvironment.getApplication();
        // Start is clicked only once the install-guide bitmap exists, so the guide dialog can show
        // its picture.
        Await.until(() -> AppUtils.getInstallHoldBitmap() != null);
        task.findViewById(R.id.taskStart).performClick();
        // The guide must be showing with its picture before its button is pressed.
        Await.until(() -> AppHost.dialog().isShowing() && AppHost.dialog().findViewById(R.id.dialog_pic) != null);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        // A started activity with the APK type means the installer was opened.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        // The screen is paused and stopped as the user leaves for the installer, so a later resume
        // counts as a return.
        AppHost.controller(task).pause().stop();
        AppHost.install("com.demo.market");
    }

    @Test
    public void screenMadeAnewAloneAnswersItsDownload() throws Exception {
        // Exactly one installer may start: the screen destroyed when the task is made anew must
        // not answer the same download.
        Activity task = openTaskMadeAnew("{\"IDTask\":\"1010\",\"ForAppTaskType\":10}", R.id.rootContainer);
        task.findViewById(R.id.copyKeywords).performClick();
        task.findViewById(R.id.taskStart).performClick();
        // the download is done: the screen in front opens the installer, the destroyed one does nothing
        assertEquals(1, AppHost.installersStartedOnceDownloaded());
    }
}
