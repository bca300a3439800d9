package com.fc.tjlib.apploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.util.AppInfoProvider;
import app.util.HashUtil;
import app.util.NetworkUtils;
import app.util.PreferenceStore;

import com.fc.tjlib.apploader.info.DownloadInfo;
import com.fc.tjlib.apploader.listener.DownloadError;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads APKs by URL into the download folder (part files in its "cache" subfolder, resumed with HTTP byte ranges),
 * installs them through the app's FileProvider and follows their packages being installed and removed. Tasks are kept by
 * URL; every listener gets every task's events on the main thread. Nothing is stored: after a restart a task's status is
 * worked out again from its files and the installed packages.
 */
public final class DownloadManager {

    /**
     * One listener call, replayed to each listener on the main thread by send.
     */
    private interface Event {
        void send(DownloadListener listener);
    }

    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * At most two transfers run at once; further started tasks wait in status 1.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(2);
    /** The context the package receiver is registered with. */
    private static Context context;
    /** Null until the settings set it; until then the stored "nonWifiDown" preference decides. */
    private static Boolean wifiOnly;

    public static void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * A task already known by its URL takes the new one's details and keeps its state.
     */
    public static void addTask(DownloadTask task) {
        // Keyed by URL: a second task for the same URL never replaces the first, so listeners
        // holding the first stay current.
        DownloadTask known = tasks.get(task.getUrl());
        if (known == null) {
            // Worked out from the files and installed packages, as nothing is stored across
            // restarts.
            task.status = statusOnDisk(task);
            tasks.put(task.getUrl(), task);
        } else {
            known.setTaskId(task.getTaskId());
            known.setPackageName(task.getPackageName());
            known.setTargetPackage(task.getTargetPackage());
            known.setAutoInstall(task.isAutoInstall());
        }
    }

    public static int getStatus(String url) {
        DownloadTask task = tasks.get(url);
        // 0 is returned both for an unknown URL and for a known task with nothing on disk.
        return task == null ? 0 : task.status;
    }

    /**
     * Starts or resumes a task in status 0 or 5; with Wi-Fi only set and no Wi-Fi, tells onError and onReset instead.
     */
    public static void start(String url) {
        final DownloadTask task = tasks.get(url);
        // Queued, running, downloaded, installing and installed tasks are left alone.
        if (task == null || (task.status != 0 && task.status != 5)) {
            return;
        }
        // The setting wins; otherwise the stored preference, where true (the default) allows
        // downloads off Wi-Fi.
        boolean only = wifiOnly != null ? wifiOnly : !PreferenceStore.getInstance().getBoolean("nonWifiDown", true);
        if (only && NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NETWORK_WIFI) {
            // Error status 1 and onReset, with the task's status left at 0 or 5.
            send(l -> l.onError(task, new DownloadError(1, 0)));
            send(l -> l.onReset(task));
            return;
        }
        // A fresh token per start: the worker compares it with task.job and quits once a pause,
        // cancel or newer start replaces it.
        final Object job = new Object();
        task.job = job;
        // Set before queuing, so a second start is ignored and a pause sees the task as queued.
        task.status = 1;
        send(l -> l.onDownloadWaiting(task));
        workers.execute(() -> download(task, job));
    }

    /**
     * Pauses a queued or running task, starts any other. Holds the lock the worker takes to change the status.
     */
    public static synchronized void pauseOrResume(String url) {
        final DownloadTask task = tasks.get(url);
        if (task != null && (task.status == 1 || task.status == 2)) {
            // Clearing the job stops the worker at its next check; the part file stays for a
            // resume with a byte range.
            task.job = null;
            task.status = 5;
            send(l -> l.onDownloadPaused(task));
        } else {
            start(url);
        }
    }

