package com.velsarix.videowatermark;

import android.app.Application;
import android.provider.Settings;

import com.velsarix.videowatermark.util.SharedUtil;

public class VideoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedUtil.init(this);
        // HomeFragment.getPesudoUniqueID starts from this value.
        SharedUtil.putString("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
