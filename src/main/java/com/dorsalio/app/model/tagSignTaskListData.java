/*
 * One page of sign-in tasks grouped by Date, where each sub list holds the task items for that
 * date. Paging uses CurPage and MaxPage. ServerTime, Integral, AccessPowerTip and Doing come along
 * with each page, and Date and ServerTime are ints.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagSignTaskListData {

    public static class tagSignTaskListItem {
        public String IDTask;
        public String CredentialID;
        public String AppName;
        public String Logo;
        public int State;
        public String UrlDownload;
        public String SignFee;
        public boolean isFirst;
    }

    public static class tagSignSubListItem {
        public int Date;
        public List<tagSignTaskListItem> SubList;
    }

    public int CurPage;
    public int MaxPage;
    public int ServerTime;
    public String Integral;
    public tagAppTaskListData.tagOpenUsageTask AccessPowerTip;
    public tagDoingTask Doing;
    public List<tagSignSubListItem> List;


}
