/*
 * Unwraps the activity Intent carried by a notification's broadcast and starts it, but only when
 * it names a component inside this app's own package.
 */
package com.dorsalio.app.dotask;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

// 点击通知后启动其中携带的真实 Intent
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent realIntent = intent.getParcelableExtra("realIntent");
        if (realIntent == null) {
            return;
        }
        ComponentName component = realIntent.getComponent();
        // A null component would let the system pick the target, so only an explicit component in
        // this package is started.
        if (component == null || !context.getPackageName().equals(component.getPackageName())) {
            return;
        }
        realIntent.setSelector(null);
        // URI grant flags are cleared so starting the activity hands on no URI permissions.
        realIntent.setFlags(realIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        context.startActivity(realIntent);
    }
}
