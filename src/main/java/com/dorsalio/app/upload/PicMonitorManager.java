package com.dorsalio.app.upload;

import android.content.Context;

import app.util.Logger;
import app.util.PreferenceStore;

import com.dorsalio.app.dotask.TaskNotifier;

/**
 * Singleton that runs at most one counting thread at a time. startPicTask does not use appName,
 * appId or context.
 */
public class PicMonitorManager {
    private static PicMonitorManager instance;
    private volatile boolean running;
    private volatile PicMonitorThread worker;

    private PicMonitorManager() {
    }

    public static PicMonitorManager getInstance() {
        if (instance == null) {
            instance = new PicMonitorManager();
        }
        return instance;
    }

    public void stop() {
        running = false;
    }

    /**
     * While a thread is running, later calls start nothing, so a new picName is ignored until
     * stop() lets the old loop end.
     */
    public void startPicTask(String appId,String appName, String picName, Context context) {
            if (!running) {
                running = true;
                worker = new PicMonitorThread(picName);
                worker.start();
            }
            Logger.info("tag","startPicTask  1");
    }

    // 每秒把该图片任务的计时加一并保存
    private class PicMonitorThread extends Thread {
        private final String picName;

        PicMonitorThread(String picName) {
            Logger.info("tag","startPicTask  2");
            this.picName = picName;
        }

        @Override public void run() {
            super.run();

            // running is checked once per second, so one more increment may be stored after
            // stop(). A thread that a later startPicTask has replaced ends there.
            while (running && worker == this) {
                // The key is "picmonitor_" plus picName. A missing key reads as 0, so the first
                // pass stores 1.
                int alreadyPlayTime = PreferenceStore.getInstance().getInt("picmonitor_"+picName,0);
                alreadyPlayTime += 1;
                PreferenceStore.getInstance().putInt("picmonitor_"+picName, alreadyPlayTime);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void notifyTask(String appId, String appName) {
        TaskNotifier.getInstance().showNotification(appId, appName);
    }

    public void cancelNotification() {
        TaskNotifier.getInstance().cancelNotification();
    }

}
