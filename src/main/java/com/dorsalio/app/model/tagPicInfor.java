/*
 * Pairs an image path with a rotation value.
 */
package com.dorsalio.app.model;

public class  tagPicInfor {
    public String path;
    public int rotate;// 仅用于本地显示 默认从服务端拿到的图片都是正的

}
