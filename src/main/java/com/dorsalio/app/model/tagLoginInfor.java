/*
 * Login response: user id and status, login and main urls, welcome picture configs, update and
 * install-hold info, home keys, and bar and refresh settings. Only WelcomeConfig has behavior:
 * printf joins its pictures into a bracketed comma list and logs it with the other config fields.
 */
package com.dorsalio.app.model;

import app.util.Logger;

import java.util.List;

public class tagLoginInfor {
    public String userId;
    public int status;
    public String encryptId;
    public String  loginUrl;
    public String mainUrl;
    public int isHttps;
    public List<WelcomeConfig> welcomePicConfig;

    public tagUpdate updateInfo;

    public tagInstallConfig HoldInstall;

    public List<String> HomeKey;

    public int statusBar;

    public int noticeBar;

    public int viewFreshTime;

    public static class tagInstallConfig{
        public String Content;
        public String Pic;
        public String name;
    }


    public static class  tagUpdate{
        public String updateContent;
        public String versionName;
        public String apkSize;
        public String apkUrl;
        public int updateType;// 0正常升级 1 必须升级
        public long  delayTime;//升级 延迟时间 秒
    }

    public static class WelcomeConfig
    {
        public int id;
        public long begintime;
        public long endtime;
        public String[] pic;
        public int stay;

        public void printf()
        {
            // A null pic array logs as "[]"; {"a","b"} logs as "[a,b]".
            String picUrl="";
            if(pic!=null)
            {
                for(int i=0;i<pic.length;i++)
                {
                    // The first element is taken as it is, so the list has no leading comma.
                    if(i==0)
                    {
                        picUrl=pic[i];
                        continue;
                    }
                    picUrl=picUrl+","+pic[i];
                }
            }
            picUrl="["+picUrl+"]";
        Logger.debug("tag","id："+id+"beginTime："+begintime+"   endTime："+endtime+"   picUrl："+picUrl+"   stay："+stay);
        }
    }
}
