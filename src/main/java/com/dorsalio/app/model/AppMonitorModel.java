/*
 * Holds one monitored app task: the tracked package, required and elapsed play seconds, task type
 * and whether today's run is finished. needShowRewardDialog decides from taskType and
 * todayFinished alone, and printData logs a few fields.
 */
package com.dorsalio.app.model;

import app.util.Logger;

public class AppMonitorModel {
    public String appId;//应用id
    public String packageName;//监听的包名
    public String appName;//app的名称
    public int taskType;//任务类型
    public int mustPlayTime;//单位是秒。
    public int alreadyPlayTime;
    public String award;
    public String luckyTip;
    public boolean platformFlag;
    public long taskStartTime;
    public int todayFinished;//是否当天已完成（1为是，0为否）
    public String platformPkg;//需要回到的平台包名

    /**
     * 是否需要显示奖励弹窗
     */
    public boolean needShowRewardDialog(){
        boolean canShowReward = false;
        // True only for types 1, 2 or 10 with todayFinished == 1. For example, taskType 2 with
        // todayFinished 0 gives false, and taskType 3 gives false whatever todayFinished is.
        if (taskType == 1 || taskType == 2 || taskType == 10) {
            if (todayFinished == 1){
                canShowReward = true;
            }
        }
        return canShowReward;
    }

    /**
     * Only appId, taskType, alreadyPlayTime and todayFinished are logged.
     */
    public void printData(){
        StringBuilder sb = new StringBuilder();
        sb.append("appId=").append(appId).append(",");
        sb.append("taskType=").append(taskType).append(",");
        sb.append("alreadyPlayTime=").append(alreadyPlayTime).append(",");
        sb.append("todayFinished=").append(todayFinished);
        Logger.debug("tag","AppMonitorModel ==" + sb.toString());
    }
}
