package com.velsarix.videowatermark.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velsarix.videowatermark.view.sonview.my.member.MemberWebActivity;

/**
 * The free-use dialogs for non-members. They only ask: counting the uses is the caller's part.
 */
public class Showdiogfree {

    public interface Isfreelistener {
        void onCancelfree();
    }

    /**
     * Tells how many free uses are left; going ahead closes the dialog and calls the listener.
     */
    public void start(Activity activity, String text, String count, Class<?> screen, final Isfreelistener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("温馨提示")
                .setMessage(text + "\n剩余免费次数：" + count)
                .setPositiveButton("免费使用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onCancelfree();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Tells that the free uses are spent, with a way to the member page.
     */
    public void end(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("温馨提示")
                .setMessage("免费次数已用完，开通会员即可无限制使用")
                .setPositiveButton("开通会员", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, MemberWebActivity.class));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
