package com.dorsalio.app.ui.webview;

import com.dorsalio.app.model.tagGameTaskDetaileInfo;
import com.dorsalio.app.ui.helper.AppLauncher;
import com.fc.tjlib.apploader.DownloadManager;
import com.fc.tjlib.apploader.task.DownloadTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloads the web page asks for (its app tasks), on the app's download manager.
 */
public class TaskManager {

    private static final TaskManager INSTANCE = new TaskManager();
    /** The page's tasks by download address. */
    private final Map<String, tagGameTaskDetaileInfo> tasks = new HashMap<>();
    private ViewWeb webView;

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /** Registers the task and starts its download. */
    public void addTask(ViewWeb webView, tagGameTaskDetaileInfo info) {
        // Only the last web view is kept; it supplies the activity used to open an installed app.
        this.webView = webView;
        tasks.put(info.apkUrl, info);
        DownloadTask task = new DownloadTask(info.apkUrl);
        // The download manager gets appId as the task id, but the calls below address the task by
        // apkUrl.
        task.setTaskId(info.appId);
        task.setPackageName(info.appPackage);
        DownloadManager.addTask(task);
        DownloadManager.start(info.apkUrl);
    }

    /** The download manager's status of the task (0 none, 1/2 downloading, 5 paused, 6 downloaded, 8 installed). */
    public int getTaskState(String appId, String apkUrl) {
        return DownloadManager.getStatus(apkUrl);
    }

    /** The next step for the task's status: download, pause, install or open the app. */
    public void operateTask(String appId, String apkUrl) {
        // Status 0, 5 and any unlisted status start or resume the download.
        switch (DownloadManager.getStatus(apkUrl)) {
            case 1:
            case 2:
                DownloadManager.pauseOrResume(apkUrl);
                break;
            case 6:
                DownloadManager.install(apkUrl);
                break;
            case 8:
                // An address not added through addTask can't be opened here, even when it is
                // installed.
                tagGameTaskDetaileInfo info = tasks.get(apkUrl);
                if (info != null && webView != null) {
                    AppLauncher.launchApp(webView.getActivity(), info.appPackage);
                }
                break;
            default:
                DownloadManager.start(apkUrl);
                break;
        }
    }

    /** Stops the download and forgets the task. */
    public void stopTask(String appId, String apkUrl) {
        tasks.remove(apkUrl);
        DownloadManager.cancel(apkUrl);
    }

    /** The home is in front again: the tasks' statuses are worked out again (an app may have been installed meanwhile). */
    public void refresh() {
        // Only tasks still in the map are refreshed, because stopTask removes them.
        for (String apkUrl : tasks.keySet()) {
            DownloadManager.refresh(apkUrl);
        }
    }
}
