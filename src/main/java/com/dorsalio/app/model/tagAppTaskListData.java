/*
 * Holds the app task list screen's data. List holds the app tasks and TuiJe the recommended items.
 * Tag carries sign-in and JT counters, GePreview a logo preview, AccessPowerTip the reward tips
 * and Doing the task in progress. The nested classes are plain field holders with no logic, and
 * flags such as IsOpen, CanSign and CanJT are ints, not booleans.
 */
package com.dorsalio.app.model;

import java.util.ArrayList;
import java.util.List;

public class tagAppTaskListData {

    public static class tagAppTaskInfo {
        public String IDTask;
        public String CredentialID;
        public String AppName;
        public String Desc;
        public String Logo;
        public String MarketIcon;
        public String ADFee;
        public int Quota;
        public int State;
        public int CanSign;
        public int CanJT;
        public String UrlDownload;
        public int ForAppTaskType;//1 自动监听任务；2需人工验证的小程序任务；3上传截图任务；4互赚任务；5引导做分享任务，6微信小程序分享任务,9体验领金币,取值:1自动监听任务；需要人工审核任务的，后台处理逻辑，跟后台做类型改动跟以前一样直接返回一个数字就行，客户端不用管，加申请验证共同处理同一个文件
        public int NeedVerify;//如果是1，表示需要验证，需要上传验证账号的截图
    }


    public static class tagSignInfo {
        public int IsOpen;
        public int CanDoNum;
        public int TomorrowNum;
        public int OtherNum;
    }

    public static class tagJTInfo {
        public int IsOpen;
        public int AllNum;
        public int CanDoNum;
    }

    /**
     * Inside this class the nested tagOtherTask shadows the top-level class of the same name, so
     * Tag below has this nested type.
     */
    public static class tagOtherTask {
        public tagSignInfo Sign;
        public tagJTInfo Jt;
    }

    public static class tagHighTaskVerifyData {
        public int GeNum;
        public boolean IsShow;
        public ArrayList<String> LogoList;
    }

    public static class tagOpenUsageTask {
        public int HasReward;
        public String RewardTip;
        public String NoRewardTip;
    }

    /**
     * A field named List does not clash with the java.util.List type on the next line, because
     * Java resolves field names and type names separately.
     */
    public ArrayList<tagAppTaskInfo> List;
    public List<tagRecommendTaskItem> TuiJe;
    public tagOtherTask Tag;
    public tagHighTaskVerifyData GePreview;
    public tagOpenUsageTask AccessPowerTip;
    public tagDoingTask Doing;

}
