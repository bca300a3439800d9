/*
 * Download details for a game task: the app id, apk url, package, name and a list of fileUniqueVal
 * strings.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagGameTaskDetaileInfo {
    public String appId; //应用的Id
    public String apkUrl; //下载地址
    public String appPackage;// 应用的包名
    public String appName;//应用的名称
    public List<String> fileUniqueVal;

}
