package com.tencent.qcloud.ugckit.module.effect.utils;

/**
 * Stand-in for the video kit's editing callbacks.
 */
public class Edit {

    public interface OnCutChangeListener {
        void onCutChangeKeyDown();

        /**
         * The times under the two thumbs in ms; type is the thumb let go (0 left, 1 right).
         */
        void onCutChangeKeyUp(long startTime, long endTime, int type);

        void onCutClick();
    }
}
