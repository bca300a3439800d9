/*
 * Data for a screenshot submission: demo pictures, the extra input fields, tip text, and the task
 * and JT ids.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagChoicePicModel {
    public String SubmitTip;
    public List<tagPic> DemoPicList;
    public List<tagPicExtraInfor> OtherInfo;
    public int JTNum;
    public String IDJT;
    public String IDTask;
    public int from; // 0 外部打开 1 内部打开
}
