/* Replacement for the maker's document location library: where the document lies in the image. */
package com.epson.lib.esdtr;

public class JTWEP_LOCATIONDATA {
    public static class Fixed {
        public int Whole;
        public int Frac;
    }

    public int BitsPerPixel = 24;
    public int leftPoint;
    public int topPoint;
    public int locateW;
    public int locateH;
    public int ActualImgW;
    public int ActualImgH;
    public int xTangent;
    public int yTangent;
    public final Fixed Theta = new Fixed();
}
