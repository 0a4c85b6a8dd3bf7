package com.epson.documentscan.scan;

/**
 * Writer that discards every band and opens no file.
 */
class DummyBandWriter extends BandImageWriter {

    @Override
    public void writeBand(int[] image_buffer, int offSet, int outOffset, int outImgLine) {
        // Nothing to do
    }

    @Override
    public void closeOutfile() {
        // Nothing to do
    }

}
