/*
 * Draws one page bitmap centred in the view, turned by the caller's rotation plus the Exif
 * orientation, fitted to the view and then multiplied by the zoom factor. Touches go first to the
 * pinch detector and go to the gesture detector only while no pinch is in progress, so a
 * two-finger move never also pans, taps or flicks. The zoom state lives in mScale, mPanX and
 * mPanY; only setScale assigns mScale, clamping it, clearing the pan at fitted size and telling
 * the callback when the zoomed state changes. Thumbnail mode bypasses both detectors.
 */
package com.epson.documentscan.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one scanned page fitted into the view, turned by its rotation and its Exif orientation.
 * In preview modes the user zooms with two fingers (up to 4 times) and pans a zoomed page; a tap
 * and a flick are reported to the callback.
 */
public class ScannedPageImageView extends View {
    /** View modes: a thumbnail cell, a preview page, the base display of a preview. */
    public static final int VIEW_MODE_THUMBNAIL = 1;
    public static final int VIEW_MODE_PREVIEW = 2;
    public static final int VIEW_MODE_PREVIEW_BASE = 3;

    /** Event kinds of notifyTapEvent. */
    public static final int EVENT_TAP = 0;
    public static final int EVENT_FLICK = 1;
    /** Flick directions: left to right, right to left. */
    public static final int FLICK_LEFT_TO_RIGHT = 0x1000;
    public static final int FLICK_RIGHT_TO_LEFT = 0x4000;

    /**
     * setScale clamps the zoom between 1, the fitted size, and this value.
     */
    private static final float MAX_SCALE = 4f;

    public interface ScannedPageImageViewCallback {
        /** The page was zoomed in (state true) or back to its fitted size. */
        void notifyScaleOnState(boolean state, float scale);

        /** A tap (EVENT_TAP at x, y) or a flick (EVENT_FLICK with its direction in x). */
        void notifyTapEvent(int kind, int x, int y);
    }

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();
    private Bitmap mBitmap;
    private float mRotate;
    private int mExifRotate;
    private int mViewMode = VIEW_MODE_PREVIEW;
    /**
     * Not used for drawing; it is sent as the y argument of a flick event.
     */
    private int mPosition;
    /**
     * Zoom relative to the fitted size, so 1 means the whole page fits the view.
     */
    private float mScale = 1f;
    /**
     * Offset in view pixels, added after scaling, so it moves the page on screen; only changed
     * while zoomed and reset to 0 when the zoom returns to 1.
     */
    private float mPanX;
    private float mPanY;
    private ScannedPageImageViewCallback mCallback;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ScannedPageImageView(Context context) {
        this(context, null);
    }

    public ScannedPageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous pinch event, so multiplying
                // accumulates it: factors 1.5 then 1.2 from 1 give 1.8.
                setScale(mScale * detector.getScaleFactor());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Reported only after the double-tap timeout passes without a second tap.
                notifyTap(EVENT_TAP, (int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isScaled()) {
                    // distanceX and distanceY are the old position minus the new, so subtracting
                    // moves the page with the finger: a 30 px drag to the right gives distanceX
                    // -30 and mPanX grows by 30.
                    mPanX -= distanceX;
                    mPanY -= distanceY;
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A flick counts only at fitted size and only when it is more horizontal than
                // vertical; a positive velocityX means the finger moved right.
                if (!isScaled() && Math.abs(velocityX) > Math.abs(velocityY)) {
                    notifyTap(EVENT_FLICK, velocityX > 0 ? FLICK_LEFT_TO_RIGHT : FLICK_RIGHT_TO_LEFT, mPosition);
                }
                return true;
            }
        });
    }

    private void notifyTap(int kind, int x, int y) {
        if (mCallback != null) {
            mCallback.notifyTapEvent(kind, x, y);
        }
    }

    public void setScannedPageImageViewCallback(ScannedPageImageViewCallback callback) {
        mCallback = callback;
    }

    public void SetImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /** The page's rotation clockwise, in degrees. */
    public void SetRotate(float degrees) {
        mRotate = degrees;
        invalidate();
    }

    /** Takes the orientation that the page's Exif data gives. */
    public void SetExif(ExifInterface exif) {
        mExifRotate = 0;
        if (exif != null) {
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    mExifRotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    mExifRotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    mExifRotate = 270;
                    break;
                default:
                    break;
            }
        }
        invalidate();
    }

    public void SetViewMode(int mode) {
        mViewMode = mode;
        setScale(1f);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    /** True while the page is zoomed in beyond its fitted size. */
    public boolean isScaled() {
        return mScale > 1f;
    }

    private void setScale(float scale) {
        boolean wasScaled = isScaled();
        // For example, 5 becomes 4 and 0.8 becomes 1.
        mScale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // Back at fitted size the page is centred again.
        if (!isScaled()) {
            mPanX = 0;
            mPanY = 0;
        }
        // The callback fires only when the page crosses the fitted size, not on every pinch step.
        if (wasScaled != isScaled() && mCallback != null) {
            mCallback.notifyScaleOnState(isScaled(), mScale);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Thumbnails keep the default View touch handling, with no zoom, pan or flick.
        if (mViewMode == VIEW_MODE_THUMBNAIL) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Always consuming the event keeps the rest of the gesture, after the first touch, coming
        // to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing can be drawn before a bitmap is set or before layout gives the view a size.
        if (mBitmap == null || mBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Both turns are combined modulo 360: for example, 270 + 180 gives 90.
        float degrees = (mRotate + mExifRotate) % 360;
        // A quarter turn swaps the page's sides for fitting: a 2000 x 1000 bitmap turned 90
        // degrees fits as 1000 wide and 2000 high.
        boolean quarter = Math.round(degrees / 90) % 2 == 1;
        float pageWidth = quarter ? mBitmap.getHeight() : mBitmap.getWidth();
        float pageHeight = quarter ? mBitmap.getWidth() : mBitmap.getHeight();
        // For example, a 1080 x 1920 view and a 1000 x 2000 page give min(1.08, 0.96) = 0.96, then
        // times the zoom.
        float fit = Math.min(getWidth() / pageWidth, getHeight() / pageHeight) * mScale;
        mMatrix.reset();
        // The order matters: move the bitmap's centre to the origin, rotate and scale about that
        // centre, then move it to the view's centre plus the pan. Rotating first would turn the
        // page about its top-left corner.
        mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        mMatrix.postRotate(degrees);
        mMatrix.postScale(fit, fit);
        mMatrix.postTranslate(getWidth() / 2f + mPanX, getHeight() / 2f + mPanY);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }
}
