/*
 * Static entry point over the RequestManager singleton. Every call except init first checks that a
 * ClientConfig has been stored, throwing IllegalStateException otherwise, and then forwards the
 * call unchanged.
 */
package c.b.a.http;

import app.callback.ResponseCallback;
import app.network.ClientConfig;
import app.network.HttpRequest;
import app.network.RequestManager;

import java.util.Map;

public class HttpApi {
    /**
     * 初始化网络配置
     */
    public static void init(ClientConfig config){
        RequestManager.getInstance().init(config);
    }

    /**
     * 检测是否初始化
     */
    private static void checkInitialized(){
        boolean isInitialized = RequestManager.getInstance().isInitialized();
        if (!isInitialized){
            throw new IllegalStateException("please init TJHttpClient first");
        }
    }

    /**
     * retryCount is clamped to 0..2 by RequestManager.
     */
    public static void request(String url, Map<?,?> params, int retryCount, ResponseCallback
            callback){
        checkInitialized();
        RequestManager.getInstance().request(url, params, callback, retryCount);
    }

    /**
     * Makes one attempt only, with no retries.
     */
    public static void request(String url, Map<?, ?> params, ResponseCallback callback) {
        checkInitialized();
        RequestManager.getInstance().request(url, params, callback, 0);
    }

    public static void requestRaw(String url, int code, Map<?, ?> params, ResponseCallback callback) {
        checkInitialized();
        RequestManager.getInstance().requestRaw(url, code, params, callback);
    }

    /**
     * Resubmits a request object, such as the one passed to onFailure; it is dropped if one with
     * the same key is still pending.
     */
    public static void enqueue(HttpRequest httpRequest) {
        checkInitialized();
        RequestManager.getInstance().enqueue(httpRequest);
    }
}
