package com.zhihu.matisse.internal.entity;

/**
 * Stand-in for the picker library's capture setting: where a photo taken in the picker would be
 * kept. The platform's picker that the stand-in hands the choice to takes no photo for the app, so
 * the setting has nothing to steer.
 */
public class CaptureStrategy {

    public CaptureStrategy(boolean isPublic, String authority) {
    }
}
