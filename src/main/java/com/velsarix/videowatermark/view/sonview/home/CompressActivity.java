/*
 * Compresses a video whose path comes from the "videopath" intent extra, shown in a
 * MediaPlayerView whose size callback fills the width and height fields. The radio group sets a
 * quality string. The save button, after a membership check or a free-use counter, calls
 * setffmpeg, which builds a scaled ffmpeg command and hands it to FFmpegHandler. That handler
 * posts start, progress and finish messages back to mHandler, which opens, updates and closes the
 * progress dialog and then passes the output path to FileUtils.insertVideo. A save only runs once
 * the size callback has reported a nonzero width.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.frank.ffmpeg.handler.FFmpegHandler;
import com.frank.ffmpeg.util.FFmpegUtil;
import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.util.FileUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.util.Showbuffer;
import com.velsarix.videowatermark.util.Showdiogfree;

import java.math.BigDecimal;

/**
 * 视频压缩
 */
public class CompressActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener{

    /**
     * Plays the source and reports its size through PrepareListenes; it is paused in onPause and
     * torn down in onDestroy.
     */
    private MediaPlayerView mediaplay;

    /**
     * Created only when the start message arrives, so the progress and finish cases rely on that
     * message coming first.
     */
    private Showbuffer showbuffer;
    private FFmpegHandler ffmpegHandler;
    private String path;
    private RadioGroup radioGroup;
    private String output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compress);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // mHandler is a field initializer, so it already exists here, and FFmpegHandler sends its
        // status messages to it.
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();
    }

    private void initView() {
        mediaplay = findViewById(R.id.mediaplay);

        path = getIntent().getStringExtra("videopath");
        if (path != null) {
            mediaplay.setpath(path);
        }
        radioGroup = findViewById(R.id.rg);
        radioGroup.setOnCheckedChangeListener(this);
        // Clicking the third child runs onCheckedChanged, so type is set to match that button; the
        // initializer of type covers an id that matches no case.
        radioGroup.getChildAt(2).performClick();

        mediaplay.setPrepareListenes(new MediaPlayerView.PrepareListenes() {
            @Override
            public void onPrepared(int duration) {

            }

            @Override
            public void widthandheight(int width, int height) {
                // setffmpeg reads only these two values, so a save before this callback leaves
                // both at zero and runs nothing.
                viedoWidth = width;
                videoHeight = height;

            }
        });

        findViewById(R.id.savevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members go straight to setffmpeg; others spend one of the free uses kept under
                // "number9", and with none left only the end dialog is shown.
                if (!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number9") > 0) {
                        new Showdiogfree().start(CompressActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用", SharedUtil.getInt("number9") + "/2", CompressActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                // The counter drops only when the dialog's onCancelfree callback
                                // runs, just before the job starts.
                                SharedUtil.putInt("number9",SharedUtil.getInt("number9")-1);
                                setffmpeg();
                            }
                        });
                    } else {
                        new Showdiogfree().end(CompressActivity.this);
                    }
                } else {
                    setffmpeg();
                }
            }
        });

    }

    /**
     * Builds the ffmpeg command for the chosen quality and runs it. Output width is fixed at 720
     * (at most the source's), 540 or 480, and height is scaled by the same factor as the width.
     */
    private void setffmpeg() {
        output = SDCardUtil.getvideoFileName(CompressActivity.this);
        // Unscaled command, kept only if type matches none of the three cases below.
        commandLine = FFmpegUtil.transformVideo(path, output);
        if (viedoWidth != 0 && viedoWidth != 0) {
            BigDecimal divisor = new BigDecimal(viedoWidth);
            // Scale factor to two decimals, rounding down. Example: a 1920x1080 source
            // gives 720/1920 = 0.375 -> 0.37, then height 1080*0.37 = 399.6 -> 399.
            float v720 = Float.parseFloat(new BigDecimal(720).divide(divisor, 2, BigDecimal.ROUND_DOWN) + "");
            float v540 = Float.parseFloat(new BigDecimal(540).divide(divisor, 2, BigDecimal.ROUND_DOWN) + "");
            float v480 = Float.parseFloat(new BigDecimal(480).divide(divisor, 2, BigDecimal.ROUND_DOWN) + "");
            switch (type) {
                case "高质量":
                    // High quality caps the width and height at the source's, so a source narrower
                    // than 720 keeps its size and shape; medium and low have no such cap.
                    commandLine = FFmpegUtil.transformVideoWithEncode(path, (720 < viedoWidth ? 720 : viedoWidth), ((int) (videoHeight * v720) < videoHeight ? (int) (videoHeight * v720) : videoHeight), output);
                    break;
                case "中质量":
                    // For a 1920x1080 source, 540/1920 = 0.28125 -> 0.28 and 1080*0.28 = 302.4 ->
                    // 302, giving 540x302.
                    commandLine = FFmpegUtil.transformVideoWithEncode(path, 540, (int) (videoHeight * v540), output);
                    break;
                case "低质量":
                    // For a 1920x1080 source, 480/1920 = 0.25 exactly, so the output is 480x270.
                    commandLine = FFmpegUtil.transformVideoWithEncode(path, 480, (int) (videoHeight * v480), output);
                    break;
            }
            // Execution sits inside the size check, so with a zero width no command is run.
            if (ffmpegHandler != null && commandLine != null) {
                ffmpegHandler.executeFFmpegCmd(commandLine);
            }

        }
    }

    /**
     * Must equal one of the case labels in setffmpeg exactly; onCheckedChanged writes only these
     * three strings.
     */
    private String type = "高质量";

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id other than gb1, gb2 or gb3 leaves the previous type in place.
        switch (checkedId) {
            case R.id.gb1:
                type = "低质量";
                break;
            case R.id.gb2:
                type = "中质量";
                break;
            case R.id.gb3:
                type = "高质量";
                break;
        }
    }

    private int viedoWidth;
    private int videoHeight;

    String[] commandLine = null;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1112: // finished
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束---------->");
                    // The finished file at output is passed on only after the dialog from the
                    // start case is closed.
                    showbuffer.closedialog();
                    FileUtils.insertVideo(CompressActivity.this, output);
                    break;
                case 1002: // progress
                    int progress = msg.arg1;
                    // Progress of zero or below is ignored, so the dialog keeps its last value.
                    if (progress > 0) {
                        showbuffer.setprogress(progress);
                    }
                    Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->");
                    break;
                case 9012: // started
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                    showbuffer = new Showbuffer().showprogress(CompressActivity.this);
                    showbuffer.setprogress(0);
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
            // Clears status messages already queued so they are not handled after the activity is
            // gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        mediaplay.onDestroyplay();
    }
}
