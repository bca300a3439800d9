package com.dorsalio.app.config;

public class SettingKeys {
    /**
     * Empty string for lookups with no stored value.
     */
    public static String defaultValue = "";

    public static String x5InitKey = "x5init";

    public static String monitorDataKey = "monitorData";

    public static String appListMd5Key = "appListMD5";

    public static String welcomeConfigKey = "WelcomeCofig";

    /**
     * Preference flag set once the protocol dialog is accepted.
     */
    public static String showProtocolKey = "showProtocol";
}
