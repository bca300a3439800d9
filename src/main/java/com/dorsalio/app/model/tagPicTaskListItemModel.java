/*
 * Combines an app's IDTask, AppName and Logo with one picture item's fields in a single row.
 */
package com.dorsalio.app.model;

public class tagPicTaskListItemModel {
    public String IDTask;
    public String AppName;
    public String Logo;
    public String IDJT;
    public int JTType;
    public String Title;
    public String Gold;
    public int Status;
}
