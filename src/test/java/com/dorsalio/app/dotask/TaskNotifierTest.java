package com.dorsalio.app.dotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dorsalio.app.one.AppHost;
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
        AppHost.call(page, "natJumpAppTaskDetail", "{\"data\":{\"IDTask\":\"1002\",\"ForAppTaskType\":2},\"_dscbstub\":\"cb1\"}");
        AppHost.settle(100);
        AppHost.startRequested();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Await.until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("OK赚运行中", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("正在试玩【天天阅读】赚钱", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap goes through NotificationReceiver to a new sign-in screen with only appId: it closes itself
        notification.contentIntent.send();
        AppHost.settle(100);
        Activity tapped = AppHost.startRequested();
        assertEquals(SignTaskInforActivity.class, tapped.getClass());
        assertEquals("1002", tapped.getIntent().getStringExtra("appId"));
        assertTrue(tapped.isFinishing());
    }
}
