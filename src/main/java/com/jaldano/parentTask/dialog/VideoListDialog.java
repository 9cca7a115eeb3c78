/*
 * Shows a grid of videos and opens a player for the one tapped. show sets the window's soft-input
 * state and animation, displays the dialog and calls refreshData. refreshData posts to the video
 * list URL and stores only each entry's "videoLink" in listData. Each grid cell then queries a
 * separate info service with that link to fill its own title, comment count and thumbnail, and a
 * tap sends the link to PlayerActivity as the "vid" extra.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.PlayerActivity;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	private GridView gridView;
	private Button imgBtn_dialog;
	private MySharedPreferences myShared = null;
	private static final String TAG = "VideoListDialog";
	/**
	 * Each entry holds only a "videoLink" value; the cells fetch everything else themselves.
	 */
	private List<Map<String,Object>> listData=new ArrayList<Map<String,Object>>();
	private VideoAdapter listItemAdapter;
	
	public VideoListDialog(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_video);
		imgBtn_dialog = (Button) findViewById(R.id.dialog_video_close);
		imgBtn_dialog.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.dialog_video_listView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Log.e(TAG, "setOnItemClickListener");
				go2Player((String) listData.get(position).get("videoLink"));
			}
		});
		MobclickAgent.onEvent(mContext,"inVideoListPage");
	}

	@Override
	public void show() {
		// The window mode and animation are set before super.show so that they apply to this
		// display.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		super.show();
		refreshData();
		MobclickAgent.onPageStart( TAG );
	}

	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd( TAG );
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_video_close:
			CommonUtil.hiddenInput(mContext, false);
			dismiss();
			break;
		}
	}

	public void refreshData() {
		Map<String, String> params = new HashMap<String, String>();
		AsyncString asyc=new AsyncString("POST", params,new NetIntf() {
						@Override
						public void handle(String content) {
							Log.e(TAG, "refreshData:"+content);
							try {
								// Cleared before parsing, so a false flag leaves the grid empty
								// once the new adapter is set below, instead of showing the
								// previous list.
								listData.clear();
					    		JSONObject jo=new JSONObject(content);
					    		if("true".equals(jo.getString("flag"))){
					    			JSONArray ja=jo.getJSONArray("list");
					    			for(int i = 0; i < ja.length(); i++){  
					    				JSONObject jtask = ja.getJSONObject(i); 
					    				HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("videoLink", jtask.get("videoLink"));
										listData.add(map);
					    			}
					    		}else{
					    			MainActivity.toastShow(jo.getString("error"));
					    		}
						        // A fresh adapter is set after every parse that does not throw,
						        // even for an empty list, so the grid rebinds all of its cells.
						        listItemAdapter = new VideoAdapter(mContext);
								gridView.setAdapter(listItemAdapter);
							} catch (JSONException e) {
								Log.e(TAG, e.getMessage());
								MainActivity.toastShow(mContext.getString(R.string.error_json));
							}
						}
					});
		asyc.setActivity((Activity) mContext);
		asyc.execute(mContext.getString(R.string.url_videoList));
	}
	
	private void go2Player(String key){
		Intent i = new Intent(mContext,PlayerActivity.class);
    	// The link is passed unchanged under the "vid" key of an explicit intent, started from the
    	// dialog's context.
    	i.putExtra("vid", key);
    	startActivity(i);
	}

	private void startActivity(Intent i) {
		mContext.startActivity(i);
	}
	
	class VideoAdapter extends BaseAdapter {

		Context context;

		public VideoAdapter(Context context) {
			this.context = context;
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
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_video, null);
				holder = new Holder();
				holder.thumb = (NetworkImageView) convertView.findViewById(R.id.item_video_thumb);
				holder.title = (TextView) convertView.findViewById(R.id.item_video_title);
				holder.count= (TextView) convertView.findViewById(R.id.item_video_count);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Rebuilt and fetched again on every bind, including for recycled views; the views
			// fill in when the response for the video they still show arrives.
			holder.url = String.format(context.getString(R.string.url_videoInfoHost) + "/v2/videos/show_basic.json?video_id=%s&client_id=%s",listData.get(position).get("videoLink"),"YOUR_YOUKU_CLIENT_ID");
			holder.loadData();
			return convertView;
		}

		
		class Holder {
			private NetworkImageView thumb;
			private TextView title;
			private TextView count;
			private String url;
			private void loadData(){
				// The local copy keeps the URL this request was made for; the handler compares it
				// with the holder's current url to tell whether the cell has since been rebound.
				final String url = this.url;
			 	new AsyncString(new NetIntf() {
					@Override
					public void handle(String content) {
						Log.e(TAG, content);
						try {
							JSONObject jo = new JSONObject(content);
							// org.json's get throws rather than returning null when the key is
							// absent, so a response without thumbnail goes to the catch and leaves
							// the cell unchanged. An answer for a video the cell no longer shows is
							// ignored.
							if(jo.get("thumbnail") != null && url.equals(Holder.this.url)){
								title.setText(jo.getString("title"));
								// The comment count is shown with a fixed suffix appended to the
								// server's value.
								count.setText(jo.getString("comment_count")+"次");
								thumb.setImageUrl(jo.getString("thumbnail"),MyApplication.getInstance().getImageLoader());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).execute(url);
			}
			
		}

	}
}
