/*
 * Settings data: a list of web pages, each with a url and title, plus a status bar color string.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagSetData {
    public static class WebPage{
        public String url;
        public String title;
    }
    public List<WebPage> pages;
    public String statusBarColor;
}
