/*
 * A row of the sign list: TYPE_DATE rows use date, and TYPE_APP rows use signItem.
 */
package com.dorsalio.app.model;

public class tagSignTaskModel {
    public final static int TYPE_DATE = 1;
    public final static int TYPE_APP = 2;


    public int type;
    public int date;
    public tagSignTaskListData.tagSignTaskListItem signItem;
}
