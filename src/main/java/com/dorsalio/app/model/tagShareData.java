/*
 * Share content: id, title, text, share and return uris, an image, and a type that picks between
 * an image link and a QR code.
 */
package com.dorsalio.app.model;

public class tagShareData {
    public String share_id;
    public String title;
    public String content;
    public String shareUri;
    public String shareImg;
    public String returnUri;
    public int type;// '0：跳转指定的图片链接，1：生成二维码链接',
}
