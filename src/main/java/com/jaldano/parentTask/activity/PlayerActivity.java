package com.jaldano.parentTask.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频播放：extra "vid" 是视频id或视频地址，是地址时直接播放，是id时先向视频信息接口取地址
 */
public class PlayerActivity extends Activity {
	private static final String LOG_TAG = "PlayerActivity";
	private VideoView videoView;
	private String vid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		// A missing extra becomes "", which skips both playback branches below.
		vid = getIntent().getStringExtra("vid");
		if (vid == null) {
			vid = "";
		}
		((TextView) findViewById(R.id.player_title)).setText("正在播放：" + vid);
		findViewById(R.id.player_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		videoView = (VideoView) findViewById(R.id.player_video);
		if (vid.startsWith("http://") || vid.startsWith("https://")) {
			play(vid);
		} else if (vid.length() > 0) {
			String url = String.format(getString(R.string.url_videoInfoHost) + "/v2/videos/show_basic.json?video_id=%s&client_id=%s",
					vid, "YOUKU_CLIENT_ID");
			// On a reply, the title replaces the vid in the header. A reply without title or link
			// only logs the raw content, and nothing plays.
			new AsyncString(new NetIntf() {
				@Override
				public void handle(String content) {
					try {
						JSONObject jo = new JSONObject(content);
						((TextView) findViewById(R.id.player_title)).setText("正在播放：" + jo.getString("title"));
						play(jo.getString("link"));
					} catch (JSONException e) {
						Log.e(LOG_TAG, content);
					}
				}
			}).execute(url);
		}
	}

	/**
	 * Attaches playback controls, sets the source and starts. It is called either straight from
	 * onCreate or from the lookup callback.
	 */
	private void play(String link) {
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(link));
		videoView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing only while playing leaves an unstarted or finished video untouched.
		if (videoView.isPlaying()) {
			videoView.pause();
		}
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Playback is released before the superclass tears the activity down.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
