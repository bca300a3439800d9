/*
 * Counts play time for one AppMonitorModel task and reports the task finished. start() stores the
 * task and launches a MonitorThread that calls checkProgress about once a second. checkProgress
 * adds one to alreadyPlayTime and saves the task to PreferenceStore. Once the count or the app's
 * foreground time reaches the limit, it posts a message to a main-looper handler whose
 * handleMessage calls reportFinished. init() must run before the first tick, because it creates
 * that handler and reloads a saved task, and clear() ends the loop and wipes the saved copy.
 */
package com.dorsalio.app.dotask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.network.HttpRequest;
import app.network.ApiResponse;
import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.util.JsonUtil;
import app.util.Logger;
import app.util.PreferenceStore;
import c.b.a.message.MessageDispatcher;

import com.google.gson.Gson;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.SettingKeys;
import com.dorsalio.app.model.AppMonitorModel;
import com.dorsalio.app.ui.webview.TaskNavigator;
import com.dorsalio.app.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 任务监听
 */
public class TaskMonitor {
    private static TaskMonitor instance;
    private Handler handler;
    /**
     * Volatile because MonitorThread reads these on its own thread while start() and stop() write
     * them from callers.
     */
    private volatile boolean running = false;
    private volatile MonitorThread thread;
    /**
     * checkProgress, reportFinished, start and clear read or replace it under this instance's
     * lock.
     */
    private AppMonitorModel task;

    private TaskMonitor() {

    }

    public static TaskMonitor getInstance() {
        if (instance == null) {
            synchronized (TaskMonitor.class) {
                if (instance == null) {
                    instance = new TaskMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Example with mustPlayTime 60: at alreadyPlayTime 59 this tick makes it 60 and sends message
     * 1. At 30 with a foreground time of 61, the second test sends it instead. Until todayFinished
     * becomes 1, every tick repeats the check.
     */
    private synchronized void checkProgress() {
        if (task == null) {
            return;
        }

        String logInfo = "";
        // Tasks without a package name or with taskType 0 or less are skipped and not logged.
        if (!TextUtils.isEmpty(task.packageName) && task.taskType > 0) {

            if (task.todayFinished == 1) {
                logInfo = "任务【" + task.appName + "】,已完成";
            } else {
                task.alreadyPlayTime += 1;
                logInfo = "任务【" + task.appName + "】,fun1(" + task.alreadyPlayTime + "s),需体验(" + task.mustPlayTime + "s)";

                if (task.alreadyPlayTime >= task.mustPlayTime) {
                    handler.sendEmptyMessage(1);

                } else {

                    long alreadyForgroundTime = AppUtils.getAppForegroundTime(task.packageName);


                    logInfo = "任务【" + task.appName + "】,fun1(" + task.alreadyPlayTime + ",fun2(" + alreadyForgroundTime + "s),需体验(" + task.mustPlayTime + "s)";

                    // The foreground value is compared directly with mustPlayTime, so both must be
                    // in the same unit.
                    if (alreadyForgroundTime > task.mustPlayTime) {
                        handler.sendEmptyMessage(1);
                    }

                }
                // Saved after every counted tick, so init() after a restart resumes from the
                // stored alreadyPlayTime.
                persistTask();

            }
            Logger.info("MonitorManager", logInfo);


        }
    }

    //此时任务已完成;
    private synchronized void reportFinished() {
        if (task == null) {
            return;
        }
        int taskType = task.taskType;

        // Types 7, 8 and 9 are marked finished locally; all others are reported to the server,
        // with OpenTime as taskStartTime divided by 1000, e.g. 1234567 becomes 1234.
        if (taskType != 7 && taskType != 8 && taskType != 9) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("IDTask", task.appId);
            params.put("ForAppTaskType", task.taskType + "");
            params.put("OpenTime", (task.taskStartTime / 1000) + "");

            HttpApi.request(ApiConfig.apiBaseUrl + "/android/appTaskDone", params, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    // The callback locks this instance and rechecks task, since clear() may have
                    // set it to null while the request ran.
                    synchronized (TaskMonitor.this) {
                        if (null != task) {
                            task.todayFinished = 1;
                            persistTask();

                            TaskNavigator.getInstance().setResult(1, null);
                            MessageDispatcher.getInstance().send(2, task.taskType, 0, task.appId);
                        }
                    }
                }

                // On failure todayFinished stays 0, so the next tick finds the limit still reached
                // and requests again.
                @Override
                public void onFailure(ApiResponse resp, HttpRequest req) {

                }

            });
        } else {
            task.todayFinished = 1;
            MessageDispatcher.getInstance().send(2, task.taskType, 0, task.appId);
        }
    }

    private void persistTask() {
        if (task != null) {
            Gson gson = new Gson();
            String taskJson = gson.toJson(task);

            PreferenceStore.getInstance().putString(SettingKeys.monitorDataKey, taskJson);

        }
    }

    /**
     * 开始监听
     */
    public synchronized void start(AppMonitorModel task) {
        // The task is replaced even while a thread runs; that thread uses the new task from its
        // next tick.
        this.task = task;
        if (running) {
            Logger.warn("MonitorManager", "MonitorThread already start");
        } else {
            Logger.info("MonitorManager", "MonitorAppMgr start() 启动监听线程");
            running = true;
            thread = new MonitorThread();
            thread.start();
        }
    }

    public AppMonitorModel getTask() {
        return task;
    }

    public void cancelNotification() {
        TaskNotifier.getInstance().cancelNotification();
    }

    public void init() {
        // Any message runs reportFinished on the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reportFinished();
            }
        };

        //初始化缓存中的任务
        if (task == null) {
            String monitorAppData = PreferenceStore.getInstance().getString(SettingKeys.monitorDataKey, "");
            if (!TextUtils.isEmpty(monitorAppData)) {
                task = JsonUtil.fromJson(monitorAppData, AppMonitorModel.class);
            }

            Logger.info("MonitorManager", "cache monitorAppData1:" + monitorAppData);
        }
    }

    /**
     * Not synchronized; the thread sees the flag after its current sleep, so it ends within about
     * a second.
     */
    public void stop() {
        running = false;
    }

    public synchronized void clear() {
        stop();
        // Storing an empty string makes init() skip reloading.
        task = null;

        PreferenceStore.getInstance().putString(SettingKeys.monitorDataKey, "");
    }

    public void showNotification(String appId, String appName) {
        TaskNotifier.getInstance().showNotification(appId, appName);
    }

    private class MonitorThread extends Thread {
        MonitorThread() {
        }

        @Override
        public void run() {

            // A thread that a later start() has replaced ends, so a stop() and start() within its
            // sleep leave one thread counting.
            while (running && thread == this) {
                try {
                    Thread.sleep(1000);
                    // Both branches call checkProgress once per tick whenever a task is set.
                    if (null != task && task.taskType != 7 && task.taskType != 9 && task.taskType != 8) {
                        checkProgress();
                        continue;
                    }

                    if (null != task) {
                        checkProgress();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
