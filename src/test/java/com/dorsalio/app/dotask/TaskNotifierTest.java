package com.dorsalio.app.dotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.task.SignTaskInforActivity;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskNotifierTest extends StandInCase {
    @Test
    public void taskScreenShowsTheNotificationWhoseTapOpensNoBrokenScreen() throws Exception {
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        // The page calls natJumpAppTaskDetail for task 1002, type 2; settle lets the app ask for
        // the screen before startRequested starts it.
        AppHost.call(page, "natJumpAppTaskDetail", "{\"data\":{\"IDTask\":\"1002\",\"ForAppTaskType\":2},\"_dscbstub\":\"cb1\"}");
        AppHost.settle(100);
        AppHost.startRequested();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the screen starts, not during the call, so the test
        // waits for it.
        Await.until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("OK赚运行中", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("正在试玩【天天阅读】赚钱", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap goes through NotificationReceiver to a new sign-in screen with only appId: it closes itself
        notification.contentIntent.send();
        // The tap's broadcast needs time to run before the screen it asks for can be started.
        AppHost.settle(100);
        Activity tapped = AppHost.startRequested();
        assertEquals(SignTaskInforActivity.class, tapped.getClass());
        assertEquals("1002", tapped.getIntent().getStringExtra("appId"));
        assertTrue(tapped.isFinishing());
    }

    /** The user gives a task up: back, "放弃", and its screen goes. */
    private static void giveUp(Activity task) {
        // Back shows the give-up dialog; its left button confirms.
        task.onBackPressed();
        AppHost.dialog().findViewById(R.id.dialog_btn_left).performClick();
        // The screen finishes after the click, not during it, so the test waits.
        Await.until(task::isFinishing);
        // The host drops the finished screen and resumes the one behind.
        AppHost.back();
    }

    @Test
    public void aTaskOpenedOverAnotherOfTheSameShortNameLeavesNoNotificationOnceBothAreGivenUp() throws Exception {
        // Both names, seven characters each, share their first five, so both are cut to the same
        // title, 天天阅读极 plus "...".
        server.tasks.data.getJSONArray("tasks").getJSONObject(0).put("AppName", "天天阅读极速版");
        server.tasks.data.getJSONArray("tasks").getJSONObject(1).put("AppName", "天天阅读极简版");
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Activity sign = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1002\",\"ForAppTaskType\":2}", R.id.rootContainer);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Await.until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("正在试玩【天天阅读极...】赚钱", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the page (a push opened now) opens the trial task over it, whose name is cut to the same title
        giveUp(AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1001\",\"ForAppTaskType\":1}", R.id.sc));
        giveUp(sign);
        // Null means no channel by that id exists, so giving up both tasks must leave the first
        // notification's channel deleted.
        assertNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
