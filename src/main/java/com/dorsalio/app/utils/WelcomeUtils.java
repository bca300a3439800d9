/*
 * Keeps the welcome-screen configuration and decides what the welcome screen shows.
 * saveWelcomeConfig stores the config list as JSON in preferences and prefetches each picture or
 * Lottie .json file into the image cache. Later, showWelcome reads that JSON and takes the first
 * config whose time window contains the current time. It rotates through that config's pictures
 * with an index saved per config id, and shows the first one that loads from cache. It also sets
 * the two static timing fields, which getRemainingMillis reads, so it must run before
 * getRemainingMillis gives a non-zero result.
 */
package com.dorsalio.app.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import app.image.ImageApi;

import app.util.JsonUtil;
import app.util.Logger;
import app.util.PreferenceStore;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.google.gson.Gson;
import com.dorsalio.app.config.SettingKeys;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.model.tagWelcomeData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:    欢迎页工具类
 */

public class WelcomeUtils {
    //开始显示的时间
    private static long shownAtMillis;
    //显示的动画时间
    private static long displayMillis;

    /**
     * Returns how many milliseconds of the current welcome display are left, or 0 once it has run
     * out; for example, a stay of 3 gives displayMillis 3000, so 1200 ms after the picture was
     * shown this returns 1800.
     */
    public static long getRemainingMillis(){
        long current = System.currentTimeMillis();
        if (current-shownAtMillis > displayMillis){
            return  0;
        }
        return displayMillis - (current-shownAtMillis);
    }

    /**
     * @Description:    显示欢迎页
     * @param lottieAnimationView 动画控件
     */
    public static  void  showWelcome(LottieAnimationView lottieAnimationView){
        // The empty default means no config was ever saved, or saveWelcomeConfig cleared it, and
        // in that case nothing is shown.
        String welcomeStr = PreferenceStore.getInstance().getString(SettingKeys.welcomeConfigKey,"");
        try{
            if (!TextUtils.isEmpty(welcomeStr)){
                JSONObject jsonObject = new JSONObject(welcomeStr);
                tagWelcomeData welcomeData = JsonUtil.fromJson(jsonObject, tagWelcomeData.class);
                if (welcomeData != null){
                    int count=0;
                    List<tagLoginInfor.WelcomeConfig> welcomeCfgList =  welcomeData.welcomeCfgList;
                    if (welcomeCfgList != null){
                        count = welcomeCfgList.size();
                    }
                    for (int i = 0; i < count; i++) {
                        tagLoginInfor.WelcomeConfig config = welcomeCfgList.get(i);
                        boolean loaded = false;
                        // Config begintime and endtime are compared in epoch seconds, and both
                        // ends of the window count as inside it.
                        long current = System.currentTimeMillis()/1000;
                        Logger.log("tag","welcome pic time:"+current);
                        if (current >= config.begintime && current<=config.endtime){
                            // The stored value is the index of the next picture to try, so each
                            // launch moves on by one; an index equal to picCount is not reset
                            // here, but then the first loop runs zero times and the wrap-around
                            // loop starts from 0.
                            int startIndex = PreferenceStore.getInstance().getInt("welcome_"+config.id +"_index",0);
                            int picCount = config.pic != null ? config.pic.length : 0;
                            if (startIndex > picCount){
                                startIndex =0;
                            }
                            // Tries pictures from startIndex to the end and stops at the first
                            // that loads; for example, with 3 pictures and startIndex 1, if
                            // picture 1 is not cached and picture 2 loads, index 3 is saved.
                            for (int j = startIndex; j < picCount; j++) {
                                loaded = loadPicInto(config.pic[j], lottieAnimationView);
                                if (!loaded)
                                    continue;
                                // stay is in seconds, and the duration is kept in milliseconds for
                                // getRemainingMillis.
                                displayMillis =  config.stay*1000;
                                shownAtMillis = System.currentTimeMillis();
                                PreferenceStore.getInstance().putInt("welcome_"+config.id +"_index",j+1);
                                break;
                            }
                            // Returning here stops the outer loop from checking later configs;
                            // when no picture of this config loads, the next config in the list
                            // gets a chance.
                            if (loaded){
                                return;
                            }
                            // Wraps around to the pictures before startIndex, so every picture of
                            // the config is tried once.
                            for (int j = 0; j < startIndex; j++) {
                                loaded = loadPicInto(config.pic[j], lottieAnimationView);
                                if (!loaded)
                                    continue;
                                displayMillis =  config.stay*1000;
                                shownAtMillis = System.currentTimeMillis();
                                PreferenceStore.getInstance().putInt("welcome_"+config.id +"_index",j+1);
                                break;
                            }
                            if (loaded){
                                return;
                            }
                        }
                    }
                }
            }

        }catch (JSONException e){
            // Malformed stored JSON is only printed, and the timing fields keep their earlier
            // values.
            e.printStackTrace();
        }
    }

