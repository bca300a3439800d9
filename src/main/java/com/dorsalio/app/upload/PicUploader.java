/*
 * Sends one multipart POST and turns the reply into a single UploadCallbackRunnable posted to
 * handler. The params map becomes JSON, is encoded by StringCodec and sent as part "param", and
 * each non-blank path is attached as a file part. A reply with flag 1 yields its decoded body as a
 * JSONObject payload. Other flags and unparsable replies yield code 1 with the raw text, and
 * transport or other errors yield code 2 with "0".
 */
package com.dorsalio.app.upload;

import android.os.Handler;
import android.text.TextUtils;

import app.util.Logger;
import app.util.PreferenceStore;

import app.network.StringCodec;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 以 multipart 方式上传编码后的参数和若干文件，结果通过 handler 回调
*/
public class PicUploader implements Runnable {
	private Map<String, Object> params;
	private List<String> filePaths;
	private String url;
	private Handler handler;
	private UploadListener listener;
	private int id;
	private int position;

	public PicUploader(Map<String, Object> params, List<String> filePaths, String url, int id, int position,UploadListener listener, Handler handler) {
		this.params = params;
		this.filePaths = filePaths;
		this.url = url;

		this.id = id;
		this.position = position;
		this.listener = listener;
		this.handler = handler;
	}

	/**
	 * Each run builds its own client and connection manager, so pool limits apply only within one
	 * upload; the lock covers this runnable alone.
	 */
	private synchronized HttpClient createClient() {

		HttpParams httpParams = new BasicHttpParams();

		//设置请求在连接管理器中等待的时间，这个有从连接池中获取连接的时候发挥作用，也就是在HttpPool中获取空闲的连接的时以设置的时间为准.
		long timeoutConnection = 1000L;
		// Milliseconds to wait for a free pooled connection.
		ConnManagerParams.setTimeout(httpParams, timeoutConnection);

		//设置建立网络连接的超时时间,我们说请求网络，首先就得有个连接，如果连接建立超过了指定时间，我们就认为这次请求失败了.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);

		//也就是连接建立后，我们进行数据传输的等待时间是否应该设置
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(10));
		ConnManagerParams.setMaxTotalConnections(httpParams, 30);

		// Headers go first, and the body follows after the server's 100 Continue or a timeout.
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpProtocolParams.setVersion(httpParams,
				HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		// Redirects are not followed, so a 3xx reply body goes straight to the JSON parse below.
		HttpClientParams.setRedirecting(httpParams, false);

		HttpProtocolParams
				.setUserAgent(
						httpParams,
						"Mozilla/5.0 (Linux; Android 8.1.0; Redmi Note 5 Build/OPM1.171019.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/66.0.3359.126 MQQBrowser/6.2 TBS/044611 Mobile Safari/537.36");

		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		// Only http on 80 and https on 443 are registered; a URL with any other scheme fails and
		// ends in the general catch with code 2.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams,schemeRegistry);
		return new DefaultHttpClient(cm, httpParams);
	}

	@Override
	public void run() {
		HttpClient httpclient =null;

		String resultStr = "";
		try {
			 httpclient = createClient();

			// These override createClient's values: the socket timeout rises from 10000 to 15000
			// ms, and the connection timeout stays at 5000 ms.
			httpclient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			httpclient.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 15000);
			httpclient.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);

			HttpPost httppost = new HttpPost(url);
			// The stored session string is sent unchanged as the Cookie header; an empty one sends
			// none.
			String cookie = PreferenceStore.getInstance().getString("http_session","");
			if (!TextUtils.isEmpty(cookie)) {

				httppost.setHeader("Cookie", cookie);

			}
			MultipartEntity reqEntity = new MultipartEntity();
			JSONObject paramsJson = new JSONObject(params);
			String paramText = paramsJson.toString();
			Logger.debug("tag","up pic updata=="+paramText);
			paramText = StringCodec.encode(paramText);
			StringBody paramBody = new StringBody(paramText);

			reqEntity.addPart("param", paramBody);

			for (int i = 0; i < filePaths.size(); i++) {
				// Blank paths are skipped, but numbering follows the list index, e.g. ["a", "",
				// "c"] sends userfile1 and userfile3.
				if (!filePaths.get(i).equals("")) {
					File file = new File(filePaths.get(i));
					FileBody fb = new FileBody(file);
					reqEntity.addPart("userfile" + (i + 1), fb);
				}
			}

			httppost.setEntity(reqEntity);

			System.out.println("executing request "
					+ httppost.getRequestLine());
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			System.out.println(response.getStatusLine());

			resultStr=EntityUtils
					.toString(resEntity, HTTP.UTF_8);

			Logger.info("PicUpLoadRunable", "result Str=" + resultStr);

			JSONObject resultObj = new JSONObject(resultStr);

			int flag = resultObj.getInt("flag");

			// Any flag other than 1 passes the whole response text with code 1.
			if (flag != 1) {

				handler.post(new UploadCallbackRunnable(id,position,listener,1,resultStr));
			} else {

				String bodyStr = resultObj.getString("body");

				// An empty body skips decoding; new JSONObject("") then throws, and the
				// JSONException catch reports code 1 with resultStr.
				if (!TextUtils.isEmpty(bodyStr)) {

					bodyStr = StringCodec.decode(bodyStr);
					Logger.info("PicUpLoadRunable", "body Str=" + bodyStr);
				}
				JSONObject body=new JSONObject(bodyStr);
				handler.post(new UploadCallbackRunnable(id,position,listener,body));

			}

			// Reached only when no exception occurs; releases the response stream.
			if (resEntity != null) {
				resEntity.consumeContent();
			}

		} catch (IOException e) {

			// Network failures and timeouts report code 2 with the text "0".
			handler.post(new UploadCallbackRunnable(id,position,listener,2,"0"));

		} catch (JSONException e) {

			// resultStr already holds the raw reply here, since parsing starts only after it is
			// read.
			handler.post(new UploadCallbackRunnable(id,position,listener,1,resultStr));

		}catch(Exception e){
			handler.post(new UploadCallbackRunnable(id,position,listener,2,"0"));
		}
		// Shuts down this run's own connection manager, closing its connections after every
		// outcome.
		httpclient.getConnectionManager().shutdown();
	}
}
