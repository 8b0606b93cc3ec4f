/*
 * Shows a video in a SurfaceView with a play/pause button, a seek bar and time labels, much like
 * MediaPlayerView but with setpath as the only way to start playback. The holder callback, on each
 * surface creation, releases any old player and builds, sources and asynchronously prepares a new
 * looping one. The prepared listener fits the surface to the container, sets hasPrepared, starts
 * playback and the once-a-second refresh, and reports duration and video size to PrepareListenes.
 * Fitting rounds scales half up and also hands the chosen layout params to the callback.
 * onDestroyplay releases the player and stops the refresh.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velsarix.videowatermark.R;

import java.io.IOException;
import java.math.BigDecimal;

public class MediaPlayercropView extends LinearLayout {


    /**
     * Optional. Besides duration and size, it receives the surface's layout params each time the
     * surface is fitted.
     */
    private PrepareListenes prepareListenes;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceVideo;
    private ImageView videostart;


    /**
     * 刷新时间
     */
    private static final int MSG_UPDATE = 1234;
    private static final int TIME_UPDATE = 1000;

    /**
     * True only between a player's onPrepared and its release; start, pause, seek and the refresh
     * all check it.
     */
    boolean hasPrepared;
    private TextView m_tvPlayedTime = null;
    private TextView m_tvTotalTime = null;
    private SeekBar m_seekBar = null;

    public MediaPlayercropView(Context context) {
        this(context, null);
    }

    public MediaPlayercropView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaPlayercropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setPrepareListenes(PrepareListenes prepareListenes) {
        this.prepareListenes = prepareListenes;
    }

    /**
     * onLayoutParams comes first, from setvideowidthandhight inside the prepared listener.
     * onPrepared and widthandheight follow once playback has started.
     */
    public interface PrepareListenes {
        void onPrepared(int max);

        void widthandheight(int videoWidth, int videoHeight);

        void onLayoutParams(LayoutParams params);
    }

    /**
     * 页面控件
     */
    private RelativeLayout playre;

    /**
     * Runs once from the constructor. It inflates the same layout resource as MediaPlayerView and
     * wires the seek bar and the button.
     */
    private void initView() {
        hasPrepared = false;
        LayoutInflater.from(getContext()).inflate(R.layout.media_player, this, true);
        playre = findViewById(R.id.playre);
        surfaceVideo = findViewById(R.id.surface_view);


        m_tvPlayedTime = this.findViewById(R.id.textview_played_time);
        m_tvTotalTime = this.findViewById(R.id.textview_total_time);
        m_seekBar = this.findViewById(R.id.seekbar_play);
        // The bar is used as a percent; the player seeks only when the thumb is released.
        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (hasPrepared == true && mediaPlayer.getDuration() > 0) {
                    // For example, a 90000 ms video at progress 50 seeks to 45000 ms.
                    mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        videostart = findViewById(R.id.videostart);
        videostart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles on the player's own playing state, so the icon stays in step with
                // playback.
                if (mediaPlayer != null && hasPrepared == true) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlay();

                    } else {
                        startPlay();

                    }
                }
            }
        });

    }

    /**
     * Nothing plays until the surface is created; a null path registers no callback.
     */
    public void setpath(String videoPath) {
        if (videoPath != null) {
            setPlayCallback(videoPath, surfaceVideo);
        }
    }

    /**
     * 设置SurfaceHolder监听
     */
    private void setPlayCallback(final String filePath, SurfaceView surfaceView) {
        // Each surface creation rebuilds the player from filePath, so playback begins again from
        // the start.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (holder.getSurface() == null) {
                    return;
                }
                // Releases any earlier player first, prepared or not.
                releasePlayer();
                try {

                    mediaPlayer = new MediaPlayer();

                    // The listeners go on before prepareAsync so they are in place when
                    // preparation finishes.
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


    /**
     * 播放准备监听
     */
    private int viedoWidth, videoHeight;

    /**
     * Attaches the listeners to the current player; with no player nothing is attached.
     */
    private void setPrepareListener() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                viedoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                Log.d("print", this.getClass().getSimpleName() + ">>>>-----视频尺寸-------->" + viedoWidth + "   " + videoHeight);
                // The container size is read at prepare time, so the fit uses the layout as
                // measured then.
                reWidth = playre.getWidth();
                reHeight = playre.getHeight();
                Log.d("print", this.getClass().getSimpleName() + ">>>>-----屏幕尺寸-------->" + reWidth + "   " + reHeight);
                setvideowidthandhight();
                // Set before startPlay, which does nothing while this flag is false.
                hasPrepared = true;
                Log.d("print", this.getClass().getSimpleName() + ">>>>-----准备好了-------->");
                startPlay();
                // Starts the refresh loop, which then re-posts itself each second.
                mHandler.sendEmptyMessage(MSG_UPDATE);
                int max = mediaPlayer.getDuration();
                if (prepareListenes != null) {
                    prepareListenes.onPrepared(max);
                    prepareListenes.widthandheight(viedoWidth, videoHeight);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false reports the error as not handled by this listener.
                return false;
            }
        });
    }

    //屏幕尺寸
    private int reWidth, reHeight;

    /**
     * Rounds half up to two decimals: a 1000x1500 container with a 1600x900 video gives 0.625,
     * rounded to 0.63, so the surface is 1000x567. A file without a picture (zero width or
     * height) leaves the layout as it is and reports none.
     */
    public void setvideowidthandhight() {
        if (viedoWidth == 0 || videoHeight == 0) {
            return;
        }
        float widthscale = Float.parseFloat((new BigDecimal(reWidth).divide(new BigDecimal(viedoWidth), 2, BigDecimal.ROUND_HALF_UP)).toString());
        float heightscale = Float.parseFloat((new BigDecimal(reHeight).divide(new BigDecimal(videoHeight), 2, BigDecimal.ROUND_HALF_UP)).toString());
        LayoutParams params;
        // Otherwise the height is fitted. A 900x1600 video in a 1000x1500 container gives 1000 /
        // 900 = 1.11, and 1600 * 1.11 = 1776 is not below 1500. The scale 1500 / 1600 = 0.9375
        // then rounds to 0.94, so the surface is 846x1500.
        if (videoHeight * widthscale < reHeight) {
            params = new LinearLayout.LayoutParams(reWidth, (int) (videoHeight * widthscale));
        } else {
            params = new LinearLayout.LayoutParams((int) (viedoWidth * heightscale), reHeight);
        }
        surfaceVideo.setLayoutParams(params);
        // Reached only when the video has a picture, since the early return skips this call as
        // well as the resize.
        if (prepareListenes != null) {
            prepareListenes.onLayoutParams(params);
        }
    }

    void startPlay() {
        if (mediaPlayer != null && hasPrepared == true) {
            mediaPlayer.start();
            videostart.setImageResource(R.drawable.icon_videopause);
        }
    }

    void pausePlay() {
        if (mediaPlayer != null && hasPrepared == true) {
            mediaPlayer.pause();
            videostart.setImageResource(R.drawable.icon_videostart);
        }
    }

    /**
     * For when the host is done with the view: releases the player, then clears every pending
     * refresh message so the loop ends.
     */
    public void onDestroyplay() {
        releasePlayer();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 释放MediaPlayer
     */
    private void releasePlayer() {
        // Any player is released, prepared or not; only a prepared one is stopped first. The next
        // player counts as prepared only once its own onPrepared runs.
        if (mediaPlayer != null) {
            if (hasPrepared == true) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        hasPrepared = false;
    }

    /**
     * 刷新播放进度
     */
    private long lPlayedTime, lTotalTime;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE:
                    // With no player or seek bar the update is skipped but the loop still
                    // re-posts.
                    if (m_seekBar != null && mediaPlayer != null) {
                        // A player still preparing is not asked for its time: this refresh
                        // ends, and the player's own onPrepared starts it again.
                        if (!hasPrepared) {
                            return;
                        }
                        lTotalTime = mediaPlayer.getDuration();
                        // A zero or unknown duration, or a negative position, ends the loop
                        // without re-posting until the next onPrepared.
                        if (lTotalTime <= 0) {
                            return;
                        }
                        lPlayedTime = mediaPlayer.getCurrentPosition();
                        if (lPlayedTime < 0) {
                            return;
                        }
                        // For example, 30500 ms played of 61000 gives progress 50 and labels 00:30
                        // and 01:01.
                        m_seekBar.setProgress((int) (lPlayedTime * 100 / lTotalTime));
                        lPlayedTime /= 1000;
                        lTotalTime /= 1000;
                        // Minutes are counted within the hour, so any whole hours do not show in
                        // the label.
                        String strPlayedTime = String.format("%02d:%02d", (lPlayedTime % 3600) / 60, (lPlayedTime % 60));
                        String strTotalTime = String.format("%02d:%02d", (lTotalTime % 3600) / 60, (lTotalTime % 60));
                        m_tvPlayedTime.setText(strPlayedTime);
                        m_tvTotalTime.setText(strTotalTime);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_UPDATE);
                    break;
            }
        }
    };

}
