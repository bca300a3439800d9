package com.dorsalio.app.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class ShareManagerTest extends StandInCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * share_id is "s" plus the type; _dscbstub names the callback that gets the answer.
     */
    private static void share(DWebView page, String cb, int type, String picture) throws Exception {
        JSONObject data = new JSONObject().put("share_id", "s" + type).put("type", type).put("title", "标题")
                .put("content", "说明").put("shareUri", "http://127.0.0.1/s").put("shareImg", picture);
        AppHost.call(page, "onShare", "{\"data\":" + data + ",\"_dscbstub\":\"" + cb + "\"}");
        AppHost.settle(100);
    }

    /**
     * Reduces an answer to "shareId,shareType,result", for example "s10,10,1".
     */
    private static String result(String script) throws Exception {
        JSONObject answer = new JSONObject(AppHost.answer(script));
        return answer.getString("shareId") + "," + answer.getInt("shareType") + "," + answer.getInt("result");
    }

    /**
     * Finds the first script for that callback; get() fails the test if there is none.
     */
    private static String answered(DWebView page, String cb) {
        return AppHost.scripts(page).stream().filter(s -> s.startsWith(cb + "(")).findFirst().get();
    }

    @Test
    public void weChatGetsThePictureAndABackAfterThreeSecondsCountsAsShared() throws Exception {
        // Storage is mounted so the picture can be written to a file for sharing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // WeChat is installed, so types 10 and 11 go to it.
        AppHost.install("com.tencent.mm");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 by 10 PNG; its width of 20 is checked again after it goes through the file
        // provider.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        share(page, "cb1", 10, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        Intent friend = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", friend.getComponent().getClassName());
        Uri picture = friend.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared through the app's fileprovider authority.
        assertEquals(app.getPackageName() + ".fileprovider", picture.getAuthority());
        assertEquals(20, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(picture)).getWidth());
        AppHost.controller(home).pause().stop();
        // More than three seconds away, here 3100 ms, counts as shared.
        Thread.sleep(3100);
        AppHost.controller(home).restart().resume();
        assertEquals("s10,10,1", result(answered(page, "cb1")));
        // The share is reported to the server asynchronously.
        Await.until(() -> !server.tasks.shares.isEmpty());
        assertEquals("s10", server.tasks.shares.get(0).getString("shareId"));
        // shareType reaches the server as the string "10".
        assertEquals("10", server.tasks.shares.get(0).getString("shareType"));

        // the timeline gets the caption too; back at once: not shared
        share(page, "cb2", 11, "data:image/jpeg;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        Intent timeline = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", timeline.getComponent().getClassName());
        assertEquals("说明", timeline.getStringExtra("Kdescription"));
        // A JPEG data URL is written to a .jpg file.
        assertTrue(timeline.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".jpg"));
        AppHost.controller(home).pause().stop().restart().resume();
        // Coming back at once answers result 0.
        assertEquals("s11,11,0", result(answered(page, "cb2")));
        AppHost.settle(300);
        // A share that did not count is not reported, so there is still only one report.
        assertEquals(1, server.tasks.shares.size());
    }

    @Test
    public void qqAndQzoneShareThroughQqsAnswerAndWithoutQqFail() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // Without QQ installed, type 1 answers result 0 at once.
        share(page, "cb1", 1, "http://127.0.0.1/p.png");
        assertEquals("s1,1,0", result(AppHost.lastScript(page)));

        AppHost.install("com.tencent.mobileqq");
        // Types 1 and 2 both go through QQ and are answered by its RESULT_OK; they use callbacks
        // cb2 and cb3.
        for (int type = 1; type <= 2; type++) {
            share(page, "cb" + (type + 1), type, "http://127.0.0.1/p.png");
            ShadowActivity.IntentForResult qq = shadowOf(home).getNextStartedActivityForResult();
            assertEquals("com.tencent.mobileqq", qq.intent.getPackage());
            shadowOf(home).receiveResult(qq.intent, Activity.RESULT_OK, null);
            assertEquals("s" + type + "," + type + ",1", result(AppHost.lastScript(page)));
        }
        // Only the two successful shares are reported, not the failed first one; they are sorted
        // because they may arrive in any order.
        Await.until(() -> server.tasks.shares.size() == 2);
        assertEquals(List.of("s1,1", "s2,2"), server.tasks.shares.stream()
                .map(p -> p.optString("shareId") + "," + p.optString("shareType")).sorted().collect(Collectors.toList()));
    }
}
