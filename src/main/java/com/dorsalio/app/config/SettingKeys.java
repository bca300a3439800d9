package com.dorsalio.app.config;

public class SettingKeys {
    /**
     * WeChat's app id; WechatLogin reads it from the manifest.
     */
    public static String wechatAppId = "";

    public static String x5InitKey = "x5init";

    public static String monitorDataKey = "monitorData";

    public static String appListMd5Key = "appListMD5";

    public static String welcomeConfigKey = "WelcomeCofig";

    /**
     * Preference flag set once the protocol dialog is accepted.
     */
    public static String showProtocolKey = "showProtocol";
}
