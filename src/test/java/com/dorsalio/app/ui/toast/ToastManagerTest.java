package com.dorsalio.app.ui.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.Toast;

import com.dorsalio.app.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastManagerTest {

    @Test
    public void oneToastShowsEachNewText() {
        ToastManager.getInstance().show("已复制", Toast.LENGTH_SHORT);
        Toast first = ShadowToast.getLatestToast();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        ToastManager.getInstance().showResource(R.string.app_name, Toast.LENGTH_LONG);
        // The same Toast object is reused: a new text updates the shown toast and no second one is
        // made.
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        // The duration of the reused toast changes to that of the latest call.
        assertEquals(Toast.LENGTH_LONG, first.getDuration());
    }
}
