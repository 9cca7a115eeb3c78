package com.jaldano.parentTask.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the detail of one interaction task: a title, a count, a header image and an HTML body in a
 * WebView. The host calls setRequestInfo first, and creating the view then triggers refreshData,
 * which posts the id and the stored uid. The endpoint depends on whether the task is custom.
 */
public class InteractionInfoFragment extends Fragment{
	private String TAG = "InteractionInfoFragment";
	private Activity mActivity;
	private String id;
	//title
	@ViewInject(R.id.interaction_info_title)
	private TextView titleView;
	//titleCount
	@ViewInject(R.id.interaction_info_flower)
	private TextView flowerView;
	//headImage
	@ViewInject(R.id.interaction_info_image)
	private NetworkImageView headImage;
	//content
	@ViewInject(R.id.interaction_info_webView)
	private WebView contentView;
	private MySharedPreferences myShared = null;
	private boolean isCustom = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_interaction_info_1, container, false);
		// Views are injected before refreshData, because its callback writes to them.
		ViewUtils.inject(this, view);
		mActivity = getActivity();
		myShared = MySharedPreferences.getInstance(mActivity);
		// Data is requested on every view creation, so a reused instance reloads using the id set
		// most recently.
		refreshData();
		MobclickAgent.onEvent(getActivity(), "inInteractionInfoPage");
		return view;
	}
	
	/**
	 * Only stores the values; it takes effect the next time the view is created or refreshData is
	 * called.
	 */
	public void setRequestInfo(String id,boolean isCustom){
		Log.e(TAG, "setIID:"+id);
		this.id = id;
		this.isCustom = isCustom;
	}
	
	/**
	 * 获取Info页面数据
	 */
	public void refreshData() {
		// If no uid is stored, an empty uid is sent.
		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("uid", uid);
		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {

			@Override
			public void handle(String content) {
				Log.e(TAG, "content:"+content);
				try {
					JSONObject jo = new JSONObject(content);
					if("true".equals(jo.getString("flag"))){
						String url = jo.getString("url");
						// An empty url leaves the header image unchanged rather than clearing it.
						if(!TextUtils.isEmpty(url)){
							headImage.setImageUrl(url, MyApplication.getInstance().getImageLoader());
						}
						titleView.setText(jo.getString("content"));
						flowerView.setText(jo.getString("count"));
						contentView.setBackgroundColor(Color.TRANSPARENT);
						contentView.getSettings().setDefaultTextEncodingName("UTF-8");
						// remark is HTML, loaded as UTF-8 text, not as URL data.
						contentView.loadDataWithBaseURL(null, jo.getString("remark"), "text/html", "utf-8", null);
						// Reloads the WebView after its content is replaced, so the new remark is
						// shown.
						contentView.reload();

					}else{
						// Any flag other than "true" shows the server's error text and leaves the
						// page's views unchanged.
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mActivity.getString(R.string.error_json));
				}
			}
		});
		
		// isCustom true uses url_taskInfo; false uses url_taskRecommendInfo.
		asyc.execute(mActivity.getString(isCustom?R.string.url_taskInfo:R.string.url_taskRecommendInfo));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	
}
