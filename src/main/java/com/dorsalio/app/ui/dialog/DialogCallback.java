/*
 * Base callback whose four handlers do nothing, so a subclass overrides only the dialog events it
 * needs.
 */
package com.dorsalio.app.ui.dialog;

public class DialogCallback {

    /**
     * 返回键
     */
    public void onBackKey(){}

    /**
     * 只有一个按钮的弹窗的按钮
     */
    public void onButtonClick(){}

    /**
     * 左边按钮
     */
    public void onLeftButtonClick(){}

    /**
     * 右边按钮
     */
    public void onRightButtonClick(){}

}
