/* Replacement for the maker's document location library: a band of ARGB rows. */
package com.epson.lib.esdtr;

public class JIMAGE_SKEW_INFO {
    public int Img_Height;
    public int Img_Width;
    public int Img_RowBytes;
    public int[] pImg_Buf;
}
