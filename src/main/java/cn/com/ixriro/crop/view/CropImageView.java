package cn.com.ixriro.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.com.ixriro.crop.edge.Edge;
import cn.com.ixriro.crop.handle.Handle;

/**
 * Shows a bitmap fitted in the view with a crop window over it. Touch moves a corner, a side (free
 * mode only) or the whole window.
 */
public class CropImageView extends ImageView {

    private final float mHandleRadius;
    private final float mSnapMargin;
    private final Paint mBorderPaint = new Paint();
    private final Paint mShadePaint = new Paint();

    /**
     * 0 free, otherwise the ratio's width: 1 (1:1), 3 (3:4), 9 (9:16), 16 (16:9).
     */
    private int mCropType;
    private float mRatioX = 1;
    private float mRatioY = 1;
    private Handle mPressedHandle;
    private float mTouchOffsetX;
    private float mTouchOffsetY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        mHandleRadius = 24 * density;
        mSnapMargin = 3 * density;
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);
        mShadePaint.setColor(Color.argb(128, 0, 0, 0));
    }

    /**
     * Sets the window's ratio and puts the window back in its starting place.
     */
    public void setCroptype(int cropType) {
        mCropType = cropType;
        switch (cropType) {
            case 1:
                mRatioX = 1;
                mRatioY = 1;
                break;
            case 3:
                mRatioX = 3;
                mRatioY = 4;
                break;
            case 9:
                mRatioX = 9;
                mRatioY = 16;
                break;
            case 16:
                mRatioX = 16;
                mRatioY = 9;
                break;
            default:
                mCropType = 0;
                break;
        }
        initCropWindow();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initCropWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initCropWindow();
    }

    /**
     * The window, in the bitmap's pixels: left and top are its origin, right and bottom its width
     * and height.
     */
    public RectF getCroppedImage() {
        RectF image = getBitmapRect();
        Drawable drawable = getDrawable();
        float scale = drawable == null || image.width() == 0 ? 1 : drawable.getIntrinsicWidth() / image.width();
        return new RectF((Edge.LEFT.getCoordinate() - image.left) * scale,
                (Edge.TOP.getCoordinate() - image.top) * scale,
                Edge.getWidth() * scale,
                Edge.getHeight() * scale);
    }

    /**
     * Where the bitmap is shown inside this view (fitted and centred).
     */
    private RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + viewWidth, getPaddingTop() + viewHeight);
        }
        float scale = Math.min(viewWidth / drawable.getIntrinsicWidth(), viewHeight / drawable.getIntrinsicHeight());
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        float left = getPaddingLeft() + (viewWidth - width) / 2;
        float top = getPaddingTop() + (viewHeight - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Starts the window at 80% of the largest window of the ratio (the image's own in free mode),
     * centred on the image.
     */
    private void initCropWindow() {
        RectF image = getBitmapRect();
        if (image.width() <= 0 || image.height() <= 0) {
            return;
        }
        float width = image.width();
        float height = image.height();
        if (mCropType != 0) {
            if (width * mRatioY > height * mRatioX) {
                width = height * mRatioX / mRatioY;
            } else {
                height = width * mRatioY / mRatioX;
            }
        }
        width *= 0.8f;
        height *= 0.8f;
        Edge.LEFT.initCoordinate(image.centerX() - width / 2);
        Edge.RIGHT.initCoordinate(image.centerX() + width / 2);
        Edge.TOP.initCoordinate(image.centerY() - height / 2);
        Edge.BOTTOM.initCoordinate(image.centerY() + height / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        canvas.drawRect(0, 0, getWidth(), top, mShadePaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, top, left, bottom, mShadePaint);
        canvas.drawRect(right, top, getWidth(), bottom, mShadePaint);
        canvas.drawRect(left, top, right, bottom, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressedHandle = getPressedHandle(event.getX(), event.getY());
                if (mPressedHandle == null) {
                    return false;
                }
                // The held point keeps its distance from what it holds.
                mTouchOffsetX = handleX(mPressedHandle) - event.getX();
                mTouchOffsetY = handleY(mPressedHandle) - event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedHandle == null) {
                    return false;
                }
                mPressedHandle.updateCropWindow(event.getX() + mTouchOffsetX, event.getY() + mTouchOffsetY,
                        getBitmapRect(), mSnapMargin, mRatioX, mRatioY, mCropType);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean held = mPressedHandle != null;
                mPressedHandle = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                return held;
            default:
                return false;
        }
    }

    /**
     * The nearest corner within reach, then (free mode) the nearest side, then the centre when the
     * touch is inside the window.
     */
    private Handle getPressedHandle(float x, float y) {
        Handle nearest = null;
        float nearestDistance = mHandleRadius;
        Handle[] candidates = mCropType == 0 ? Handle.values()
                : new Handle[]{Handle.TOP_LEFT, Handle.TOP_RIGHT, Handle.BOTTOM_LEFT, Handle.BOTTOM_RIGHT};
        for (Handle handle : candidates) {
            if (handle == Handle.CENTER) {
                continue;
            }
            float distance = (float) Math.hypot(handleX(handle) - x, handleY(handle) - y);
            if (distance < nearestDistance) {
                nearest = handle;
                nearestDistance = distance;
            }
        }
        if (nearest == null && x > Edge.LEFT.getCoordinate() && x < Edge.RIGHT.getCoordinate()
                && y > Edge.TOP.getCoordinate() && y < Edge.BOTTOM.getCoordinate()) {
            nearest = Handle.CENTER;
        }
        return nearest;
    }

    private static float handleX(Handle handle) {
        switch (handle) {
            case TOP_LEFT:
            case BOTTOM_LEFT:
            case LEFT:
                return Edge.LEFT.getCoordinate();
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
            case RIGHT:
                return Edge.RIGHT.getCoordinate();
            default:
                return (Edge.LEFT.getCoordinate() + Edge.RIGHT.getCoordinate()) / 2;
        }
    }

    private static float handleY(Handle handle) {
        switch (handle) {
            case TOP_LEFT:
            case TOP_RIGHT:
            case TOP:
                return Edge.TOP.getCoordinate();
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
            case BOTTOM:
                return Edge.BOTTOM.getCoordinate();
            default:
                return (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;
        }
    }
}
