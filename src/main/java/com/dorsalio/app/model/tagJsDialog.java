/*
 * A dialog spec with a styled title and body and up to three buttons, leftBtn, rightBtn or oneBtn,
 * each holding only text and a text color. backEnable and type are plain ints.
 */
package com.dorsalio.app.model;

public class tagJsDialog {

    public TextStyle title;
    public TextStyle content;

    public DialogBtn leftBtn;
    public DialogBtn rightBtn;
    public DialogBtn oneBtn;

    public int backEnable;
    public int type;

    /**
     * 文本样式
     */
    public static class TextStyle{
        public String text;
        public int textType;//0 普通文本   1 超链接文本
        public int gravity;//0 居左  1居中  2居右
    }

    public static class DialogBtn{
        public String btnText;//按钮文本
        public String btnTextColor;//按钮文本颜色
    }
}
