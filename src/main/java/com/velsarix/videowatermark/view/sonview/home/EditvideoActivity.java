/*
 * Plays a video chosen by an earlier screen and lets the user pick edits (a time range, a
 * horizontal mirror, a crop rectangle, quarter-turn rotations) that only change the preview and
 * some fields. Saving turns the chosen edits into FFmpeg commands run one after another, each
 * reading the previous command's output. The same main-thread Handler drives the once-a-second
 * playback refresh and receives the FFmpeg progress, start and finish messages. MediaPlayer calls
 * are gated on hasPrepared, which only the prepared callback sets and releasePlayer clears, so
 * every player command waits until a TextureView surface exists and preparation has finished.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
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

import cn.com.ixriro.crop.view.CropImageView;

import com.frank.ffmpeg.handler.FFmpegHandler;
import com.frank.ffmpeg.util.FFmpegUtil;
import com.frank.ffmpeg.util.FileUtil;
import com.tencent.qcloud.ugckit.component.slider.VideoCutView;
import com.tencent.qcloud.ugckit.module.effect.utils.Edit;
import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.util.FileUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.util.Showbuffer;
import com.velsarix.videowatermark.util.Showdiogfree;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EditvideoActivity extends AppCompatActivity implements View.OnClickListener {
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    CropImageView cropImageView;
    private RelativeLayout playre;//播放存储的RelativeLayout
    private TextView m_tvPlayedTime= null;	// 当前播放时间
    private TextView m_tvTotalTime= null; 	// 总文件时间
    private SeekBar m_seekBar = null;
    /**
     * Set only in onPrepared and cleared in releasePlayer; the seek bar, play/pause button,
     * refresh loop and releasePlayer all check it before touching the player.
     */
    boolean hasPrepared = false;//播放器准备完成状态
    /**
     * Held in milliseconds while the progress is computed, then divided down to whole seconds for
     * display.
     */
    private long lPlayedTime;
    private long lTotalTime;
    /**
     * Crop rectangle in video pixels taken from the crop view on confirm; null means the save
     * chain adds no crop step.
     */
    private RectF bitmapRect;//裁剪的尺寸
    /**
     * The refresh message re-sends itself every TIME_UPDATE milliseconds while the player is
     * prepared.
     */
    private static final int MSG_UPDATE = 1234;
    private static final int TIME_UPDATE = 1000;
    private ImageView videostart;//播放暂停按钮
    private TextView savevideo;//保存
    private LinearLayout corpvideotime;//截取视频区域

    private LinearLayout cordvideo;//裁剪大区域
    private Showbuffer showbuffer;//进度条
    private FFmpegHandler ffmpegHandler;
    private List<String> outlist;
    private VideoCutView mVideoCutView;
    /**
     * Filled from the player in onPrepared; until then they are zero, and the crop string clamps
     * against them.
     */
    private int viedoWidth,videoHeight;//视频尺寸
    private int reWidth,reHeight;//屏幕尺寸

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editvideo);

        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playre =  findViewById(R.id.playre);
        //初始化播放
        ffmpegHandler=new FFmpegHandler(mHandler);

        initView();
        cropImageView = findViewById(R.id.cropImageView);


    }
    /**
     * True while the preview is shown mirrored; setffmpeg adds a mirror step only when it is true.
     */
    private boolean islevel;
    /**
     * Wires every control once. savevideo is found further down, but the click handlers above only
     * read it when clicked, after this method has finished.
     */
    private void initView() {
        textureView = findViewById(R.id.textureview);
        m_tvPlayedTime = findViewById(R.id.textview_played_time);
        m_tvTotalTime = findViewById(R.id.textview_total_time);
        m_seekBar = findViewById(R.id.seekbar_play);

        //镜像
        findViewById(R.id.levelvideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(islevel){
                    Matrix m = new Matrix();
                    // Scale 1 about the horizontal centre undoes the mirror. The other branch uses
                    // -1 about the same centre, which flips the picture left to right inside the
                    // view's own bounds.
                    m.setScale(1f, 1f, textureView.getWidth()/2, 0);
                    textureView.setTransform(m);
                    islevel=false;
                    cropImageView.setRotation(mRotation);
                }else{
                    Matrix m = new Matrix();
                    m.setScale(-1f, 1f, textureView.getWidth()/2, 0);
                    textureView.setTransform(m);
                    islevel=true;
                }

            }
        });

        //旋转
        findViewById(R.id.rotatevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation builds up by 90 on each tap (90, 180, 270, 360, ...) and is never
                // wrapped. The video and the crop overlay are turned together so the overlay stays
                // over the picture.
                mRotation = mRotation + 90;
                textureView.setRotation(mRotation);

                Log.d("print", getClass().getSimpleName() + ">>>>------查看------->" + textureView.getWidth()+textureView.getHeight()+textureView.getScaleX()+textureView.getScaleY());
                Log.d("print", getClass().getSimpleName() + ">>>>------查看------->" + cropImageView.getWidth()+cropImageView.getHeight()+cropImageView.getScaleX()+cropImageView.getScaleY());
                cropImageView.setRotation(mRotation);
            }
        });

        cordvideo=findViewById(R.id.cordvideo);
        //裁切关闭
        findViewById(R.id.closecorp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the crop panel discards any rectangle, so saving then skips the crop
                // step.
                savevideo.setVisibility(View.VISIBLE);
                cordvideo.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                bitmapRect=null;
            }
        });
        //裁剪确定
        findViewById(R.id.confirmcorp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savevideo.setVisibility(View.VISIBLE);
                cordvideo.setVisibility(View.GONE);

                // Builds the same width:height:x:y string as setffmpeg, only for the log: with
                // rect (120,120,500,300) and video 480x360 the right edge is clamped to 480,
                // giving "480:300:120:120".
                bitmapRect = cropImageView.getCroppedImage();//获取裁切的尺寸 Rect这样的东西
                //480:320:120:120
                String wh=((int)bitmapRect.right>viedoWidth?viedoWidth:(int)bitmapRect.right)+":"+
                        ((int)bitmapRect.bottom>videoHeight?videoHeight:(int)bitmapRect.bottom)+":"+
                        (int)bitmapRect.left+":"+
                        (int)bitmapRect.top;
                Log.d("print", getClass().getSimpleName() + ">>>>---记录剪切值---------->" + wh);
                cropImageView.setVisibility(View.GONE);

            }
        });
        //视频裁切
        findViewById(R.id.videocorp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button is hidden while a panel is open and comes back when that panel
                // is confirmed or closed. Opening the panel resets the aspect buttons to the first
                // one and drops any earlier rectangle.
                savevideo.setVisibility(View.GONE);
                setSelectedButton(R.id.bottom_navigation_bar_1);
                cropImageView.setCroptype(0);
                cordvideo.setVisibility(View.VISIBLE);
                cropImageView.setVisibility(View.VISIBLE);
                bitmapRect = null;

            }
        });

        corpvideotime = findViewById(R.id.corpvideotime);
        //关闭截取视频区域
        findViewById(R.id.closecorp1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savevideo.setVisibility(View.VISIBLE);
                corpvideotime.setVisibility(View.GONE);
                // endTimes at zero is what tells setffmpeg to skip the time cut.
                startTimes =0;
                endTimes = 0;

            }
        });
        //视频截取确定
        findViewById(R.id.confirmcorp1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savevideo.setVisibility(View.VISIBLE);
                corpvideotime.setVisibility(View.GONE);
                Log.d("print", getClass().getSimpleName() + ">>>>---记录剪切时间---------->" + startTimes+" "+ endTimes);
            }
        });

        //视频剪切
        tv_start_time = findViewById(R.id.tv_start_time);
        tv_stop_time = findViewById(R.id.tv_stop_time);
        mVideoCutView = findViewById(R.id.video_edit_view);
        mVideoCutView.setCutChangeListener(new Edit.OnCutChangeListener() {
            @Override
            public void onCutChangeKeyDown() {

            }

            @Override
            public void onCutChangeKeyUp(long leftProgress, long rightProgress, int flag) {
                 // Slider positions arrive in milliseconds and are cut down to whole seconds, so
                 // 2500 ms becomes 2 s.
                 startTimes = (int)(leftProgress/1000);
                 endTimes = (int)(rightProgress/1000);
                tv_start_time.setText(startTimes + "s");
                tv_stop_time.setText(endTimes + "s");

            }

            @Override
            public void onCutClick() {

            }
        });

        //视频截取
        findViewById(R.id.videocorptime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savevideo.setVisibility(View.GONE);
                corpvideotime.setVisibility(View.VISIBLE);
                // Reloads the strip each time the panel opens, which also resets the slider and
                // endTimes.
                loadThumbnail();

            }
        });
        // Without a path no surface listener is set, so no player is created and the play controls
        // stay inert.
        path=getIntent().getStringExtra("videopath");
        if(path!=null){
            setPlayCallback(path,textureView);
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
                // Seek bar runs 0..100; with a 200000 ms duration and progress 25 the seek target
                // is 200000*25/100 = 50000 ms.
                if (hasPrepared && mediaPlayer.getDuration() > 0) {
                    mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 100);
                }
            }
        });
        //播放暂停按键
        videostart=findViewById(R.id.videostart);
        videostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before preparation finishes are ignored; otherwise the tap toggles between
                // playing and paused.
                if (mediaPlayer == null || !hasPrepared) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
            }
        });


        //保存
        savevideo=findViewById(R.id.savevideo);
        savevideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members go straight to processing. Other users need a positive count stored
                // under "number11": a dialog shows that count out of 2, and processing runs only
                // from its callback. With no count left a different dialog is shown.
                if(!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number11") > 0) {
                        new Showdiogfree().start(EditvideoActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用", SharedUtil.getInt("number11") + "/2", EditvideoActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                // The count is lowered by one before processing starts, so a
                                // failed run still uses one up.
                                SharedUtil.putInt("number11", SharedUtil.getInt("number11") - 1);
                                setffmpeg();
                            }

                        });


                    } else {
                        new Showdiogfree().end(EditvideoActivity.this);
                    }

                }else{
                    setffmpeg();
                }

            }
        });
        bindEvent();
        setSelectedButton(R.id.bottom_navigation_bar_1);

    }
    /**
     * Total degrees turned in the preview, a multiple of 90.
     */
    private int mRotation;
    private String path, output;//文件路径
    private TextView tv_start_time, tv_stop_time;
    //视频处理
    private void setffmpeg() {
        // Each step reads the previous step's output, so the order is cut, mirror, crop, rotate:
        // mirror and crop are chosen on the unrotated picture, which the preview turns on top.
        // Every intermediate path goes into outlist so that the finish message can delete all
        // files except the last.
        List cmds = new ArrayList<>();
        // A fresh list for each save, so the finish message only sees files from this run.
        outlist = new ArrayList<>();
        outlist.clear();
        String input=path;
             // The cut only runs when a range was confirmed, because closing the panel and
             // reloading the strip both reset endTimes to 0.
             if(endTimes!=0){
                 output= SDCardUtil.getvideoFileName(EditvideoActivity.this);
                 Log.d("print", getClass().getSimpleName() + ">>>>---记录剪切时间---------->" + startTimes+" "+ endTimes);
                 cmds.add(FFmpegUtil.cutVideo(input,startTimes ,endTimes, output));
                 input=output;
                 outlist.add(output);
             }
             if(islevel){
                 //镜像视频
                 output= SDCardUtil.getvideoFileName(EditvideoActivity.this);
                 Log.d("print", getClass().getSimpleName() + ">>>>----镜像--------->" + islevel);
                 cmds.add(FFmpegUtil.levelrotare(input,output));
                 input=output;
                 outlist.add(output);
             }
             //裁切
             if(bitmapRect!=null){
                 // The crop string is width:height:x:y. Width and height come from the rectangle's
                 // right and bottom edges, clamped to the video size, and x and y from its left
                 // and top.
                 output= SDCardUtil.getvideoFileName(EditvideoActivity.this);
                 //480:320:120:120
                 String wh=((int)bitmapRect.right>viedoWidth?viedoWidth:(int)bitmapRect.right)+":"+
                         ((int)bitmapRect.bottom>videoHeight?videoHeight:(int)bitmapRect.bottom)+":"+
                         (int)bitmapRect.left+":"+
                         (int)bitmapRect.top;
                 Log.d("print", getClass().getSimpleName() + ">>>>---记录剪切值---------->" + wh);
                 cmds.add(FFmpegUtil.cropvideo(input, output,wh));
                 input=output;
                 outlist.add(output);
             }
            // Turns that add up to a multiple of 360 (0, 360, 720) leave the picture as it was, so
            // no rotate step is added.
            if(mRotation%360==0){
            }else {
                output= SDCardUtil.getvideoFileName(EditvideoActivity.this);
                Log.d("print", getClass().getSimpleName() + ">>>>----旋转--------->" + mRotation+output);
                // 270 degrees in the preview is passed as -270.
                cmds.add(FFmpegUtil.rotare(input, output,-mRotation));//这个正好和预览的方向相反
                input=output;
                outlist.add(output);
            }

        // With no edits chosen nothing is sent, so no progress dialog appears and no file is
        // written.
        if(ffmpegHandler!=null&&cmds.size()!=0) {
            ffmpegHandler.executeFFmpegCmds(cmds);

        }
    }

    /**
     * Confirmed range in whole seconds; endTimes == 0 means no cut.
     */
    int startTimes=0,endTimes=0;
    /**
     * Fills the cut slider with six frames spread over the video. The duration metadata is read on
     * the calling thread; a missing value makes Integer.parseInt throw NumberFormatException.
     */
    private void loadThumbnail() {
        //先清空
        mVideoCutView.clearAllBitmap();
        mVideoCutView.getRangeSlider().resetRangePos();
        endTimes=0;

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String sMillisecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        int millisecond = Integer.parseInt(sMillisecond);//毫秒
        Log.d("print", "毫秒 = " + millisecond);
        int second = millisecond/1000;
        final int[]interval = new int[1];
        // For a 12000 ms video the interval is 2000 ms, so frames are taken at 0, 2, 4, 6, 8 and
        // 10 s.
        interval[0] = millisecond / 6;
        tv_start_time.setText("0s");
        tv_stop_time.setText(second+"s");
        mVideoCutView.setMediaFileInfo(millisecond);
        mVideoCutView.setCount(6);
        Log.d("print", getClass().getSimpleName() + ">>>>-----秒-------->" + millisecond+"   "+second);
        // Frame decoding runs off the main thread, and the retriever is released only after all
        // six attempts.
        new Thread(){
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < 6; i++) {
                    // getFrameAtTime takes microseconds, hence the extra *1000;
                    // OPTION_CLOSEST_SYNC picks the nearest sync frame, not the exact time.
                    Bitmap bitmap = retriever.getFrameAtTime((long) i*interval[0]*1000,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // A time with no frame leaves its slot empty.
                    if (bitmap == null) {
                        continue;
                    }
                    // Thumbnails are one eighth of the frame size on each side, so a 1920x1080
                    // frame gives 240x135.
                    final Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    final int finalI = i;
                    // The cut view is only changed on the main thread; finalI keeps each bitmap in
                    // its own slot even if some frames were skipped.
                    mHandlers.post(new Runnable() {
                        @Override
                        public void run() {
                            mVideoCutView.addBitmap(finalI, bitmap1);
                        }
                    });
                    bitmap.recycle();
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }
    /**
     * Built while the activity is constructed on the main thread, so posted work runs on the main
     * looper.
     */
    private Handler mHandlers=new Handler();
    /**
     * Handles the playback refresh and the messages from the FFmpeg handler created in onCreate.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_UPDATE){
                // Views or player not ready yet: try again in one second instead of stopping the
                // loop.
                if (m_seekBar == null || mediaPlayer == null) {
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_UPDATE);
                    return;
                }
                // A player still preparing is not asked for its time: this refresh
                // ends, and the player's own onPrepared starts it again.
                if (!hasPrepared) {
                    return;
                }
                // A duration of zero or less, or a negative position, ends the loop until
                // onPrepared sends MSG_UPDATE again.
                lTotalTime = mediaPlayer.getDuration();
                if(lTotalTime <= 0) {
                    return;
                }
                lPlayedTime = mediaPlayer.getCurrentPosition();
                if(lPlayedTime < 0) {
                    return;
                }

                // Percent played: 30000 ms of 120000 ms gives 25.
                m_seekBar.setProgress((int)(lPlayedTime * 100 / lTotalTime));
                // Shown as mm:ss with hours dropped: 75 s gives "01:15", and 3725 s gives "02:05".
                lPlayedTime /= 1000;
                lTotalTime /= 1000;
                //格式化当前播放时间和总共时间
                String strPlayedTime = String.format("%02d:%02d", (lPlayedTime % (3600)) / 60, lPlayedTime % 60);
                String strTotalTime = String.format("%02d:%02d", (lTotalTime % (3600)) / 60, lTotalTime % 60);
                m_tvPlayedTime.setText(strPlayedTime);
                m_tvTotalTime.setText(strTotalTime);
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE, TIME_UPDATE);
            }
            // MSG_UPDATE matches none of these cases, so after a refresh this switch does nothing.
            switch (msg.what){
                case 1002://进度
                    // arg1 is passed to the dialog unchanged; arg2 only decides whether the log
                    // line gets a percent sign.
                    int progress = msg.arg1;
                    int duration = msg.arg2;
                    if (progress > 0) {
                        String percent = duration > 0 ? "%" : "";
                        showbuffer.setprogress(progress);
                         Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + progress+percent);
                    }
                    break;
                case 9012://开始

                      Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                     // The dialog is created here, so progress and finish messages need this
                     // message to arrive first.
                     showbuffer=new Showbuffer().showprogress(EditvideoActivity.this);
                     showbuffer.setprogress(0);
                    break;
                case 1112://结束
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了--------->");
                    // Every intermediate file is deleted and only the last one in outlist is kept
                    // and handed to FileUtils.insertVideo.
                    showbuffer.closedialog();
                        //只保留最后一个输出文件
                        for (int i=0;i<outlist.size();i++){
                            if(i!=outlist.size()-1) {
                                Log.d("print", getClass().getSimpleName() + ">>>>---删除了---------->" + outlist.get(i));
                                FileUtil.deleteFile(outlist.get(i));
                            }

                        }
                    FileUtils.insertVideo(EditvideoActivity.this, outlist.get(outlist.size()-1));

                    break;
            }
        }
    };
    private void bindEvent() {
        // One listener, this activity, serves all five aspect buttons.
        for (int i = 0; i < rids.length; i++) {
            findViewById(rids[i]).setOnClickListener(this);
        }
    }
    /**
     * Order matters only for setSelectedButton's loop; ids not listed here never show as selected.
     */
    private int[] rids = new int[]{
            R.id.bottom_navigation_bar_1,
            R.id.bottom_navigation_bar_2,
            R.id.bottom_navigation_bar_3,
            R.id.bottom_navigation_bar_4,
            R.id.bottom_navigation_bar_5
    };
    @Override
    public void onClick(View v) {
        // Each button marks itself selected and passes its own fixed value to the crop view.
        switch (v.getId()) {
            case R.id.bottom_navigation_bar_1:
                setSelectedButton(R.id.bottom_navigation_bar_1);
                cropImageView.setCroptype(0);

                break;
            case R.id.bottom_navigation_bar_2:
                setSelectedButton(R.id.bottom_navigation_bar_2);
                cropImageView.setCroptype(1);

                Log.d("print", getClass().getSimpleName() + ">>>>------查看------->" + cropImageView.getWidth()+cropImageView.getHeight()+cropImageView.getScaleX()+cropImageView.getScaleY());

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
        // Exactly the button whose id matches is selected; the rest are cleared, and an id not in
        // rids clears all five.
        for (int i = 0; i < rids.length; i++) {
            findViewById(rids[i]).setSelected(selectedId == rids[i]);
        }
    }




    //==============================================================================================
    //播放视频
    private void setPlayCallback(final String filePath, final TextureView mPlayerView) {
        // The player is built only when the TextureView surface becomes available, and again each
        // time it becomes available.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
                Surface videoSurface = new Surface(surface);
                // Any earlier player is released first so only one player ever holds the surface.
                releasePlayer();
                try {
                    mediaPlayer = new MediaPlayer();
                    setPrepareListener();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setSurface(videoSurface);
                    // Asynchronous preparation; playback and the refresh loop begin in the
                    // prepared callback.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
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
        if (null == mediaPlayer)
            return;
        // Runs once per player, after prepareAsync finishes.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mPlayer) {
                // Video size has to be known before setvideowidthandhight divides by it.
                viedoWidth =mPlayer.getVideoWidth();
                videoHeight =mPlayer.getVideoHeight();

                Log.d("print", getClass().getSimpleName() + ">>>>-----视频尺寸-------->" + viedoWidth+"   "+ videoHeight);

                reWidth =playre.getWidth();  //手机的
                reHeight =playre.getWidth();
                Log.d("print", getClass().getSimpleName() + ">>>>-----屏幕尺寸-------->" + reWidth+"   "+ reHeight);

                // Layout is fixed before hasPrepared is set and playback starts.
                setvideowidthandhight();
               hasPrepared = true;
                Log.d("print", getClass().getSimpleName() + ">>>>-----准备好了-------->");
                startPlay();
               // Starts the once-a-second refresh loop.
               mHandler.sendEmptyMessage(MSG_UPDATE);

            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mPlayer, int arg1, int arg2) {
                // Returning false reports the error as not handled.
                return false;
            }
        });

    }

    /**
     * Fits the video into the preview area and gives the crop view a blank bitmap of the video's
     * own size, so the crop rect is measured in video pixels. Zero video width or height makes
     * BigDecimal.divide throw ArithmeticException.
     */
    public void setvideowidthandhight(){


        // Scales are rounded to two places. With a 1080 px wide preview area and a 1920x1080
        // video, widthscale is 1080/1920 = 0.56. reHeight was set from the same width, so
        // heightscale is 1080/1080 = 1.00.
        float widthscale= Float.parseFloat(""+new BigDecimal(reWidth).divide(new BigDecimal(viedoWidth),2, BigDecimal.ROUND_HALF_UP));
        //主要是看放大还是缩小才能确定拉伸的比列

        float heightscale= Float.parseFloat(""+new BigDecimal(reHeight).divide(new BigDecimal(videoHeight),2, BigDecimal.ROUND_HALF_UP));
        Bitmap bitmap = Bitmap.createBitmap(viedoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        LinearLayout.LayoutParams layoutParams;
        //缩小
        if(videoHeight*widthscale<reHeight){
            layoutParams= new LinearLayout.LayoutParams(reWidth,(int)(videoHeight*widthscale));

            Log.d("print", getClass().getSimpleName() + ">>>>----转换后-视频尺寸-------->" + reWidth+"   "+ (int)(videoHeight*widthscale));

        }else {
            layoutParams= new LinearLayout.LayoutParams((int)(viedoWidth*heightscale),reHeight);

            Log.d("print", getClass().getSimpleName() + ">>>>----转换后-视频尺寸-------->" + (int)(viedoWidth*heightscale)+"   "+ reHeight);

        }

        cropImageView.setImageBitmap(bitmap);

        textureView.setLayoutParams(layoutParams);
        // Both views get the same size so the crop overlay lies exactly over the video.
        cropImageView.setLayoutParams(layoutParams);

    }

    void startPlay() {
        // Safe to call before preparation or after release; the icon only changes when the player
        // really starts.
        if (mediaPlayer == null || !hasPrepared) {
            return;
        }
        mediaPlayer.start();
        videostart.setImageResource(R.drawable.icon_videopause);
    }
    void pausePlay() {
        if (mediaPlayer == null || !hasPrepared) {
            return;
        }
        mediaPlayer.pause();
        videostart.setImageResource(R.drawable.icon_videostart);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses when the activity leaves the foreground; playback does not resume on its own when
        // it comes back.
        pausePlay();
     }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and drops every pending message, including the repeating refresh, so
        // nothing runs against a destroyed activity.
        releasePlayer();
       if (mHandler != null) {
           mHandler.removeCallbacksAndMessages(null);
       }
    }

    private void releasePlayer() {
        // Any player is released, prepared or not; only a prepared one is stopped first. The next
        // player counts as prepared only once its own onPrepared runs.
        if (null != mediaPlayer) {
            if (hasPrepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer= null;
        }
        hasPrepared = false;
    }
}
