/*
 * Web task detail: task and credential ids, download url, state, task type, the task in progress
 * and the reward tips.
 */
package com.dorsalio.app.model;

public class tagWebTaskDetail {
    public String IDTask;
    public String CredentialID;
    public String UrlDownload;
    public int State;
    public tagDoingTask Doing;
    public int refreshFlag;// 用户提交时是否需要刷新平台 1 刷新  0 不刷新
    public int ForAppTaskType;
    public tagAppTaskListData.tagOpenUsageTask AccessPowerTip;

}
