/*
 * Prepares the certificate PEM file that the OAID lookup needs, then supplies its text. loadPem
 * sends the package name to the server and receives a url, a file name, a tip and sdk_type. It
 * saves sdk_type, tip and url in PreferenceStore, and it marks the PEM ready and calls onReady
 * when no file is needed or once the file is cached or downloaded. A failed request or download
 * opens a non-cancellable retry dialog whose button runs loadPem again from the start. fetchPem
 * later reads the saved url and passes the PEM text to onResult, falling back to a copy in the
 * app's assets.
 */
package com.dorsalio.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import c.b.a.http.HttpApi;
import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;
import app.image.ImageApi;
import app.image.listener.FileListener;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PreferenceStore;

import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PemManager {
    private BaseActivity activity;
    private String pemUrl;
    private PemCallback listener;
    /**
     * Only ever set to true; once set, loadPem skips the server and calls onReady at once.
     */
    private boolean pemReady;
    private DialogHelper dialog;

    public interface PemCallback{
        void onResult(int type,String content);
        void onReady();
    }

    public PemManager(BaseActivity activity,PemCallback listener){
        this.activity=activity;
        this.listener=listener;
    }

    /**
     * Dialog type 5 starts with the network-timeout text, which is replaced only by a non-empty
     * content. The click dismisses the dialog before loadPem because loadPem returns early while a
     * dialog is showing.
     */
    private void showDownloadDialog(String content,String buttonText){
        dialog=new DialogHelper(activity);
        dialog.showDialog(5, new DialogCallback(){
            @Override
            public void onButtonClick() {
                super.onButtonClick();
                dialog.dismiss();
                loadPem();
            }
        });
        dialog.showNetTimeout();
        if(!TextUtils.isEmpty(content)) dialog.setContent(content);
        dialog.setCancelable(false);
        dialog.setCancelOnTouchOutside(false);
        dialog.show();
    }

    public void loadPem(){
        // A retry dialog on screen blocks new requests, so repeated calls don't stack requests or
        // dialogs.
        if(dialog!=null && dialog.isShowing()){
            return;
        }
        if(pemReady){
            if(listener!=null) listener.onReady();
            return;
        }
        Map<String, String> request = new HashMap<>();
        request.put("package", AppContext.getContext().getPackageName());
        HttpApi.request(ApiConfig.apiBaseUrl + "/android/oaidPem", request, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                String pemUrl=data.optString("url","");
                String fileName=data.optString("file_name","");
                String contactTip=data.optString("tip","");
                // Defaults to 1 when absent; type 2 needs no PEM file, so it is ready without any
                // download.
                int sdkType=data.optInt("sdk_type",1);
                PreferenceStore.getInstance().putInt("oaidGetSdkType", sdkType);
                PreferenceStore.getInstance().putString("oaidContactTip", contactTip);
                if(sdkType == 2){
                    pemReady=true;
                    if(listener!=null) listener.onReady();
                    return;
                }
                // A missing file name or url is also treated as ready without a file.
                if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(pemUrl)){
                    pemReady=true;
                    if(listener!=null) listener.onReady();
                }else{
                    PemManager.this.pemUrl=pemUrl;
                    PreferenceStore.getInstance().putString("oaidPemUrl", pemUrl);
                    //判断本地文件是否存在
                    if(ImageApi.isDiskCached(pemUrl)){
                        Logger.debug("tag","已下载证书");
                        pemReady=true;
                        if(listener!=null) listener.onReady();
                    }else{
                        downloadPem(fileName,pemUrl);
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response, HttpRequest request) {
                // Failures with code 10 are not logged; all other codes are logged when an
                // activity exists.
                if(response.getCode()!= 10 && activity!=null){
                    activity.logAppError(response.getCode(),response);
                }
                // Only when the raw text is exactly this string does the server's message become
                // the dialog content; otherwise the default timeout text stays.
                if (TextUtils.equals("非法请求", response.getRawText())) {
                    showDownloadDialog(response.getMessage(),"重新加载");
                } else {
                    showDownloadDialog("","重新加载");
                }
            }
        });
    }

    /**
     * Reports type 0 with the downloaded file's text, type 1 with the asset text when the download
     * fails, and type 0 with the asset text when no url was saved. The asset name is the package
     * name plus ".cert.pem", e.g. "com.dorsalio.app.cert.pem".
     */
    public void fetchPem(){
        String pemUrl=PreferenceStore.getInstance().getString("oaidPemUrl","");
        if(!TextUtils.isEmpty(pemUrl)){
            ImageApi.loadFileWithListener(pemUrl, "",null, new FileListener() {
                @Override
                public void onFailed(String uri, View v, String e) {
                    Logger.debug("tag","download pem error:"+e);
                    String pemStr=readAssetText(AppContext.getContext(),AppContext.getContext().getPackageName()+".cert.pem");
                    if(listener!=null) {
                        Logger.debug("tag","get pem native");
                        listener.onResult(1,pemStr);
                    }
                }

                @Override
                public void onLoaded(String uri, View v, String path) {
                    // path is the local file the loader wrote, read back as a string.
                    String pemStr=FileUtils.readString(path);
                    Logger.debug("tag","server pem:"+pemStr);
                    if(listener!=null) listener.onResult(0,pemStr);
                }
            });
        }else{
            String pemStr=readAssetText(AppContext.getContext(),AppContext.getContext().getPackageName()+".cert.pem");
            if(listener!=null) {
                Logger.debug("tag","get pem native ："+pemStr);
                listener.onResult(0,pemStr);
            }
        }
    }

    /**
     * On success it marks ready and calls onReady; on failure the retry dialog reruns the whole
     * loadPem, including the server request.
     */
    private void downloadPem(String fileName,String pemUrl){
        ImageApi.loadFileWithListener(pemUrl, "",null, new FileListener() {
            @Override
            public void onFailed(String uri, View v, String e) {
                Logger.debug("tag","download pem error:"+e);
                showDownloadDialog("","重新下载");
            }

            @Override
            public void onLoaded(String uri, View v, String path) {
                Logger.debug("tag","down pem:"+FileUtils.readString(path));
                pemReady=true;
                if(listener!=null) listener.onReady();
            }
        });
    }

    /**
     * Appends '\n' after each line, so non-empty text ends with a newline; if the file can't be
     * opened or read, it logs and returns "".
     */
    private String readAssetText(Context context,String fileName) {
        String text = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            return total.toString();
        } catch (IOException e) {
            Log.e("oaid","loadPemFromAssetFile failed");
        }
        return text;
    }
}
