package com.velsarix.videowatermark.view.sonview.home.removewatermark;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.util.FileUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.util.Showbuffer;
import com.velsarix.videowatermark.util.Showdiogfree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves a short video from its link. The link is taken as the video's own address.
 */
public class CancelwatermarkActivity extends AppCompatActivity {

    private static final int MSG_PROGRESS = 1002;
    private static final int MSG_FINISHED = 1112;
    private static final int MSG_FAILED = 1113;

    private EditText linkedit;
    private String output;
    private Showbuffer showbuffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelwatermark);
        findViewById(R.id.imgclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        linkedit = findViewById(R.id.linkedit);
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String link = linkedit.getText().toString().trim();
                if (TextUtils.isEmpty(link)) {
                    Toast.makeText(CancelwatermarkActivity.this, "请输入视频链接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!SharedUtil.getBoolean("ismember")) {
                    if (SharedUtil.getInt("number1") > 0) {
                        new Showdiogfree().start(CancelwatermarkActivity.this, "非会员可免费使用两次，开通 会员即可无限制使用", SharedUtil.getInt("number1") + "/2", CancelwatermarkActivity.class, new Showdiogfree.Isfreelistener() {
                            @Override
                            public void onCancelfree() {
                                SharedUtil.putInt("number1", SharedUtil.getInt("number1") - 1);
                                download(link);
                            }
                        });
                    } else {
                        new Showdiogfree().end(CancelwatermarkActivity.this);
                    }
                } else {
                    download(link);
                }
            }
        });
    }

    private void download(final String link) {
        output = SDCardUtil.getvideoFileName(this);
        showbuffer = new Showbuffer().showprogress(this);
        showbuffer.setprogress(0);
        new Thread() {
            @Override
            public void run() {
                try {
                    URLConnection connection = new URL(link).openConnection();
                    long total = connection.getContentLength();
                    long done = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(output)) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                mHandler.obtainMessage(MSG_PROGRESS, (int) (done * 100 / total), 0).sendToTarget();
                            }
                        }
                    }
                    mHandler.sendEmptyMessage(MSG_FINISHED);
                } catch (IOException | IllegalArgumentException e) {
                    Log.d("print", getClass().getSimpleName() + ">>>>---下载失败---------->" + e);
                    new File(output).delete();
                    mHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PROGRESS:
                    showbuffer.setprogress(msg.arg1);
                    break;
                case MSG_FINISHED:
                    showbuffer.closedialog();
                    FileUtils.insertVideo(CancelwatermarkActivity.this, output);
                    break;
                case MSG_FAILED:
                    showbuffer.closedialog();
                    Toast.makeText(CancelwatermarkActivity.this, "下载失败，请检查链接", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }
}
