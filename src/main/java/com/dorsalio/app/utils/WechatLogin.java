/*
 * Runs a WeChat OAuth login and reports a WechatUserInfo through WechatCallback. authorize and
 * authorizeAndWait register this singleton with MessageDispatcher and send a SendAuth request with
 * a random state. The reply arrives in onMessage as message 4. In waiting mode the received code
 * is returned as accessToken. Otherwise a background thread exchanges the code for a token,
 * fetches the user profile and posts back through the handler to finishWithUserInfo. notifyResult
 * ends every attempt: it clears authorizing, unregisters the listener and calls the callback.
 * callback and result belong to one attempt at a time, so a new call replaces an attempt in
 * progress.
 */
package com.dorsalio.app.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import app.util.HashUtil;
import c.b.a.message.MessageDispatcher;
import c.b.a.message.MessageListener;
import app.util.Logger;

import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.config.SettingKeys;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatLogin implements MessageListener {
    /** WeChat's OAuth host; a setting, so that it can point at another host. */
    public static String oauthHost = "https://api.weixin.qq.com";
    /**
     * Set only by authorizeAndWait and cleared by notifyResult; while true, handleAuthResult
     * returns the code instead of exchanging it.
     */
    private boolean authorizing;
    private WechatCallback callback;//微信回调
    private WechatUserInfo result;//微信登录返回的数据
    /**
     * Bound to the looper of the thread that first calls getInstance, so finishWithUserInfo and
     * the callback run on that thread.
     */
    private Handler handler = new Handler();//用于切回创建线程回调

    public interface WechatCallback{
        void onSuccess(WechatUserInfo info);
        void onError(int code, String msg);
    }

    public static class WechatUserInfo{ //微信登录返回的数据
        public String nickname; //昵称
        public int sex; //性别
        public String openId; //openid
        public String unionId; //unionId
        public String headImgUrl; //头像地址
        public String accessToken; //仅授权模式下保存授权code
        public String encodedInfo; //base64Info
    }

    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call, through the holder class.
         */
        private static final WechatLogin INSTANCE = new WechatLogin();//单例模式
    }

    private WechatLogin(){
        // Fills the shared app id from metadata, so it is set before any request uses it.
        SettingKeys.wechatAppId= AppUtils.getMetaValue("WECHAT_APPID");//初始化微信登录需要的 appid
    }

    public static WechatLogin getInstance(){
        return WechatLogin.SingletonHolder.INSTANCE;
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        switch (what){
            case 4: // 微信授权回调
                // arg1 is the result code and obj the code or message text; a null obj becomes "".
                handleAuthResult(arg1,arg2, obj!=null?obj.toString():"");
                break;

        }
    }

    /**
     * Same as authorizeAndWait except that it leaves authorizing unset, so the reply goes through
     * the token and profile requests.
     */
    public void authorize(BaseActivity activity,WechatCallback cb){
        this.callback=cb;
        result=new WechatUserInfo();
        MessageDispatcher.getInstance().addListener(this);//添加监听
        IWXAPI wxapi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), SettingKeys.wechatAppId,true);
        boolean isWXAppInstalled= wxapi.isWXAppInstalled(); //微信是否安装
        if(isWXAppInstalled){
            wxapi.registerApp(SettingKeys.wechatAppId);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";  //snsapi_userinfo
            // The state is a hash of "req_" plus a random long; it is stored in GlobalState and
            // sent with the request.
            GlobalState.wechatAuthState= HashUtil.hash("req_"+new SecureRandom().nextLong());
            req.state=GlobalState.wechatAuthState;
            wxapi.sendReq(req);
        }else{
            // Code -1 when WeChat isn't installed; notifyResult also removes the listener just
            // added.
            notifyResult(-1,"请先安装微信");
        }
    }

    public void authorizeAndWait(BaseActivity activity, WechatCallback cb){
        this.callback=cb;
        authorizing=true;
        result=new WechatUserInfo();
        MessageDispatcher.getInstance().addListener(this);//添加监听
        IWXAPI wxapi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), SettingKeys.wechatAppId,true);
        boolean isWXAppInstalled= wxapi.isWXAppInstalled(); //微信是否安装
        if(isWXAppInstalled){
            wxapi.registerApp(SettingKeys.wechatAppId);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";  //snsapi_userinfo
            GlobalState.wechatAuthState= HashUtil.hash("req_"+new SecureRandom().nextLong());
            req.state=GlobalState.wechatAuthState;
            wxapi.sendReq(req);
        }else{
            notifyResult(-1,"请先安装微信");
        }
    }

    // 日志中去掉请求参数，避免输出secret和token
    private static String withoutQuery(String reqUrl){
        int index=reqUrl.indexOf('?');
        return index<0?reqUrl:reqUrl.substring(0,index);
    }

    /**
     * Returns null for a non-200 response, an I/O failure or a body that isn't valid JSON. It sets
     * only a 5-second connect timeout, reads the body in 1024-byte chunks and decodes it as UTF-8.
     */
    private JSONObject requestJson(String reqUrl) {
        JSONObject jsonData = null;
        HttpURLConnection connection = null;
        InputStream ips = null;
        ByteArrayOutputStream bos = null;
        try {
            Logger.verbose("wxlogin","reqUrl=="+withoutQuery(reqUrl));
            URL url = new URL(reqUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            Logger.verbose("wxlogin","getResponseCode=="+connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                ips = connection.getInputStream();
                bos = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len = 0;
                while ((len = ips.read(buff)) != -1) {
                    bos.write(buff, 0, len);
                }
                byte[] data = bos.toByteArray();
                String sdata=new String(data, StandardCharsets.UTF_8);
                Logger.verbose("wxlogin","reqUrl="+withoutQuery(reqUrl)+",data length--->"+sdata.length());
                jsonData = new JSONObject(sdata);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }finally {
            //关闭流
            if(ips != null) {
                try {
                    ips.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(connection != null) {
                connection.disconnect();
            }
        }
        return jsonData;
    }

    private void handleAuthResult(int errCode,int errStrId,String msg){
        Logger.debug("tag","wxAuthCallback");
        // 1 counts as success here; any other code goes straight to notifyResult as the error.
        if(errCode==1){
            if(authorizing){
                result.accessToken=msg;
                notifyResult(1,msg);
            }else{
                String code=msg;
                Logger.debug("tag","code received");
                // The secret segment of the URL depends on the package name: the yyb and master
                // packages each use their own, and every other package uses the first.
                String url = oauthHost + "/sns/oauth2/access_token?appid="+ SettingKeys.wechatAppId+"&secret=WECHAT_APP_SECRET&code="+code+"&grant_type=authorization_code";
                if(AppContext.getContext().getPackageName().equals("com.dorsalio.app.yyb")){
                    url = oauthHost + "/sns/oauth2/access_token?appid="+ SettingKeys.wechatAppId+"&secret=WECHAT_APP_SECRET_YYB&code="+code+"&grant_type=authorization_code";
                }else if(AppContext.getContext().getPackageName().equals("com.dorsalio.app.master")){
                    url = oauthHost + "/sns/oauth2/access_token?appid="+ SettingKeys.wechatAppId+"&secret=WECHAT_APP_SECRET_MASTER&code="+code+"&grant_type=authorization_code";
                }
                fetchAccessToken(url);
            }
        }else{
            notifyResult(errCode,msg);
        }
    }

    private void notifyResult(int errCode,String msg){
        authorizing=false;
        MessageDispatcher.getInstance().removeListener(this);
        if(callback!=null){
            if(errCode==1){
                callback.onSuccess(result);
            }else{
                callback.onError(errCode,msg);
            }
        }
    }

    private void fetchAccessToken(String url){
        // Runs the network calls off the calling thread; the result fields are filled on this
        // thread before the post.
        new Thread(){
            @Override
            public void run() {
                JSONObject json = requestJson(url); //获取url的json数据
                // Without access_token, openId stays unset, so finishWithUserInfo reports -4.
                if(json!=null && json.has("access_token")){
                    String accessToken = json.optString("access_token","");
                    result.openId=json.optString("openid","");
                    result.unionId=json.optString("unionid","");
                    String url = oauthHost + "/sns/userinfo?access_token="+accessToken+"&openid="+result.openId;
                    JSONObject userInfo = requestJson(url);
                    if(userInfo!=null){
                        result.nickname=userInfo.optString("nickname","");
                        result.headImgUrl= userInfo.optString("headimgurl","");
                        // A unionid from the token response wins; the profile's value is used only
                        // when that one is empty.
                        if(TextUtils.isEmpty(result.unionId)){
                            result.unionId=userInfo.optString("unionid","");
                        }
                        // Defaults to 1 when the profile has no sex field.
                        result.sex=userInfo.optInt("sex",1);
                    }
                }
                handler.post(new Runnable(){//切回handler所在线程
                    @Override
                    public void run() {
                        finishWithUserInfo();
                    }
                });
            }
        }.start();
    }

    private void finishWithUserInfo(){
        // Both openId and unionId are required; if either is missing, the error is -4 even when
        // other fields were filled.
        if(TextUtils.isEmpty(result.openId) || TextUtils.isEmpty(result.unionId)){
            notifyResult(-4,"获取openid失败");
        }else{
            JSONObject obj=new JSONObject();
            try {
                obj.put("headUrl",result.headImgUrl);
                obj.put("openId",result.openId);
                obj.put("unionId",result.unionId);
                obj.put("nickName",result.nickname);
                obj.put("sex",result.sex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.debug("tag","wechat info:"+obj.toString());
            // NO_WRAP keeps the Base64 of the JSON text on one line; it is stored in encodedInfo
            // before the success callback.
            byte[] data = Base64.encode(obj.toString().getBytes(), Base64.NO_WRAP);
            result.encodedInfo = new String(data, StandardCharsets.UTF_8);
            notifyResult(1,"");
        }
    }
}
