/*
 * One row of a task list: type is TYPE_EMPTY, TYPE_APP_TASK or TYPE_RECOMMEND_TASK, and the
 * matching item field holds that row's data.
 */
package com.dorsalio.app.model;

public class tagAppTaskItemModel {
    public final static int TYPE_EMPTY = 1;
    public final static int TYPE_APP_TASK = 2;
    public final static int TYPE_RECOMMEND_TASK = 3;


    public int type;
    public tagAppTaskListData.tagAppTaskInfo appTaskItem;
    public tagRecommendTaskItem recommendTaskItem;
}
