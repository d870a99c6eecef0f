/*
 * Plays the video at the "url" extra in a VideoView with standard media controls, starting
 * playback as soon as the screen is created.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelderex.imdt.R;

/**
 * 播放视频(url)
 */
public class VideoPlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // The launching Intent must carry a "url" extra, because Uri.parse needs a non-null
        // string.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
