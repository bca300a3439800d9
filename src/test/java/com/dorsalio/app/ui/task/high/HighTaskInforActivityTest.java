package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import app.image.ImageApi;
import app.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HighTaskInforActivityTest extends StandInCase {

    /** "打开应用" opens the app; after a second the app counts its seconds; the user comes back after at least that many. */
    private static void play(Activity task, int seconds) {
        task.findViewById(R.id.downStatus).performClick();
        AppHost.controller(task).pause().stop();
        // 1100 ms passes the second before the app starts counting.
        AppHost.settle(1100);
        // Counted seconds are kept under "picmonitor_" plus the package name.
        Await.until(() -> PreferenceStore.getInstance().getInt("picmonitor_com.demo.notes", 0) >= seconds);
        AppHost.controller(task).restart().resume();
    }

    @Test
    public void screenshotIsAskedForOnlyAfterTheAppWasOpenedLongEnough() throws Exception {
        // Task index 2 is task 1003; with OpenTime 2, one counted second is too few and two are
        // enough.
        server.tasks.data.getJSONArray("tasks").getJSONObject(2).put("OpenTime", 2);
        AppHost.network(android.net.ConnectivityManager.TYPE_WIFI);
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Await.until(() -> ImageApi.isCached(GlobalState.loginInfo.HoldInstall.Pic));
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1003\",\"ForAppTaskType\":3}", R.id.rootContainer);
        // The task opens with a notice dialog that must be closed first.
        assertEquals("本任务需新用户注册，老用户无法完成", ((TextView) AppHost.dialog().findViewById(R.id.dialog_content)).getText().toString());
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        View open = task.findViewById(R.id.open);
        open.performClick();
        // Before the install, "open" only shows a toast.
        assertEquals("请先下载安装，且按要求完成任务！", ShadowToast.getTextOfLatestToast());

        AppHost.settle(300);
        AppHost.installFromTip(task, "com.demo.notes");
        play(task, 1);
        // One counted second is short of OpenTime 2, so the screenshot is refused again.
        open.performClick();
        assertEquals("请试玩30秒后再上传截图", ShadowToast.getTextOfLatestToast());
        play(task, 2);
        Thread.sleep(1000); // taps within a second of the last are ignored
        open.performClick();
        ShadowActivity.IntentForResult choice = shadowOf(task).peekNextStartedActivityForResult();
        // The chooser is started for a result with request code 1; its data carries the tip, demo
        // pictures, JT fields and from 2.
        assertEquals(1, choice.requestCode);
        assertEquals("{\"SubmitTip\":\"请上传笔记列表页截图\",\"DemoPicList\":[{\"Src\":\"" + server.fileUrl("pic.png")
                + "\",\"Width\":720,\"High\":1280}],\"JTNum\":1,\"IDJT\":\"3001\",\"IDTask\":\"1003\",\"from\":2}", choice.intent.getStringExtra("data"));
        assertEquals(ChoicePicActivity.class, AppHost.startRequested().getClass());
    }

    @Test
    public void openingTheAppAgainRightAfterComingBackCountsEachSecondOnce() throws Exception {
        AppHost.network(android.net.ConnectivityManager.TYPE_WIFI);
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Await.until(() -> ImageApi.isCached(GlobalState.loginInfo.HoldInstall.Pic));
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1003\",\"ForAppTaskType\":3}", R.id.rootContainer);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        AppHost.settle(300);
        AppHost.installFromTip(task, "com.demo.notes");
        play(task, 1);
        // opened again within the second the first count sleeps
        task.findViewById(R.id.downStatus).performClick();
        AppHost.controller(task).pause().stop();
        AppHost.settle(1100);
        int counted = PreferenceStore.getInstance().getInt("picmonitor_com.demo.notes", 0);
        Thread.sleep(3000);
        // 3000 ms adds 3 seconds plus the boundary one, 4 at most; both counts running at once
        // would add about twice that.
        assertTrue(PreferenceStore.getInstance().getInt("picmonitor_com.demo.notes", 0) - counted <= 4);
    }

    @Test
    public void notificationTapOpensNoBrokenScreenWhileTheDownloadRuns() throws Exception {
        AppHost.network(android.net.ConnectivityManager.TYPE_WIFI);
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1003\",\"ForAppTaskType\":3}", R.id.rootContainer);
        // Opening the task posts the download notification read below.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // the tap, before the download starts on its own, goes to a new screen with only appId: it closes itself
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        AppHost.settle(100);
        Activity tapped = AppHost.startRequested();
        assertEquals("1003", tapped.getIntent().getStringExtra("appId"));
        // A screen holding only appId must close itself instead of showing a broken task.
        assertTrue(tapped.isFinishing());
        AppHost.settle(300); // the download starts on Wi-Fi by itself
        Await.until(() -> statuses().size() == 2); // the reports come from the app's request threads
        // Only statuses 1 and 2 are reported while the download runs.
        assertEquals(List.of(1, 2), statuses());
    }

    @Test
    public void screenMadeAnewAloneAnswersItsDownload() throws Exception {
        Activity task = openTaskMadeAnew("{\"IDTask\":\"1003\",\"ForAppTaskType\":3}", R.id.rootContainer);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        task.findViewById(R.id.downStatus).performClick();
        // the download is done: the screen in front opens the installer, the destroyed one does nothing
        assertEquals(1, AppHost.installersStartedOnceDownloaded());
    }

    private List<Integer> statuses() {
        return server.tasks.progress.get(GlobalState.loginInfo.userId).get("1003").statuses.stream().sorted().toList();
    }
}
