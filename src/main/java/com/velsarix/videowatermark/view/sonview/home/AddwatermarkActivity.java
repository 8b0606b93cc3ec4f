/*
 * Plays the video named by the "videopath" extra on a SurfaceView under a CropImageView, and on
 * request runs FFmpegUtil.addWaterMark on the rectangle chosen there. The chain runs
 * surfaceCreated, then a new MediaPlayer and prepareAsync, then onPrepared, which stores the video
 * size, resizes the surface, gives the crop view a bitmap and starts play and a one-second
 * refresh. mHandler serves both that refresh and the messages from the FFmpegHandler it was given.
 * hasPrepared gates every player call, and setffmpeg clamps against the size that onPrepared
 * stored.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixriro.crop.view.CropImageView;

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

public class AddwatermarkActivity extends AppCompatActivity {

    /**
     * MSG_UPDATE tags the progress refresh message, and TIME_UPDATE is its delay in milliseconds,
     * so the seek bar and times refresh about once a second.
     */
    private static final int MSG_UPDATE = 1234;
    private static final int TIME_UPDATE = 1000;

    private SurfaceView surfaceVideo;
    private RelativeLayout playre;
    CropImageView cropImageView;
    /**
     * The video size in pixels, written only in onPrepared and zero before that; both
     * setvideowidthandhight and the clamping in setffmpeg read it.
     */
    private int viedoWidth;
    private int videoHeight;
    /**
     * The size of the playre container, read at prepare time as the box the video is fitted into.
     */
    private int reWidth;
    private int reHeight;

    private MediaPlayer mediaPlayer;
    private TextView m_tvPlayedTime = null;
    private TextView m_tvTotalTime = null;
    private SeekBar m_seekBar = null;
    private ImageView videostart;

    /**
     * Within one refresh these hold milliseconds first and are then reused as whole seconds for
     * the time labels.
     */
    private long lTotalTime;
    private long lPlayedTime;
    /**
     * True only from a player's onPrepared until the next releasePlayer; start, pause, seek and
     * refresh all check it.
     */
    boolean hasPrepared = false;

    private FFmpegHandler ffmpegHandler;
    String[] commandLine = null;
    /**
     * output is the file FFmpeg writes, set in setffmpeg and handed to FileUtils.insertVideo when
     * message 1112 arrives.
     */
    private String output, path;
    private Showbuffer showbuffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addwatermark);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playre = findViewById(R.id.playre);
        cropImageView = findViewById(R.id.cropImageView);
        // mHandler is passed in here, so the FFmpeg run's messages are handled by
        // mHandler.handleMessage below.
        ffmpegHandler=new FFmpegHandler(mHandler);
        initView();
    }

    private void initView() {
        surfaceVideo = findViewById(R.id.surface_view);
        m_tvPlayedTime = findViewById(R.id.textview_played_time);
        m_tvTotalTime = findViewById(R.id.textview_total_time);
        m_seekBar = findViewById(R.id.seekbar_play);

        path=getIntent().getStringExtra("videopath");
        // Without the extra no surface callback is added, so no player is ever made and the play
        // and seek handlers return early.
        if (path!=null){
            setPlayCallback(path, surfaceVideo);
        }

        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (hasPrepared) {
                    if (mediaPlayer.getDuration() > 0) {
                        // Progress is read as a percentage of the duration, matching the 0 to 100
                        // values the refresh sets; for example, progress 50 of a 120000 ms video
                        // seeks to 60000 ms.
                        int position = mediaPlayer.getDuration() * seekBar.getProgress() / 100;
                        mediaPlayer.seekTo(position);
                    }
                }
            }
        });

        videostart = findViewById(R.id.videostart);
        videostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a player exists or is prepared do nothing.
                if (mediaPlayer == null) return;
                if (!hasPrepared) return;
                if (mediaPlayer.isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
            }
        });


        findViewById(R.id.addwatermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Members run setffmpeg at once. Others need a positive "number2" count,
                        // and that count drops by one only when the dialog's onCancelfree runs,
                        // just before setffmpeg. At zero the end dialog is shown instead.
                        if (!SharedUtil.getBoolean("ismember")){
                            if (SharedUtil.getInt("number2") > 0) {
                                new Showdiogfree().start(AddwatermarkActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用",SharedUtil.getInt("number2")+"/2",AddwatermarkActivity.class, new Showdiogfree.Isfreelistener() {
                                    @Override
                                    public void onCancelfree() {
                                        SharedUtil.putInt("number2",SharedUtil.getInt("number2")-1);
                                        setffmpeg();
                                    }
                                });
                            } else {
                                new Showdiogfree().end(AddwatermarkActivity.this);
                            }
                        }else {
                            setffmpeg();
                        }
            }
        });

    }
    public void setffmpeg(){
        RectF gridrect = cropImageView.getCroppedImage();   //裁剪尺寸
        Log.d("print", getClass().getSimpleName() + ">>>>----裁剪尺寸--------->"+gridrect.left+"  "+gridrect.top+"  "+gridrect.right+"  "+gridrect.bottom);

        output = SDCardUtil.getvideoFileName(AddwatermarkActivity.this);
        // Left and top are clamped to at least 2, and the width and height (right and bottom of
        // the rectangle) are cut so that the region ends at most at size minus 3. For example,
        // with a 1920 px wide video and left 1000, the width is capped at 917.
        int l= (int) gridrect.left<2?2:(int)gridrect.left;
        int t= (int) gridrect.top<2?2:(int)gridrect.top;
        int r= (int)gridrect.right<(viedoWidth-3-l)?(int)gridrect.right:(viedoWidth-3-l);
        int b= (int)gridrect.bottom<(videoHeight-3-t)?(int)gridrect.bottom:(videoHeight-3-t);
        // Builds the string that FFmpegUtil.addWaterMark receives with the input path and output;
        // for example, l 1000, t 2, r 917 and b 300 give "x=1000:y=2:w=917:h=300".
        String watermark = "x="+l+":y="+t+":w="+r+":h="+b;
        Log.d("print", getClass().getSimpleName() + ">>>>----制作尺寸--------->"+watermark);

        commandLine=FFmpegUtil.addWaterMark(path,output,watermark);
        // When no command is built nothing runs, so no FFmpeg messages reach mHandler.
        if (ffmpegHandler != null && commandLine != null) {
            ffmpegHandler.executeFFmpegCmd(commandLine);
        }
    }

    private void setPlayCallback(final String filePath, final SurfaceView view) {
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (holder.getSurface() == null) {
                    return;
                }
                // Any earlier player is released first, because surfaceCreated can fire again
                // whenever the surface is recreated; hasPrepared is reset with it.
                releasePlayer();
                try {
                    mediaPlayer = new MediaPlayer();
                    // The prepared listener is attached before prepareAsync, so the ready callback
                    // is already in place when preparation ends.
                    setPrepareListener();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setSurface(holder.getSurface());
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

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
                // The size is read here because a MediaPlayer reports its video dimensions once
                // prepared.
                viedoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----视频尺寸-------->" + viedoWidth + "   " + videoHeight);
                reWidth = playre.getWidth();
                reHeight = playre.getHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----屏幕尺寸-------->" + reWidth + "   " + reHeight);
                setvideowidthandhight();
                hasPrepared = true;
                Log.d("print", getClass().getSimpleName() + ">>>>-----准备好了-------->");
                // Play starts, and this single message begins the refresh loop, which reschedules
                // itself in handleMessage.
                startPlay();
                mHandler.sendEmptyMessage(MSG_UPDATE);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * Fits the surface inside the container while keeping the video's aspect ratio. For example, a
     * 1920x1080 video in a 1080x1500 container gives widthscale 0.56 and heightscale 1.39. Since
     * 1080 × 0.56 = 604.8 is under 1500, the surface becomes 1080x604. Otherwise the height is
     * filled and the width is scaled by heightscale.
     */
    public void setvideowidthandhight() {

        LinearLayout.LayoutParams layoutParams ;

        // The ratios are rounded to two decimals. For example, a 1080 px container over a 1920 px
        // video gives widthscale = 0.56.
        float widthscale = Float.parseFloat("" + (new BigDecimal(reWidth).divide(new BigDecimal(viedoWidth), 2, BigDecimal.ROUND_HALF_UP)));  //屏幕和视频的宽高的比例
        float heightscale = Float.parseFloat("" + (new BigDecimal(reHeight).divide(new BigDecimal(videoHeight), 2, BigDecimal.ROUND_HALF_UP)));

        if (videoHeight * widthscale < reHeight) {
            layoutParams = new LinearLayout.LayoutParams(reWidth, (int) (videoHeight * widthscale));
            Log.d("print", getClass().getSimpleName() + ">>>>----转换后-视频尺寸-------->" + reWidth+"   "+(int) (videoHeight * widthscale));
        } else {
            layoutParams = new LinearLayout.LayoutParams((int) (viedoWidth * heightscale), reHeight);
            Log.d("print", getClass().getSimpleName() + ">>>>----转换后-视频尺寸-------->" + (int) (viedoWidth * heightscale)+"   "+reHeight);
        }

        // A blank bitmap the size of the video in pixels, which puts the crop view's image in the
        // same units that setffmpeg clamps against.
        Bitmap mBitmap = Bitmap.createBitmap(viedoWidth, videoHeight, Bitmap.Config.ARGB_8888);   //创建覆盖层bitmap
        cropImageView.setImageBitmap(mBitmap);
        // Only the surface is resized here; the crop view's layout is left unchanged.
        surfaceVideo.setLayoutParams(layoutParams);
    }

    /**
     * This does nothing until prepared; once playing, the button shows the pause icon.
     */
    void startPlay() {
        if (mediaPlayer != null && hasPrepared) {
            mediaPlayer.start();
            videostart.setImageResource(R.drawable.icon_videopause);
        }

    }

    void pausePlay() {
        if (mediaPlayer != null && hasPrepared) {
            mediaPlayer.pause();
            videostart.setImageResource(R.drawable.icon_videostart);
        }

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
                    // For example, duration 125000 ms and position 65000 ms give progress 52 and
                    // the labels "01:05" and "02:05". Hours are dropped by % 3600, so 3725 s also
                    // shows "02:05".
                    lTotalTime = mediaPlayer.getDuration();
                    // A non-positive duration or position returns before the reschedule below,
                    // which stops the loop.
                    if (lTotalTime <= 0) return;

                    lPlayedTime = mediaPlayer.getCurrentPosition();
                    if (lPlayedTime < 0) {
                        return;
                    }
                    m_seekBar.setProgress((int) (lPlayedTime * 100 / lTotalTime));
                    lPlayedTime = lPlayedTime / 1000;
                    lTotalTime = lTotalTime / 1000;
                    String playedTime = String.format("%02d:%02d", lPlayedTime % 3600 / 60, lPlayedTime % 60);
                    String totalTime = String.format("%02d:%02d", lTotalTime % 3600 / 60, lTotalTime % 60);
                    m_tvPlayedTime.setText(playedTime);
                    m_tvTotalTime.setText(totalTime);

                }

                // This is also reached when the seek bar or player is null, so the loop keeps
                // polling in that case.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_UPDATE);
            }


            // This switch runs for every message, but none of its cases equals MSG_UPDATE, so a
            // refresh never lands here.
            switch (msg.what) {
                case 9012:
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->" );
                    // showbuffer is created only by message 9012; cases 1002 and 1112 use it.
                    showbuffer = new Showbuffer().showprogress(AddwatermarkActivity.this);
                    showbuffer.setprogress(0);
                    break;
                case 1002:
                    int progress = msg.arg1;
                    int elapsedTime = msg.arg2;
                    // Only positive progress reaches the dialog; the percent sign affects the log
                    // text alone.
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
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了--------->" );
                    showbuffer.closedialog();
                    // Once the run ends, the dialog closes and the output file is passed to
                    // FileUtils.insertVideo.
                    FileUtils.insertVideo(AddwatermarkActivity.this,output);
                    break;
            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released and all pending messages are dropped, which ends the refresh
        // loop.
        releasePlayer();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    private void releasePlayer() {
        // Any player is released, prepared or not; only a prepared one is stopped first. The next
        // player counts as prepared only once its own onPrepared runs.
        if (mediaPlayer != null) {
            // stop is called only on a prepared player.
            if (hasPrepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        hasPrepared = false;
    }
}
