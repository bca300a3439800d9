/*
 * A recommended task row: ids, display text and Amount as strings, the download url and package,
 * and the file and download-type flags. isFirst is a plain boolean flag.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagRecommendTaskItem {
    public String IDTask;
    public String AppName;
    public String Logo;
    public String Des;
    public String Amount;
    public String Url;
    public String ApkUrl;//下载地址
    public String AppPackage;// 应用的包名
    public List<String> FileUniqueVal;
    public int FileUniqueOpen;
    public int Disabled; //  1成功   0不显示带金额
    public int DownType; //  0 下载打开方式 1标准打开方式
    public boolean isFirst;
}
