package com.dorsalio.app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.dorsalio.app.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromptDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final StringBuilder pressed = new StringBuilder();
    private final DialogCallback callback = new DialogCallback() {
        @Override
        public void onButtonClick() {
            pressed.append("button ");
        }

        @Override
        public void onLeftButtonClick() {
            pressed.append("left ");
        }

        @Override
        public void onRightButtonClick() {
            pressed.append("right ");
        }

        @Override
        public void onBackKey() {
            pressed.append("back ");
        }
    };

    @Test
    public void buttonsAndBackKeyReachTheCallbackAndBackKeepsTheDialog() {
        // Type 2 has left and right buttons; type 8 has a checkbox and a single button.
        PromptDialog two = new PromptDialog(activity, R.style.dialogStyle, 2, callback);
        two.show();
        two.findViewById(R.id.dialog_btn_left).performClick();
        two.findViewById(R.id.dialog_btn_right).performClick();
        // The back key reaches onBackKey, but the dialog stays open.
        two.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(two.isShowing());

        PromptDialog check = new PromptDialog(activity, R.style.dialogStyle, 8, callback);
        check.show();
        check.findViewById(R.id.checkbox).performClick();
        check.findViewById(R.id.dialog_btn).performClick();
        // One tap ticks the checkbox; it calls nothing on the callback.
        assertTrue(check.isChecked());
        // One callback per press, in the order pressed; the single button goes to onButtonClick.
        assertEquals("left right back button ", pressed.toString());
    }
}
