/*
 * Plays the video named by the "videopath" intent extra on a SurfaceView, lays a CropImageView
 * over it, and on save runs an FFmpeg crop of the chosen rectangle to a new file. The surface
 * callback builds a MediaPlayer and prepares it asynchronously; onPrepared reads the video and
 * container sizes, fits the surface, gives the overlay a bitmap of the video's size, sets
 * hasPrepared, starts playback and starts the refresh loop. mHandler is shared: it runs the
 * once-a-second seek bar and time refresh, and it receives the start, progress and end messages of
 * the FFmpegHandler built around it. hasPrepared guards every player call that needs a prepared
 * player.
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

/**
 * 作用：视频裁剪
 */
public class VideocropActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Delay in milliseconds before the MSG_UPDATE branch posts itself again, so the labels and
     * seek bar refresh about once a second.
     */
    private static final int TIME_UPDATE = 1000;//更新时间
    /**
     * Kept apart from the FFmpeg codes 1002, 9012 and 1112 that the same handler receives.
     */
    private static final int MSG_UPDATE = 1234;//时间消息

    private TextView m_tvPlayedTime = null;       // 路径播放进度时间标签
    private TextView m_tvTotalTime = null;        // 路径播放总时间标签
    private SeekBar m_seekBar = null;    //控制播放的进度条
    /**
     * Both times hold milliseconds from the player until handleMessage sets the seek bar, then are
     * overwritten with whole seconds for the labels.
     */
    private long lTotalTime = 0;     //总时长
    private long lPlayedTime = 0;     //已经播放的时间


    private ImageView videostart;     //开始播放键
    private SurfaceView surfaceVideo; //显示视频

    private MediaPlayer mediaPlayer;    // 播放器
    private RelativeLayout playre;      //视频播放的区域
    /**
     * True only from a player's onPrepared until the next releasePlayer.
     */
    boolean hasPrepared = false;

