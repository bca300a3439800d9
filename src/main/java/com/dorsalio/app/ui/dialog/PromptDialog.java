/*
 * A dialog whose layout and button wiring are both chosen by an integer type in the constructor.
 * Clicks on the single button, the left or right button, and the back key are forwarded to an
 * optional DialogCallback. A checkbox in type 8 keeps its state in a field that DialogHelper reads
 * through isChecked(). The view ids used here must exist in the chosen layout.
 */
package com.dorsalio.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorsalio.app.one.R;

public class PromptDialog extends Dialog {

    /**
     * May be null; every forwarding call checks for null first, so events are then simply ignored.
     */
    private DialogCallback callback;
    /**
     * Starts false and is flipped only by taps on the type 8 checkbox.
     */
    private boolean checked;

    PromptDialog(@NonNull final Context context, int themeResId, final int dialogType, DialogCallback callback) {
        super(context, themeResId);
        this.callback = callback;
        // The layout must be set before bindByType, because the binding looks up views inside it.
        setContentView(getLayoutRes(dialogType));
        bindByType(dialogType);
    }

    /**
     * 1 wires the single button, 2 wires the left and right buttons, 3 wires the checkbox toggle,
     * and any other value binds nothing.
     */
    private void bindButtons(int buttonType){
        switch (buttonType){
            case 1:
                TextView btn = findViewById(R.id.dialog_btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != callback){
                            callback.onButtonClick();
                        }
                    }
                });
                break;
            case 2:
                TextView btn_left = findViewById(R.id.dialog_btn_left);
                TextView btn_right = findViewById(R.id.dialog_btn_right);
                btn_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != callback)
                            callback.onLeftButtonClick();
                    }
                });
                btn_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != callback)
                            callback.onRightButtonClick();
                    }
                });
                break;
            case 3:
                final TextView checkBox = findViewById(R.id.checkbox);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap flips the state and swaps the left drawable: dialog_check1 for
                        // unchecked and dialog_check2 for checked.
                        if (checked){
                            checked = false;
                            checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_check1, 0, 0, 0);
                        } else {
                            checked = true;
                            checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_check2, 0, 0, 0);
                        }
                    }
                });
                break;
                default:
                    break;
        }
    }

    boolean isChecked(){
        return checked;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key is always consumed by returning true, so the dialog's default back handling
        // is skipped. The dialog closes on back only if the callback closes it.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            if (null!=callback){
                callback.onBackKey();
            }
            return true;
        } return super.onKeyDown(keyCode, event);
    }

    /**
     * Types 1, 5, 10, 11 and 12 get one button, type 2 gets two, and type 8 gets one button plus
     * the checkbox. Type 7 and unknown types get no click wiring.
     */
    private void bindByType(int dialogType){
        switch (dialogType){
            case 1:
               bindButtons(1);
                break;
            case 5: case 10: case 11: case 12://响应超时
                bindButtons(1);
                break;
            case 2:
                bindButtons(2);
                break;
            case 8:
                bindButtons(1);
                bindButtons(3);
                break;
                default:
                    break;
        }
    }

    /**
     * 根据弹窗类型决定里面有多少按钮，便于绑定按钮事件
     * @param dialogType 弹窗类型
     */
    private int getLayoutRes(int dialogType){
        // Unknown types fall back to the layout without buttons, which matches bindByType wiring
        // nothing for them.
        int result = R.layout.dialog_btn_no;
        switch (dialogType) {
            case 1:
                result = R.layout.dialog_btn_one;
                break;
            case 2:
                result = R.layout.dialog_btn_two;
                break;
            case 7:
                result = R.layout.dialog_app_update;
                break;
            case 5:
                result = R.layout.dialog_net_timeout;
                break;
            case 10:
                result = R.layout.dialog_onebtn_finishtask;
                break;
            case 11:
                result = R.layout.dialog_install_tip;
                break;
            case 8:
                result = R.layout.dialog_checkbox_onebtn;
                break;
            case 12:
                result = R.layout.dialog_permission_force;
                break;
        }
        return result;
    }
}
