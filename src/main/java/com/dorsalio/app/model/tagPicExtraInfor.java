/*
 * One extra input field for a screenshot task, with a name, rule, tips and CharLimit.
 */
package com.dorsalio.app.model;

public class tagPicExtraInfor {
    public String Name;
    public String Rule;
    public String Alter;
    public String Tips;
    public int CharLimit;
}
