package com.dorsalio.app.utils;

import android.Manifest;

import com.dorsalio.app.base.BaseActivity;

import java.util.List;

import c.b.a.permission.PermissionCallback;
import c.b.a.permission.PermissionHelper;

/**
 * Asks for the location permission a web page wants.
 */
public class GeoPermissionHelper {

    public interface GeoPermissionCallback {
        void onSuccess();

        /** -1: denied, may be asked again; -2: denied for good. */
        void onError(int code);
    }

    /**
     * Set per request and cleared after the first answer, so a callback hears at most once.
     */
    private GeoPermissionCallback pending;

    /**
     * Fine and coarse location are asked for together and answered as one.
     */
    public void requestPermission(final BaseActivity activity, String origin, GeoPermissionCallback callback) {
        pending = callback;
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (pending != null) {
                    pending.onSuccess();
                    pending = null;
                }
            }

            @Override
            public void onDenied(List<String> deniedPermissions, boolean hasFinallyDenied) {
                if (pending != null) {
                    // -2 means the user chose not to be asked again, so the page should not keep
                    // asking.
                    pending.onError(hasFinallyDenied ? -2 : -1);
                    pending = null;
                }
            }
        });
    }

    /** Called when the page is in front again; the system's permission dialog is all this shows, so nothing stays open. */
    public void dismiss() {
    }
}
