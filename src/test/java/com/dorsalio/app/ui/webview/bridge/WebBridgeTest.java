package com.dorsalio.app.ui.webview.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import app.network.StringCodec;

import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.WebActivity;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends StandInCase {

    /** What a sync call returns to the page. */
    private static String sync(DWebView page, String name, String data) throws Exception {
        // The data text is spliced in as raw JSON, so callers pass an object literal such as
        // {"key":"theme"}. The reply's "data" field is what comes back.
        return new JSONObject(AppHost.call(page, name, "{\"data\":" + data + "}")).getString("data");
    }

    /** An async call and what its callback gets. */
    private static String async(DWebView page, String cb, String name, String data) throws Exception {
        // The "_dscbstub" field names the page callback, and the answer arrives as a script that
        // calls it, "cb(...)".
        AppHost.call(page, name, "{\"data\":" + data + ",\"_dscbstub\":\"" + cb + "\"}");
        // String.valueOf turns a page with no script yet into "null", so the wait keeps polling
        // instead of failing.
        Await.until(() -> String.valueOf(AppHost.lastScript(page)).startsWith(cb + "("));
        return AppHost.answer(AppHost.lastScript(page));
    }

    @Test
    public void pageCallsReachWebBridgeAndTheAnswersComeBack() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.launch(host, "帮助", "http://127.0.0.1:9/help.html", 1, 0, 0);
        Activity web = AppHost.startRequested();
        DWebView page = AppHost.page(web.getWindow().getDecorView());

        // A code of 0 marks a handled call. An unknown method gets -1, as checked at the end.
        JSONObject sync = new JSONObject(AppHost.call(page, "natAppInfo", "{\"data\":{}}"));
        assertEquals(0, sync.getInt("code"));
        JSONObject info = new JSONObject(sync.getString("data"));
        assertEquals("com.dorsalio.app.one", info.getString("appPkg"));
        assertEquals(web.getString(com.dorsalio.app.one.R.string.app_name), info.getString("appName"));

        // An async call answers on the main looper, so the looper is idled before the script is
        // read.
        AppHost.call(page, "natNotificationState", "{\"data\":{},\"_dscbstub\":\"dscb1\"}");
        ShadowLooper.idleMainLooper();
        // The script itself is the failure message, so a mismatch shows what the page was sent.
        // The data is JSON nested as an escaped string.
        assertTrue(AppHost.lastScript(page), AppHost.lastScript(page).startsWith("dscb1({\"code\":0,\"data\":\"{\\\"result\\\":"));
        // The answer script removes its callback from the window, so each callback name is
        // answered only once.
        assertTrue(AppHost.lastScript(page).endsWith("delete window.dscb1"));

        assertEquals(-1, new JSONObject(AppHost.call(page, "noSuchMethod", "{\"data\":{}}")).getInt("code"));
    }

    @Test
    public void pageDialogsAnswerWhichButtonWasPressed() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // A type 1 dialog has one button, and pressing it answers "0".
        AppHost.call(page, "onShowDialog", "{\"data\":{\"type\":1,\"title\":{\"text\":\"提示\"},\"content\":{\"text\":\"已领取\"},"
                + "\"oneBtn\":{\"btnText\":\"知道了\"}},\"_dscbstub\":\"cb1\"}");
        AppHost.settle(100);
        Dialog one = AppHost.dialog();
        assertEquals("提示", ((TextView) one.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("已领取", ((TextView) one.findViewById(R.id.dialog_content)).getText().toString());
        one.findViewById(R.id.dialog_btn).performClick();
        assertFalse(one.isShowing());
        assertEquals("0", AppHost.answer(AppHost.lastScript(page)));

        // A type 2 dialog has left and right buttons, and the right one answers "1".
        AppHost.call(page, "onShowDialog", "{\"data\":{\"type\":2,\"content\":{\"text\":\"去签到？\"},\"leftBtn\":{\"btnText\":\"取消\"},"
                + "\"rightBtn\":{\"btnText\":\"去签到\",\"btnTextColor\":\"#ff0000\"}},\"_dscbstub\":\"cb2\"}");
        AppHost.settle(100);
        TextView right = AppHost.dialog().findViewById(R.id.dialog_btn_right);
        assertEquals("去签到", right.getText().toString());
        right.performClick();
        // The first three characters show the answer went to cb2 and not to the earlier cb1.
        assertEquals("cb2", AppHost.lastScript(page).substring(0, 3));
        assertEquals("1", AppHost.answer(AppHost.lastScript(page)));

        // a button colour that is no colour, a two-button dialog without its buttons: no dialog, and the app goes on
        AppHost.call(page, "onShowDialog", "{\"data\":{\"type\":1,\"content\":{\"text\":\"已领取\"},"
                + "\"oneBtn\":{\"btnText\":\"知道了\",\"btnTextColor\":\"red!\"}},\"_dscbstub\":\"cb3\"}");
        AppHost.settle(100);
        AppHost.call(page, "onShowDialog", "{\"data\":{\"type\":2,\"content\":{\"text\":\"去签到？\"}},\"_dscbstub\":\"cb4\"}");
        AppHost.settle(100);
        // Neither bad request leaves a dialog showing, and the activity is not finishing.
        assertFalse(AppHost.dialog().isShowing());
        assertFalse(home.isFinishing());
    }

    /** A page's file input of this accept type. */
    private static WebChromeClient.FileChooserParams accept(String type) {
        // Only the accept type varies between cases. The other members return neutral values.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void theFileInputPicksVideosAmongVideosAndCutsAnAvatarForThePage() throws Exception {
        Activity home = AppHost.startHome();
        WebView view = (WebView) AppHost.page(home.getWindow().getDecorView()).getView();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The one-element array lets the callback lambda store the chosen URIs despite capture
        // rules.
        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(view, uris -> chosen[0] = uris, accept("video/*"));
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // The picker comes wrapped, and the wrapped intent in EXTRA_INTENT opens the video store.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // the user picks a picture for an avatar, cuts it, and the page gets the cut; the app closes what it read of it
        File picture = new File(home.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The picture is 300 by 200, and the cut read back at the end is 200 wide.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chrome.onShowFileChooser(view, uris -> chosen[0] = uris, accept("image/avatar"));
        picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Peeking leaves the crop request queued, so startRequested can still start it.
        Uri cut = shadowOf(home).peekNextStartedActivityForResult().intent.getParcelableExtra("output");
        List<FileInputStream> read = new ArrayList<>();
        // Each read of the cut opens a fresh stream and records it, so the test can later check
        // that every stream was closed.
        shadowOf(home.getApplication().getContentResolver()).registerInputStreamSupplier(cut, () -> {
            try {
                read.add(new FileInputStream(cut.getPath()));
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
            return read.get(read.size() - 1);
        });
        Activity crop = AppHost.startRequested();
        // the crop frame is laid out when the screen is drawn, which the host does not do by itself
        crop.findViewById(R.id.myCanvas).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        crop.findViewById(R.id.cutEnsure).performClick();
        AppHost.back();
        assertEquals(200, BitmapFactory.decodeFile(chosen[0][0].getPath()).getWidth());
        // The cut is read twice, and both streams must end closed.
        assertEquals(2, read.size());
        for (FileInputStream in : read) assertFalse(in.getChannel().isOpen());
    }

    @Test
    public void pageKeepsItsSettingsAndReadsTheClipboardThroughItsFilter() throws Exception {
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        AppHost.call(page, "onSetConfig", "{\"data\":{\"key\":\"theme\",\"value\":\"dark\"}}");
        AppHost.settle(100);
        assertEquals("dark", sync(page, "onGetConfig", "{\"key\":\"theme\"}"));
        // An unset key reads back as an empty string.
        assertEquals("", sync(page, "onGetConfig", "{\"key\":\"font\"}"));

        assertEquals("1", sync(page, "onTextCopy", "{\"text\":\"邀请码 A1B2\"}"));
        // The clipboard text is returned only when it contains the filter. Otherwise the page gets
        // "".
        assertEquals("邀请码 A1B2", sync(page, "natGetClipboardText", "{\"filter\":\"邀请码\"}"));
        assertEquals("", sync(page, "natGetClipboardText", "{\"filter\":\"口令\"}"));
    }

    @Test
    public void usageAccessGoesToTheSettingsWithOrWithoutTheGuideAndAnswersOnReturn() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // as on a phone, usage access is not granted until the user grants it in the settings
        ShadowAppOpsManager ops = shadowOf(home.getSystemService(AppOpsManager.class));
        // MODE_DEFAULT counts as not granted, which is the state before the user acts.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), home.getPackageName(), AppOpsManager.MODE_DEFAULT);
        AppHost.call(page, "natUsagePermission", "{\"data\":{\"showGuide\":0},\"_dscbstub\":\"cb1\"}");
        AppHost.settle(100);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(home.getApplication()).getNextStartedActivity().getAction());
        // The answer is sent only when the activity comes back to the front after the settings
        // screen.
        AppHost.controller(home).pause().stop().restart().resume();
        assertEquals("cb1", AppHost.lastScript(page).substring(0, 3));
        // "0" means usage access is still not granted.
        assertEquals("0", AppHost.answer(AppHost.lastScript(page)));

        AppHost.call(page, "natUsagePermission", "{\"data\":{\"showGuide\":1},\"_dscbstub\":\"cb2\"}");
        AppHost.settle(100);
        View guide = home.findViewById(R.id.usageGuideRL);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Tapping the guide background hides the guide and then opens the settings.
        home.findViewById(R.id.guideBg).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(home.getApplication()).getNextStartedActivity().getAction());
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), home.getPackageName(), AppOpsManager.MODE_ALLOWED);
        AppHost.controller(home).pause().stop().restart().resume();
        assertEquals("cb2", AppHost.lastScript(page).substring(0, 3));
        // "1" means access was granted while the user was away.
        assertEquals("1", AppHost.answer(AppHost.lastScript(page)));
        // Granting access leads to a second report to the server.
        Await.until(() -> server.tasks.powerUse.size() == 2);
        assertEquals("2", server.tasks.powerUse.get(1).getString("Type"));
    }

    @Test
    public void deviceInfoPlainAndEncodedAndTheInstalledApps() throws Exception {
        DWebView page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        // isEncrypt 0 gives plain JSON. With 1, the same text is Base64 encoded and then passed
        // through StringCodec, so decoding runs in reverse order.
        JSONObject plain = new JSONObject(async(page, "cb1", "natDeviceInfo2", "{\"isEncrypt\":0}"));
        assertEquals("com.dorsalio.app.one", new JSONObject(plain.getString("deviceInfo")).getString("platform"));
        JSONObject encoded = new JSONObject(async(page, "cb2", "natDeviceInfo2", "{\"isEncrypt\":1}"));
        assertEquals(plain.getString("deviceInfo"),
                new String(Base64.decode(StringCodec.decode(encoded.getString("deviceInfo")), Base64.NO_WRAP), "UTF-8"));

        AppHost.install("com.tencent.mm");
        JSONArray installed = new JSONArray(async(page, "cb3", "natAppIsInstall",
                "[{\"CredentialID\":\"com.tencent.mm\"},{\"CredentialID\":\"com.example.none\"}]"));
        // 1 marks an installed package and 2 one that is not installed.
        assertEquals(1, installed.getJSONObject(0).getInt("installed"));
        assertEquals(2, installed.getJSONObject(1).getInt("installed"));
        // The list is StringCodec-encoded JSON keyed by package name. Here the Base64 value
        // decodes to the package name.
        JSONObject apps = new JSONObject(StringCodec.decode(async(page, "cb4", "natApps", "{}")));
        assertEquals("com.tencent.mm", new String(Base64.decode(apps.getString("com.tencent.mm"), Base64.NO_WRAP)));
    }

    @Test
    public void aDataUriPictureIsSavedToTheGallery() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        // The storage permissions are granted up front, so the save is not held waiting on a
        // request.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowContentResolver resolver = shadowOf(home.getContentResolver());
        // The first insert gets id 1, which is the URI whose output stream is registered below.
        resolver.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGD4DwABBAEAwS2OUAAAAABJRU5ErkJggg==";

        assertEquals("{\"result\":1}", async(page, "cb1", "natSaveWebPic", "{\"pic\":\"data:image/png;base64," + png + "\"}"));
        Await.until(() -> ShadowToast.shownToastCount() > 0 && "保存图片成功".equals(ShadowToast.getTextOfLatestToast()));
        // The MIME type is stored with the format in upper case.
        assertEquals("image/PNG", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(saved.size() > 0);
    }
}
