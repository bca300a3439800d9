/*
 * Sends one form-encoded POST and turns the reply into an ApiResponse, handing the parsed body
 * JSON to a callback on the Handler's thread when the status is 1. The body is built once in the
 * constructor from the code and map. run() does the blocking network work on whatever thread
 * executes it. sendRequest follows 301/302 redirects by calling itself. It maps failures to status
 * 2 with codes 10, 11 or 13; ApiResponse supplies code 12. The cancelled flag is checked before
 * sending and before delivering a result.
 */
package app.network;

import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import app.util.IoUtil;
import app.util.Logger;
import app.callback.RequestTracker;
import app.callback.ResponseCallback;

/**
 * 请求任务
 */
public class RequestTask implements Runnable {

    private Handler handler;
    private String url;
    private int code;
    private String body;

    private ResponseCallback callback;

    /**
     * Read only in this class: before sending, before posting the callback, and in cleanup.
     */
    private boolean cancelled;

    RequestTask(String url, int code, Map<?, ?> jsonData, ResponseCallback callback, RequestTracker tracker, Handler handler) {
        this.handler = handler;
        this.url = url;
        this.code = code;
        this.callback = callback;
        // buildBody reads this.code, so the code assignment above has to come first or the body
        // would carry 0.
        this.body = buildBody(jsonData);
    }

    @Override
    public void run() {
        execute();
    }

    /**
     * Builds a form-style body "code=<code>&msg=<json>", where the JSON text is URL-encoded as a
     * form value. A null map is sent as "{}". If serialising fails, the body stays empty rather
     * than the constructor throwing.
     */
    private String buildBody(Map<?, ?> jsonData) {
        String body = "";
        try {
            if (jsonData == null) jsonData = new HashMap<>();
            String json = new JSONObject(jsonData).toString();
            Logger.d("TJRequestErr", "json str:" + json);
            body = "code=" + code + "&msg=" + URLEncoder.encode(json, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    private void execute() {
        final ApiResponse response = sendRequest(url);
        // Only a status-1 response reaches onSuccess; error statuses set by sendRequest end here
        // without a callback.
        if (cancelled) return;
        if (response.getStatus() == 1) {
            // Posting through the Handler moves onSuccess off the worker thread onto the Handler's
            // looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onSuccess(response.getJson());
                }
            });
        }
    }

    /**
     * 执行请求
     *
     * @param url 请求地址
     */
    private ApiResponse sendRequest(String url) {
        ApiResponse response = new ApiResponse();
        if (cancelled) return response;
        String api = url;
        String json = "";
        // json is just the prebuilt body, which is "" if buildBody failed to serialise the map.
        json += body;
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        ByteArrayOutputStream dataStream = null;
        try {
            //创建一个URL实例
            URL requestUrl = new URL(api);
            //通过URL的openConnection()方法创建new一个HttpURLConnection(URLConnection)实例
            connection = (HttpURLConnection) requestUrl.openConnection();
            //设置连接超时时间，单位毫秒
            connection.setConnectTimeout(10000);
            //设置从服务器读取数据超时
            connection.setReadTimeout(15000);
            //设置是否使用缓存
            connection.setUseCaches(false);
            //设置使用Post请求
            connection.setRequestMethod("POST");
            //设置是否从httpUrlConnection读入
            connection.setDoInput(true);
            //设置是否向httpUrlConnection输出
            connection.setDoOutput(true);
            // getBytes uses the platform default charset; the body is "code=", digits and
            // URLEncoder output, all ASCII, so the byte count still matches Content-Length.
            byte[] content = json.getBytes();
            //设置请求头的相关信息
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", "" + content.length);
            //输出流
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(content);
            // getResponseCode completes the request and blocks until the status line arrives or
            // the 15 s read timeout fires.
            int resultCode = connection.getResponseCode();
            Logger.d("TJRequestErr", "api:" + url + ", http resultCode==" + resultCode);
            String redirectUrl = "";//重定向的URL
            if (302 == resultCode || 301 == resultCode) {
                redirectUrl = connection.getHeaderField("Location");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    Logger.w("TJRequestErr", "redirectUrl==" + redirectUrl);
                    // The redirect target gets the same body. This connection is closed in finally
                    // only after the recursive call returns. An empty Location falls through, so
                    // the response carries no status from this method.
                    return sendRequest(redirectUrl);
                }
            } else if (resultCode == 200) {
                if (connection instanceof HttpsURLConnection) {
                    Logger.w("TJRequestErr", "this connection is https ");
                    applyDefaultTrust((HttpsURLConnection) connection);
                }
                // The stream is read only for 200, because getInputStream throws IOException for
                // error status codes.
                inputStream = connection.getInputStream();
                dataStream = new ByteArrayOutputStream();
                int len;
                byte[] buffer = new byte[1024];
                while ((len = inputStream.read(buffer)) != -1) {
                    dataStream.write(buffer, 0, len);
                }
                byte[] byteArray = dataStream.toByteArray();
                // Bytes are decoded as UTF-8 whatever Content-Type the server reports.
                String result = new String(byteArray, "UTF-8");
                Logger.d("TJRequestErr", "api:" + url + ", result:" + result);
                Logger.d("TJRequestErr", "api:" + url + ", http contentType==" + connection.getHeaderField("Content-Type"));
                // The message went out as plain JSON, so the reply's body is read as plain JSON too.
                response.parse(url, result, 1);
            } else {
                // For a non-200, non-redirect reply the raw text carries the HTTP code, for
                // example "http responseCode:500". Status 2 marks failure; 11 marks a server-side
                // HTTP error.
                response.setRawText("http responseCode:" + resultCode);
                applyError(response, 2, 11, "接口异常，请稍后重试");
            }
        } catch (IOException e) {
            // Covers connect/read timeouts, unreachable hosts and malformed URLs, since those
            // exceptions are all IOExceptions, giving code 10.
            e.printStackTrace();
            applyError(response, 2, 10, "网络异常，请稍后重试");
        } catch (Exception e) {
            // Other failures end here as code 13, for example a ClassCastException when the URL
            // scheme does not yield an HttpURLConnection.
            e.printStackTrace();
            applyError(response, 2, 13, "未知错误，请稍后重试");
        } finally {
            // A return in finally replaces whatever the try returned, so when cancelled even a
            // redirect's result is discarded in favour of this response.
            if (cancelled) {
                IoUtil.closeQuietly(outputStream);
                IoUtil.closeQuietly(inputStream);
                IoUtil.closeQuietly(dataStream);
                if (connection != null) {
                    try {
                        // For an error status or a connection that never connected this throws
                        // IOException; catching it lets disconnect still run.
                        connection.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    connection.disconnect();
                }
                return response;
            }
            IoUtil.closeQuietly(outputStream);
            IoUtil.closeQuietly(inputStream);
            IoUtil.closeQuietly(dataStream);
            if (connection != null) {
                try {
                    connection.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * 渲染错误
     *
     * @param response 返回结果
     * @param status   状态
     * @param code     错误码
     * @param message  错误信息
     */
    private void applyError(ApiResponse response, int status, int code, String message) {
        // Sets only code, status and message; raw text, if any, is set by the caller.
        response.setCode(code);
        response.setStatus(status);
        response.setMessage(message);
    }

    /**
     * 使用系统默认的证书校验
     *
     * @param connection httpsUrlConnection
     */
    private void applyDefaultTrust(HttpsURLConnection connection) {
        // init with null key and trust managers uses the platform defaults. The factory is
        // installed as the process-wide default for later HttpsURLConnections. Any failure is
        // printed and ignored.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
