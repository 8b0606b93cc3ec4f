/*
 * Lets the user pick a start and end second on a thumbnail slider for the video in the "videopath"
 * extra, then cuts that range into a new file with FFmpeg and adds it to the media store.
 * loadThumbnail reads the duration, sets the default range to the whole video, and fills six
 * thumbnail slots from a worker thread, posting each bitmap to the main thread. Releasing the
 * slider stores the range in whole seconds. Save checks membership or a free use before setffmpeg
 * runs the cut, and mHandler shows progress and inserts the result when FFmpeg finishes.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.frank.ffmpeg.handler.FFmpegHandler;
import com.frank.ffmpeg.util.FFmpegUtil;
import com.tencent.qcloud.ugckit.component.slider.VideoCutView;
import com.tencent.qcloud.ugckit.module.effect.utils.Edit;
import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.util.FileUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.util.Showbuffer;
import com.velsarix.videowatermark.util.Showdiogfree;

import java.io.IOException;

public class VideoCutActivity extends AppCompatActivity {
    private VideoCutView mVideoCutView;
    private TextView tv_start_time, tv_stop_time;
    /**
     * Both values are whole seconds; loadThumbnail replaces the initial 16 with the real length
     * during initView.
     */
    int startTimes = 0;
    int endTimes = 16;
    String[] commandLine = null;
    /**
     * Created on the main thread with the activity, so bitmaps posted through it are added to the
     * view on the UI thread.
     */
    Handler mHandlers = new Handler();
    private String output;
    private Showbuffer showbuffer;
    private MediaPlayerView mediaplay;
    private FFmpegHandler ffmpegHandler;//直接调用指令



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut1);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // FFmpeg results are delivered to mHandler, which is already built by the field
        // initializer.
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();
    }

    private String path;

    private void initView() {
        mediaplay = findViewById(R.id.mediaplay);
        path = getIntent().getStringExtra("videopath");
        if (path != null) {
            mediaplay.setpath(path);
        }
        findViewById(R.id.savevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the MD5 screen, the free use ("number4") is spent before the cut runs,
                // and the cut starts only from onCancelfree.
                if (!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number4") > 0) {
                        new Showdiogfree().start(VideoCutActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用", SharedUtil.getInt("number4") + "/2", VideoCutActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                SharedUtil.putInt("number4", SharedUtil.getInt("number4") - 1);
                                setffmpeg();
                            }
                        });
                    } else {
                        new Showdiogfree().end(VideoCutActivity.this);
                    }
                } else {
                    setffmpeg();
                }
            }
        });
        tv_start_time = findViewById(R.id.tv_start_time);
        tv_stop_time = findViewById(R.id.tv_stop_time);
        mVideoCutView = findViewById(R.id.video_edit_view);
        mVideoCutView.setCutChangeListener(new Edit.OnCutChangeListener() {
            @Override
            public void onCutChangeKeyDown() {

            }

            @Override
            public void onCutChangeKeyUp(long startTime, long endTime, int totalDuration) {
                // The slider reports milliseconds, and integer division truncates; for example,
                // 12,999 ms becomes 12s.
                startTimes = (int) (startTime / 1000);
                endTimes = (int) (endTime / 1000);

                tv_start_time.setText(startTimes + "s");
                tv_stop_time.setText(endTimes + "s");
                Log.d("print", getClass().getSimpleName() + ">>>>-------选取时间------>" + startTime + "      " + endTime);
                Log.d("print", getClass().getSimpleName() + ">>>>-------选取时间------>" + startTimes + "      " + endTimes);

            }

            @Override
            public void onCutClick() {

            }
        });
        loadThumbnail();
    }

    /**
     * Each save gets a new output name, and the cut uses whatever range the slider last set.
     */
    private void setffmpeg() {
        output = SDCardUtil.getvideoFileName(this);
        commandLine = FFmpegUtil.cutVideo(path, startTimes, endTimes, output);//直接调用
        if (ffmpegHandler != null) {
            if (commandLine != null) {
                ffmpegHandler.executeFFmpegCmd(commandLine);
            }
        }
    }

    //直接调用#########################################
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Creates the progress dialog that the end and progress cases rely on.
                case 9012:
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                    showbuffer = new Showbuffer().showprogress(VideoCutActivity.this);
                    showbuffer.setprogress(0);
                    break;
                case 1112:
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了--------->" + output);
                    showbuffer.closedialog();
                    // The finished file goes straight into the media store, with no separate save
                    // step.
                    FileUtils.insertVideo(VideoCutActivity.this, output);
                    break;
                case 1002:
                    int progress = msg.arg1;
                    int all = msg.arg2;
                    // Only positive progress updates the dialog; arg2 only decides whether the log
                    // gets a "%".
                    if (progress > 0) {
                        String progresstext = progress + (all > 0 ? "%" : "");
                        showbuffer.setprogress(progress);
                        Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + progresstext);
                    }

                    break;
            }
        }
    };

    /**
     * 加载视频缩略图
     */
    private void loadThumbnail() {
        // Clears the previous thumbnails so the new set starts from slot 0.
        mVideoCutView.clearAllBitmap();
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration metadata is a string in milliseconds and is parsed directly.
        int time = Integer.parseInt(duration);
        Log.d("print", "毫秒 = " + time);

        // For example, 20,500 ms gives s = 20 and interval = 3,416 ms, so frames are taken at 0,
        // 3,416, and so on up to 17,080 ms.
        int s = time / 1000;
        int count = 6;
        final int interval = time / count;
        tv_start_time.setText("0s");
        // Without moving the slider, a save cuts from 0 to the full length in seconds.
        endTimes = s;
        tv_stop_time.setText(s + "s");

        mVideoCutView.setMediaFileInfo(time);
        mVideoCutView.setCount(count);
        Log.d("print", getClass().getSimpleName() + ">>>>-----秒-------->" + time + "   " + s);
        new Thread() {
            public void run() {
                super.run();
                // Runs off the main thread because extracting frames is slow; mmr is used only
                // here after the thread starts.
                for (int i = 0; i < count; i++) {
                    final int finalI = i;
                    // getFrameAtTime takes microseconds, hence the factor of 1000; the long
                    // literal keeps the product from overflowing int.
                    final Bitmap bitmap = mmr.getFrameAtTime(interval * i * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // A time with no frame leaves its slot empty.
                    if (bitmap == null) {
                        continue;
                    }
                    // Shrinks each side to one eighth; OPTIONS_RECYCLE_INPUT lets ThumbnailUtils
                    // free the full-size frame.
                    final Bitmap tempBitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    // finalI carries the slot index into the posted task, so each thumbnail lands
                    // in its own position even though it is added later on the main thread.
                    mHandlers.post(new Runnable() {
                        @Override
                        public void run() {
                            mVideoCutView.addBitmap(finalI, tempBitmap);
                        }
                    });
                    bitmap.recycle();
                }
                try {
                    // Released on the same thread after the last frame; release declares
                    // IOException, which is rethrown unchecked.
                    mmr.release();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();


    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaplay.pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaplay.onDestroyplay();
        // Drops pending FFmpeg messages so none reach the dialog after destroy.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
