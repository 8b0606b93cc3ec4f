package com.velsarix.videowatermark.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog shown while a video is being made.
 */
public class Showbuffer {

    private ProgressDialog dialog;

    public Showbuffer showprogress(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在处理，请稍候");
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        return this;
    }

    public void setprogress(int progress) {
        dialog.setProgress(progress);
    }

    public void closedialog() {
        dialog.dismiss();
    }
}
