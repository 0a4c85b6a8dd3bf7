/* Replacement for the maker's document location library: the image to search and the result. */
package com.epson.lib.esdtr;

public class JTWEP_DOCLOCATION {
    public static class Detection {
        public int ImageWidth;
        public int ImageLength;
        public int ImageDataType;
        public int ImageRowByte;
        public int ImageResolution;
        /** ARGB pixels, ImageWidth per row. */
        public int[] pImageBaseAddr;
    }

    public long ModelID;
    public final Detection DetectionData = new Detection();
    public final JTWEP_LOCATIONDATA LocationData = new JTWEP_LOCATIONDATA();
}
