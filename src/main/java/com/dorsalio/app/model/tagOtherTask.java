/*
 * Counters and lock flags for sign-in and picture tasks, all ints.
 */
package com.dorsalio.app.model;

public class tagOtherTask {
    public int signDoNum;
    public int signTomorrowNum;
    public int picDoNum;
    public int picAllNum;
    public int signIsLocked;
    public int picIsLocked;
}
