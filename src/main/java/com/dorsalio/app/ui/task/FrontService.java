package com.dorsalio.app.ui.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dorsalio.app.one.R;

/**
 * Keeps the app in the foreground while the user does a task in another app; its notification brings the app back.
 */
public class FrontService extends Service {

    /**
     * A fixed id, so each start replaces the shown notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 22222;
    private static final String CHANNEL = "front_service";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String appName = intent == null ? null : intent.getStringExtra("appName");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does no harm, so this runs on every start;
            // low importance means no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent back = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE is required on newer Android; request code 0 with UPDATE_CURRENT reuses a
        // single PendingIntent.
        PendingIntent open = PendingIntent.getActivity(this, 0, back, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.drawable.status_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在试玩【" + (appName == null ? "" : appName) + "】，完成后返回继续任务")
                .setContentIntent(open)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
        // The system doesn't recreate the service after killing it; it runs again only when
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
