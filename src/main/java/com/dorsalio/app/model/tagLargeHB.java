/*
 * Banner settings: background image, picture, rotation time and a show flag.
 */
package com.dorsalio.app.model;

public class tagLargeHB {
    public String BgImg;
    public int JeTime;//图片轮播时间
    public String Pic;
    public int Show;//是否显示，当在授权操作的时候，这个待2秒，在其他任务需要判断状态
}
