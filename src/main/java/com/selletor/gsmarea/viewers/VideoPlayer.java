/*
 * Plays one video full screen in a VideoView with standard playback controls. The path is taken
 * from the intent's "list" at index "position", which defaults to 0.
 */
package com.selletor.gsmarea.viewers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * Plays the video at "position" of the "list" of paths it is started with.
 */
public class VideoPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> videoPaths = getIntent().getStringArrayListExtra("list");
        int position = getIntent().getIntExtra("position", 0);

        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // "list" must be present and "position" within its range; otherwise the lookup throws
        // before anything plays.
        videoView.setVideoPath(videoPaths.get(position));
        videoView.start();
    }
}
