/*
 * Reads rectangles of pixels from an image file through BitmapRegionDecoder without decoding the
 * whole image. setClip fixes a clip rectangle in full-image coordinates. getPixels takes
 * coordinates relative to that clip, decodes just that region and copies it into one shared int
 * buffer. The calls must come in order: construct, setClip, allocBuffer (whose width comes from
 * the clip), getPixels as often as needed, and finally freeMemory.
 */
package com.epson.documentscan.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.epson.sd.common.util.EpLog;

import java.io.IOException;

class ClipImage {
    private BitmapRegionDecoder mBitmapRegionDecoder;
    int mLeftPoint;
    int mTopPoint;
    int mClipWidth;
    int mClipHeight;
    int mBufferHeight;
    /**
     * Shared by all reads: each getPixels call overwrites it and returns this same array.
     */
    private int[] mBuffer;
    Rect mRect;
    BitmapFactory.Options mOptions;

    ClipImage(String fname) throws IOException {
        try {
            // If opening fails, the trace is printed and the exception is passed on.
            mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(fname, false);
        }catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        // Reused by every read instead of being allocated per call.
        mRect = new Rect();
        mOptions = new BitmapFactory.Options();
    }

    /**
     * Writes from index 0 with a row stride of width; it needs allocBuffer first, and Wclip*Hclip
     * must fit in the buffer.
     */
    public int[] getPixels(int width, int x, int y, int Wclip, int Hclip) {
        getPixels(mBuffer, 0, width, x, y, Wclip, Hclip);
        return mBuffer;
    }

    // ---------------------------------------------------------------------------
    // CAUTION: x, y, width and height must not be negative and the requested
    //          area must lie inside the clip, otherwise an exception is thrown.
    //          If it exceeds the boundary of Bitmap,
    //          I put out Log, and continue using the possible range.
    // ---------------------------------------------------------------------------
    private void getPixels(int[] pixels, int offset, int stride,
                           int x, int y, int width, int height) {
        // Bounds are checked against the clip, not the image, e.g. with a clip height of 3508,
        // y=3400 and height=200 gives 3600 > 3508 and throws.
        if ((x+width > mClipWidth) || (y+height > mClipHeight) || (x < 0) || (y < 0) || (width < 0) || (height < 0)) {
            throw new IllegalArgumentException("getPixels()");
        }

        // Moves the rectangle into image coordinates, e.g. a clip left of 100 with x=0 and width
        // 2480 gives left 100 and right 2580.
        mRect.left = mLeftPoint + x;
        mRect.right = mRect.left + width;
        mRect.top = mTopPoint + y;
        mRect.bottom = mRect.top + height;

        int bitmapWidth = mBitmapRegionDecoder.getWidth();
        // Because setClip does not clamp, a clip that runs past the image edge is cut back here on
        // each read.
        if (mRect.right > bitmapWidth) {
            EpLog.w("ClipImage", "x size over [" + mLeftPoint + "] + [" + x + "] > [" + bitmapWidth + "]");
            mRect.right = bitmapWidth;
        }
        EpLog.i("ClipImage", "x <"  + x + "> width <" + width + ">  bitmapWidth <" + bitmapWidth + ">");

        int bitmapHeight = mBitmapRegionDecoder.getHeight();

        if (mRect.bottom > bitmapHeight) {
            EpLog.i("ClipImage", "y size over [" + mTopPoint + "] + [" + y + "] > [" + bitmapHeight + "]");
            mRect.bottom = bitmapHeight;
        }

        // The decoded bitmap has the clamped size of mRect, which can be smaller than requested.
        Bitmap rBitmap = mBitmapRegionDecoder.decodeRegion(mRect, mOptions);

        int rBitmapWidth = rBitmap.getWidth();
        // Shrinks the copy to the decoded size; buffer cells beyond it keep whatever an earlier
        // read left there.
        if (width > rBitmapWidth) {
            EpLog.i("ClipImage", "width:rBitmapWidth :: <" + width + "> <" + rBitmapWidth + ">");
            width = rBitmapWidth;
        }

        int rBitmapHeight = rBitmap.getHeight();
        if (height > rBitmapHeight) {
            EpLog.i("ClipImage", "height:rBitmapHeight :: <" + height + "> <" + rBitmapHeight + ">");
            height = rBitmapHeight;
        }

        // An IllegalArgumentException here is logged and not rethrown, so the caller gets the
        // buffer with stale contents.
        try {
            rBitmap.getPixels(pixels, offset, stride, 0, 0, width, height);
        } catch (IllegalArgumentException e) {
            EpLog.w("ClipImage", "offset, stride, width, height: <" + offset + "> <" + stride + "> <" + width + "> <" + height + "> ::<" + bitmapWidth + "> <" + bitmapHeight + ">");
            EpLog.w("ClipImage", e.toString());
        }

        // Each region bitmap is freed right after its pixels are copied.
        rBitmap.recycle();
    }

    /**
     * Stores the rectangle without clamping it; an area past the image edge is only logged.
     */
    public void setClip(int leftPoint, int topPoint, int clipWidth, int clipHeight) {
        mLeftPoint = leftPoint;
        mTopPoint = topPoint;
        mClipWidth = clipWidth;
        mClipHeight = clipHeight;

        int bitmapWidth = mBitmapRegionDecoder.getWidth();
        int bitmapHeight = mBitmapRegionDecoder.getHeight();

        if (((mLeftPoint + mClipWidth) > bitmapWidth) || ((mTopPoint + mClipHeight) > bitmapHeight)) {
            EpLog.i("ClipImage", "clip size over: [" + mLeftPoint + "] + [" + mClipWidth + "] >? [" + bitmapWidth + "] or [" + mTopPoint + "] + [" + mClipHeight + "] >? [" + bitmapHeight + "]");
        }
    }

    /**
     * Releases the region decoder and the pixel buffer.
     */
    public void freeMemory() {
        // The null check makes repeated calls harmless; after this, getPixels can no longer
        // decode.
        if ( mBitmapRegionDecoder != null ) {
            mBitmapRegionDecoder.recycle();
            mBitmapRegionDecoder = null;
        }
        mBuffer = null;
    }

    /**
     * Allocate buffer.
     * @param bufferHeight Buffer height.
     */
    public void allocBuffer(int bufferHeight) {
        // Uses mClipWidth as the row width, so setClip must run first, e.g. width 2480 and height
        // 540 give 1,339,200 ints.
        mBufferHeight = bufferHeight;
        mBuffer = new int[mClipWidth * mBufferHeight];
    }

    public int getWidth() {
        return mClipWidth;
    }
}
