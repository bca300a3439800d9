package com.dorsalio.app.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest extends StandInCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private DWebView home;

    @Before
    public void startHome() throws Exception {
        home = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * Reads natGetTaskState's data; errors become AssertionError so the method can be called
     * inside Await lambdas.
     */
    private int state(String task) {
        try {
            return new JSONObject(AppHost.call(home, "natGetTaskState", "{\"data\":" + task + "}")).getInt("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePagesDownloadGoesFromAddedToInstalledToLaunched() throws Exception {
        String task = new JSONObject().put("appId", "501").put("apkUrl", server.fileUrl("app.apk"))
                .put("appPackage", "com.example.game").put("appName", "游戏").toString();
        // 0 before the task is added.
        assertEquals(0, state(task));
        AppHost.call(home, "natAddDownloadTask", "{\"data\":" + task + "}");
        // 6 once the download is done.
        Await.until(() -> state(task) == 6);

        AppHost.call(home, "natTaskOperate", "{\"data\":" + task + "}");
        AppHost.settle(50);
        // 7 once operate has opened the installer.
        assertEquals(7, state(task));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        AppHost.install("com.example.game");
        // 8 once installed; the next operate launches the app.
        assertEquals(8, state(task));
        AppHost.call(home, "natTaskOperate", "{\"data\":" + task + "}");
        AppHost.settle(50);
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        AppHost.call(home, "natTaskStop", "{\"data\":" + task + "}");
        AppHost.settle(50);
        // Stopping returns the state to 0.
        assertEquals(0, state(task));
    }

    @Test
    public void autoDownloadOnlyOnWifiForAnAppNotInstalled() throws Exception {
        // The ?t= query keeps each task's download URL distinct.
        String fresh = new JSONObject().put("IDTask", "601").put("UrlDownload", server.fileUrl("app.apk") + "?t=601")
                .put("CredentialID", "com.example.fresh").toString();
        String installed = new JSONObject().put("IDTask", "602").put("UrlDownload", server.fileUrl("app.apk") + "?t=602")
                .put("CredentialID", "com.example.had").toString();
        AppHost.install("com.example.had");
        AppHost.network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network there is no auto download, so data is 0.
        assertEquals("{\"code\":0,\"data\":0}", AppHost.call(home, "natTaskAutoDownload", "{\"data\":" + fresh + "}"));
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        // On wifi, an app that is already installed still gets no download.
        assertEquals("{\"code\":0,\"data\":0}", AppHost.call(home, "natTaskAutoDownload", "{\"data\":" + installed + "}"));
        // Only on wifi and for an app that is not installed does data become 1.
        assertEquals("{\"code\":0,\"data\":1}", AppHost.call(home, "natTaskAutoDownload", "{\"data\":" + fresh + "}"));
        // The state is looked up with appId and apkUrl matching the IDTask and UrlDownload sent.
        String task = "{\"appId\":\"601\",\"apkUrl\":\"" + server.fileUrl("app.apk") + "?t=601\"}";
        Await.until(() -> state(task) == 6);
    }
}
