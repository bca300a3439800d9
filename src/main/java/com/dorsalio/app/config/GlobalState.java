/*
 * Holds process-wide mutable static values that the app shares: login data, auth state, screen
 * size, debug and device flags, and screenshot settings. Numeric fields start at zero and flags
 * start false.
 */
package com.dorsalio.app.config;

import com.dorsalio.app.model.tagLoginInfor;

import java.util.List;

public class GlobalState {

    /**
     * Null until some login code stores it, so readers must expect null.
     */
    public static tagLoginInfor loginInfo;

    public static String wechatAuthState;

    public static String statusBarColor;

    /**
     * The app's channel, sent with the login and given to the page.
     */
    public static String channel = "1";

    public static List<String> screenshotDirs;

    public static int screenshotTimeLimit = 0;

    public static int screenHeight = 0;

    public static boolean homeRunning = false;

    public static int screenWidth = 0;

    public static boolean isListedDevice=false;

    public static boolean isDebug = false;
}
