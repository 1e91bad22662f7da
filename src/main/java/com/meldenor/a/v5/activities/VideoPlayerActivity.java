package com.meldenor.a.v5.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.meldenor.a.viewer.R;

/**
 * Plays the video whose path or URL comes in the "path" extra, and closes when it ends.
 */
public class VideoPlayerActivity extends MeldenorV5Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_activity);

		VideoView surface = (VideoView) findViewById(R.id.surface);
		surface.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		surface.setVideoPath(getIntent().getStringExtra("path"));
		surface.start();
	}
}
