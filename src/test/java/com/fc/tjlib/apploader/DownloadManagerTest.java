package com.fc.tjlib.apploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import app.util.HashUtil;
import app.util.PreferenceStore;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener runs on worker threads while the test reads the list, so a copy-on-write list
     * is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DownloadListener listener = new DownloadListener() {
        public void onError(DownloadTask task, DownloadError error) {
            events.add("error " + error.getStatus());
        }

        public void onInstalled(DownloadTask task, String packageName) {
            events.add("installed " + packageName);
        }

        public void onProgress(DownloadTask task, long total, long current) {
            events.add("progress " + current + "/" + total);
        }

        public void onDownloaded(DownloadTask task) {
            events.add("downloaded");
        }

        public void onDownloadPaused(DownloadTask task) {
            events.add("paused");
        }

        public void onInstalling(DownloadTask task) {
            events.add("installing");
        }

        public void onAppReady(DownloadTask task) {
            events.add("ready");
        }

        public void onReset(DownloadTask task) {
            events.add("reset");
        }
    };
    private StubServer server;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        server = StubServer.start();
        try (InputStream in = getClass().getResourceAsStream("/stubdata/files/app.apk")) {
            apk = in.readAllBytes();
        }
        DownloadManager.addListener(listener);
    }

    @After
    public void tearDown() {
        DownloadManager.removeListener(listener);
        // Cancelling the task and restoring nonWifiDown to true keeps one test's task and setting
        // out of the next test.
        DownloadManager.cancel(server.fileUrl("app.apk"));
        PreferenceStore.getInstance().putBoolean("nonWifiDown", true);
        server.stop();
    }

    private String addTask(String pkg) {
        DownloadTask task = new DownloadTask(server.fileUrl("app.apk"));
        task.setPackageName(pkg);
        DownloadManager.addTask(task);
        return task.getUrl();
    }

    private File file(String url, String name) {
        return new File(DownloadManager.getDownloadDir(), name.replace("*", HashUtil.hash(url)));
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    @Test
    public void downloadsTheApkWithProgress() throws Exception {
        String url = addTask("com.example.game");
        DownloadManager.start(url);
        Await.until(() -> events.contains("downloaded"));

        // Status 6 follows a completed download.
        assertEquals(6, DownloadManager.getStatus(url));
        assertTrue(events.contains("progress " + apk.length + "/" + apk.length));
        assertArrayEquals(apk, Files.readAllBytes(file(url, "*.apk").toPath()));
    }

    @Test
    public void pausesAndResumesFromThePartFile() throws Exception {
        String url = server.fileUrl("app.apk");
        // A 10000-byte part file already on disk leaves the new task in status 5.
        write(file(url, "cache/*.tmp"), Arrays.copyOf(apk, 10000));
        addTask("com.example.game");
        assertEquals(5, DownloadManager.getStatus(url));

        // the worker waits for the lock before it takes the task, so it finds the task paused again
        synchronized (DownloadManager.class) {
            DownloadManager.pauseOrResume(url);
            DownloadManager.pauseOrResume(url);
        }
        assertEquals(5, DownloadManager.getStatus(url));
        Await.until(() -> events.contains("paused"));
        DownloadManager.pauseOrResume(url);
        Await.until(() -> events.contains("downloaded"));

        assertArrayEquals(apk, Files.readAllBytes(file(url, "*.apk").toPath()));
        // each transfer asked for the bytes after the part file's (a reply is read 8192 bytes at a time)
        assertTrue(events.stream().filter(e -> e.startsWith("progress")).allMatch(e -> Long.parseLong(e.split("[ /]")[1]) > 10000));
    }

    @Test
    public void wifiOnlyRefusesMobileData() {
        PreferenceStore.getInstance().putBoolean("nonWifiDown", false);
        // With downloads on mobile data refused, the active network is made a mobile one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        String url = addTask("com.example.game");
        DownloadManager.start(url);
        Await.until(() -> events.contains("reset"));

        // The refusal is error 1, and the task is then reset to status 0.
        assertEquals(Arrays.asList("error 1", "reset"), events);
        assertEquals(0, DownloadManager.getStatus(url));
    }

    @Test
    public void installOpensTheInstallerOnTheApk() throws Exception {
        String url = server.fileUrl("app.apk");
        write(file(url, "*.apk"), apk);
        addTask("com.example.game");
        DownloadManager.install(url);
        Await.until(() -> events.contains("installing"));

        // Status 7 follows opening the installer.
        assertEquals(7, DownloadManager.getStatus(url));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer receives the APK through the app's file provider.
        assertEquals("com.dorsalio.app.one.apploader.fileprovider", intent.getData().getAuthority());
        assertEquals(file(url, "*.apk").getName(), intent.getData().getLastPathSegment());
    }

    @Test
    public void installedPackageMovesTheTaskTo8() {
        String url = addTask("com.example.game");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The broadcast of the installed package reports "installed", then "ready", and sets
        // status 8.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Await.until(() -> events.contains("ready"));

        assertEquals(Arrays.asList("installed com.example.game", "ready"), events);
        assertEquals(8, DownloadManager.getStatus(url));
    }

    @Test
    public void clearingTheDownloadFolderResetsItsTask() throws Exception {
        String url = server.fileUrl("app.apk");
        write(file(url, "*.apk"), apk);
        write(file(url, "cache/*.tmp"), Arrays.copyOf(apk, 10000));
        addTask("com.example.game");
        // A complete APK gives status 6 even while a part file is also present.
        assertEquals(6, DownloadManager.getStatus(url));

        String dir = DownloadManager.getDownloadDir();
        // Both folders together hold the APK plus the 10000-byte part file.
        assertEquals(apk.length + 10000, clear(dir) + clear(dir + "/cache"));
        // Refreshing the task after its files are gone resets it to status 0.
        DownloadManager.refresh(url);
        Await.until(() -> events.contains("reset"));
        assertEquals(0, DownloadManager.getStatus(url));
    }

    /** Sizes and deletes a folder's plain files, as the settings screens do. */
    private static long clear(String dir) {
        long size = 0;
        // The folder must exist, because listFiles gives null otherwise. Subfolders are skipped,
        // which is why "cache" is cleared separately.
        for (File f : new File(dir).listFiles()) {
            if (f.isFile()) {
                size += f.length();
                f.delete();
            }
        }
        return size;
    }
}
