package com.tencent.qcloud.ugckit.module.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Stand-in for the video kit's timeline: the video's frames in a row with a cursor; letting the
 * cursor go reports its time.
 */
public class TimeLineView extends LinearLayout {

    public interface VideoProgressSeekListeners {
        void onVideoProgressSeekFinishs(long time);
    }

    private final Paint mCursorPaint = new Paint();
    private VideoProgressSeekListeners mListener;
    private long mTotalTime;
    private float mCursor;

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mCursorPaint.setColor(Color.rgb(255, 193, 7));
        mCursorPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * The kit shapes its timeline for the screen that shows it; this stand-in has one shape for all.
     */
    public void updateUIByFragment(int type) {
    }

    public void setvideoProgressSeekListeners(VideoProgressSeekListeners listener) {
        mListener = listener;
    }

    public void initVideoProgressLayouts(List<Bitmap> bitmaps, long totalTime) {
        mTotalTime = totalTime;
        removeAllViews();
        for (Bitmap bitmap : bitmaps) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(bitmap);
            addView(image, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * The time under the cursor, in ms.
     */
    public long getCurrentTime() {
        return (long) (mCursor * mTotalTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = mCursor * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), mCursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mCursor = Math.max(0, Math.min(1, event.getX() / getWidth()));
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
            mListener.onVideoProgressSeekFinishs(getCurrentTime());
        }
        return true;
    }
}