//视频的路径

    private String path;

    /**
     * Measured from the playre container in onPrepared; this is the box the video is fitted into.
     */
    private int reWidth;    //屏幕的宽度

    private int reHeight;   //屏幕的高度

    /**
     * Used to fit the surface, to size the overlay bitmap and as the cap on the crop width and
     * height.
     */
    private int viedoWidth;    //视频的宽度

    private int videoHeight;   //视频的高度

    /**
     * Its rectangle becomes the FFmpeg crop; the bottom buttons set its mode.
     */
    CropImageView cropImageView;

    /**
     * Set on each save in setffmpeg and read again when the end message for that run arrives.
     */
    private String output; //视频输出的路径

    /**
     * Created on the start message, then updated and closed by the later messages of the same run.
     */
    private Showbuffer showbuffer;


    /**
     * 实现异步加载的消息处理机制
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // This branch posts itself again at its end, so the single send from onPrepared keeps
            // it running until onDestroy clears the queue. The returns on a non-positive duration
            // or a negative position skip that post as well.
            if (msg.what == MSG_UPDATE) {
                if (m_seekBar != null && mediaPlayer != null) {

                    // A player still preparing is not asked for its time: this refresh
                    // ends, and the player's own onPrepared starts it again.
                    if (!hasPrepared) {
                        return;
                    }
                    lTotalTime = mediaPlayer.getDuration();

                    if (lTotalTime <= 0) {
                        return;
                    }

                    lPlayedTime = mediaPlayer.getCurrentPosition();

                    if (lPlayedTime < 0) {
                        return;
                    }


                    // Computed in long milliseconds before the conversion to seconds: 45000 ms
                    // played of 180000 ms gives progress 25.
                    m_seekBar.setProgress((int) (lPlayedTime * 100 / lTotalTime));
                    lPlayedTime = lPlayedTime / 1000;
                    lTotalTime = lTotalTime / 1000;

                    // Only minutes and seconds are shown, with hours dropped: 3725 s gives
                    // (125)/60 = 2 and 3725 % 60 = 5, so "02:05".
                    String strPlayedTime = String.format("%02d:%02d", (lPlayedTime % 3600) / 60, lPlayedTime % 60);
                    String strTotalTime = String.format("%02d:%02d", (lTotalTime % 3600) / 60, lTotalTime % 60);

                    m_tvPlayedTime.setText(strPlayedTime);
                    m_tvTotalTime.setText(strTotalTime);
                }
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_UPDATE);
            }


            /**转码的进度监听*/
            switch (msg.what) {
                // These codes come from the FFmpegHandler that onCreate builds around this
                // handler, with arg1 as the progress and arg2 as the total. MSG_UPDATE matches no
                // case.
                case 1002: // 进度

                    int progressTime = msg.arg1;
                    int totalTime = msg.arg2;

                    String strProgress = "";
                    // Only positive progress reaches the dialog. The "%" sign is added to the
                    // logged text only when a total is known.
                    if (progressTime > 0) {
                        strProgress = progressTime + (totalTime > 0 ? "%" : "");
                        showbuffer.setprogress(progressTime);
                        Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + strProgress);
                    }

                    break;

                case 9012: // 开始


                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                    // A new dialog replaces the field on each run, so the progress and end
                    // messages act on this run's dialog.
                    showbuffer = new Showbuffer().showprogress(VideocropActivity.this);
                    showbuffer.setprogress(0);

                    break;

                case 1112: // 结束
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了--------->");
                    showbuffer.closedialog();
                    // output still holds the path chosen by the setffmpeg call that started this
                    // run.
                    FileUtils.insertVideo(VideocropActivity.this, output);
                    break;

            }

        }
    };


    String[] commandLine = null;
    private FFmpegHandler ffmpegHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocrop);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playre = findViewById(R.id.playre);
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();
        // initView does not touch cropImageView. It is first used in onPrepared and in click
        // handlers, which run after onCreate returns.
        cropImageView = findViewById(R.id.cropImageView);
    }

    private void initView() {
        surfaceVideo = findViewById(R.id.surface_view);
        m_tvPlayedTime = findViewById(R.id.textview_played_time);
        m_tvTotalTime = findViewById(R.id.textview_total_time);
        m_seekBar = findViewById(R.id.seekbar_play);
        // Without this extra no surface callback is added, so no player exists and the play and
        // seek controls do nothing.
        path = getIntent().getStringExtra("videopath");
        if (path != null) {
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
                // The bar's percentage is mapped back to milliseconds: progress 25 of a 180000 ms
                // video seeks to 45000.
                if (!hasPrepared) {
                    return;
                }
                if (mediaPlayer.getDuration() > 0) {
                    mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 100);
                }
            }
        });
        /**开始播放*/
        videostart = findViewById(R.id.videostart);
        videostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    return;
                }
                // Clicks before preparation are ignored. The toggle asks the player whether it is
                // playing and does not go by the icon.
                if (hasPrepared) {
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
                // Members save directly. For others, the "number3" count is lowered only when they
                // confirm in the dialog, and the crop then runs; with a count of 2 the dialog
                // shows "2/2", and confirming leaves 1. At 0 the end dialog is shown and no crop
                // runs.
                if (!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number3") > 0) {
                        new Showdiogfree().start(VideocropActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用", SharedUtil.getInt("number3") + "/2", VideocropActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                SharedUtil.putInt("number3", SharedUtil.getInt("number3") - 1);
                                setffmpeg();
                            }
                        });


                    } else {
                        new Showdiogfree().end(VideocropActivity.this);
                    }
                } else {
                    setffmpeg();
                }


            }

        });

        bindEvent();
        // Marks the first button without calling setCroptype, so the overlay starts in its own
        // mode.
        setSelectedButton(R.id.bottom_navigation_bar_1);

    }


    /**
     * 功能：拼接命令，使用ffmpeg进行转码
     */
    private void setffmpeg() {
        // The rectangle's values go into the command unscaled, so they serve as video pixels; the
        // overlay's bitmap was made at the video's width and height.
        RectF rectF = cropImageView.getCroppedImage();

        Log.d("print", getClass().getSimpleName() + ">>>>----裁剪尺寸--------->" + rectF.left + "  " + rectF.top + "  " + rectF.right + "  " + rectF.bottom);

        int w = viedoWidth;
        int h = videoHeight;
        // The cast truncates, so 800.7 becomes 800. A value at or past the video width leaves the
        // full width.
        if ((int) rectF.right < viedoWidth) {
            w = (int) rectF.right;
        }

        if ((int) rectF.bottom < videoHeight) {
            h = (int) rectF.bottom;
        }


        // This builds a width:height:x:y string from the crop rectangle. Width and height come
        // from its right and bottom, which hold them, each capped at the video size. For example,
        // a 1920x1080 video with the rectangle (100, 50, 800, 600) gives "800:600:100:50".
        String wh = w + ":" + h + ":" + (int) rectF.left + ":" + (int) rectF.top;


        // A new path for each save, kept in the field so the end message can pass it to
        // FileUtils.insertVideo.
        output = SDCardUtil.getvideoFileName(VideocropActivity.this);          //可以自己命名
        Log.d("print", getClass().getSimpleName() + ">>>>----输出路径--------->" + output);
        commandLine = FFmpegUtil.cropvideo(path, output, wh);
        // If FFmpegUtil gives no command, the save stops here.
        if (ffmpegHandler != null && commandLine != null) {
            ffmpegHandler.executeFFmpegCmd(commandLine);
        }
    }

    /**
     * bindEvent and setSelectedButton both walk this array, so a new button needs an entry here
     * and a case in onClick.
     */
    private int[] rids = new int[]{R.id.bottom_navigation_bar_1, R.id.bottom_navigation_bar_2, R.id.bottom_navigation_bar_3, R.id.bottom_navigation_bar_4, R.id.bottom_navigation_bar_5};


    private void bindEvent() {
        for (int rid : rids) {
            findViewById(rid).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case marks its button and passes a mode value to the overlay. The values 0, 1, 3, 9
        // and 16 are not the button's index.
        switch (v.getId()) {
            case R.id.bottom_navigation_bar_1:
                setSelectedButton(R.id.bottom_navigation_bar_1);
                cropImageView.setCroptype(0);
                break;
            case R.id.bottom_navigation_bar_2:
                setSelectedButton(R.id.bottom_navigation_bar_2);
                cropImageView.setCroptype(1);
                break;

            case R.id.bottom_navigation_bar_3:
                setSelectedButton(R.id.bottom_navigation_bar_3);
                cropImageView.setCroptype(3);

                break;
            case R.id.bottom_navigation_bar_4:
                setSelectedButton(R.id.bottom_navigation_bar_4);
                cropImageView.setCroptype(9);

                break;

            case R.id.bottom_navigation_bar_5:
                setSelectedButton(R.id.bottom_navigation_bar_5);
                cropImageView.setCroptype(16);

                break;
        }
    }

    protected void setSelectedButton(int selectedId) {
        for (int rid : rids) {
            // Exactly one bottom button ends up selected, the one matching selectedId.
            findViewById(rid).setSelected(selectedId == rid);
        }
    }


    private void setPlayCallback(final String filePath, SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {


            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Without a surface no player is built.
                if (holder.getSurface() == null)
                    return;

                //创建播放器
                releasePlayer();
                // The release before this resets hasPrepared, so a surface created again gets a
                // new player that stays unprepared until its own onPrepared.
                try {
                    mediaPlayer = new MediaPlayer();
                    // The listener is set before prepareAsync, so onPrepared cannot fire before it
                    // is in place.
                    setPrepareListener();

                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setSurface(holder.getSurface());
                    // Returns at once; the sizing and the start of playback happen later in
                    // onPrepared.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            // Nothing is released here; the player lives on until the next surfaceCreated or
            // onDestroy.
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
                // The sizes are read first because setvideowidthandhight divides by them.
                // hasPrepared is set before startPlay because startPlay checks it.
                viedoWidth = mp.getVideoWidth();    //获得视频的宽度
                videoHeight = mp.getVideoHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----视频尺寸-------->" + viedoWidth + "   " + videoHeight);

                reWidth = playre.getWidth();
                reHeight = playre.getHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----屏幕尺寸-------->" + reWidth + "   " + reHeight);

                setvideowidthandhight();
                hasPrepared = true;
                Log.d("print", getClass().getSimpleName() + ">>>>-----准备好了-------->");
                // 准备异步加载控制进度条
                startPlay();
                mHandler.sendEmptyMessage(MSG_UPDATE);
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false lets the player go on to its completion listener, and none is
                // set here.
                return false;
            }
        });

    }

    /**
     * 功能；设置视频的尺寸
     */
    public void setvideowidthandhight() {
        LinearLayout.LayoutParams p;
        float widthscale = 0f;
        float heightscale = 0f;
        //如果视频的尺寸不满屏

        widthscale = Float.parseFloat("" + new BigDecimal(reWidth).divide(new BigDecimal(viedoWidth), 2, BigDecimal.ROUND_HALF_UP));

        heightscale = Float.parseFloat("" + new BigDecimal(reHeight).divide(new BigDecimal(videoHeight), 2, BigDecimal.ROUND_HALF_UP));


        // The width-filling fit is used when the scaled height fits the box. With the numbers
        // above, 1080 × 0.56 = 604.8 < 1500, so the surface is 1080 by 604; otherwise the height
        // is filled.
        if (videoHeight * widthscale < reHeight) {
            p = new LinearLayout.LayoutParams(reWidth, (int) (videoHeight * widthscale));
            Log.d("print", getClass().getSimpleName() + ">>>>----转换后-视频尺寸-------->" + reWidth + "   " + (int) (videoHeight * widthscale));
        } else {
            p = new LinearLayout.LayoutParams((int) (viedoWidth * heightscale), reHeight);
            Log.d("print", getClass().getSimpleName() + ">>>>----转换后-视频尺寸-------->" + (int) (viedoWidth * heightscale) + "   " + reHeight);


        }
        // A blank bitmap of the video's size gives the overlay video-pixel coordinates. It holds
        // no frame of the video.
        Bitmap bitmap = Bitmap.createBitmap(viedoWidth, videoHeight, Bitmap.Config.ARGB_8888);

        cropImageView.setImageBitmap(bitmap);
        surfaceVideo.setLayoutParams(p);

    }


    /*
     *开始播放
     */
    void startPlay() {
        if (mediaPlayer != null && hasPrepared) {
            mediaPlayer.start();
            videostart.setImageResource(R.drawable.icon_videopause);
        }

    }


    /**
     * 暂停视频播放
     */

    void pausePlay() {
        if (mediaPlayer != null && hasPrepared) {
            mediaPlayer.pause();
            videostart.setImageResource(R.drawable.icon_videostart);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the activity leaves the foreground.
        pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if (mHandler != null) {
            // Clearing the queue ends the refresh loop and drops any pending FFmpeg messages.
            mHandler.removeCallbacksAndMessages(null);
        }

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
