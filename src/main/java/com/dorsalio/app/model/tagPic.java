/*
 * One picture: its Src string plus width and height as ints.
 */
package com.dorsalio.app.model;

public class tagPic {
    public String Src;
    public int Width;
    public int High;
}
