/*
 * Posts and removes one status notification for the app being tried. showNotification builds an
 * Intent that reopens the current activity, wraps it in a broadcast to NotificationReceiver and
 * posts it through a reused builder, skipping repeats of the same title. cancelNotification
 * removes whatever notificationId was last posted. Nothing is shown until setEnabled(true), and
 * the singleton and its fields are used without locking.
 */
package com.dorsalio.app.dotask;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util.Logger;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.one.R;

public class TaskNotifier {
    private static TaskNotifier instance;
    /**
     * False by default, so showNotification does nothing until setEnabled(true).
     */
    private boolean enabled;

    private NotificationManager notificationManager;
    /**
     * Together with lastTitle, marks a posted notification so that an unchanged title is not
     * reposted; cancelNotification resets it.
     */
    private boolean shown;
    /**
     * Created on the first post and reused, so the title, icons and visibility are set only once.
     */
    private NotificationCompat.Builder builder;
    private int notificationId;
    private String lastTitle = "";
    private boolean ongoing;

    public TaskNotifier() {
        notificationManager = (NotificationManager) ZhuanApplication.getInstance().getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

    }

    public static TaskNotifier getInstance() {
        if (instance == null) {
            instance = new TaskNotifier();
        }
        return instance;
    }

    /**
     * The version-specific APIs used here are guarded by SDK_INT checks.
     */
    @SuppressLint("NewApi")
    public void showNotification(String appId, String title) {
        if (!enabled) {
            return;
        }
        // currentActivity supplies both the context and the class to reopen, so nothing is posted
        // without one.
        if (TextUtils.isEmpty(title) || BaseActivity.currentActivity == null) {
            return;
        }
        // Names longer than five characters are cut, e.g. "ABCDEFG" becomes "ABCDE...". The repeat
        // test compares the cut title, so names sharing their first five characters count as the
        // same.
        if (title.length() > 5) {
            title = title.substring(0, 5) + "...";
        }
        if (shown && title.equals(lastTitle)) {
            return;
        }
        // The id, which is also the channel id, comes from appId's hashCode. It is set only when a
        // notification is posted, so cancelNotification targets the one that is shown.
        notificationId = appId.hashCode();
        lastTitle = title;
        String titleFormat = "正在试玩【" + lastTitle + "】赚钱";
        Bitmap icon = BitmapFactory.decodeResource(ZhuanApplication.getInstance().getApplicationContext().getResources(), R.drawable.ic_launcher);

        Intent realIntent = new Intent(Intent.ACTION_MAIN);
        realIntent.putExtra("appId", appId);
        realIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The notification reopens the activity class that is current at posting time, tagged with
        // appId.
        realIntent.setClass(BaseActivity.currentActivity, BaseActivity.currentActivity.getClass());
        realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);



        Intent startIntent = new Intent(BaseActivity.currentActivity, NotificationReceiver.class);   //构建意图
        startIntent.putExtra("realIntent", realIntent);    //传入真正需要启动的Activity的intent
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each post replaces
        // its extras and any earlier notification opens the latest realIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(BaseActivity.currentActivity,
                0,
                startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (builder == null) {
            // 使用 NotificationCompat.Builder
            builder = new NotificationCompat.Builder(ZhuanApplication.getInstance().getApplicationContext())
                    .setContentTitle("OK赚运行中")
                    .setContentText(titleFormat)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(icon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.status_icon);

        } else {
            // Later posts change only the text and the tap action.
            builder.setContentText(titleFormat);
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Each notificationId gets its own high-importance channel with no sound; creating a
            // channel whose id already exists does not add a second one.
            NotificationChannel channel = new NotificationChannel(notificationId + "", "应用通知", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(notificationId + "");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notification = builder.build();

        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean, the builder's deprecated getNotification() produces the
            // notification.
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        if (ongoing) {
            // With both flags set, the user cannot swipe the notification away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        // FLAG_NO_CLEAR is always set, so clearing all notifications leaves this one in place.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notification);

        shown = true;
        Logger.info("tag", "show notification");
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    /**
     * Both branches remove it the same way. On API 26 and later this deletes the channel named
     * after notificationId, which also removes its notifications; older versions cancel that id.
     * Before any post, notificationId is 0.
     */
    public void cancelNotification() {
        if (!enabled) {
            if (notificationManager != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(notificationId + "") ;
                }
                else {
                    notificationManager.cancel(notificationId);
                }

            }
            shown = false;
            return;
        }
        if (notificationManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel(notificationId + "");

            }
            else {
                notificationManager.cancel(notificationId);
            }


        }
        // Resetting shown lets the next showNotification rebuild even when the title is unchanged.
        if (shown) {
            shown = false;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
