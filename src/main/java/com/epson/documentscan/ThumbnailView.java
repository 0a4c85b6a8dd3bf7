package com.epson.documentscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The thumbnail of a saved document in a grid: its first page, a badge for its file type and its
 * page count. Taps are reported with the item's position: 1 for a single tap, 2 for a double tap.
 */
public class ThumbnailView extends ImageView {
    public static final int TAP_SINGLE = 1;
    public static final int TAP_DOUBLE = 2;

    /** Mode 1: a grid item, fitted into the cell. */
    public static final int MODE_GRID = 1;

    public interface TapEventCallback {
        void notifyTapEvent(int position, int tapType);
    }

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private TapEventCallback mCallback;
    private int mPosition;
    private int mFileCount;
    private int mFileType;
    private Bitmap mFileTypeImage;

    public ThumbnailView(Context context) {
        this(context, null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mBadgePaint.setColor(0xCC37474F);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                notifyTap(TAP_SINGLE);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                notifyTap(TAP_DOUBLE);
                return true;
            }
        });
    }

    private void notifyTap(int tapType) {
        if (mCallback != null) {
            mCallback.notifyTapEvent(mPosition, tapType);
        }
    }

    public void setOnTapEventCallback(TapEventCallback callback) {
        mCallback = callback;
    }

    public void setMode(int mode) {
        setScaleType(mode == MODE_GRID ? ScaleType.FIT_CENTER : ScaleType.CENTER);
    }

    public void setPos(int position) {
        mPosition = position;
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setFileCount(int count) {
        mFileCount = count;
        invalidate();
    }

    /** 0: PDF, 1: JPEG. */
    public void setFileType(int type) {
        mFileType = type;
        invalidate();
    }

    /** The badge that shows the file type. */
    public void setFileTypeImage(Bitmap bitmap) {
        mFileTypeImage = bitmap;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFileTypeImage != null && !mFileTypeImage.isRecycled()) {
            canvas.drawBitmap(mFileTypeImage, 0, getHeight() - mFileTypeImage.getHeight(), null);
        } else {
            // Without a badge image the type is written out.
            canvas.drawText(mFileType == 1 ? "JPEG" : "PDF", mTextPaint.getTextSize() * 1.5f,
                    getHeight() - mTextPaint.getTextSize() / 2, mTextPaint);
        }
        if (mFileCount > 1) {
            float radius = mTextPaint.getTextSize();
            float x = getWidth() - radius;
            float y = getHeight() - radius;
            canvas.drawCircle(x, y, radius, mBadgePaint);
            canvas.drawText(String.valueOf(mFileCount), x, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
        }
    }
}
