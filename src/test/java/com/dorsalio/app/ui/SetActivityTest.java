package com.dorsalio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PreferenceStore;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;
import com.fc.tjlib.apploader.DownloadManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest extends StandInCase {

    private DWebView home;

    @Before
    public void startHome() throws Exception {
        home = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        // an APK and a part file from earlier downloads: 3 KB
        write(new File(DownloadManager.getDownloadDir(), "a.apk"), 2048);
        // A file in a subfolder counts too: 2048 + 1024 = 3072 bytes, shown as "3KB".
        write(new File(DownloadManager.getDownloadDir(), "cache/b.tmp"), 1024);
    }

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    /** What natGetAppSet answers the page. */
    private JSONObject settings() throws Exception {
        AppHost.call(home, "natGetAppSet", "{\"data\":{},\"_dscbstub\":\"cb9\"}");
        String script = AppHost.lastScript(home);
        // The answer's JSON runs from the first '{' up to the last ".data"; its "data" field is
        // itself a JSON string holding the settings.
        String data = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf(".data"))).getString("data");
        return new JSONObject(data);
    }

    @Test
    public void theSettingsScreenSwitchesClearsAndOpensItsPages() throws Exception {
        AppHost.call(home, "natJumpSet", "{\"data\":{\"pages\":[{\"url\":\"" + server.fileUrl("item.html")
                + "\",\"title\":\"常见问题\"}],\"statusBarColor\":\"#3366ff\"},\"_dscbstub\":\"cb1\"}");
        // Lets the screen the call asks for be started before it is taken.
        AppHost.settle(100);
        SetActivity set = (SetActivity) AppHost.startRequested();
        ViewGroup pages = set.findViewById(R.id.pageContainer);
        assertEquals("常见问题", ((TextView) pages.getChildAt(0).findViewById(R.id.pageTitle)).getText().toString());
        pages.getChildAt(0).performClick();
        Activity web = AppHost.startRequested();
        assertEquals(server.fileUrl("item.html"), AppHost.page(web.getWindow().getDecorView()).getUrl());
        web.onBackPressed();
        AppHost.back();

        // These two taps turn downTip and deleteApk off, as the settings read at the end show.
        set.findViewById(R.id.set_down_rl).performClick();
        set.findViewById(R.id.set_apk_rl).performClick();
        // turning auto download off asks first; "暂不关闭" keeps it, "确认关闭" turns it off at once
        set.findViewById(R.id.set_autodown_rl).performClick();
        AppHost.dialog().findViewById(R.id.dialog_btn_right).performClick();
        // The default true means a missing key counts as on.
        assertTrue(PreferenceStore.getInstance().getBoolean("wifiAutoDown", true));
        set.findViewById(R.id.set_autodown_rl).performClick();
        TextView confirm = AppHost.dialog().findViewById(R.id.dialog_btn_left);
        assertEquals("确认关闭", confirm.getText().toString());
        confirm.performClick();
        assertFalse(PreferenceStore.getInstance().getBoolean("wifiAutoDown", true));

        TextView cache = set.findViewById(R.id.cache);
        assertEquals("3KB", cache.getText().toString());
        // Tapping set_statement_rl clears the cached files: the size goes from "3KB" to "0B".
        set.findViewById(R.id.set_statement_rl).performClick();
        assertEquals("0B", cache.getText().toString());
        set.onBackPressed();
        assertTrue(set.isFinishing());
        // Read after the screen has closed, the settings still hold all four changes.
        assertEquals("{\"downTip\":0,\"autoDown\":0,\"deleteApk\":0,\"apkCache\":0}", settings().toString());
    }

    @Test
    public void thePageSetsAndReadsTheSettings() throws Exception {
        // Every switch starts on, and apkCache counts bytes: 2048 + 1024 = 3072.
        assertEquals("{\"downTip\":1,\"autoDown\":1,\"deleteApk\":1,\"apkCache\":3072}", settings().toString());
        // Types 1 to 4 are the four settings; set 0 turns each off, and for the cache it empties
        // it, hence apkCache 0.
        for (int type = 1; type <= 4; type++) {
            AppHost.call(home, "natAppSet", "{\"data\":{\"type\":" + type + ",\"set\":0},\"_dscbstub\":\"cb" + type + "\"}");
            AppHost.settle(50);
            // Each answer goes to its own callback name, with code 0 and data "1".
            assertTrue(AppHost.lastScript(home).startsWith("cb" + type + "({\"code\":0,\"data\":\"1\"}"));
        }
        assertEquals("{\"downTip\":0,\"autoDown\":0,\"deleteApk\":0,\"apkCache\":0}", settings().toString());
        // set 1 turns type 1, downTip, back on.
        AppHost.call(home, "natAppSet", "{\"data\":{\"type\":1,\"set\":1},\"_dscbstub\":\"cb5\"}");
        AppHost.settle(50);
        assertEquals(1, settings().getInt("downTip"));
    }
}
