package com.dorsalio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest extends StandInCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theUpdateOfferedAtLoginDownloadsAndOpensTheInstaller() throws Exception {
        // Version 2 is offered. The other test relies on the default being the app's own version,
        // which gets no offer.
        server.data.getJSONObject("update").put("versionCode", 2);
        AppHost.startHome();
        // The protocol dialog shows first, and the update dialog follows later as a different
        // dialog.
        Dialog protocol = AppHost.dialog();
        AppHost.settle(3000);
        Dialog update = AppHost.dialog();
        assertNotEquals(protocol, update);
        // Without closeRL the user has no way to close the offer.
        assertEquals(View.GONE, update.findViewById(R.id.closeRL).getVisibility());
        TextView button = update.findViewById(R.id.dialog_btn);
        // The button shows "立即安装" only once the package has been downloaded.
        Await.until(() -> "立即安装".equals(button.getText().toString()));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        button.performClick();
        AppHost.settle(50);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The offer stays open after the installer is started.
        assertTrue(update.isShowing());
        Await.until(() -> server.tasks.updateCounts.size() == 2);
        // Two reports are sent, with Status 1 and then Status 2.
        assertEquals("1", server.tasks.updateCounts.get(0).getString("Status"));
        assertEquals("2", server.tasks.updateCounts.get(1).getString("Status"));
        assertEquals("0", server.tasks.updateCounts.get(1).getString("Type"));
    }

    @Test
    public void noOfferForTheSameVersionButThePageCanForceOne() throws Exception {
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        Dialog protocol = AppHost.dialog();
        // The wait is longer than the 3000 ms after which the first test sees its offer, so the
        // unchanged dialog proves that no offer came.
        AppHost.settle(3500);
        assertEquals(protocol, AppHost.dialog());
        AppHost.call(page, "onVersionUpdate", "{\"data\":{\"updateContent\":\"必须升级\",\"versionName\":\"2.0\",\"apkSize\":\"39KB\","
                + "\"apkUrl\":\"" + server.fileUrl("app.apk") + "\",\"updateType\":0,\"delayTime\":0}}");
        AppHost.settle(50);
        Dialog update = AppHost.dialog();
        assertTrue(update.isShowing());
        assertEquals("必须升级", ((TextView) update.findViewById(R.id.dialog_content)).getText().toString());
        // The update the page asks for also has no close button.
        assertEquals(View.GONE, update.findViewById(R.id.closeRL).getVisibility());
    }
}