    /**
     * Opens the installer on the task's complete APK.
     */
    public static void install(String url) {
        final DownloadTask task = tasks.get(url);
        File apk = apkFile(url);
        // Without the complete APK the task goes back to 0, even if a part file exists.
        if (!apk.exists()) {
            task.status = 0;
            send(l -> l.onReset(task));
            return;
        }
        task.status = 7;
        send(l -> l.onInstalling(task));
        Context ctx = context();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared for the app under this name.
        intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".apploader.fileprovider", apk),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed because ctx
        // is the application context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Works the status of a task that is not queued or running out again and tells it: onAppReady (8), onDownloaded (6)
     * or onReset (0, 5).
     */
    public static void refresh(String url) {
        final DownloadTask task = tasks.get(url);
        // The worker owns the status of queued and running tasks.
        if (task == null || task.status == 1 || task.status == 2) {
            return;
        }
        task.status = statusOnDisk(task);
        if (task.status == 8) {
            send(l -> l.onAppReady(task));
        } else if (task.status == 6) {
            send(l -> l.onDownloaded(task));
        } else {
            // Both 0 and 5 are sent as onReset; statusOnDisk never gives 7.
            send(l -> l.onReset(task));
        }
    }

    /**
     * Stops the task's transfer and forgets the task; its files stay.
     */
    public static void cancel(String url) {
        // Clearing job makes the worker stop at its next check without reporting; the files stay,
        // so a later addTask for the URL finds status 5 or 6.
        final DownloadTask task = tasks.remove(url);
        if (task == null) {
            return;
        }
        task.job = null;
        send(l -> l.onTaskDeleted(task));
    }

    public static DownloadInfo getDownloadInfo(DownloadTask task) {
        return new DownloadInfo(getDownloadDir(), apkFile(task.getUrl()).getName());
    }

    /**
     * The folder of the complete APKs; part files are in its "cache" subfolder.
     */
    public static String getDownloadDir() {
        // Inside the app's private files folder, so no storage permission is needed.
        return new File(context().getFilesDir(), "download").getPath();
    }

    public static void setWifiOnly(boolean only) {
        wifiOnly = only;
    }

    private static Context context() {
        Context ctx = AppContext.getContext();
        // The package receiver is registered on the first call, and again only if AppContext
        // returns a different context.
        if (ctx != context) {
            context = ctx;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            ctx.registerReceiver(new PackageReceiver(), filter);
        }
        return ctx;
    }

    private static File apkFile(String url) {
        // Named by the URL's hash, so a task finds its APK and part file again after a restart.
        return new File(getDownloadDir(), HashUtil.hash(url) + ".apk");
    }

    private static File partFile(String url) {
        return new File(getDownloadDir() + "/cache", HashUtil.hash(url) + ".tmp");
    }

    /**
     * 8 when the package is installed (never for this app's own package, which an update downloads), else 6 with the
     * complete APK, 5 with a part file, 0 with nothing.
     */
    private static int statusOnDisk(DownloadTask task) {
        String pkg = task.getPackageName();
        // The app's own package is always installed, so an update of it would otherwise show as
        // installed.
        if (!context().getPackageName().equals(pkg) && AppInfoProvider.isAppInstalled(pkg)) {
            return 8;
        }
        if (apkFile(task.getUrl()).exists()) {
            return 6;
        }
        return partFile(task.getUrl()).exists() ? 5 : 0;
    }

