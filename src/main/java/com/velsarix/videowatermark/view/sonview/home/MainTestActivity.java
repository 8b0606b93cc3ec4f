/*
 * Plays the video named by the "videopath" intent extra in a MediaPlayerView and calls its
 * onDestroyplay when the activity is destroyed.
 */
package com.velsarix.videowatermark.view.sonview.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarix.videowatermark.R;

public class MainTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_test);

        MediaPlayerView mediaPlayerView = findViewById(R.id.mediaplay);
        String path = getIntent().getStringExtra("videopath");
        // Without the extra, setpath is skipped and the view gets no path.
        if (path != null) {
            mediaPlayerView.setpath(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and ends the view's refresh loop.
        ((MediaPlayerView) findViewById(R.id.mediaplay)).onDestroyplay();
    }
}
