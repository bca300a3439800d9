package com.dorsalio.app.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.StandInCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest extends StandInCase {

    @Test
    public void registrationSetsTheTagsTheServerGivesTheTokenAndStatsAreReported() throws Exception {
        // Registration runs with this user id as the logged-in user.
        GlobalState.loginInfo = new tagLoginInfor();
        GlobalState.loginInfo.userId = "1001";
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences push = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);

        PushHelper.registerPush(context);
        // Registration and the tag request finish off the main thread, so the test waits for the
        // saved tags.
        Await.until(() -> push.contains("tags"));
        String token = push.getString("token", null);
        // The saved tags are exactly those the server holds for this device's token.
        assertEquals(server.pushTags.get(token), push.getStringSet("tags", null));

        PushHelper.reportPushStats(2, "{\"id\":5}");
        Await.until(() -> !server.pushStats.isEmpty());
        // Type 2 is reported as action "1", with the custom text passed through unchanged.
        assertEquals("1", server.pushStats.get(0).getString("action"));
        assertEquals("{\"id\":5}", server.pushStats.get(0).getString("custom"));
    }
}
