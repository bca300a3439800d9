/*
 * Page options passed from web content: url and title, title bar look, back and close handling.
 * rightTopBtn nests a tagJsJump, which in turn holds another tagJsAction, so actions can chain.
 */
package com.dorsalio.app.model;

public class tagJsAction {
    public int noTitleBar;
    public tagJsJump rightTopBtn;
    public String titleBgColor;
    public String backText;
    public String url;
    public String title;
    public String rightTopBtnText;
    public int isCloseSelf;
    public int canGoBack;
    public String closeUrl;
    public int autoTitle;
    public int unableBack;//0点击返回关闭web，1点击返回回退web,不关闭
    public int refreshFlag;//1刷新 不做related操作
}
