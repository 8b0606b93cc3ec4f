/*
 * Plays a video on a TextureView through a MediaPlayer, with a button that mirrors the preview
 * left to right, a play/pause button and a seek bar, and saves a new file by running
 * FFmpegUtil.levelrotare on the source. The player is created when the surface becomes available,
 * prepared asynchronously, fitted to playre in onPrepared and started; hasPrepared gates every
 * start, pause, seek and refresh. One Handler runs both the once-a-second seek bar refresh and the
 * FFmpegHandler status messages that open, advance and close the progress dialog. releasePlayer
 * resets the player state before each new player and on destroy.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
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

public class LevelvideoActivity extends AppCompatActivity {
    /**
     * Replaced each time the surface becomes available and set to null by releasePlayer.
     */
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private ImageView videostart;


    /**
     * Refresh interval in milliseconds for the seek bar loop.
     */
    private final static int TIME_UPDATE = 1000;
    /**
     * Message code for the refresh loop; it shares mHandler with the ffmpeg codes 1112, 1002 and
     * 9012, so it must differ from them.
     */
    private final static int MSG_UPDATE = 1234;
    private TextView m_tvPlayedTime = null;
    private TextView m_tvTotalTime = null;
    private SeekBar m_seekBar = null;

    /**
     * Scratch values for the refresh: milliseconds from the player, then divided down to seconds
     * for the labels.
     */
    private long lPlayedTime;
    private long lTotalTime;
    /**
     * Set true in onPrepared and false whenever releasePlayer drops the player, so it also tells
     * whether a usable player is held.
     */
    boolean hasPrepared = false;
    private FFmpegHandler ffmpegHandler;
    private RelativeLayout playre;
    private int viedoWidth;
    private int videoHeight;
    /**
     * Size of playre read in onPrepared; setvideowidthandhight fits the video into it.
     */
    private int reWidth;
    private int reHeight;
    private String output;
    /**
     * True while the preview is mirrored; it drives only the TextureView transform, and the save
     * command does not read it.
     */
    private boolean islevel;
    private String path;
    /**
     * Created by the start message; the progress and finish cases use it.
     */
    private Showbuffer showbuffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levelvideo);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playre = findViewById(R.id.playre);
        // mHandler is a field initializer, so it exists here and receives the ffmpeg status
        // messages.
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();
    }

    private void initView() {
        textureView = findViewById(R.id.textureview);
        m_tvPlayedTime = findViewById(R.id.textview_played_time);
        m_tvTotalTime = findViewById(R.id.textview_total_time);
        m_seekBar = findViewById(R.id.seekbar_play);


        findViewById(R.id.levelvideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (islevel) {
                    Matrix matrix = new Matrix();
                    // A scale of 1,1 is the identity, which undoes the mirror.
                    matrix.setScale(1, 1, textureView.getWidth() / 2, 0);
                    textureView.setTransform(matrix);
                    islevel = false;
                } else {
                    Matrix matrix = new Matrix();
                    // A scale of -1 on x about a pivot at half the view width flips the picture:
                    // with width 1080 the pivot is 540, so x 0 maps to 1080. The half width is
                    // integer-divided.
                    matrix.setScale(-1, 1, textureView.getWidth() / 2, 0);
                    textureView.setTransform(matrix);
                    islevel = true;
                }
            }
        });

        path = getIntent().getStringExtra("videopath");
        if (path != null) {
            // Without the extra no surface listener is set, so no player is created and the
            // playback controls stay inert.
            setPlayCallback(path, textureView);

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
                        // Only releasing the thumb seeks, in proportion to the bar: a 60000 ms
                        // duration at progress 25 gives 60000*25/100 = 15000 ms.
                        mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 100);
                    }
                }
            }
        });

        videostart = findViewById(R.id.videostart);

        videostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // Taps before preparation finishes are ignored.
                    if (hasPrepared) {
                        if (mediaPlayer.isPlaying()) {
                            pausePlay();
                        } else {
                            startPlay();
                        }
                    }
                }
            }
        });

        findViewById(R.id.savevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members run the job directly; others spend one of the free uses kept under
                // "number5", and with none left only the end dialog is shown.
                if (!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number5") > 0) {
                        new Showdiogfree().start(LevelvideoActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用", SharedUtil.getInt("number5") + "/2", LevelvideoActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                // The counter drops only when onCancelfree runs, right before the
                                // command is built.
                                SharedUtil.putInt("number5",SharedUtil.getInt("number5")-1);
                                output = SDCardUtil.getvideoFileName(LevelvideoActivity.this);
                                Log.d("print", getClass().getSimpleName() + ">>>>----输出路径--------->" + output);
                                commandLine = FFmpegUtil.levelrotare(path, output);
                                if (ffmpegHandler != null && commandLine != null) {
                                    ffmpegHandler.executeFFmpegCmd(commandLine);
                                }
                            }
                        });
                    } else {
                        new Showdiogfree().end(LevelvideoActivity.this);
                    }
                } else {
                    // Each save takes a fresh output path, which the finish message later passes
                    // to FileUtils.insertVideo.
                    output = SDCardUtil.getvideoFileName(LevelvideoActivity.this);
                    Log.d("print", getClass().getSimpleName() + ">>>>----输出路径--------->" + output);
                    commandLine = FFmpegUtil.levelrotare(path, output);
                    if (ffmpegHandler != null && commandLine != null) {
                        ffmpegHandler.executeFFmpegCmd(commandLine);
                    }

                }
            }
        });


    }

    /**
     * Fits the video inside playre while keeping its aspect ratio. The video width and height must
     * be nonzero, since BigDecimal.divide throws on a zero divisor. Ratios keep two decimals,
     * rounded half-up. Example: a 1080x1920 area and a 1920x1080 video give 1080/1920 =
     * 0.5625 -> 0.56 and 1080*0.56 = 604.8 -> 604, which is below 1920, so the view becomes
     * 1080x604.
     */
    public void setvideowidthandhight() {
        float widthscale = Float.parseFloat(new BigDecimal(reWidth).divide(new BigDecimal(viedoWidth), 2, BigDecimal.ROUND_HALF_UP) + "");

        float heightscale = Float.parseFloat(new BigDecimal(reHeight).divide(new BigDecimal(videoHeight), 2, BigDecimal.ROUND_HALF_UP) + "");

        LinearLayout.LayoutParams layoutParams;
        // Width-limited when the height scaled by widthscale fits the area, otherwise
        // height-limited.
        if (videoHeight * widthscale < reHeight) {
            layoutParams = new LinearLayout.LayoutParams(reWidth, (int) (videoHeight * widthscale));
        } else {
            // For a 1080x1600 area and a 1080x1920 video, 1920*1.00 does not fit, so heightscale =
            // 1600/1920 = 0.833 -> 0.83 and the width is 1080*0.83 = 896.4 -> 896, giving
            // 896x1600.
            layoutParams = new LinearLayout.LayoutParams((int) (viedoWidth * heightscale), reHeight);
        }
        textureView.setLayoutParams(layoutParams);
    }


    private void setPlayCallback(final String filePath, TextureView textureView) {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Wraps the view's texture so the player draws into the TextureView.
                Surface videoSurface = new Surface(surface);
                // Drops any earlier player before a new one takes this surface.
                releasePlayer();

                try {
                    mediaPlayer = new MediaPlayer();
                    // Listeners go on before prepareAsync, so the prepared callback is in place
                    // when preparation ends.
                    setPrepareListener();
                    mediaPlayer.setDataSource(filePath);
                    // Looping restarts playback at the end, so the refresh loop keeps running.
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setSurface(videoSurface);
                    // Preparation ends later in onPrepared; until then hasPrepared stays false.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    // If setDataSource throws, prepareAsync is never reached, hasPrepared stays
                    // false and the playback controls do nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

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
                // The player reports its video size here, once preparation has finished.
                viedoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----视频尺寸-------->" + viedoWidth + "   " + videoHeight);
                reWidth = playre.getWidth();
                reHeight = playre.getHeight();
                Log.d("print", getClass().getSimpleName() + ">>>>-----屏幕尺寸-------->" + reWidth + "   " + reHeight);

                setvideowidthandhight();
                // Set after sizing and before startPlay, since startPlay does nothing while the
                // flag is false.
                hasPrepared = true;
                Log.d("print", getClass().getSimpleName() + ">>>>-----准备好了-------->");
                startPlay();
                // Starts the seek bar refresh loop.
                mHandler.sendEmptyMessage(MSG_UPDATE);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Returning false leaves the error marked as not handled by this listener.
                return false;
            }
        });

    }

    /**
     * Starts only a prepared player and shows the pause icon, while pausePlay shows the start
     * icon, so the button shows what a tap will do.
     */
    void startPlay() {
        if (mediaPlayer != null) {
            if (hasPrepared) {
                mediaPlayer.start();
                videostart.setImageResource(R.drawable.icon_videopause);
            }
        }
    }

    void pausePlay() {
        if (mediaPlayer != null) {
            if (hasPrepared) {
                mediaPlayer.pause();
                videostart.setImageResource(R.drawable.icon_videostart);
            }
        }
    }

    /**
     * Last ffmpeg command built by the save button.
     */
    String[] commandLine = null;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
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
                    // Percent played: 15000 ms of 60000 ms gives 15000*100/60000 = 25.
                    m_seekBar.setProgress((int) ((lPlayedTime * 100) / lTotalTime));

                    lPlayedTime /= 1000;
                    lTotalTime /= 1000;
                    // Only minutes and seconds within the hour are shown: 125 s gives 02:05.
                    String strPlayedTime = String.format("%02d:%02d", (lPlayedTime % 3600) / 60, lPlayedTime % 60);
                    String strTotalTime = String.format("%02d:%02d", (lTotalTime % 3600) / 60, lTotalTime % 60);
                    m_tvPlayedTime.setText(strPlayedTime);
                    m_tvTotalTime.setText(strTotalTime);
                }
                // Reached only when no early return fired; it also re-posts while the seek bar or
                // player is null, keeping the loop alive.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_UPDATE);
            }
            // MSG_UPDATE matches none of these cases, so a refresh message never runs a status
            // branch.
            switch (msg.what) {
                case 1112: // finished
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了--------->");
                    showbuffer.closedialog();
                    FileUtils.insertVideo(LevelvideoActivity.this, output);
                    break;
                case 1002: // progress
                    int progress = msg.arg1;
                    int flag = msg.arg2;
                    if (progress > 0) {
                        // str feeds only the log line; the dialog gets the bare number.
                        String str = progress + (flag > 0 ? "%" : "");
                        showbuffer.setprogress(progress);
                        Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + str);
                    }
                    break;
                case 9012: // started
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                    showbuffer = new Showbuffer().showprogress(LevelvideoActivity.this);
                    showbuffer.setprogress(0);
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
        // The player goes first, then queued refresh and ffmpeg messages are cleared so the loop
        // stops.
        releasePlayer();
        if (mHandler != null) {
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