    /**
     * Runs on a worker: fetches the rest of the part file (all of it when the server ignores the range), then makes it
     * the APK. Stops without a word once the job is no longer the task's.
     */
    private static void download(final DownloadTask task, Object job) {
        // Taken under the lock pauseOrResume holds, so a pause cannot fall between the check and
        // status 2 and be overwritten.
        synchronized (DownloadManager.class) {
            if (task.job != job) {
                return;
            }
            task.status = 2;
        }
        send(l -> l.onDownloadStart(task));
        File part = partFile(task.getUrl());
        HttpURLConnection conn = null;
        try {
            // The cache folder may not exist yet; mkdirs creates the download folder with it.
            part.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            long current = part.length();
            // Resume from the part file's end: 1,000,000 bytes on disk asks for "bytes=1000000-".
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = conn.getResponseCode();
            if (code != 200 && code != 206) {
                fail(task, job, new DownloadError(3, code));
                return;
            }
            // A 200 means the server sent the whole file despite the range, so the part file is
            // rewritten from byte 0.
            if (code == 200) {
                current = 0;
            }
            long length = conn.getContentLengthLong();
            // A 206's length is only the rest, so the total adds what is on disk: 1,000,000 +
            // 4,000,000 = 5,000,000. It is -1 when unknown.
            long total = length < 0 ? -1 : current + length;
            // Starting at 0 makes the first chunk always report progress.
            long shown = 0;
            // Appends only when resuming; otherwise the part file is truncated.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, current > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked per chunk, so a pause or cancel stops within one read and leaves the
                    // part file for a resume.
                    if (task.job != job) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    // Progress goes out at most every 300 ms, to keep the main thread's queue
                    // short.
                    if (System.currentTimeMillis() - shown >= 300) {
                        shown = System.currentTimeMillis();
                        progress(task, total, current);
                    }
                }
            }
            // A cut body, such as 3,000,000 of 5,000,000 bytes, fails and keeps the part file
            // instead of becoming the APK. An unknown length skips the check.
            if (total > 0 && current != total) {
                throw new IOException("got " + current + " of " + total + " bytes");
            }
            // A last update, so listeners see the final count even inside the 300 ms window.
            progress(task, total, current);
            // A pause after the last byte still wins here, leaving status 5 and the part file.
            synchronized (DownloadManager.class) {
                if (task.job != job) {
                    return;
                }
                // A failed rename is reported as error 4, and the part file stays.
                if (!part.renameTo(apkFile(task.getUrl()))) {
                    throw new IOException("cannot move " + part);
                }
                task.status = 6;
            }
            send(l -> l.onDownloaded(task));
            if (task.isAutoInstall()) {
                send(l -> l.onReadyToInstall(task));
            }
        } catch (IOException e) {
            // Connect failures, cut bodies and failed renames all become error 4 with no HTTP
            // code.
            fail(task, job, new DownloadError(4, 0));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void progress(final DownloadTask task, final long total, final long current) {
        send(l -> l.onProgress(task, total, current));
    }

    /**
     * Status 5 with the part file kept, then onError and onReset; nothing when the job was paused or cancelled.
     */
    private static void fail(final DownloadTask task, Object job, final DownloadError error) {
        // A job replaced by a pause, cancel or newer start must not overwrite the status its
        // successor set.
        if (task.job != job) {
            return;
        }
        task.status = 5;
        send(l -> l.onError(task, error));
        send(l -> l.onReset(task));
    }

    private static void send(final Event event) {
        // Listeners are read when the post runs, not when the event is sent; posts keep the order
        // of sending.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DownloadListener listener : listeners) {
                event.send(listener);
            }
        });
    }

    /**
     * Installed: onInstalled to the tasks of the package or target package, and status 8 with onAppReady for the former.
     * Removed (not for a replace): the task of the package goes back to what its files say, with onAppRemoved.
     */
    private static class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Package broadcasts carry the name as the data URI's scheme-specific part, as in
            // "package:com.example.app".
            final String pkg = intent.getData().getSchemeSpecificPart();
            boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
            // An update sends REMOVED with EXTRA_REPLACING before ADDED; skipping it keeps the
            // task at 8 through the update.
            if (!added && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            for (final DownloadTask task : tasks.values()) {
                // The target package only brings onInstalled; the status follows packageName
                // alone.
                if (added && (pkg.equals(task.getPackageName()) || pkg.equals(task.getTargetPackage()))) {
                    send(l -> l.onInstalled(task, pkg));
                }
                if (pkg.equals(task.getPackageName())) {
                    if (added) {
                        task.status = 8;
                        send(l -> l.onAppReady(task));
                    } else {
                        // This gives 6 if the APK is still there, else 5 or 0.
                        task.status = statusOnDisk(task);
                        send(l -> l.onAppRemoved(task));
                    }
                }
            }
        }
    }
}
