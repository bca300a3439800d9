/*
 * Collects device, screen and app details into a JSON string and hands it to a DeviceInfoCallback,
 * optionally Base64-encoding and then StringCodec-encoding it. collect is the entry point. On
 * Android 10 and later it fetches the OAID asynchronously, stores the result in fields and then
 * calls buildDeviceInfo. Below that level it checks or requests READ_PHONE_STATE and calls
 * buildDeviceInfo with a status code. That code (1, -8, -9, -10 or a negated OAID error) ends up
 * both in the JSON's id_state and in the callback's status.
 */
package com.dorsalio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import app.util.AppInfoProvider;
import app.network.StringCodec;
import c.b.a.permission.PermissionCallback;
import c.b.a.permission.PermissionHelper;
import app.util.DeviceUtils;
import app.util.Logger;
import app.util.PreferenceStore;

import com.fc.tjlib.base.AppContext;
import com.dorsalio.app.config.GlobalState;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCollector {
    private Activity activity;
    private DeviceInfoCallback callback;
    /**
     * These OAID fields are written only by the collect callbacks and read by buildDeviceInfo on
     * Android 10 and later. A direct buildDeviceInfo call sees whatever the last collect left, or
     * the field defaults if none ran.
     */
    private String oaid;
    private int oaidSupported;
    private int oaidStatus;
    /**
     * Set by collect and checked at the end of buildDeviceInfo to decide whether the JSON text is
     * encoded.
     */
    private boolean encrypted;

    public DeviceInfoCollector(Activity activity, DeviceInfoCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void collect(boolean encrypted) {
        this.encrypted = encrypted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The fetcher type comes from the preference key oaidGetSdkType and is 1 when the key
            // is unset.
            int sdkType = PreferenceStore.getInstance().getInt("oaidGetSdkType", 1);
            OaidFetcher oaidFetcher = new OaidFetcher(AppContext.get(), sdkType);
            oaidFetcher.getOaid(new OaidFetcher.OaidCallback() {
                @Override
                public void onSuccess(String oaid, String vaid, String aaid) {
                    DeviceInfoCollector.this.oaid = oaid;
                    DeviceInfoCollector.this.oaidSupported = 1;
                    oaidStatus = 1;
                    buildDeviceInfo(oaidStatus);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    DeviceInfoCollector.this.oaid = "";
                    DeviceInfoCollector.this.oaidSupported = 0;
                    // The error code is negated and also passed as the status, so errorCode 3
                    // gives oaidStatus -3 and id_state -3.
                    oaidStatus = -errorCode;
                    buildDeviceInfo(oaidStatus);
                }
            });
        } else {
            if (PermissionHelper.hasPermission(activity.getApplication(), Manifest.permission.READ_PHONE_STATE)) {
                buildDeviceInfo(1);
            } else {
                PermissionHelper.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            buildDeviceInfo(1);
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean isPermanentlyDenied) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // If a rationale may still be shown, the user can be asked again
                                // and -8 is reported. Otherwise, as after a "don't ask again"
                                // denial, -9 is reported.
                                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                    buildDeviceInfo(-8);
                                } else {
                                    buildDeviceInfo(-9);
                                }
                            }
                        }
                    });
            }
        }
    }

    public void buildDeviceInfo(int idState) {
        JSONObject json = new JSONObject();
        try {
            json.put("model", DeviceUtils.getModel());
            json.put("platform", AppContext.get().getPackageName());
            json.put("sys_ver", DeviceUtils.getOsVersion());
            json.put("sys_ver_int", String.valueOf(Build.VERSION.SDK_INT));
            json.put("android_id", DeviceUtils.getAndroidId());
            int[] screenMetrics = DeviceUtils.getScreenResolution(activity);
            GlobalState.screenWidth = screenMetrics[0];
            GlobalState.screenHeight = screenMetrics[1];
            // Height is written first, so width 1080 and height 2340 give "2340x1080". The same
            // values also overwrite the shared GlobalState dimensions.
            json.put("screen_resolution", GlobalState.screenHeight + "x" + GlobalState.screenWidth);
            // With a zero width the diagonal is taken from the activity alone instead of being
            // computed from the returned metrics.
            if (GlobalState.screenWidth == 0) {
                json.put("screen_size", DeviceUtils.getScreenDiagonal(activity));
            } else {
                json.put("screen_size", DeviceUtils.getDiagonalInches(activity, screenMetrics[0], screenMetrics[1]));
            }
            json.put("versionName_code", AppInfoProvider.getPackageInfo(activity.getApplication().getPackageName()).versionCode);
            json.put("versionName", AppInfoProvider.getPackageInfo(activity.getApplication().getPackageName()).versionName);
            json.put("manufacturer", DeviceUtils.getManufacturer());
            // On Android 10 and later only OAID data is added and idState is not inspected here.
            // Hardware identifiers are read only below that level and only when idState is 1, i.e.
            // after the phone-state permission was confirmed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!TextUtils.isEmpty(oaid) && oaid.contains("|||")) {
                    // The -1 limit keeps trailing empty strings, so after the contains check index
                    // 1 always exists: "abc|||" gives oaid "abc" and oaidHonor "".
                    String[] oaidParts = oaid.split("\\|\\|\\|", -1);
                    json.put("oaid", oaidParts[0]);
                    json.put("oaidHonor", oaidParts[1]);
                } else {
                    json.put("oaid", oaid);
                }
                json.put("oaidSupport", String.valueOf(oaidSupported));
                json.put("oaidStatus", String.valueOf(oaidStatus));
            } else if (idState == 1) {
                String deviceId = DeviceUtils.getDeviceId();
                String imei1 = DeviceUtils.getImeiForSlot(AppContext.get(), 0);
                String imei2 = DeviceUtils.getImeiForSlot(AppContext.get(), 1);
                json.put("deviceId", deviceId);
                json.put("getIMEI", DeviceUtils.getImei());
                json.put("imei", deviceId);
                json.put("imei1", imei1);
                json.put("imei2", imei2);
                // When all three identifiers are empty the status drops from 1 to -10, and that
                // value goes to both id_state and the callback.
                if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(imei1) && TextUtils.isEmpty(imei2)) {
                    idState = -10;
                }
                json.put("imsi", DeviceUtils.getSubscriberId());
                json.put("serialNumber", DeviceUtils.getSerial());
            }
            json.put("id_state", idState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The log line carries the plain JSON, before any encoding.
        Logger.debug("tag", "device info:" + json.toString());
        String result = json.toString();
        if (encrypted) {
            // Flag 2 is Base64.NO_WRAP, so the Base64 text has no line breaks before
            // StringCodec.encode processes it.
            byte[] encoded = Base64.encode(result.getBytes(), 2);
            result = StringCodec.encode(new String(encoded, StandardCharsets.UTF_8));
        }
        // Without a callback the built string is discarded.
        if (callback != null) {
            callback.onDeviceInfo(idState, result);
        }
    }

    public interface DeviceInfoCallback {
        void onDeviceInfo(int status, String deviceInfo);
    }
}
