/*
 * Process-wide singleton that turns calls into HttpRequest or RequestTask jobs and submits them to
 * the executor held by a ClientConfig. init must run before the other calls; HttpApi checks this.
 * enqueue records each HttpRequest by key so an identical request still in flight is dropped, and
 * the request removes itself through RequestTracker.removeRequest when it finishes.
 */
package app.network;

import android.os.Handler;

import app.callback.RequestTracker;
import app.callback.ResponseCallback;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class RequestManager implements RequestTracker {
    private static RequestManager instance;
    /**
     * Keys of requests submitted and not yet finished; read and written only under lock.
     */
    private HashMap<String, HttpRequest> pendingRequests;
    private final Object lock = new Object();
    private Handler handler;
    private ClientConfig config;

    private RequestManager() {
    }

    /**
     * Creates the instance on first use; the class lock keeps two racing threads from both
     * creating one.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    public boolean isInitialized() {
        return config != null;
    }

    /**
     * 初始化配置
     * @param config 配置
     */
    public synchronized void init(ClientConfig config) {
        if (this.config == null) {
            Logger.debug("RequestManager", "ImageLoader FileLoader init()");
            this.config = config;
            handler = new Handler();
            pendingRequests = new HashMap<>();
        }
    }

    public void request(String url, Map<?, ?> params, ResponseCallback callback, int retryCount) {
        // Clamps to 0..2: 5 becomes 2 and -1 becomes 0.
        if (retryCount > 2) {
            retryCount = 2;
        }
        if (retryCount < 0) {
            retryCount = 0;
        }
        enqueue(new HttpRequest(url, params, callback, this, handler,
                url.endsWith("login"), retryCount));
    }

    public void requestRaw(String url, int code, Map<?, ?> params, ResponseCallback callback) {
        RequestTask task = new RequestTask(url, code, params, callback, this, handler);
        // RequestTask is not tracked, so duplicate raw requests are all submitted; the cast
        // expects the configured executor to be an ExecutorService.
        if(!((ExecutorService)config.executor).isShutdown())
            config.executor.execute(task);
    }

    public void enqueue(HttpRequest request){
        synchronized(lock) {
            // A key already present means an identical request is pending, so this one is dropped
            // without any callback.
            if (pendingRequests == null || pendingRequests.containsKey(request.getKey())) {
                Logger.info("RequestManager", "request already exist url key：" + request.getKey());
                return;
            }
            pendingRequests.put(request.getKey(), request);
        }
        if(!((ExecutorService)config.executor).isShutdown())
            config.executor.execute(request);
    }

    @Override
    public void removeRequest(String key) {
        synchronized (lock) {
            // The key is the request key of url plus encoded params.
            if (pendingRequests != null && pendingRequests.containsKey(key)) {
                pendingRequests.remove(key);
            }
        }
    }
}
