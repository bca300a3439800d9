/*
 * Carries a picture's address for loading and its pixel size for initial scaling.
 */
package com.fc.tjlib.picViewer;

/*
 * 图片大小：用于初始时的显示比例
 * 图片地址：用于加载大图
 */
public class PicInfo {
    public String url;
    public int width;
    public int height;
}
