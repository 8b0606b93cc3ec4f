/*
 * Reverses the video from the "videopath" extra with FFmpegUtil.reverseVideo as soon as the screen
 * opens. While FFmpeg runs, mHandler drives a Showbuffer dialog, and when the run ends it gives
 * the result to the MediaPlayerView. Tapping save passes the output to FileUtils.insertVideo and
 * sets isave. onDestroy deletes the output unless isave was set.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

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

public class BackplayActivity extends AppCompatActivity {

    private FFmpegHandler ffmpegHandler;
    String[] commandLine = null;
    /**
     * Set before the command is built, then read by the save button, message 1112 and onDestroy.
     */
    private String output;
    private Showbuffer showbuffer;
    private MediaPlayerView mediaplay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backplay);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();
    }

    private void initView() {
        mediaplay=findViewById(R.id.mediaplay);

        String path = getIntent().getStringExtra("videopath");
        if (path != null) {
            // The player is initialised before the FFmpeg run and gets a path only once message
            // 1112 arrives.
            mediaplay.initplay();
            output = SDCardUtil.getvideoFileName(BackplayActivity.this);
            Log.d("print", getClass().getSimpleName() + ">>>>----输出路径--------->"+output);
            commandLine = FFmpegUtil.reverseVideo(path, output);

            // Even when no command is built, output stays set, so onDestroy still deletes that
            // path unless it was saved.
            if (ffmpegHandler != null && commandLine != null) {
                ffmpegHandler.executeFFmpegCmd(commandLine);
            }
        }

        findViewById(R.id.savevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members save at once. Others need a positive "number8" count, which drops by one
                // only in the dialog's onCancelfree callback just before saving. At zero the end
                // dialog is shown and nothing is saved.
                if (!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number8") > 0) {
                        new Showdiogfree().start(BackplayActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用",SharedUtil.getInt("number8")+"/2",BackplayActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                SharedUtil.putInt("number8", SharedUtil.getInt("number8") - 1);
                                isave=true;
                                FileUtils.insertVideo(BackplayActivity.this,output);
                            }
                        });
                    } else {
                        new Showdiogfree().end(BackplayActivity.this);
                    }
                } else {
                    isave=true;
                    FileUtils.insertVideo(BackplayActivity.this,output);
                }
            }
        });

    }
    /**
     * Set only by the two save paths; if it is still false in onDestroy, the output file is
     * deleted.
     */
    boolean isave=false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 9012:
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->" );
                    // showbuffer is created here, and cases 1002 and 1112 use it.
                    showbuffer = new Showbuffer().showprogress(BackplayActivity.this);
                    showbuffer.setprogress(0);
                    break;
                case 1002:
                    int progress = msg.arg1;
                    int elapsedTime = msg.arg2;
                    if (progress > 0) {
                        String percent = "";
                        if (elapsedTime > 0) {
                            percent = "%";
                        }
                        showbuffer.setprogress(progress);
                        Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + progress + percent);
                    }
                    break;
                case 1112:
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了---弄好了------>" );
                    showbuffer.closedialog();
                    // The finished file replaces whatever the player was showing.
                    if (output!=null)mediaplay.setpaths(output);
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
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // The player is torn down before the unsaved output file is deleted.
        mediaplay.onDestroyplay();
        if (!isave){
            FileUtil.deleteFile(output);
        }
    }
}
