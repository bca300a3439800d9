package com.dorsalio.app.ui.task.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HighPicTaskWebGalleryAtyTest extends StandInCase {

    private DWebView page;

    /** The page opens the task with two screenshots in the gallery; the picture screen gets one in each of its slots. */
    private Activity chooseTwoScreenshots() throws Exception {
        page = AppHost.page(AppHost.startHome().getWindow().getDecorView());
        // Two different screenshots, so each slot picks its own one by index.
        AppHost.screenshot("Screenshots", GlobalState.screenWidth, GlobalState.screenHeight, 60);
        AppHost.screenshot("Screenshots", GlobalState.screenWidth, GlobalState.screenHeight, 120);
        Activity task = AppHost.openTask(page, "natJumpAppTaskDetail", "{\"IDTask\":\"1006\",\"ForAppTaskType\":6}", R.id.containerRL);
        AppHost.dialog().findViewById(R.id.dialog_btn).performClick(); // the task's notice
        task.findViewById(R.id.shotPic).performClick();
        Activity choice = AppHost.startRequested();
        ViewGroup slots = choice.findViewById(R.id.picList);
        // Slot i picks gallery picture i, so there must be at least as many screenshots as slots.
        for (int slot = 0; slot < slots.getChildCount(); slot++) {
            slots.getChildAt(slot).findViewById(R.id.picRL).performClick();
            AppHost.pickScreenshot(slot);
        }
        return choice;
    }

    @Test
    public void twoScreenshotsAndAValidPhoneAreUploadedTogether() throws Exception {
        Activity choice = chooseTwoScreenshots();
        ViewGroup slots = choice.findViewById(R.id.picList);
        assertEquals(2, slots.getChildCount());
        EditText phone = choice.findViewById(R.id.edit);
        // Ten digits are refused with a toast, and nothing is sent.
        phone.setText("1380013800");
        choice.findViewById(R.id.submit).performClick();
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(sent("/android/appTaskGeUploadList"));

        phone.setText("13800138000");
        choice.findViewById(R.id.submit).performClick();
        Await.until(choice::isFinishing);
        // The page's callback is only answered after both back presses.
        AppHost.back();
        AppHost.back();
        assertEquals("cb1({\"code\":0,\"data\":\"{\\\"result\\\":1}\"}.data);delete window.cb1", AppHost.lastScript(page));
        assertEquals(Integer.valueOf(2), server.uploads.get("1006"));
        JSONObject sent = sent("/android/appTaskGeUploadList");
        // The phone goes as OtherInfo: Base64 of a JSON array, flagged Encrypted 1.
        assertEquals(1, sent.getInt("Encrypted"));
        assertEquals("[\"13800138000\"]", new String(Base64.decode(sent.getString("OtherInfo"), Base64.DEFAULT)));
    }

    @Test
    public void tapsWhileTheUploadRunsChangeNothing() throws Exception {
        Activity choice = chooseTwoScreenshots();
        ViewGroup slots = choice.findViewById(R.id.picList);
        ((EditText) choice.findViewById(R.id.edit)).setText("13800138000");

        // A second submit and a slot tap while the upload runs must neither start a picker nor
        // upload again.
        choice.findViewById(R.id.submit).performClick();
        choice.findViewById(R.id.submit).performClick();
        slots.getChildAt(0).findViewById(R.id.picRL).performClick();
        assertNull(shadowOf(choice).peekNextStartedActivity());
        Await.until(choice::isFinishing);
        // Lets any stray second upload land before the count is checked, so the count must still
        // be 2.
        AppHost.settle(300);
        assertEquals(Integer.valueOf(2), server.uploads.get("1006"));
    }

    /**
     * Unlike the gallery test's version, this returns null when path was never called, so
     * assertNull can check that nothing was sent.
     */
    private JSONObject sent(String path) throws Exception {
        for (String call : server.calls) {
            if (call.startsWith(path + " ")) return new JSONObject(call.substring(path.length() + 1));
        }
        return null;
    }
}
