/*
 * Replacement for the maker's document location library: writes a JPEG from bands of ARGB rows
 * given top to bottom.
 */
package com.epson.lib.esdtr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class SimpleJpegWriter {
    private String mPath;
    private BufferedImage mImage;
    private int mQuality;
    private int mRow;

    public int open(String path, int width, int height, int components, int quality) {
        mPath = path;
        mImage = new BufferedImage(width, height, components == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        mQuality = quality;
        mRow = 0;
        return 0;
    }

    public int write(int[] pixels, int offset, int width, int stride, int lines) {
        int rows = Math.min(lines, mImage.getHeight() - mRow);
        if (rows > 0) {
            mImage.setRGB(0, mRow, Math.min(width, mImage.getWidth()), rows, pixels, offset, stride);
            mRow += rows;
        }
        return 0;
    }

    public int close() {
        try {
            LibESDTR.writeJpeg(mImage, new File(mPath), mQuality);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            mImage = null;
        }
    }
}
