package com.dorsalio.app.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util.AppInfoProvider;
import app.util.DeviceUtils;
import c.b.a.message.MessageDispatcher;
import c.b.a.message.MessageListener;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.push.PushHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastManager;
import com.dorsalio.app.utils.AppUtils;

/**
 * The home screen's work around its page: pushes, the update check, leaving the app, and the messages the page sends
 * through the bridge.
 */
class HomeController implements MessageListener {

    private static final int LOW_BATTERY = 20;
    private final MainActivityNew activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String pendingPush;
    /** The login whose page is ready; each login's reply is a new object. */
    private tagLoginInfor readyFor;
    /** Home or recent apps pressed (a reason the login's HomeKey lists): message 22222 to the task screens. */
    private BroadcastReceiver homeKeyWatcher;

    HomeController(MainActivityNew activity) {
        this.activity = activity;
    }

    /** A push opened from outside: run on the page once it is ready. */
    void handleIntent(Intent intent) {
        String extra = intent == null ? null : intent.getStringExtra("pushExtra");
        // "emptyData" means there is no push, and it is skipped like an empty extra.
        if (!TextUtils.isEmpty(extra) && !"emptyData".equals(extra)) {
            PushHelper.reportPushStats(2, extra);
            if (readyFor != null) {
                activity.pushJump(extra);
            } else {
                // Only the latest push is kept until the page is ready; a later one replaces it.
                pendingPush = extra;
            }
        }
    }

    /** The update the login reply offers, after its delay; a forced one (type 0) can't be put off. */
    void checkAppUpdate() {
        // Needs a login reply in GlobalState.loginInfo; this is not checked here.
        final tagLoginInfor.tagUpdate update = GlobalState.loginInfo.updateInfo;
        if (update != null && !TextUtils.isEmpty(update.apkUrl)) {
            // updateType 1 becomes dialog mode 2 and any other type mode 1. delayTime is in
            // seconds, so 3 waits 3000 ms.
            handler.postDelayed(() -> activity.showUpdateDialog(update, update.updateType == 1 ? 2 : 1), update.delayTime * 1000);
        }
    }

    void showBatteryWarning() {
        int level = DeviceUtils.getBatteryLevel(activity);
        // Level is a percentage; 0 or below is taken as unknown and shows nothing.
        if (level > 0 && level <= LOW_BATTERY) {
            ToastManager.getInstance().show("电量不足" + LOW_BATTERY + "%，请及时充电", 1);
        }
    }

    /** The page finished loading; the first time for a login, the home is running. */
    void onLoginReady(boolean success, String url) {
        // Compared by identity: a reload under the same login returns here, while a new login's
        // reply (a new object) runs the set-up again.
        if (!success || readyFor == GlobalState.loginInfo) {
            return;
        }
        readyFor = GlobalState.loginInfo;
        GlobalState.homeRunning = true;
        MessageDispatcher.getInstance().addListener(this);
        // The receiver is registered once and kept across logins; only exitApp unregisters it.
        if (homeKeyWatcher == null) {
            homeKeyWatcher = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // HomeKey is read from the current login when the broadcast arrives, so a new
                    // login's list applies without registering again.
                    if (GlobalState.loginInfo.HomeKey != null && GlobalState.loginInfo.HomeKey.contains(intent.getStringExtra("reason"))) {
                        MessageDispatcher.getInstance().send(22222);
                    }
                }
            };
            activity.registerReceiver(homeKeyWatcher, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        PushHelper.registerPush(activity);
        // A push that arrived before the page was ready runs now, once.
        if (pendingPush != null) {
            activity.pushJump(pendingPush);
            pendingPush = null;
        }
    }

    @Override
    public void onMessage(int messageId, int arg1, int arg2, Object extras) {
        // Ids not listed here belong to other listeners of MessageDispatcher and are ignored.
        switch (messageId) {
            case 16: // a push opened while the home runs
                PushHelper.reportPushStats(2, String.valueOf(extras));
                activity.pushJump(String.valueOf(extras));
                break;
            case 19: // the page leaves the app
                exitApp();
                break;
            case 10: // the page restored an account: log in again
                activity.resetApp();
                break;
            case 33333: // the page added a download: the reminder service, with the app's name
                AppUtils.startFrontService(activity, 1, String.valueOf(extras));
                break;
            default:
                break;
        }
    }

    void confirmExit() {
        final DialogHelper dialog = new DialogHelper(activity);
        // The left button leaves the app; the right button only closes the dialog.
        dialog.showDialog(2, new DialogCallback() {
            @Override
            public void onLeftButtonClick() {
                dialog.dismiss();
                exitApp();
            }

            @Override
            public void onRightButtonClick() {
                dialog.dismiss();
            }
        });
        dialog.showExitConfirm(AppInfoProvider.getAppInfo(activity.getPackageName()).appName);
        dialog.show();
    }

    void exitApp() {
        // Undoes onLoginReady; with readyFor null, the next onLoginReady sets everything up again.
        MessageDispatcher.getInstance().removeListener(this);
        if (homeKeyWatcher != null) {
            activity.unregisterReceiver(homeKeyWatcher);
            homeKeyWatcher = null;
        }
        GlobalState.homeRunning = false;
        readyFor = null;
        activity.finishAllActivities();
        activity.finish();
    }
}
