/*
 * Writes an image to a JPEG file band by band through SimpleJpegWriter. The three-argument
 * constructor opens the file at the full width and height with the fixed arguments 3 and 90.
 * writeBand appends rows in call order, and closeOutfile finishes the file.
 */
package com.epson.documentscan.scan;

import com.epson.lib.esdtr.SimpleJpegWriter;

class BandImageWriter {

    private SimpleJpegWriter mSimpleJpegWriter;
    private int mWidth;
    private int mHeight;

    /**
     * Leaves the writer null, so only subclasses that override writeBand and closeOutfile can use
     * it.
     */
    public BandImageWriter() {

    }

    public BandImageWriter(int width, int height, String outputPath) {

        mWidth = width;
        mHeight = height;
        mSimpleJpegWriter = new SimpleJpegWriter();
        mSimpleJpegWriter.open(outputPath, mWidth, mHeight, 3, 90);
    }

    public void writeBand(int[] image_buffer, int offSet, int outOffset, int outImgLine) {
        // outOffset is ignored; the rows are appended after the previous band with a row stride of
        // mWidth.
        mSimpleJpegWriter.write(image_buffer, offSet, mWidth, mWidth, outImgLine);
    }

    public void closeOutfile() {
        // Setting the writer to null makes a second close do nothing.
        if (mSimpleJpegWriter != null) {
            mSimpleJpegWriter.close();
            mSimpleJpegWriter = null;
        }
    }
}
