/*
 * Shared as the Doing field of the app task, sign task and web task data.
 */
package com.dorsalio.app.model;

public class tagDoingTask {
    public String TaskId;
    public String VerifyProUrl;
    public int ForAppTaskType;
}
