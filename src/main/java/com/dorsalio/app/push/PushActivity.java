/*
 * Handles a tapped push link by reading the extra query parameter from the launching URI. If the
 * home screen is already running, it hands a non-empty value to the in-process message dispatcher;
 * otherwise it starts the home activity with the value under pushExtra. Either way the activity
 * finishes at once and shows no screen of its own.
 */
package com.dorsalio.app.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.util.Logger;
import c.b.a.message.MessageDispatcher;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.ui.home.MainActivityNew;

public class PushActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Logger.log("tag", "PushActivity onCreate()");
        handlePushIntent();
    }

    private void handlePushIntent() {
        Uri data = getIntent().getData();
        // Stays empty when the intent has no URI; getQueryParameter gives null for a missing
        // parameter, and TextUtils.isEmpty below treats that as empty.
        String extra = "";
        if (data != null) {
            extra = data.getQueryParameter("extra");
        }
        Logger.log("PushActivity", "extra==" + extra);
        // While the home is running the message goes to the dispatcher instead of starting
        // the home screen, and an empty extra is dropped.
        if (GlobalState.homeRunning) {
            if (!TextUtils.isEmpty(extra)) {
                MessageDispatcher.getInstance().send(16, 0, 0, extra);
            }
        } else {
            Intent intent = new Intent(this, MainActivityNew.class);
            if (!TextUtils.isEmpty(extra)) {
                intent.putExtra("pushExtra", extra);
            }else {
                // The home screen is always given pushExtra, and emptyData marks a launch that
                // carried no payload.
                intent.putExtra("pushExtra", "emptyData");
            }
            Logger.log("tag", "PushActivity extra:" + extra);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
