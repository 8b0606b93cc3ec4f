package com.velsarix.videowatermark.entity;

/**
 * An EventBus message; its text tells the receivers whom it is for.
 */
public class FirstEvent {

    private final String mMsg;

    public FirstEvent(String msg) {
        mMsg = msg;
    }

    public String getMsg() {
        return mMsg;
    }
}
