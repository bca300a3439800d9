/*
 * Runs one form-encoded POST on an executor thread and reports the outcome through a callback
 * posted to a Handler. The constructor encodes the parameter map as JSON passed through
 * StringCodec. run() calls executeWithRetry, which calls fetch, repeats while the result code is
 * 10 and retries remain, then removes the request from its tracker and posts onSuccess or
 * onFailure. fetch follows 301/302 redirects, classifies the reply, and reads and updates one
 * static cookie string shared by all instances, which is loaded from and saved to PreferenceStore
 * under http_session.
 */
package app.network;

import android.os.Handler;
import android.text.TextUtils;

import app.callback.RequestTracker;
import app.callback.ResponseCallback;
import app.util.IoUtil;
import app.util.Logger;
import app.util.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpRequest implements Runnable {
    /**
     * Static, so the cookie jar and session string are shared by every request; they are read and
     * written under the class's lock.
     */
    private static List<String> cookieList;
    /**
     * Semicolon-joined name=value pairs sent as the Cookie header, e.g. sid=2;lang=en.
     */
    private static String sessionCookie;
    private String url;
    /**
     * The body: param= followed by the StringCodec output, or an empty string if encoding threw;
     * it is also half of the tracker key.
     */
    private String params;
    private ResponseCallback callback;
    private RequestTracker tracker;
    private Handler handler;
    /**
     * True for URLs ending in login (set by RequestManager): no Cookie header is sent and the
     * in-memory cookie string and list are cleared first.
     */
    private boolean resetSession;
    /**
     * When true, fetch returns an empty response without connecting and executeWithRetry drops the
     * request from the tracker without any callback.
     */
    private boolean cancelled;
    /**
     * Extra attempts allowed after a code-10 result; RequestManager clamps it to 0..2.
     */
    private int maxRetries = 0;
    /**
     * Retries made so far; reset to 0 once a final result is reached, so the same object can be
     * run again, for example through HttpApi.enqueue.
     */
    private int retryCount = 0;
    /**
     * 1 when the params map held a non-null ReturnNotCode entry, else 0; passed to
     * ApiResponse.parse.
     */
    private int returnNotCode = 0;

    HttpRequest(String url, Map<?, ?> map, ResponseCallback cb, RequestTracker t, Handler h,
                boolean needReset, int retryCount) {
        handler = h;
        this.url = url;
        callback = cb;
        tracker = t;
        // encodeParams also sets returnNotCode as a side effect, and getKey depends on the params
        // string built here.
        params = encodeParams(map);
        resetSession = needReset;
        this.maxRetries = retryCount;
    }

    /**
     * Recurses instead of looping: with maxRetries 2, two code-10 results and then a success,
     * fetch runs three times and the callback fires once.
     */
    private void executeWithRetry() {
        final ApiResponse response = fetch(url);
        if (cancelled) {
            tracker.removeRequest(getKey());
            return;
        }

        // 错误码为 10 时按允许的次数重试
        if (response.getCode() == 10 && retryCount < maxRetries) {
            retryCount++;
            executeWithRetry();
        } else {
            retryCount = 0;
            // The key is removed before the callback is posted, so the same URL and params can be
            // enqueued again while delivery is still pending.
            tracker.removeRequest(getKey());
            // Status 1 goes to onSuccess; every other status, including errors set here, goes to
            // onFailure.
            if (response.getStatus() == 1) {
                // Callbacks run on the Handler's thread, not the executor thread, and the null
                // check on callback happens at delivery time.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(response.getJson());
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The receiver gets the request object too, which HttpApi.enqueue
                            // accepts to submit it again.
                            callback.onFailure(response,HttpRequest.this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void run() {
        executeWithRetry();
    }

    /**
     * Builds the body from the map: a null map becomes an empty one, so {} is encoded; a map that
     * is not a HashMap fails the cast and, like any other exception, leaves an empty body with
     * returnNotCode at 0.
     */
    private String encodeParams(Map<?, ?> map) {
        String out = "";
        try {
            Map<?, ?> p = map == null ? new HashMap<Object, Object>() : map;
            // Only presence matters: any non-null value for ReturnNotCode turns the flag on.
            if (((HashMap<?, ?>) p).get("ReturnNotCode") != null) {
                returnNotCode = 1;
            }
            JSONObject json = new JSONObject(p);
            String jsonStr = json.toString();
            String encodeStr = StringCodec.encode(jsonStr);
            Logger.info("TJRequest", "json str:" + jsonStr);
            Logger.info("TJRequest", "encode str:" + encodeStr);
            // The whole map travels as a single form field named param.
            out = "param=" + encodeStr;
        } catch (Exception e) {
            e.printStackTrace();
            out = "";
        }
        return out;
    }

    /**
     * De-duplication key used by RequestManager: two requests with the same URL and the same
     * encoded params share one key.
     */
    public String getKey() {
        return url + params;
    }

    /**
     * Makes one attempt, following redirects by recursion, and records failures in the returned
     * response through setError instead of throwing them.
     */
    private ApiResponse fetch(String aUrl) {
        ApiResponse resp = new ApiResponse();
        if (cancelled) {
            return resp;
        }
        // The encoded body is stored on the response, where getBody exposes it to callbacks.
        resp.setBody(params);
        String post = "";
        post += params;
        HttpURLConnection urlConnection = null;
        DataOutputStream out = null;
        InputStream in = null;
        ByteArrayOutputStream baos = null;
        try {
            // post请求的url
            URL url = new URL(aUrl);
            // 打开连接
            urlConnection = (HttpURLConnection) url.openConnection();
            // 设置连接超时时间
            urlConnection.setConnectTimeout(10 * 1000);
            //设置从主机读取数据超时
            urlConnection.setReadTimeout(15 * 1000);
            // 不使用缓存
            urlConnection.setUseCaches(false);
            // 请求方式 请求分为get和post
            urlConnection.setRequestMethod("POST");
            // 设置是否从urlConnection读入，默认是true
            urlConnection.setDoInput(true);
            // 设置是否向httpURLConnection输出
            urlConnection.setDoOutput(true);
            // On Android the default charset is UTF-8, matching the Charset header; Content-Length
            // is this byte count, not the string length.
            byte[] data = post.getBytes();
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", data.length + "");
            // The class lock is the same one taken by the static synchronized saveCookies, so
            // reads here and merges there never interleave.
            synchronized (HttpRequest.class) {
                if (!resetSession) {
                    // When nothing is in memory, the stored string is loaded and split to rebuild
                    // the list saveCookies merges into; e.g. a=1;b=2 gives [a=1, b=2].
                    if (TextUtils.isEmpty(sessionCookie)) {
                        sessionCookie = PreferenceStore.getInstance().getString(
                                "http_session", "");
                        if (!TextUtils.isEmpty(sessionCookie)) {
                            String[] cookies = sessionCookie.split(";");
                            cookieList = new ArrayList<>();
                            cookieList.addAll(Arrays.asList(cookies));
                        }
                    }
                    urlConnection.setRequestProperty("Cookie", sessionCookie);
                } else {
                    // Login requests start a fresh session in memory; if the response sets no
                    // cookie, the next non-login request finds the string empty and reloads the
                    // old value from preferences.
                    sessionCookie = "";
                    if (cookieList != null) {
                        cookieList.clear();
                    }
                }
            }
            Logger.info("TJRequest", "api:" + aUrl + ", sessions:"
                    + (TextUtils.isEmpty(sessionCookie) ? "" : "***"));
            // dataoutputstream 向服务器输出内容
            out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(data);
            // 服务器返回的响应码
            int code = urlConnection.getResponseCode();
            Logger.info("TJRequest", "api:" + aUrl + ", http resultCode==" + code);
            // Only 301 and 302 are followed; each hop is a fresh POST of the same body through
            // fetch.
            if (HttpURLConnection.HTTP_MOVED_TEMP == code ||
                    HttpURLConnection.HTTP_MOVED_PERM == code) {
                String myUrl = urlConnection.getHeaderField("Location");
                // A redirect without a Location header falls through to the finally block and
                // returns resp with no setError call.
                if (!TextUtils.isEmpty(myUrl)) {
                    Logger.warn("TJRequest", "redirectUrl==" + myUrl);
                    // The redirected request's result is the result.
                    return fetch(myUrl);
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                if (urlConnection instanceof HttpsURLConnection) {
                    Logger.warn("TJRequest", "this connection is https ");
                }
                // 获取响应的输入流对象
                in = urlConnection.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // The whole body is read into memory in 1 KB chunks before decoding as UTF-8, so
                // no multi-byte character is split across chunks.
                while ((len = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                byte[] byteData = baos.toByteArray();
                // 从流中读取响应信息
                String result = new String(byteData, "UTF-8");
                Logger.info("TJRequest", "api:" + aUrl + ", result:" + result);
                String contentType = urlConnection.getHeaderField("Content-Type");
                Logger.debug("TJRequest", "api:" + aUrl + ", http contentType==" + contentType);
                // Every error branch below sets status 2, which executeWithRetry sends to
                // onFailure; an exact 非法请求 body gets code 10 and is therefore retried.
                if (TextUtils.equals(result, "非法请求")) {
                    resp.setRawText(result);
                    setError(resp, 2, 10,
                            "\u6d4b\u8bd5\u670d\u8bf7\u4f7f\u7528\u5185\u7f51\u8bbf\u95ee");
                } else if (!TextUtils.isEmpty(contentType) && contentType.contains("html")) {
                    resp.setRawText(result);
                    if (!TextUtils.isEmpty(result) && result.contains("Uncaught Error:")) {
                        setError(resp, 2, 10005,
                                "\u670d\u52a1\u5668\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d");
                    } else {
                        setError(resp, 2, 10030,
                                "\u5f53\u524d\u7f51\u7edc\u9700\u8981\u9a8c\u8bc1\u624d\u80fd\u4f7f\u7528");
                    }
                } else {
                    // Only a body that passed both checks above is parsed, and only then are
                    // Set-Cookie headers merged; the status is whatever parse sets.
                    resp.parse(aUrl, result, returnNotCode);
                    Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                    List<String> cookies = headerFields.get("Set-Cookie");
                    if (cookies != null && cookies.size() > 0) {
                        saveCookies(cookies);
                    }
                }
            } else {
                // Any status other than 200, 301 and 302 gives code 11 with the status in rawText,
                // e.g. http responseCode:500.
                resp.setRawText("http responseCode:" + code);
                setError(resp, 2, 11,
                        "\u63a5\u53e3\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
        } catch (IOException e) {
            e.printStackTrace();
            setError(resp, 2, 10, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        } catch (Exception e) {
            e.printStackTrace();
            resp.setRawText(e.getMessage());
            setError(resp, 2, 13, "\u672a\u77e5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        } finally {
            // 释放协议栈的InputStream和OutputStream两个流所拥有的系统资源及其它资源
            IoUtil.close(out);
            IoUtil.close(in);
            IoUtil.close(baos);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return resp;
    }

    private void setError(ApiResponse resp, int status, int code, String message) {
        resp.setCode(code);
        resp.setStatus(status);
        resp.setMessage(message);
    }

    /**
     * Synchronized on the class, as the cookie fields are static and shared by every request.
     */
    private static synchronized void saveCookies(List<String> newCookies) {
        Logger.warn("TJRequest", "last cookies:" + (TextUtils.isEmpty(sessionCookie) ? "" : "***"));
        for (String cookie : newCookies) {
            Logger.info("cookie", cookie.split("=")[0]);
        }
        // With no current session, the list is rebuilt from this response alone, keeping the part
        // before the first semicolon and skipping duplicates; e.g. sid=1; Path=/ becomes sid=1.
        if (TextUtils.isEmpty(sessionCookie)) {
            cookieList = new ArrayList<String>();
            for (String cookie : newCookies) {
                String myCookie = cookie.split(";")[0];
                if (!cookieList.contains(myCookie)) {
                    cookieList.add(myCookie);
                }
            }
        } else {
            for (String cookie : newCookies) {
                String myCookie = cookie.split(";")[0];
                if (!cookieList.contains(myCookie)) {
                    // A cookie replaces the stored entry of the same name: "sid=2" replaces
                    // "sid=1", while "id=2" leaves it.
                    String key = myCookie.split("=")[0];
                    for (String c : cookieList) {
                        if (c.split("=")[0].equals(key)) {
                            cookieList.remove(c);
                            break;
                        }
                    }
                    // A replaced cookie moves to the end of the list, so the header order follows
                    // the last update.
                    cookieList.add(myCookie);
                }
            }
        }
        // Rejoins with ; and no space: [sid=2, lang=en] gives sid=2;lang=en, the same form the
        // loader in fetch splits on.
        sessionCookie = "";
        for (String cookie : cookieList) {
            if (TextUtils.isEmpty(sessionCookie)) {
                sessionCookie = cookie;
            } else {
                sessionCookie += ";" + cookie;
            }
        }
        Logger.warn("TJRequest", "now cookies:" + (TextUtils.isEmpty(sessionCookie) ? "" : "***"));
        PreferenceStore.getInstance().putString("http_session", sessionCookie);
    }
}
