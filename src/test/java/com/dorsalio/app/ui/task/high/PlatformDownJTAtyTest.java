package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivity;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformDownJTAtyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        server = StubServer.start();
        ApiConfig.apiBaseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void oldInstallMustGoThenMarketDownloadAndScreenshotUpload() throws Exception {
        server.tasks.data.getJSONArray("tasks").getJSONObject(8).put("OpenTime", 1);
        AppHost.install("com.demo.account");
        DWebView page = PlatformDownAtyTest.openTask("1009", 9);
        Activity task = AppHost.startRequested();
        Await.until(() -> task.findViewById(R.id.rootContainer).isShown());
        // the task's notice
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick();
        task.findViewById(R.id.copyKeywords).performClick();
        task.findViewById(R.id.taskStart).performClick();

        // installed before, not through this task: it must be uninstalled first
        assertEquals("请先卸载已安装的旧版本应用，才能开始任务。",
                ((TextView) AppHost.dialog().findViewById(R.id.dialog_content)).getText().toString());
        AppHost.dialog().findViewById(R.id.dialog_btn_right).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.demo.account", uninstall.getAction() + " " + uninstall.getDataString());
        shadowOf(app.getPackageManager()).removePackage("com.demo.account");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.demo.account")));

        PlatformDownAtyTest.installMarket(task);
        assertEquals("com.demo.market", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        AppHost.install("com.demo.account");
        Await.until(() -> task.findViewById(R.id.choicePic).isClickable());
        AppHost.controller(task).restart().resume();
        task.findViewById(R.id.choicePic).performClick();
        Activity choice = AppHost.startRequested();
        assertEquals(5, new JSONObject(choice.getIntent().getStringExtra("data")).getInt("from"));
        ((EditText) choice.findViewById(R.id.edit)).setText("小明");
        chooseScreenshot(choice);
        choice.findViewById(R.id.submit).performClick();
        Await.until(choice::isFinishing);
        AppHost.back();
        assertTrue(task.isFinishing());
        AppHost.back();

        assertEquals(Integer.valueOf(1), server.uploads.get("1009"));
        assertEquals(List.of(1, 2, 4, 3), server.tasks.progress.get(GlobalState.loginInfo.userId).get("1009").statuses);
        assertTrue(AppHost.lastScript(page), AppHost.lastScript(page).startsWith("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}"));
    }

    /** The user's gallery: one screenshot, a MediaStore row and its file. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            long now = System.currentTimeMillis() / 1000;
            cursor.addRow(new Object[]{path, 1, "shot", new File(path).getName(), now, now});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The user has taken a screenshot and picks it for the first slot of ChoicePicActivity. */
    static void chooseScreenshot(Activity choice) throws Exception {
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/Screenshot_1.png");
        shot.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(GlobalState.retryCount, GlobalState.versionCode, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = shot.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choice.findViewById(R.id.picRL).performClick();
        PicTaskFilterActivity filter = (PicTaskFilterActivity) AppHost.startRequested();
        RecyclerView grid = filter.findViewById(R.id.recyclerView);
        Await.until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.gridPic).performClick();
        AppHost.back();
    }
}
