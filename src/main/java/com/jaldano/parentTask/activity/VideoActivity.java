/*
 * Shows a grid of videos. onCreate requests the list once, and the reply appends each entry's
 * video link to listData, which the adapter reads directly. Each row's holder then requests its
 * own title, thumbnail and view count by that link as the row is bound. Tapping a row opens
 * PlayerActivity with the row's link as "vid". ViewUtils injection wires the close button, the
 * item clicks and the holder views through annotations, so it must run after the layout is set.
 */
package com.jaldano.parentTask.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class VideoActivity extends Activity {
	/**
	 * Also used as the analytics page name.
	 */
	private static String LOG_TAG = "VideoActivity";
	@ViewInject(R.id.dialog_video_close)
	private Button imgBtn_dialog;
	private VideoAdapter videoAdapter;
	private GridView gridView;
	private List<Map<String, Object>> listData;
	private Activity mActivity;
	private Context context;
	private MySharedPreferences myShared = null;
	/**
	 * Set from the list reply's "pageNo"; set back to -1 when the reply fails or cannot be parsed.
	 */
	private int pageNo = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_video);
		
		// Must follow setContentView so the annotated ids resolve, which hooks up closeClick and
		// listItemClick.
		ViewUtils.inject(this); // 注入view和事件
		mActivity = this;
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
        
		myShared = MySharedPreferences.getInstance(this);
		
		gridView = (GridView)findViewById(R.id.dialog_video_listView);
		listData = new ArrayList<Map<String, Object>>();
		
		// Starts empty; refreshData fills listData and then notifies this adapter.
		videoAdapter = new VideoAdapter(mActivity);
		gridView.setAdapter(videoAdapter);
		refreshData();
		
		MobclickAgent.onEvent(this, "inVideoPage");
	}
	
	@OnClick(R.id.dialog_video_close)
	public void closeClick(View v) {
		finish();
	}
	
	@OnItemClick(R.id.dialog_video_listView)
	public void listItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e(LOG_TAG, "setOnItemClickListener");
		// Grid positions index listData directly, because getItemId returns the position.
		go2Player((String)listData.get(position).get("videoLink"));
	}
	
	public void refreshData() {
		AsyncString asyc;
		
		Map<String, String> items = new HashMap<String, String>();
		// A single request for up to 50 entries; nothing requests another page.
		items.put("pageSize", "50");
		asyc = new AsyncString("POST", items, new NetIntf() {
			
			@Override
			public void handle(String content) {
				Log.e(LOG_TAG, "refreshData:" + content);
				try {					
					JSONObject jo = new JSONObject(content);
					String flag = jo.getString("flag");
					if ("true".equals(flag)) {
						JSONArray ja = jo.getJSONArray("list");
						Map<String, Object> map;
						for(int i = 0; i < ja.length(); i++) {
							JSONObject jtask = ja.getJSONObject(i);
							map = new HashMap<String, Object>();
							// Only the link is kept here; each row's title, thumbnail and count
							// come from its own detail request.
							map.put("videoLink", jtask.get("videoLink"));
							listData.add(map);
						}
						pageNo = jo.getInt("pageNo");
					} else {
						pageNo = -1;
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					pageNo = -1;
					Log.e(LOG_TAG,e.getMessage());
					MainActivity.toastShow(mActivity.getString(R.string.error_json));
				}
				// Runs in every branch, so the grid shows whatever rows were appended before any
				// error.
				videoAdapter.notifyDataSetChanged();
			}
		});
		asyc.setActivity(this);
		asyc.execute(getString(R.string.url_videoList));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG); // 统计页面
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}
	
	private void go2Player(String key) {
		Intent i = new Intent(mActivity, PlayerActivity.class);
		// Trimmed, because the link is also passed as-is into the detail URL.
		i.putExtra("vid", key.trim());
		startActivity(i);
	}
	
	/**
	 * Wraps NetIntf so that the reply is passed on together with the holder given at construction.
	 */
	abstract class MyNetIntf implements NetIntf {
		private VideoItemHolder holder;
		
		public MyNetIntf(VideoItemHolder holder) {
			this.holder = holder;
		}
		
		@Override
		public void handle(String content) {
			handle(holder, content);
		}
		
		public abstract void handle(VideoItemHolder holder, String content);
	}
	
	class VideoAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public VideoAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			VideoItemHolder holder;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.item_video, null);
				holder = new VideoItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (VideoItemHolder)convertView.getTag();
			}
			
			// Every bind starts a new detail request for that row. The reply fills this holder's
			// views if it still shows that row.
			holder.loadData(position);
			return convertView;
		}
	}
	
	class VideoItemHolder {
		@ViewInject(R.id.item_video_title)
		private TextView title;
		@ViewInject(R.id.item_video_thumb)
		private NetworkImageView thumb;
		@ViewInject(R.id.item_video_count)
		private TextView count;
		
		/**
		 * Position this holder was last bound to; detail replies for any other position are
		 * ignored.
		 */
		private int position;
		
		private void loadData(int position) {
			this.position = position;
			
			AsyncString asyc;
			// The video id in the query is the row's videoLink, taken from listData at the bound
			// position.
			String url = String.format(getString(R.string.url_videoInfoHost) + "/v2/videos/show_basic.json?video_id=%s&client_id=%s",
					listData.get(this.position).get("videoLink"),
					"YOUKU_CLIENT_ID"
					);
			
			asyc = new AsyncString(new NetIntf() {
				
				@Override
				public void handle(String content) {
					Log.e(LOG_TAG, content);
					try {
						JSONObject jo = new JSONObject(content);
						
						// The reply must contain thumbnail, title and view_count. A missing field
						// raises JSONException, which is only logged, leaving the row as it was.
						// A reply that comes after the row was recycled to another position is dropped.
						if(jo.get("thumbnail") != null && VideoItemHolder.this.position == position) {
							thumb.setImageUrl(jo.getString("thumbnail"), MyApplication.getInstance().getImageLoader());
							title.setText(jo.getString("title"));
							// The view count is shown followed by a fixed suffix.
							count.setText(jo.getString("view_count") + "\u6b21");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			asyc.execute(url);
		}
	}
}
