/*
 * Plays the video named by the intent's "path" extra, with a loading dialog from ServerApiManager
 * shown until the player is prepared. On a playback error the dialog is closed and the screen
 * finishes. Pressing back inside the media controller also finishes it. Pause and resume are
 * reported to the analytics agent.
 */
package com.evrinex.homestyler;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evrinex.homestyler.util.ServerApiManager;
import com.umeng.analytics.MobclickAgent;

public class VideoPlayerActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		ServerApiManager.getInstance().showLoadingDialog(this, "", true);
		Intent intent = getIntent();
		final String path = intent.getStringExtra("path");
		final VideoView videoView = (VideoView) findViewById(R.id.videoView);

		// Uri.parse throws a NullPointerException if the "path" extra is missing.
		Uri uri = Uri.parse(path);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(uri);
		// This controller replaces the one set above. On back it finishes the activity and still
		// passes the event on to the controller.
		videoView.setMediaController(new MediaController(this) {
		@Override
			public boolean dispatchKeyEvent (KeyEvent event){ 
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
					((Activity)getContext()).finish(); 
				} 
				return super.dispatchKeyEvent(event); 
			} 
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				ServerApiManager.getInstance().dismissLoadingDialog();	
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ServerApiManager.getInstance().dismissLoadingDialog();
				finish();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and does not call a completion listener.
				return true;
			}
		});
		videoView.start();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
