package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dorsalio.app.ui.helper.AppLauncher;
import com.fc.tjlib.base.AppContext;

/**
 * Installed apps, looked up with the application context.
 */
public class AppInfoProvider {

    public static class AppInfo {
        public String appName = "";
        public String packageName = "";
        public String versionName = "";
        public int versionCode;
    }

    public static boolean isAppInstalled(String pkg) {
        return AppLauncher.isAppInstalled(AppContext.getContext(), pkg);
    }

    /**
     * Asks the system to remove the app.
     */
    public static void uninstall(Activity activity, String pkg) {
        // Returns at once; the user confirms or cancels in the system dialog.
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)));
    }

    /**
     * The package's info, or null when it isn't installed.
     */
    public static PackageInfo getPackageInfo(String pkg) {
        try {
            return AppContext.getContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Also reached when the package exists but is not visible to this app.
            return null;
        }
    }

    /**
     * Name and version of an installed app; empty values when it isn't installed.
     */
    @SuppressWarnings("deprecation")
    public static AppInfo getAppInfo(String pkg) {
        AppInfo info = new AppInfo();
        info.packageName = pkg;
        PackageInfo packageInfo = getPackageInfo(pkg);
        if (packageInfo != null) {
            PackageManager pm = AppContext.getContext().getPackageManager();
            info.appName = String.valueOf(packageInfo.applicationInfo.loadLabel(pm));
            // versionName may be null, which replaces the "" default with null.
            info.versionName = packageInfo.versionName;
            // versionCode holds only the low 32 bits of the long version code.
            info.versionCode = packageInfo.versionCode;
        }
        return info;
    }
}
