/*
 * Stand-in for com.edmodo.cropper.CropImageView (the served 1.0.1 lacks setAspectRatio(int, int,
 * boolean) and setCropLayout(Rect); the later variant is not served by any registry): a small
 * cropper view. The bitmap is drawn fit-centre, a crop window sits over it with the area outside
 * dimmed and a border around it, a person drags the window with a finger, and
 * getCroppedImage() returns the part of the bitmap under the window.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    private static final int DIM_COLOR = 0xAA000000;
    private static final int BORDER_COLOR = 0xFFFFFFFF;
    private static final float BORDER_WIDTH_DP = 2f;
    /** How far outside the window, in dp, a touch still picks it up. */
    private static final float TOUCH_SLOP_DP = 24f;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mBorderPaint = new Paint();

    private Bitmap mBitmap;
    /** Where the bitmap is drawn, in view pixels; empty until there is a bitmap and a size. */
    private final RectF mImageRect = new RectF();
    /** The crop window in view pixels; empty while mImageRect is. */
    private final RectF mWindow = new RectF();
    /** The rectangle given to setCropLayout, in view pixels, or null. */
    private Rect mLayoutRect;

    private boolean mFixedAspectRatio;
    private int mAspectX = 1;
    private int mAspectY = 1;

    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mDimPaint.setStyle(Paint.Style.FILL);
        mDimPaint.setColor(DIM_COLOR);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(BORDER_COLOR);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH_DP * density);
        mBorderPaint.setAntiAlias(true);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        layoutImage();
        resetWindow();
        invalidate();
    }

    /** Keeps the window at the aspect ratio (1:1 until setAspectRatio) when on. */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        resetWindow();
        invalidate();
    }

    /**
     * Sets the window's width:height ratio, e.g. (300, 390), and whether it is kept fixed.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY, boolean fixedAspectRatio) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        mAspectX = aspectRatioX;
        mAspectY = aspectRatioY;
        setFixedAspectRatio(fixedAspectRatio);
    }

    /**
     * Lays the window into the rectangle, given in this view's pixels (as large as fits there at
     * the aspect ratio when it is fixed, centred, and kept on the image). A null or empty
     * rectangle goes back to the default window over the whole image.
     */
    public void setCropLayout(Rect rect) {
        mLayoutRect = (rect == null || rect.left >= rect.right || rect.top >= rect.bottom) ? null : new Rect(rect);
        resetWindow();
        invalidate();
    }

    /**
     * The part of the bitmap under the window (at the aspect ratio when fixed), or null without
     * a bitmap. Before the view has a size, the largest centred part of the bitmap is used.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();
        RectF crop;
        if (mWindow.isEmpty() || mImageRect.isEmpty()) {
            crop = fit(new RectF(0, 0, bitmapWidth, bitmapHeight));
        } else {
            float scale = mImageRect.width() / bitmapWidth;
            crop = new RectF((mWindow.left - mImageRect.left) / scale, (mWindow.top - mImageRect.top) / scale,
                    (mWindow.right - mImageRect.left) / scale, (mWindow.bottom - mImageRect.top) / scale);
        }

        int x = clamp(Math.round(crop.left), 0, bitmapWidth - 1);
        int y = clamp(Math.round(crop.top), 0, bitmapHeight - 1);
        int width = clamp(Math.round(crop.width()), 1, bitmapWidth - x);
        int height = clamp(Math.round(crop.height()), 1, bitmapHeight - y);
        if (mFixedAspectRatio) {
            // rounding must not move the result off the ratio
            int ratioHeight = Math.round((float) width * mAspectY / mAspectX);
            if (ratioHeight >= 1 && ratioHeight <= bitmapHeight - y) {
                height = ratioHeight;
            } else {
                width = clamp(Math.round((float) height * mAspectX / mAspectY), 1, bitmapWidth - x);
            }
        }
        return Bitmap.createBitmap(mBitmap, x, y, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
        resetWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mImageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
        if (mWindow.isEmpty()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, mWindow.top, mDimPaint);
        canvas.drawRect(0, mWindow.bottom, width, height, mDimPaint);
        canvas.drawRect(0, mWindow.top, mWindow.left, mWindow.bottom, mDimPaint);
        canvas.drawRect(mWindow.right, mWindow.top, width, mWindow.bottom, mDimPaint);
        canvas.drawRect(mWindow, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mWindow.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float slop = TOUCH_SLOP_DP * getResources().getDisplayMetrics().density;
                if (x < mWindow.left - slop || x > mWindow.right + slop
                        || y < mWindow.top - slop || y > mWindow.bottom + slop) {
                    return false;
                }
                mDragging = true;
                mLastX = x;
                mLastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    moveWindow(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    performClick();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Places the bitmap fit-centre inside the padding. */
    private void layoutImage() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mBitmap == null || contentWidth <= 0 || contentHeight <= 0
                || mBitmap.getWidth() <= 0 || mBitmap.getHeight() <= 0) {
            mImageRect.setEmpty();
            return;
        }
        float scale = Math.min((float) contentWidth / mBitmap.getWidth(), (float) contentHeight / mBitmap.getHeight());
        float drawWidth = mBitmap.getWidth() * scale;
        float drawHeight = mBitmap.getHeight() * scale;
        float left = getPaddingLeft() + (contentWidth - drawWidth) / 2f;
        float top = getPaddingTop() + (contentHeight - drawHeight) / 2f;
        mImageRect.set(left, top, left + drawWidth, top + drawHeight);
    }

    /** Puts the window into the layout rectangle (kept on the image), or over the whole image. */
    private void resetWindow() {
        if (mImageRect.isEmpty()) {
            mWindow.setEmpty();
            return;
        }
        RectF bounds = new RectF(mImageRect);
        if (mLayoutRect != null) {
            RectF layout = new RectF(mLayoutRect);
            if (layout.intersect(mImageRect)) {
                bounds = layout;
            }
        }
        mWindow.set(fit(bounds));
    }

    /** The largest rectangle at the aspect ratio centred in the bounds, or the bounds when free. */
    private RectF fit(RectF bounds) {
        if (!mFixedAspectRatio) {
            return new RectF(bounds);
        }
        float width = bounds.width();
        float height = width * mAspectY / mAspectX;
        if (height > bounds.height()) {
            height = bounds.height();
            width = height * mAspectX / mAspectY;
        }
        float left = bounds.centerX() - width / 2f;
        float top = bounds.centerY() - height / 2f;
        return new RectF(left, top, left + width, top + height);
    }

    /** Moves the window by the offset, stopping at the image's edges. */
    private void moveWindow(float dx, float dy) {
        dx = Math.max(mImageRect.left - mWindow.left, Math.min(dx, mImageRect.right - mWindow.right));
        dy = Math.max(mImageRect.top - mWindow.top, Math.min(dy, mImageRect.bottom - mWindow.bottom));
        mWindow.offset(dx, dy);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
