package com.fc.tjlib.apploader.listener;

import com.fc.tjlib.apploader.task.DownloadTask;

/**
 * A task's events, sent by DownloadManager on the main thread to every listener, for every task.
 * Each does nothing unless overridden.
 */
public interface DownloadListener {

    /** The download failed (status 5, followed by onReset) or was refused. */
    default void onError(DownloadTask task, DownloadError error) {
    }

    /** The task's package or its target package was installed. */
    default void onInstalled(DownloadTask task, String packageName) {
    }

    /** Bytes so far; total is -1 when the server does not say. */
    default void onProgress(DownloadTask task, long total, long current) {
    }

    /** Queued (status 1). */
    default void onDownloadWaiting(DownloadTask task) {
    }

    /** The transfer began (status 2). */
    default void onDownloadStart(DownloadTask task) {
    }

    /** The installer was opened (status 7). */
    default void onInstalling(DownloadTask task) {
    }

    /** The APK is complete (status 6). */
    default void onDownloaded(DownloadTask task) {
    }

    /** Paused by the user (status 5). */
    default void onDownloadPaused(DownloadTask task) {
    }

    /** The APK of an auto-install task is complete: the listener installs it or shows how to. */
    default void onReadyToInstall(DownloadTask task) {
    }

    /**
     * DownloadManager sends none of these three; it reports the installer's outcome only through
     * the package broadcasts, as onInstalled and onAppReady.
     */
    default void onInstallStart(DownloadTask task) {
    }

    default void onInstallFailed(DownloadTask task) {
    }

    default void onInstallCancel(DownloadTask task) {
    }

    /** The task's package is installed (status 8). */
    default void onAppReady(DownloadTask task) {
    }

    /** Back to status 0 or 5: nothing or part of the APK is on disk. */
    default void onReset(DownloadTask task) {
    }

    /** The task's package was removed. */
    default void onAppRemoved(DownloadTask task) {
    }

    /** The task was taken off the manager's list. */
    default void onTaskDeleted(DownloadTask task) {
    }
}
