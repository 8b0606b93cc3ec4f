/*
 * Rewrites the video named by the "videopath" extra into a new file and shows the MD5 of the
 * source and of the result side by side. Once the player reports it is prepared, modifymd5 runs
 * the FFmpegUtil.cutVideo command from 0 to the reported duration through FFmpegHandler. The
 * handler reports back to mHandler, which drives a progress dialog, and on completion sets isdone
 * and shows the new MD5. The save button works only after isdone is set and, for non-members,
 * after a free use is spent. onDestroy deletes the output unless isave was set.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.frank.ffmpeg.handler.FFmpegHandler;
import com.frank.ffmpeg.util.FFmpegUtil;
import com.frank.ffmpeg.util.FileUtil;
import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.util.FileUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.util.Showbuffer;
import com.velsarix.videowatermark.util.Showdiogfree;
import com.velsarix.videowatermark.util.SignUtil;

public class SetmdActivity extends AppCompatActivity {
    private AlertDialog alertDialog;
    private TextView newmd;
    private TextView oldmd;
    private TextView modify;
    private MediaPlayerView mediaplay;
    /**
     * path is the source from the intent, and output is the file name from SDCardUtil; output gets
     * a new name on every modifymd5 call.
     */
    private String path, output;
    private Showbuffer showbuffer;
    String[] commandLine = null;
    private FFmpegHandler ffmpegHandler;//直接调用指令


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setmd);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The handler is given mHandler, so start, progress and end messages from FFmpeg arrive
        // there; mHandler is a field initializer, so it is already set at this point.
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();

    }

    private void initView() {
        mediaplay = findViewById(R.id.mediaplay);
        newmd = findViewById(R.id.newmd);
        oldmd = findViewById(R.id.oldmd);
        modify = findViewById(R.id.modify);
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showmodify();
            }
        });
        findViewById(R.id.replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // If the extra is missing, path stays null and the player is not given a source.
        path = getIntent().getStringExtra("videopath");
        if (path != null) {
            mediaplay.setpath(path);
        }
        findViewById(R.id.savevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved until the new file is finished.
                if (!isdone) {
                    return;
                }
                // Non-members spend the "number10" counter, and only inside onCancelfree; for
                // example, with 2 left the dialog shows "2/2", and after that callback 1 remains
                // and the video is saved. At 0 the end dialog is shown and nothing is saved.
                if (!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number10") > 0) {
                        new Showdiogfree().start(SetmdActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用", SharedUtil.getInt("number10") + "/2", SetmdActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                SharedUtil.putInt("number10", SharedUtil.getInt("number10") - 1);
                                // isave must be set so that onDestroy keeps the output file
                                // instead of deleting it.
                                isave = true;
                                FileUtils.insertVideo(SetmdActivity.this, output);
                            }
                        });
                    } else {
                        new Showdiogfree().end(SetmdActivity.this);
                    }
                } else {
                    isave = true;
                    FileUtils.insertVideo(SetmdActivity.this, output);
                }
            }
        });
        mediaplay.setPrepareListenes(new MediaPlayerView.PrepareListenes() {
            @Override
            public void onPrepared( int mDuration) {
                // The player's reported duration becomes the end of the cut, so the whole video is
                // written again.
                modifymd5(path,mDuration);
            }

            @Override
            public void widthandheight(int videoWidth, int videoHeight) {

            }
        });
    }

    /**
     * isdone is cleared before the command starts, so save presses are ignored until the end
     * message sets it again. The old MD5 is computed on this thread right after the command is
     * handed off.
     */
    public void modifymd5(String path, int mDuration) {
        output = SDCardUtil.getvideoFileName(this);
        isdone = false;
        commandLine = FFmpegUtil.cutVideo(path, 0, mDuration, output);//直接调用
        if (ffmpegHandler != null) {
            // A null command runs nothing, leaving isdone false and save disabled.
            if (commandLine != null) {
                ffmpegHandler.executeFFmpegCmd(commandLine);
            }
        }
        oldmd.setText(SignUtil.getFileMD5(path));
    }

    //直接调用#########################################
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Creates the progress dialog; the other two cases call showbuffer, so they depend
                // on this message arriving first.
                case 9012:
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                    showbuffer = new Showbuffer().showprogress(SetmdActivity.this);
                    showbuffer.setprogress(0);
                    break;
                case 1112:
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-1--------->" + output);
                    showbuffer.closedialog();
                    // Setting isdone here unlocks the save button, and the new MD5 is read from
                    // the finished output file.
                    isdone = true;
                    newmd.setText(SignUtil.getFileMD5(output));
                    break;
                case 1002:
                    int progress = msg.arg1;
                    int all = msg.arg2;
                    // Only positive progress reaches the dialog; arg2 only decides whether the log
                    // text gets a "%", e.g. arg1 40 with arg2 100 logs "40%".
                    if (progress > 0) {
                        String progresstext = progress + (all > 0 ? "%" : "");
                        showbuffer.setprogress(progress);
                        Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + progresstext);
                    }

                    break;
            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        mediaplay.pausePlay();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued FFmpeg messages so none touch the dialog after the activity is gone.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mediaplay.onDestroyplay();
        if (!isave) {
            FileUtil.deleteFile(output);
        }


    }
    /**
     * Set only by the save paths; onDestroy reads it to decide whether output is kept.
     */
    boolean isave=false;
    /** True once the current output has been written in full. */
    boolean isdone=false;
    /**
     * Builds a new dialog on each call; alertDialog is assigned before show, so the confirm
     * listener dismisses the dialog that is currently showing.
     */
    public void showmodify() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_modify, null);
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog = new AlertDialog.Builder(this, R.style.TransparentDialog)
                .setView(view)
                .create();
        alertDialog.show();

    }
}
