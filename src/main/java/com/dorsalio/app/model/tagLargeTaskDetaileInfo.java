package com.dorsalio.app.model;

import java.util.List;

/**
 * Same shape as tagGameTaskDetaileInfo, plus display and download flags.
 */
public class tagLargeTaskDetaileInfo {
    public String appId; //应用的Id
    public String apkUrl; //下载地址
    public String appPackage;// 应用的包名
    public String appName;//应用的名称
    public List<String> fileUniqueVal;
    /**
     * Integer flag paired with fileUniqueVal.
     */
    public int fileUniqueOpen;
    public int Disabled; //  1成功   0不显示带金额
    /**
     * Only 0 and 1 are defined for downType.
     */
    public int downType; //  0 下载打开方式 1标准打开方式
}
