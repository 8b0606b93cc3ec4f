package com.zhihu.matisse.internal.entity;

/**
 * Stand-in for the picker library's capture setting: where a photo taken in the picker would be
 * kept. The platform's picker takes no photo, so it is only held.
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