    /**
     * Shows a picture only from what is already cached and never downloads it; a .json URL is
     * played as a Lottie animation from its cached file, and any other URL is shown as a cached
     * bitmap.
     */
    private static boolean loadPicInto(String url, LottieAnimationView lottieAnimationView ){
        if (url.endsWith(".json")){
            File  picFile=ImageApi.getCacheFile( url );
            if (picFile != null && picFile.exists()){
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(picFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (null != inputStream){

                    // Parsing happens asynchronously with the URL as the cache key, so the
                    // composition is set and played only when the listener fires.
                    LottieCompositionFactory.fromJsonInputStream(inputStream, url).addListener(new LottieListener<LottieComposition>() {
                        @Override
                        public void onResult(LottieComposition lottieComposition) {
                            lottieAnimationView.setComposition(lottieComposition);
                            lottieAnimationView.playAnimation();
                        }
                    });
                }
                // The result here only means the cached file exists, whether or not the stream
                // opened.
                return true;
            }
        }else {
            Bitmap bitmap = ImageApi.getCachedBitmap(url);
            if (bitmap != null && lottieAnimationView != null){
                lottieAnimationView.setImageBitmap( bitmap);
                // CENTER_CROP makes the bitmap fill the view, cutting off whatever overflows.
                lottieAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return  true;
            }
        }
        return false;
    }

    public static void  saveWelcomeConfig(List<tagLoginInfor.WelcomeConfig> welcomeCfgList){
        tagWelcomeData welcomeData = new tagWelcomeData();
        welcomeData.welcomeCfgList = welcomeCfgList;
        // This JSON is the form that showWelcome later parses back into tagWelcomeData through
        // JsonUtil.
        String welcomeConfigJson  = new Gson().toJson(welcomeData);
        Logger.log("WelcomeUtil","save welcomeConfig:"+welcomeConfigJson);
        // A null or empty list stores an empty string, which showWelcome treats as no welcome
        // config.
        if (welcomeCfgList != null && welcomeCfgList.size() > 0){
            PreferenceStore.getInstance().putString(SettingKeys.welcomeConfigKey,welcomeConfigJson);
            //保存图片
            for (tagLoginInfor.WelcomeConfig welcomeConfig : welcomeCfgList){
                String[] pics =  welcomeConfig.pic;
                if (pics != null && pics.length>0){
                    for (String pic :pics){
                        if (!TextUtils.isEmpty(pic)) {
                            if (pic.endsWith(".json")) {  //lottie动画文件
                                // Lottie files are checked against the disk cache and fetched as
                                // files, because loadPicInto reads them through getCacheFile.
                                if (!ImageApi.isDiskCached(pic)){
                                    Logger.log("tag", "load welcome pic：" + pic);
                                    ImageApi.loadFile(pic, "");
                                }else{
                                    Logger.log("tag", "welcome pic exist:" + pic);
                                }
                            }else{
                                // Other pictures go through the bitmap cache, which loadPicInto
                                // reads with getCachedBitmap.
                                if (!ImageApi.isCached(pic)){
                                    Logger.log("tag", "load welcome pic：" + pic);
                                    ImageApi.load(pic);
                                }else{
                                    Logger.log("tag", "welcome pic exist:" + pic);
                                }
                            }
                        }
                    }
                }
            }
        }else{
            PreferenceStore.getInstance().putString(SettingKeys.welcomeConfigKey,"");
        }
    }


}
