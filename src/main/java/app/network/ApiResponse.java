/*
 * Turns one raw server reply into the inherited response fields: the raw text, status 1 or 2 from
 * "flag", an error code and message, the body JSON (parsed directly or after StringCodec.decode)
 * and the first popup entry. Any exception while parsing ends as status 2, code 12.
 */
package app.network;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

/**
 * 接口返回信息
 */
public class ApiResponse extends ResponseBase {

    /**
     * 格式化服务器返回数据
     *
     * @param url  请求的url
     * @param resp 当前返回的字符串
     * @param mode 为1时body按明文json解析，否则先解码
     */
    public void parse(String url, String resp, int mode) {
        setRawText(resp);
        try {
            JSONObject jsonObject = new JSONObject(resp);
            // A missing flag defaults to -1 and counts as failure; a failure reply without a
            // "message" object throws, so it ends in the catch as code 12.
            if (jsonObject.optInt("flag", -1) == 1) {
                setStatus(1);
            } else {
                setStatus(2);
                JSONObject messageJson = jsonObject.getJSONObject("message");
                setCode(messageJson.optInt("codeFlag"));
                setMessage(messageJson.optString("content"));
            }
            // getString throws when there is no "body" key, so such a reply lands in the catch as
            // code 12 even after status 1 was set above.
            String decodeBody = jsonObject.getString("body");
            if (!TextUtils.isEmpty(decodeBody)) {
                if (mode == 1) {
                    setJson(jsonObject.getJSONObject("body"));
                } else {
                    decodeBody = StringCodec.decode(decodeBody);
                    setJson(new JSONObject(decodeBody));
                }
            }
            JSONArray popupList = jsonObject.optJSONArray("popupList");
            if (popupList != null && popupList.length() > 0) {
                // Only the first popup object is kept; the rest of the array is ignored.
                setPopup(popupList.getJSONObject(0));
            }
            Logger.i("tag", "decode result:" + decodeBody);
        } catch (Exception e) {
            e.printStackTrace();
            setStatus(2);
            setCode(12);
            setMessage("数据解析错误，请稍后重试");
        }
    }
}
