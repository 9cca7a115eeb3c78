/*
 * Fetches interaction categories from the server, shows them in a list and sends taps to other
 * screens. onCreateView injects the views, gets the preferences store and calls refreshData.
 * refreshData POSTs the stored uid to the label-list URL; its callback rebuilds listData from the
 * JSON "list" array and sets a new adapter. The adapter and the row holder read listData by
 * position. Header and lottery-button taps open the lottery screen through InteractionFragment,
 * and a row tap opens that row's list or starts login.
 */
package com.jaldano.parentTask.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class InteractionMainFragment extends Fragment {

	private final static String TAG = "InteractionMainFragment";
	private Activity mActivity;

	// 包含图片的listview的head
	@ViewInject(R.id.interaction_main_header)
	private RelativeLayout headerImageLayout;
	@ViewInject(R.id.interaction_listView)
	private ListView listView;

	@ViewInject(R.id.interaction_lottery_button)
	private ImageView lotteryImage;

	private InteractionListAdapter interactionListAdapter;

	/**
	 * Rows built from the server reply, each a map with keys i_title, i_id, i_slUrl, i_content and
	 * i_colorValue; the click handler, the adapter and the row holder all read it.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private MySharedPreferences myShared = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_interaction_main,
				container, false);
		ViewUtils.inject(this, view);

		mActivity = getActivity();
		// myShared must be assigned before refreshData, which reads the uid from it.
		myShared = MySharedPreferences.getInstance(mActivity);
		refreshData();

		MobclickAgent.onEvent(mActivity, "inInteractionMainPage");
		return view;
	}

	@OnClick(R.id.interaction_main_header)
	public void layoutClick(View v) {
		InteractionFragment.getInstance().showLotteryFragment();
	}

	@OnClick(R.id.interaction_lottery_button)
	public void lotteryClick(View v) {
		InteractionFragment.getInstance().showLotteryFragment();
	}

	@OnItemClick(R.id.interaction_listView)
	public void listItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only logged-in users reach the detail list for the tapped row's i_id; anyone else is
		// sent to login and nothing more happens on this tap.
		if (MainActivity.getInstance().getUserLoginStatus()) {
			InteractionFragment ifgmt = InteractionFragment.getInstance();
			if (ifgmt != null) {
				ifgmt.showListFragment((String) listData.get(position).get(
						"i_id"));
			}
		} else {
			MainActivity.getInstance().login();
		}
	}

	private void refreshData() {
		// Falls back to an empty string when no uid is stored, and that value is still sent as the
		// uid parameter.
		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {

			@Override
			public void handle(String content) {
				try {
					// Clearing first means a reply whose flag is not "true" leaves the list empty
					// while the server's error text is toasted.
					listData.clear();
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject ji = ja.getJSONObject(i);

							HashMap<String, Object> map = new HashMap<String, Object>();
							// Renames the server fields to the i_ keys that the holder and the
							// click handler look up.
							map.put("i_title", ji.get("name"));
							map.put("i_id", ji.get("id"));
							map.put("i_slUrl", ji.get("slUrl"));
							map.put("i_content", ji.get("remark"));
							map.put("i_colorValue", ji.get("colorValue"));
							listData.add(map);
						}
					} else {
						MainActivity.toastShow(jo.getString("error"));
					}
					// A new adapter is set after every parsed reply, failures included, so the
					// ListView redraws from whatever listData now holds.
					interactionListAdapter = new InteractionListAdapter(
							mActivity);
					listView.setAdapter(interactionListAdapter);
				} catch (JSONException e) {
					MainActivity.toastShow(InteractionMainFragment.this
							.getString(R.string.error_json));
				}
			}

		});
		asyc.setActivity(mActivity);
		// The request goes to the url_labelList address with the activity attached, and handle
		// receives the response body.
		asyc.execute(getString(R.string.url_labelList));
	}

	/**
	 * 覆写onPause方法
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page timing that onResume starts under the same TAG.
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * 覆写onResume方法
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	/**
	 * Keeps one row's injected views; getView injects it once per newly inflated row and reuses it
	 * for recycled rows.
	 */
	private class InteractionItemHolder {
		@ViewInject(R.id.interaction_item_title)
		private TextView title;
		@ViewInject(R.id.interaction_item_content)
		private TextView content;

		private int position;
		@ViewInject(R.id.home_head_imageView)
		private NetworkImageView img;

		private void loadData(int position) {
			this.position = new Integer(position);
			title.setText((String) listData.get(this.position).get("i_title"));
			// i_colorValue must be a colour string that Color.parseColor accepts, such as
			// "#FF0000".
			title.setTextColor(Color.parseColor((String) listData.get(
					this.position).get("i_colorValue")));
			content.setText((String) listData.get(position).get("i_content"));
			// The image loads through the application's shared Volley ImageLoader.
			img.setImageUrl((String) listData.get(this.position)
					.get("i_slUrl"), MyApplication.getInstance()
					.getImageLoader());
		}
	}

	/**
	 * Reads listData directly, so it reflects whatever the last reply left there; item ids are
	 * simply positions.
	 */
	class InteractionListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public InteractionListAdapter(Context context) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			InteractionItemHolder holder;
			// Only a new row is inflated and injected; a recycled row gets its holder back from
			// the view tag.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.item_interaction, null);
				holder = new InteractionItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else
				holder = (InteractionItemHolder) convertView.getTag();
			holder.loadData(position);
			return convertView;
		}

	}

}
