/*
 * Full detail of one task: ids, app info, gold and notice text, screenshot urls and demo pictures,
 * extra input fields, download and market info, sign-in days, model and version limits, and timing
 * values. The three nested classes each hold one sign day, the market channel info, or one
 * model-version limit. Values such as RequestTime, OpenTime and TimeLimit are bare ints with no
 * unit in this class.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagTaskDetailInfo {
    public String IDTask;
    public String AppName;
    public String Logo;
    public int RequestTime;
    public String Content;
    public String Gold;
    public String NoticeMsg;
    public String JTUrl_Allow;
    public String JTUrl_AD;
    public String IDJT;

    public String SearchKey;
    public List<tagPicExtraInfor> OtherInfo;
    public List<tagPic> DemoPicList;
    /**
     * ScreenshotsDir is a list of strings, not a single path.
     */
    public List<String> ScreenshotsDir;
    public String CredentialID;
    public int JTNum;
    public String UrlDownload;
    public String Title;
    public String Tips;
    public String SubmitTip;
    public int OpenTime;
    public String GoodContent;
    public TagPlatformInfo MarketInfo;
    public List<tagSignItem> SignDetail;
    public List<TagModelVersion> limitList;
    public String Toast;
    public int TimeLimit;
    public String extraTaskTip; // 上传截图任务额外提示
    public String stepTips; // 每一步任务的标题
    public String finishStep; // 每一步任务的做完后跳转操作
    public String luckyTip; // 助力任务提示

    public static class tagSignItem {
        public int State;
        public int SignDay;
        public String SignFee;
    }

    /**
     * 渠道信息
     */
    public static class TagPlatformInfo {
        public String DownloadUrl;// 应用宝下载地址
        public int JumpDetail;// 是否跳详情 0不跳 1跳转
        public String PackageName;// 应用宝包名
    }

    /**
     * 机型版本限制
     */
    public static class TagModelVersion{
        public String model;
        public String version;
    }
}
