/*
 * Static helpers that read device facts from Android system services and Build: free storage,
 * screen size and resolution, phone identifiers, the Android ID and battery level. The phone-state
 * identifiers first check READ_PHONE_STATE through PermissionUtils and return an empty string
 * without it. Several methods use the application context from AppContext rather than a passed
 * context. Hidden or newer telephony and display methods are reached by reflection on older API
 * levels. getDeviceUniqueId hands off to DeviceId, which keeps one UUID in PreferenceStore under
 * "device_id" and hashes it.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fc.tjlib.base.AppContext;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess", "deprecation"})
public class DeviceUtils {

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static long getAvailableStorageBytes(String filePath) {
        File rootDir = new File(filePath);
        StatFs stat = new StatFs(rootDir.getPath());
        long blockSize;
        long availableBlocks;
        // The long getters exist from API 18; older releases only have the int getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        // Free bytes are free blocks times block size, multiplied as longs, so 1,000,000 blocks of
        // 4096 bytes gives 4,096,000,000 without int overflow.
        return availableBlocks * blockSize;
    }

    public static String getScreenDiagonal(Context context) {
        if (context == null)
            return "";
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Pixels over dots per inch gives inches per side, and the diagonal follows by Pythagoras:
        // 1080 px at 400 dpi is 2.7 in, 1920 px at 400 dpi is 4.8 in, and sqrt(7.29 + 23.04)
        // formats as "5.51".
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        // The default locale decides the decimal separator, so some locales give "5,51".
        return String.format(Locale.getDefault(), "%.2f", screenInches);
    }

    /**
     * @return hash of the persisted device UUID
     */
    public static String getDeviceUniqueId() {
        // Each call builds a new DeviceId, but the UUID comes back from preferences after the
        // first run, so the hash stays the same until that preference is cleared.
        DeviceId deviceId = new DeviceId(AppContext.getContext());
        return deviceId.getHashedId();
    }

    /**
     * 国际移动设备身份码
     *
     * @return empty string if failed to get IMEI
     */
    public static String getImei() {
        String imei = "";
        try {
            if (!PermissionUtils.hasPermission(AppContext.getContext(), Manifest.permission.READ_PHONE_STATE)) {
                return imei;
            }
            TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // From Android 8.0, getImei() is public; it is tried first, then slot 0, then slot 1
            // only when the phone reports more than one slot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Android8.0 兼容处理，处理双卡
                imei = telephonyManager.getImei();
                if (TextUtils.isEmpty(imei)) {
                    imei = telephonyManager.getImei(0);
                    if (TextUtils.isEmpty(imei) && telephonyManager.getPhoneCount() > 1) {
                        imei = telephonyManager.getImei(1);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop to Nougat, getImei is looked up by reflection, and the per-slot
                // reads go through getImeiForSlot.
                Method method = telephonyManager.getClass().getMethod("getImei");
                imei = (String) method.invoke(telephonyManager);
                if (TextUtils.isEmpty(imei)) {
                    imei = getImeiForSlot(AppContext.getContext(), 0);
                    if (TextUtils.isEmpty(imei)) {
                        int phoneCount;
                        // getPhoneCount is public from Marshmallow; on Lollipop it is also reached
                        // by reflection.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            phoneCount = telephonyManager.getPhoneCount();
                        } else {
                            Method getPhoneCount = telephonyManager.getClass().getMethod("getPhoneCount");
                            phoneCount = (int) getPhoneCount.invoke(telephonyManager);
                        }
                        if (phoneCount > 1) {
                            imei = getImeiForSlot(AppContext.getContext(), 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing hidden method or a refused telephony call, gives an
            // empty string rather than a partial value.
            return "";
        }
        // Below Lollipop no branch runs, so the result stays empty.
        return imei;
    }

    /**
     * 获取国际移动用户识别码
     *
     * @return empty string without the phone state permission
     */
    public static String getSubscriberId() {
        if (!PermissionUtils.hasPermission(AppContext.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * @return Build.MODEL
     */
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isSdCardMounted() {
        // Only a read-write mount counts, because MEDIA_MOUNTED_READ_ONLY is a different state
        // string.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @SuppressLint("NewApi")
    public static int[] getScreenResolution(Context context) {
        int widthPixels = 0;
        int heightPixels = 0;
        // With no context, the result is {0, 0}.
        if (context == null) {
            return new int[]{widthPixels, heightPixels};
        }
        int realWidth = 0, realHeight = 0;
        int sdkInt = Build.VERSION.SDK_INT;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        //新的方式(API Level 1)
        display.getMetrics(dm);
        heightPixels = dm.heightPixels;
        widthPixels = dm.widthPixels;
        // On API 14 to 16, only the height is replaced by the raw display height; the width stays
        // the one from getMetrics. If reflection fails, the metrics height is kept.
        if (sdkInt >= 14 && sdkInt < 17) {
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                realHeight = (Integer) getRawHeight.invoke(display);
                heightPixels = realHeight;
            } catch (Exception e) {
                heightPixels = dm.heightPixels;
            }
        } else if (sdkInt >= 17) {
            //新的方式(API Level 17)
            display.getRealMetrics(dm);
            // getRealMetrics refills dm with the full display size, so both sides are overwritten
            // from API 17.
            realHeight = dm.heightPixels;
            realWidth = dm.widthPixels;
            heightPixels = realHeight;
            widthPixels = realWidth;
        }
        // The array holds the width first, then the height.
        return new int[]{widthPixels, heightPixels};
    }

    /**
     * @return empty string without the phone state permission
     */
    public static String getDeviceId() {
        if (!PermissionUtils.hasPermission(AppContext.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    //Android Device Screen Diagonal length
    public static String getDiagonalInches(Context context, int realWidth, int realHeight) {
        if (context == null)
            return "";
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // This uses the same diagonal formula as getScreenDiagonal, but with pixel sizes the
        // caller supplies, for example the output of getScreenResolution, and with the dpi read
        // from the default display.
        double x = Math.pow(realWidth / dm.xdpi, 2);
        double y = Math.pow(realHeight / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return String.format(Locale.getDefault(), "%.2f", screenInches);
    }

    public static String getImeiForSlot(Context context, int slot) {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imeiMethodName = "getImei";
            // The slot-taking getImei(int) is looked up by reflection. A missing method or any
            // failure inside it gives an empty string.
            Method getIMeiMethod = mTelephonyManager.getClass().getMethod(imeiMethodName, int.class);
            return (String) getIMeiMethod.invoke(mTelephonyManager, slot);
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * @return the Android ID, or an empty string without an application context
     */
    public static String getAndroidId() {
        if (AppContext.getContext() != null) {
            return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return "";
    }

    public static int getBatteryLevel(Context context) {
        // From Lollipop the value is the capacity property, a percentage; below Lollipop the
        // preset value is returned unchanged.
        int batteryLevel = 66;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return batteryLevel;
    }
}
