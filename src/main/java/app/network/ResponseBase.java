/*
 * Holds the outcome of one request as plain fields: status, which HttpRequest routes on, a numeric
 * code and message for errors, parsed JSON, a popup object, the raw response text and the body
 * that was sent. HttpRequest fills these through the setters.
 */
package app.network;

import org.json.JSONObject;

public abstract class ResponseBase {
    /**
     * HttpRequest treats 1 as success; its error paths set 2.
     */
    private int status;
    private JSONObject json;
    private JSONObject popup;
    private String rawText;
    private String body;
    /**
     * A value of 10 makes HttpRequest retry while retries remain.
     */
    private int code;
    private String message;

    public void setCode(int code) {
        this.code = code;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getRawText() {
        return rawText;
    }

    public String getBody() {
        return body;
    }

    public int getStatus() {
        return status;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setStatus(int s) {
        status = s;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getCode() {
        return code;
    }

    public void setJson(JSONObject jsonObj) {
        json = jsonObj;
    }

    public void setPopup(JSONObject popup) {
        this.popup = popup;
    }

    public JSONObject getPopup() {
        return popup;
    }
}
