/*
 * Keeps the two thumbs as fractions from 0 to 1 in the inner RangeSlider, which drawing and touch
 * handling share. A press picks the nearer thumb, or the left one on a tie, and moves slide it
 * without passing the other. The release reports both fractions times the duration from
 * setMediaFileInfo: 0.25 of 4000 gives 1000 ms. Thumbnails fill the equal-width children that
 * setCount makes.
 */
package com.tencent.qcloud.ugckit.component.slider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.qcloud.ugckit.module.effect.utils.Edit;

/**
 * Stand-in for the video kit's cut slider: a strip of thumbnails under two thumbs that pick the
 * start and the end of the video.
 */
public class VideoCutView extends LinearLayout {

    private final Paint mThumbPaint = new Paint();
    private final Paint mShadePaint = new Paint();
    private final float mThumbWidth;
    private final RangeSlider mRangeSlider = new RangeSlider();
    private Edit.OnCutChangeListener mListener;
    private long mDuration;
    private int mPressedThumb = -1;

    public VideoCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mThumbWidth = 12 * getResources().getDisplayMetrics().density;
        mThumbPaint.setColor(Color.rgb(255, 193, 7));
        mShadePaint.setColor(Color.argb(160, 0, 0, 0));
    }

    public void setCutChangeListener(Edit.OnCutChangeListener listener) {
        mListener = listener;
    }

    public void setMediaFileInfo(long durationMs) {
        mDuration = durationMs;
    }

    /**
     * Makes room for count thumbnails.
     */
    public void setCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void addBitmap(int index, Bitmap bitmap) {
        if (index < getChildCount()) {
            ((ImageView) getChildAt(index)).setImageBitmap(bitmap);
        }
    }

    public void clearAllBitmap() {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(null);
        }
    }

    public RangeSlider getRangeSlider() {
        return mRangeSlider;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float left = mRangeSlider.mLeft * getWidth();
        float right = mRangeSlider.mRight * getWidth();
        canvas.drawRect(0, 0, left, getHeight(), mShadePaint);
        canvas.drawRect(right, 0, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(left, 0, left + mThumbWidth, getHeight(), mThumbPaint);
        canvas.drawRect(right - mThumbWidth, 0, right, getHeight(), mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = Math.max(0, Math.min(1, event.getX() / getWidth()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(position - mRangeSlider.mLeft);
                float toRight = Math.abs(position - mRangeSlider.mRight);
                mPressedThumb = toLeft <= toRight ? 0 : 1;
                if (mListener != null) {
                    mListener.onCutChangeKeyDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb == 0) {
                    mRangeSlider.mLeft = Math.min(position, mRangeSlider.mRight);
                } else if (mPressedThumb == 1) {
                    mRangeSlider.mRight = Math.max(position, mRangeSlider.mLeft);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb >= 0 && mListener != null) {
                    mListener.onCutChangeKeyUp((long) (mRangeSlider.mLeft * mDuration), (long) (mRangeSlider.mRight * mDuration), mPressedThumb);
                }
                mPressedThumb = -1;
                return true;
            default:
                return false;
        }
    }

    /**
     * The two thumbs' places, as parts of the whole length.
     */
    public class RangeSlider {

        float mLeft = 0;
        float mRight = 1;

        /**
         * Puts the thumbs back at the two ends.
         */
        public void resetRangePos() {
            mLeft = 0;
            mRight = 1;
            invalidate();
        }
    }
}
