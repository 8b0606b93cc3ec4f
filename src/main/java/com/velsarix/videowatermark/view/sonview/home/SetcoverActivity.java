/*
 * Builds a cover image for the video named by the "videopath" extra and writes a new video with
 * that cover through FFmpeg. The preview starts as the frame near 100 ms. Dragging the timeline
 * sets timexover and extracts the frame again, and a photo picked from the gallery replaces the
 * preview and takes priority at save time. The timeline strip is filled from six thumbnails
 * decoded on a worker thread and handed back to the main thread through mHandlers. mHandler
 * receives FFmpeg's start, progress and finish messages, opening, updating and closing one
 * progress dialog per export.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.frank.ffmpeg.handler.FFmpegHandler;
import com.frank.ffmpeg.util.FFmpegUtil;
import com.tencent.qcloud.ugckit.module.effect.TimeLineView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.comm.MyGlideEngine;
import com.velsarix.videowatermark.util.FileUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.util.Showbuffer;
import com.velsarix.videowatermark.util.Showdiogfree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置封面
 */
public class SetcoverActivity extends AppCompatActivity {

    private String path;
    String[] commandLine = null;
    private FFmpegHandler ffmpegHandler;
    private RelativeLayout playre;
    private String output;

    private ImageView addphoneimage;
    /**
     * Path of a gallery-picked image; once set it is used as the cover instead of any video frame,
     * even if the timeline is moved later.
     */
    private String photoPaths;
    private TimeLineView mTimeLineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setcover);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playre = findViewById(R.id.playre);
        ffmpegHandler = new FFmpegHandler(mHandler);
        initView();
    }

    private void initView() {
        addphoneimage = findViewById(R.id.addphoneimage);

        path = getIntent().getStringExtra("videopath");

        if (path != null) {
            // timexover already holds 100 here because field initializers run before onCreate, so
            // the first preview is the sync frame at or before 100 ms.
            Bitmap bitmap = getbitmapcovers(timexover);
            addphoneimage.setImageBitmap(bitmap);
        }
        findViewById(R.id.addphone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callGallery();
            }
        });
        findViewById(R.id.savevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SharedUtil.getBoolean("ismember")){
                    // Non-members may save only while the counter under "number7" is above zero;
                    // it is lowered inside onCancelfree just before setffmpeg runs.
                    if (SharedUtil.getInt("number7")>0){
                        new Showdiogfree().start(SetcoverActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用",
                                SharedUtil.getInt("number7")+"/2", SetcoverActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                SharedUtil.putInt("number7",SharedUtil.getInt("number7")-1);
                                setffmpeg();
                            }
                        });
                    }else {
                        new Showdiogfree().end(SetcoverActivity.this);
                    }
                }else {
                    setffmpeg();
                }
            }
        });

        mTimeLineView = findViewById(R.id.timeline_view);
        mTimeLineView.updateUIByFragment(2);
        mTimeLineView.setvideoProgressSeekListeners(new TimeLineView.VideoProgressSeekListeners() {
            @Override
            public void onVideoProgressSeekFinishs(long time) {
                Log.d("print", getClass().getSimpleName() + ">>>>-----查看进度条时间-------->" + time);
                // The timeline reports milliseconds; storing the value means a later save without
                // a picked photo uses this frame.
                timexover = time;
                Bitmap bitmap = getbitmapcovers(timexover);
                addphoneimage.setImageBitmap(bitmap);
            }
        });
        Log.d("print", getClass().getSimpleName() + ">>>>------获得时间---1---->" + mTimeLineView.getCurrentTime());

        loadThumbnail();
    }

    private void setffmpeg() {
        // Each save gets a new output name, stored so the finish message can register that file.
        output = SDCardUtil.getvideoFileName(SetcoverActivity.this);
        if (!TextUtils.isEmpty(photoPaths)) {
            commandLine = FFmpegUtil.setcover(path, output, photoPaths);
        } else {
            // With no picked photo, the frame at timexover is written to storage and its path is
            // passed to FFmpeg; this extraction runs on the main thread.
            String cover = savebitmapcover(timexover);
            commandLine = FFmpegUtil.setcover(path, output, cover);
        }
        // A null command line is skipped, so no start message comes and no dialog opens.
        if (ffmpegHandler != null && commandLine != null) {
            ffmpegHandler.executeFFmpegCmd(commandLine);
        }
    }

    /**
     * Created on the main thread with the activity, so tasks posted to it run where the timeline
     * view may be touched.
     */
    Handler mHandlers = new Handler();
    private void loadThumbnail() {
        // init mTimeLineView
        final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(path);
        // The duration comes back as a millisecond string and is parsed once, for both the
        // sampling step and the timeline.
        final int totalTime = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); // ms
        Log.d("print", "毫秒 = " + totalTime);
        //间隔总时长去6次，截取6张图片
        final int frame_time = totalTime / 6;
        final List<Bitmap> list = new ArrayList<>();
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < 6; i++) {
                    final int idx = i;
                    // The index is cast to long before multiplying so the microsecond value cannot
                    // overflow int; 25000 ms becomes 25,000,000 µs.
                    long time = (long) idx * frame_time * 1000;//需要裁剪的时间：微秒
                    Bitmap bitmap = metadataRetriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // A time with no frame is left out of the timeline.
                    if (bitmap == null) {
                        continue;
                    }
                    // Thumbnails are one eighth of the frame's width and height, so a 1920x1080
                    // frame gives 240x135.
                    Bitmap resize = ThumbnailUtils.extractThumbnail(bitmap,
                            bitmap.getWidth() / 8,
                            bitmap.getHeight()/8,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT
                    );
                    list.add(resize);
                    bitmap.recycle();
                }
                // The worker adds nothing after this post, and the list may hold fewer than six
                // images when frames were missing.
                mHandlers.post(new Runnable() {
                    @Override
                    public void run() {
                        mTimeLineView.initVideoProgressLayouts(list, totalTime);
                    }
                });
                try {
                    // Released only after the loop because all six extractions share this
                    // retriever; a failed release ends the worker with a RuntimeException.
                    metadataRetriever.release();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }


    private String savebitmapcover(long timexover) {
        return SDCardUtil.savePhotoToSD(getbitmapcovers(timexover),this);
    }

    private Bitmap getbitmapcovers(long timexover) {
        // A new retriever is opened and released on each call.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // Milliseconds become microseconds, and OPTION_PREVIOUS_SYNC takes the sync frame at or
        // before that time, so the cover can come from earlier than the chosen point.
        Bitmap bitmap = retriever.getFrameAtTime(timexover * 1000,
                MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Cover time in milliseconds, shared by the preview and by any save that has no picked photo.
     */
    long timexover = 100;
    private Showbuffer showbuffer;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // ffmpeg progress
                case 1002:
                    int progress = msg.arg1;
                    int max = msg.arg2;
                    if (progress > 0) {
                        String result = progress + (max > 0 ? "%" : "");
                        // showbuffer is created by the start message, which must arrive first.
                        showbuffer.setprogress(progress);
                        Log.d("print", getClass().getSimpleName() + ">>>>---进度---------->" + result);
                    }
                    break;

                // ffmpeg finished
                case 1112:
                    Log.d("print", getClass().getSimpleName() + ">>>>---结束-了--------->");
                    showbuffer.closedialog();
                    // The output is registered only once FFmpeg reports completion.
                    FileUtils.insertVideo(SetcoverActivity.this, output);
                    break;

                // ffmpeg started
                case 9012:
                    Log.d("print", getClass().getSimpleName() + ">>>>---开始---------->");
                    showbuffer = new Showbuffer().showprogress(SetcoverActivity.this);
                    showbuffer.setprogress(0);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    private void callGallery() {
        // Picks a single JPEG or PNG image, with camera capture allowed through the provider
        // authority built from the package name; request code 1 is matched in onActivityResult.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .showSingleMediaType(true)
                .countable(false)
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .theme(R.style.Matisse_Zhihu)
                .imageEngine(new MyGlideEngine())
                .captureStrategy(
                        new CaptureStrategy(true, getApplicationContext().getPackageName() + ".provider"))
                .forResult(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first result is read, matching maxSelectable(1); a cancelled pick leaves
        // photoPaths unchanged.
        if (resultCode == RESULT_OK && data != null && requestCode == 1) {
            //图片路径
            photoPaths = SDCardUtil.getphonepath(this, Matisse.obtainResult(data).get(0));
            Log.d("print", getClass().getSimpleName() + ">>>>------------->" + photoPaths);
            //glide加载方法
            Glide.with(this).load(photoPaths)
                    .centerCrop()
                    .into(addphoneimage);

        }
    }
}
