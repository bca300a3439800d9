/*
 * Turns a JSON object or string into an instance of the given class with Gson. Any failure,
 * including a null JSONObject, is printed and gives null.
 */
package app.util;

import com.google.gson.Gson;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class JsonUtil {

    public static <T> T fromJson(JSONObject json, Class<T> tClass) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json.toString(), tClass);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T fromJson(String data, Class<T> tClass) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(data, tClass);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
