/*
 * Java front end to the native "stiff" library, which converts between JPEG, TIFF, PDF and raw
 * image files. Each public method forwards its arguments to a matching native method, and some of
 * them normalize inputs or clean up.
 */
package com.epson.documentscan.util;

import java.io.File;

public class LibSTiff {
    private static final int JPEG_QUALITY = 75;

    public final static int JPEG_COLOR_SPACE_GRAYSCALE = 1;
    public final static int JPEG_COLOR_SPACE_RGB = 3;

    static {
        // Runs once when the class is first loaded; if the library is missing, loading throws
        // UnsatisfiedLinkError and no method here can be used.
        System.loadLibrary("stiff");
    }

    public LibSTiff() {

    }

    public int jpeg2tiff(String[] jpegFileNames, String tiffFileName, int jpegColorSpace) {
        int result = 0;
        result = jpeg2tiffNative(jpegFileNames, tiffFileName, jpegColorSpace);
        return result;
    }

    /**
     * The TIFF input is deleted after the conversion, whatever code the native call returned.
     */
    public int tiff2pdf(String tiffFileName, String pdfFileName) {
        int result = -1;
        result = tiff2pdfNative(tiffFileName, pdfFileName);
        File file = new File(tiffFileName);
        file.delete();
        return result;
    }

    /**
     * The native result code is discarded, so a caller cannot detect failure from this method.
     */
    public void pdf2jpeg(String pdfFileName, String jpegFileNameBase, int jpegQuality) {
        pdf2jpegNative(pdfFileName, jpegFileNameBase, jpegQuality);
    }

    /**
     * isMSB is always passed as 0.
     */
    public void raw2tiff(String rawFileName, int width, int height, int frame, String tiffFileName) {
        int isMSB = 0;
        raw2tiffNative(rawFileName, width, height, frame, tiffFileName, isMSB);
    }



    /**
     * A quality of 0 or below falls back to 75. Any color space other than 1 (grayscale) is
     * treated as 3 (RGB), so passing 2 yields RGB output.
     */
    public void tiff2jpeg(String tiffFileName, String jpegFileNameBase, int jpegQuality, int jpegColorSpace) {
        int quality = jpegQuality <= 0 ? JPEG_QUALITY : jpegQuality;
        int colorSpace = jpegColorSpace == JPEG_COLOR_SPACE_GRAYSCALE ? JPEG_COLOR_SPACE_GRAYSCALE : JPEG_COLOR_SPACE_RGB;
        tiff2jpegNative(tiffFileName, jpegFileNameBase, quality, colorSpace);
    }

    private native int jpeg2tiffNative(String[] jpegFileNames, String tiffFileName, int jpegColorSpace);

    private native int tiff2jpegNative(String tiffFileName, String jpegFileNameBase, int jpegQuality, int jpegColorSpace);

    private native int raw2tiffNative(String rawFileName, int width, int height, int frame, String tiffFileName, int isMSB);

    private native int pdf2jpegNative(String pdfFileName, String jpegFileNameBase, int jpegQuality);

    private native int tiff2pdfNative(String tiffFileName, String pdfFileName);

}
