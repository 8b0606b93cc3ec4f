/*
 * Plays the video named by the "videopath" extra on a TextureView, lets the user turn the preview
 * in 90-degree steps, and exports a rotated copy through FFmpeg. The player is built only once the
 * TextureView's surface exists. Its onPrepared callback sizes the view, sets hasPrepared, starts
 * playback and starts a once-a-second refresh loop in mHandler that moves the seek bar and time
 * labels. The same handler receives FFmpeg's start, progress and finish messages, so the dialog
 * opened on start is the one later updated and closed. hasPrepared gates the player calls and is
 * reset whenever the player is released.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.frank.ffmpeg.handler.FFmpegHandler;
import com.frank.ffmpeg.util.FFmpegUtil;
import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.util.FileUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.util.Showbuffer;
import com.velsarix.videowatermark.util.Showdiogfree;

import java.io.IOException;
import java.math.BigDecimal;

public class RotatevideoActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private TextView m_tvPlayedTime = null;
    private TextView m_tvTotalTime = null;
    private SeekBar m_seekBar = null;
    /**
     * Message code for the refresh loop; it must differ from the FFmpeg codes 1002, 1112 and 9012
     * handled in the same handler.
     */
    private static final int MSG_UPDATE = 1234;        //seekbar更新
    private static final int TIME_UPDATE = 1000;        //1s更新一下seekbar
    /**
     * Hold milliseconds from the player and are then divided in place to whole seconds for the
     * labels, so their values only mean something within one refresh.
     */
    private long lTotalTime;
    private long lPlayedTime;
    private int viedoWidth;
    private int videoHeight;
    /**
     * Set only in onPrepared and cleared by releasePlayer; startPlay, pausePlay, the seek listener
     * and the refresh loop all check it first.
     */
    boolean hasPrepared = false;
    private int reHeight;
    private int reWidth;
    private RelativeLayout playre;
    private FFmpegHandler ffmpegHandler;
    private String path;
    String[] commandLine = null;
    private ImageView videostart;
    private Showbuffer showbuffer;
    /**
     * Total degrees of the preview turn; each tap adds 90 with no wrap-around, so four taps give
     * 360 and five give 450.
     */
    private int mRotation;
    /**
     * Path of the latest export, read again by the finish message to pass the file to
     * FileUtils.insertVideo.
     */
    private String output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotatevideo);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playre = findViewById(R.id.playre);
        // The FFmpeg handler posts its status messages to mHandler, which is why that handler also
        // switches on the FFmpeg message codes.
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();
    }

    private void initView() {
        textureView = findViewById(R.id.textureview);
        m_tvPlayedTime = findViewById(R.id.textview_played_time);
        m_tvTotalTime = findViewById(R.id.textview_total_time);
        m_seekBar = findViewById(R.id.seekbar_play);
        findViewById(R.id.rotatevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRotation = mRotation + 90;
                // setRotation turns only the on-screen view; the file is unchanged until save runs
                // the FFmpeg command.
                textureView.setRotation(mRotation);
            }
        });

        path = getIntent().getStringExtra("videopath");

        // Without a path no surface listener is installed, so no player is made and the play
        // button and seek bar stay inactive because hasPrepared stays false.
        if (path != null) {
            setPlayCallback(path, textureView);
        }

        //SeekBar的进度改变监听
        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (hasPrepared && mediaPlayer.getDuration() > 0) {
                    // The seek bar position is treated as a percent of the duration: a 60000 ms
                    // video with the thumb at 25 seeks to 15000 ms. The product is formed in int
                    // before the divide.
                    int progress = mediaPlayer.getDuration() * seekBar.getProgress() / 100;
                    mediaPlayer.seekTo(progress);
                }
            }
        });
        //播放暂停
        videostart = findViewById(R.id.videostart);
        videostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before preparation finishes are ignored.
                if (mediaPlayer != null && hasPrepared) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlay();
                    } else {
                        startPlay();
                    }
                }
            }
        });
        findViewById(R.id.savevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-members may export only while the counter under "number6" is above zero; it
                // is lowered inside onCancelfree just before the export starts, and with no uses
                // left Showdiogfree().end is shown instead.
                if (!SharedUtil.getBoolean("ismember")){
                    if (SharedUtil.getInt("number6")>0){
                        new Showdiogfree().start(RotatevideoActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用",
                                SharedUtil.getInt("number6")+"/2", RotatevideoActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                SharedUtil.putInt("number6",SharedUtil.getInt("number6")-1);
                                output  = SDCardUtil.getvideoFileName(RotatevideoActivity.this);
                                Log.d("print", getClass().getSimpleName() + ">>>>----输出路径--------->" + output);
                                // The preview was turned by mRotation, so the negated angle is
                                // passed; each export takes a new output name.
                                commandLine = FFmpegUtil.rotare(path, output, -mRotation);
                                // A null command line is skipped, so no start message arrives and
                                // no dialog opens.
                                if (ffmpegHandler != null && commandLine != null) {
                                    ffmpegHandler.executeFFmpegCmd(commandLine);
                                }
                            }
                        });
                    }else {
                        new Showdiogfree().end(RotatevideoActivity.this);
                    }
                }else {
                    output  = SDCardUtil.getvideoFileName(RotatevideoActivity.this);
                    Log.d("print", getClass().getSimpleName() + ">>>>----输出路径--------->" + output);
                    commandLine = FFmpegUtil.rotare(path, output, -mRotation);
                    if (ffmpegHandler != null && commandLine != null) {
                        ffmpegHandler.executeFFmpegCmd(commandLine);
                    }
                }
            }
        });
    }

    private void setPlayCallback(final String filePath, TextureView textureView) {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The Surface wraps the texture handed in here and is given to the player before
                // prepareAsync, so video frames render into the TextureView.
                final Surface videoSurface = new Surface(surface);
                // A surface can become available more than once over the activity's life, so any
                // earlier player is released before a new one is made.
                releasePlayer();
                try {
                    mediaPlayer = new MediaPlayer();
                    // Listeners are attached before prepareAsync so onPrepared cannot fire before
                    // it is registered.
                    setPrepareListener();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setSurface(videoSurface);
                    // Preparation is asynchronous; start, seek and getDuration are held back until
                    // onPrepared sets hasPrepared.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    // If the data source cannot be set, the player stays unprepared and the
                    // controls stay inactive.
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

    }

    private void setPrepareListener() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                viedoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----视频尺寸-------->" + viedoWidth + "   " + videoHeight);
                // The container size is read at preparation time, after layout, and used as the
                // box the video must fit into.
                reWidth = playre.getWidth();
                reHeight = playre.getHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----屏幕尺寸-------->" + reWidth + "   " + reHeight);
                setvideowidthandhight();
                // Must be set before startPlay, which otherwise returns without starting.
                hasPrepared = true;
                Log.d("print", getClass().getSimpleName() + ">>>>-----准备好了-------->");
                startPlay();
                // Starts the refresh loop, which keeps itself going by re-posting every
                // TIME_UPDATE ms.
                mHandler.sendEmptyMessage(MSG_UPDATE);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false tells MediaPlayer the error was not handled here.
                return false;
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE) {
                if (m_seekBar != null && mediaPlayer != null) {
                    // A player still preparing is not asked for its time: this refresh
                    // ends, and the player's own onPrepared starts it again.
                    if (!hasPrepared) {
                        return;
                    }
                    // Each early return below also skips the re-post at the end, so the loop stops
                    // until MSG_UPDATE is sent again; when the seek bar or player is null this
                    // block is skipped and the loop keeps running.
                    lTotalTime = mediaPlayer.getDuration();
                    if (lTotalTime <= 0) {
                        return;
                    }
                    lPlayedTime = mediaPlayer.getCurrentPosition();
                    if (lPlayedTime < 0) {
                        return;
                    }
                    // Percent played, computed in long: 15000 of 60000 ms gives 25.
                    int playProgress = (int) (lPlayedTime * 100 / lTotalTime);
                    m_seekBar.setProgress(playProgress);
                    lPlayedTime = lPlayedTime / 1000;
                    lTotalTime = lTotalTime / 1000;
                    // Only minutes and seconds are shown and hours are dropped: 3725 s gives
                    // "02:05".
                    String playedTime = String.format("%02d:%02d", (lPlayedTime % 3600) / 60, (lPlayedTime % 60));
                    String totalTime = String.format("%02d:%02d", (lTotalTime % 3600) / 60, (lTotalTime % 60));
                    m_tvPlayedTime.setText(playedTime);
                    m_tvTotalTime.setText(totalTime);
                }
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_UPDATE);
            }
            // MSG_UPDATE matches no case here and falls to default.
            switch (msg.what) {
                // ffmpeg progress
                case 1002:
                    int progress = msg.arg1;
                    int max = msg.arg2;
                    // Only positive progress updates the dialog; the result string feeds the log
                    // only.
                    if (progress > 0) {
                        String result = progress + (max > 0 ? "%" : "");
                        // showbuffer is created by the start message, which must arrive before any
                        // progress message.
                        showbuffer.setprogress(progress);
                        Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + result);
                    }
                    break;

                // ffmpeg finished
                case 1112:
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了--------->");
                    showbuffer.closedialog();
                    FileUtils.insertVideo(RotatevideoActivity.this,output);
                    break;

                // ffmpeg started
                case 9012:
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                    // A fresh progress dialog is made for each export and kept in showbuffer for
                    // the progress and finish messages.
                    showbuffer = new Showbuffer().showprogress(RotatevideoActivity.this);
                    showbuffer.setprogress(0);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Fits the video inside the container, keeping its aspect ratio. Ratios are rounded to two
     * decimals. For example, a 1080x1500 container and a 1920x1080 video give widthscale = 0.56,
     * and 1080 * 0.56 = 604.8, which is less than 1500, so the size is 1080x604. A zero video
     * width or height makes the BigDecimal divide throw ArithmeticException.
     */
    public void setvideowidthandhight() {

        // The ratio is rounded to two decimals through BigDecimal, then turned back into a float
        // via its string form.
        float widthscale = Float.parseFloat((new BigDecimal(reWidth).divide(new BigDecimal(viedoWidth), 2, BigDecimal.ROUND_HALF_UP)) + "");
        float heightscale = Float.parseFloat((new BigDecimal(reHeight).divide(new BigDecimal(videoHeight), 2, BigDecimal.ROUND_HALF_UP)) + "");

        LinearLayout.LayoutParams linearParams;
        // If the width-fitted height fits in the container, the width fills it; otherwise the
        // height fills it and the width is scaled.
        if (videoHeight * widthscale < reHeight) {
            linearParams = new LinearLayout.LayoutParams(reWidth, (int) (videoHeight * widthscale));
        } else {
            linearParams = new LinearLayout.LayoutParams((int) (viedoWidth * heightscale), reHeight);
        }
        textureView.setLayoutParams(linearParams);
    }

    void startPlay() {
        if (mediaPlayer != null && hasPrepared) {
            mediaPlayer.start();
            // The button shows the pause icon while playing and the start icon while paused.
            videostart.setImageResource(R.drawable.icon_videopause);
        }
    }

    void pausePlay() {
        if (mediaPlayer != null && hasPrepared) {
            mediaPlayer.pause();
            videostart.setImageResource(R.drawable.icon_videostart);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when the activity leaves the foreground and is not resumed on its
        // own; the user taps play again.
        pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released, then pending messages are removed, which ends the refresh loop
        // and drops any queued FFmpeg message.
        releasePlayer();
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    private void releasePlayer() {
        // Any player is released, prepared or not; only a prepared one is stopped first. The next
        // player counts as prepared only once its own onPrepared runs.
        if (mediaPlayer != null) {
            if (hasPrepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        hasPrepared = false;
    }
}
