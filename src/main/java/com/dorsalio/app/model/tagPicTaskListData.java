/*
 * One page of screenshot tasks. CurPage and MaxPage drive paging, and each app in List has its own
 * JTList of picture items.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagPicTaskListData {

    public static class tagPicTaskListPicItem {
        public String IDJT;
        public int JTType;
        public String Title;
        public String Gold;
        public int Status;
    }

    public static class tagPicTaskListAppItem {
        public String IDTask;
        public String AppName;
        public String Logo;
        public List<tagPicTaskListPicItem> JTList;
    }

    public int CurPage;
    public int MaxPage;
    public List<tagPicTaskListAppItem> List;
}
