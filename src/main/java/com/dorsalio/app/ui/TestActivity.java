/*
 * Launch entry screen. When it is the root of its task, it opens the home activity with a zoom-in
 * transition and closes; otherwise it closes at once and leaves the existing task's screens as
 * they are.
 */
package com.dorsalio.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.home.MainActivityNew;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("TestActivity", "onCreate:" + System.currentTimeMillis());
        if (!isTaskRoot()) {
            finish();
            return;
        }

        startMainActivity();
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivityNew.class));

        overridePendingTransition(R.anim.activity_zoom_in, 0);
        finish();
    }

}
