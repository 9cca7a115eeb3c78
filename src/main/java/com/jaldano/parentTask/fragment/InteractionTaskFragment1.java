/*
 * Fetches the recommended tasks from the server, lists them and opens a task's info screen when a
 * row is tapped. onCreateView inflates and injects the layout, records an analytics event and
 * calls refreshData. refreshData POSTs to the index-list URL, sending the uid only when the user
 * is logged in. The callback rebuilds recommendData from the JSON "adviseList" and sets a new
 * RecommendListAdapter on the CustomListView, which binds each row straight from recommendData.
 * Header and lottery-button taps open the lottery screen through InteractionFragment.
 */
package com.jaldano.parentTask.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.widget.CustomListView;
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
/**
 * 首页任务
 */
public class InteractionTaskFragment1 extends Fragment {

	private final static String LOG_TAG = "InteractionTaskFragment";
	// 包含图片的listview的head
	@ViewInject(R.id.interaction_task_header)
	private RelativeLayout headerImageLayout;
	@ViewInject(R.id.interaction_lottery_button)
	private ImageView lotteryImage;

	@ViewInject(R.id.task_recommend_ListView)
	private CustomListView recommendListView;

	private RecommendListAdapter recommendListAdapter;
	private FragmentActivity mActivity;

	/**
	 * Rows from the reply keyed r_id, r_tlid, r_title, r_count, r_label and r_url; the adapter and
	 * the item-click handler index it by list position.
	 */
	private List<Map<String, Object>> recommendData = new ArrayList<Map<String, Object>>();

	private MySharedPreferences myShared = null;
	private String uid;
	private View view;

	@OnClick(R.id.interaction_task_header)
	public void layoutClick(View v) {
		InteractionFragment.getInstance().showLotteryFragment();
	}

	@OnClick(R.id.interaction_lottery_button)
	public void lotteryClick(View v) {
		InteractionFragment.getInstance().showLotteryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_interaction_task_1,
				null);
		// Injection binds the @ViewInject fields and the @OnClick and @OnItemClick handlers to
		// this view.
		ViewUtils.inject(this, view);
		mActivity = getActivity();
		MobclickAgent.onEvent(mActivity, "inTaskPage");
		refreshData();

		return view;
	}

	private void refreshData() {

		Log.e(LOG_TAG, "uid:" + uid);
		// Gets the preferences store here, and the uid read from it is empty when none is stored.
		myShared = MySharedPreferences.getInstance(mActivity);
		uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		// The uid goes out only for logged-in users; otherwise the POST is sent with empty
		// parameters.
		if (MainActivity.getInstance().getUserLoginStatus()) {
			params.put("uid", uid);
		}
		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {

			@Override
			public void handle(String content) {
				try {

					// Clearing first means a reply whose flag is not "true" shows an empty list
					// along with the server's error toast.
					recommendData.clear();
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						JSONArray rja = jo.getJSONArray("adviseList");
						for (int i = 0; i < rja.length(); i++) {
							JSONObject ji = rja.getJSONObject(i);

							HashMap<String, Object> map = new HashMap<String, Object>();
							// Maps the server's taskId, tlid, title, count, label and taskUrl onto
							// the r_ keys used by the adapter and the click handler.
							map.put("r_id", ji.get("taskId"));
							map.put("r_tlid", ji.get("tlid"));
							map.put("r_title", ji.get("title"));
							map.put("r_count", ji.get("count"));
							map.put("r_label", ji.get("label"));
							map.put("r_url", ji.get("taskUrl"));
							recommendData.add(map);

						}
					} else {
						MainActivity.toastShow(jo.getString("error"));
					}

					// A fresh adapter is attached after each parsed reply, so the list redraws
					// from the current recommendData.
					recommendListAdapter = new RecommendListAdapter(mActivity);
					recommendListView.setAdapter(recommendListAdapter);
				} catch (JSONException e) {
					MainActivity.toastShow(InteractionTaskFragment1.this
							.getString(R.string.error_json));

					// Besides the toast, the parse failure is printed with its stack trace.
					e.printStackTrace();
				}

			}

		});
		asyc.setActivity(mActivity);
		asyc.execute(getString(R.string.url_indexlist));
	}

	@OnItemClick(R.id.task_recommend_ListView)
	public void recommendItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		InteractionFragment ifgmt = InteractionFragment.getInstance();
		// Passes the row's r_id, false, r_label and r_title to the info screen; unlike the main
		// list, no login check is made before opening it.
		ifgmt.showInfoFragment(
				(String) recommendData.get(position).get("r_id"), false,
				(String) recommendData.get(position).get("r_label"),

				(String) recommendData.get(position).get("r_title")
		);
	}

	/**
	 * 适配器
	 */
	class RecommendListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public RecommendListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return recommendData.size();
		}

		@Override
		public Object getItem(int position) {
			return recommendData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches one row's label, title, count and icon views so recycled rows skip injection.
		 */
		private class RecommendListItemHolder {
			@ViewInject(R.id.item_task_recommend_type_textView)
			private TextView type;
			@ViewInject(R.id.item_task_recommend_title_textView)
			private TextView title;
			@ViewInject(R.id.item_task_recommend_count_textView)
			private TextView count;
			@ViewInject(R.id.item_task_recommend_icon_imageView)
			private NetworkImageView icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RecommendListItemHolder holder;
			// New rows are inflated and injected once, then tagged with their holder; recycled
			// rows fetch the holder from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_recommend,
						null);

				holder = new RecommendListItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);

			} else {
				holder = (RecommendListItemHolder) convertView.getTag();
			}

			holder.type.setText((String) recommendData.get(position).get(
					"r_label"));

			holder.title.setText((String) recommendData.get(position).get(
					"r_title"));
			holder.count.setText((String) recommendData.get(position).get(
					"r_count"));
			// r_url may hold several comma-separated addresses, and only the first, trimmed, is
			// loaded; for "a.png, b.png" the icon loads "a.png".
			String slUrl = (String) recommendData.get(position).get("r_url");
			// A null or empty r_url skips setting any image for the row.
			if (slUrl != null && !slUrl.isEmpty()) {
				holder.icon.setImageUrl(slUrl.split(",")[0].trim(),
						MyApplication.getInstance().getImageLoader());
			}
			return convertView;
		}

	}

}
