package com.fc.tjlib.apploader.task;

/**
 * One APK to download, known to DownloadManager by its URL.
 */
public class DownloadTask {

    /**
     * The key in DownloadManager's task map and the source of the file names, so it never changes.
     */
    private final String url;
    /**
     * addTask copies this, packageName, targetPackage and autoInstall onto an already known task;
     * status and job stay.
     */
    private String taskId;
    /** The package of the APK: status 8 and the install and remove events follow it. */
    private String packageName;
    /** A second package to watch: when the APK is an app market, the app the task is about. */
    private String targetPackage;
    /** Whether listeners get onReadyToInstall when the download is complete. */
    private boolean autoInstall;
    /** Kept by DownloadManager: 0 none, 1 queued, 2 downloading, 5 paused or failed, 6 downloaded, 7 installing, 8 installed. */
    public volatile int status;
    /** Kept by DownloadManager: the transfer running for this task; it stops when this is replaced or cleared. */
    public volatile Object job;

    public DownloadTask(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public void setTargetPackage(String targetPackage) {
        this.targetPackage = targetPackage;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }
}
