package com.dorsalio.app.config;

import com.dorsalio.app.model.tagLoginInfor;

import java.util.List;

public class GlobalState {

    public static tagLoginInfor loginInfo;

    public static String userToken;

    public static String currentTag;

    /**
     * Used as currentTag when none is chosen.
     */
    public static String defaultTag = "1";

    public static List<String> tagList;

    public static int pageIndex = 0;

    public static int screenHeight = 0;

    /**
     * Mutable static state shared across the app with no synchronization.
     */
    public static boolean isUpdating = false;

    public static int screenWidth = 0;

    public static boolean isFirstLaunch=false;

    public static boolean isDebug = false;
}
