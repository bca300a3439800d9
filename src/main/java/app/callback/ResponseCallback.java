package app.callback;

import app.network.ApiResponse;
import app.network.HttpRequest;

import org.json.JSONObject;

/**
 * One path for a parsed JSON success and one for failure.
 */
public interface ResponseCallback {

    /**
     * Delivers the parsed web service response.
     */
    void onSuccess(JSONObject obj);

    /**
     * Gets both the failed response and the request that produced it.
     */
    void onFailure(ApiResponse response, HttpRequest request);

}
