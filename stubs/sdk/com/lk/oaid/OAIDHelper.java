/*
 * Stand-in for the OAID helper SDK (com.lk.oaid), which no registry serves: only the members the app calls. It answers as
 * on a device without OAID support: every query fails with STATE_DEVICE_NOSUPPORT, and it is no Honor device.
 */
package com.lk.oaid;

import android.content.Context;

public class OAIDHelper {

    public void getOaid(Context context, IGetter getter) {
        getter.onOAIDGetError(ErrorCode.STATE_DEVICE_NOSUPPORT, new Exception("device does not support OAID"));
    }

    public void getHonorOaid(Context context, IGetter getter) {
        getter.onOAIDGetError(ErrorCode.STATE_DEVICE_NOSUPPORT, new Exception("device does not support Honor OAID"));
    }

    public boolean isHonorSupport(Context context) {
        return false;
    }
}
