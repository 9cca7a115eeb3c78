/*
 * Shows a pull-to-refresh list of hot questions and a keyword search over questions, both filled
 * from JSON replies of two server endpoints. Hot rows and search rows live in one shared list: the
 * hot list pages through it, while a search clears it, refills it with matches and swaps the hot
 * list for the search results view. A keyword that home leaves on MainActivity is taken by init
 * when the view is created and searched at once instead of loading hot questions. Tapping a row of
 * either list opens the hot-question detail dialog with that row's id.
 */
package com.jaldano.parentTask.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.dialog.AskHotInfoDialog;
import com.jaldano.parentTask.dialog.AskInfoDialog;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

@SuppressLint("UseValueOf")
public class AskHotFragment extends Fragment {
	private final String TAG = "AskHotFragment";

	@ViewInject(R.id.ask_hot_listView)
	private PullToRefreshListView listView_hot;
	
	private AskHotInfoDialog askHotInfoDialog;
	@ViewInject(R.id.ask_search_button)
	private RelativeLayout searchButton;
	@ViewInject(R.id.ask_search_scrollView)
	private ScrollView listScroll;
	@ViewInject(R.id.ask_search_editText)
	private EditText searchText;
	@ViewInject(R.id.ask_search_listView)
	private ListView listView;
	
	private AskInfoDialog askInfoDialog;
	/**
	 * This is the shared row data. Both adapters, the row holder and both click handlers read this
	 * list, so each reload clears it before adding new rows.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	/**
	 * Holds the last page number the server reported for the hot list. A value of -1 means nothing
	 * is loaded or the last load failed, which makes the next pull-up start over from the first
	 * page.
	 */
	private int pageNo = -1;

	private Activity mActivity;
	private AskListAdapter askListAdapter;
	private AskListAdapter_search askListAdapter_search;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ask_hot, container,
				false);
		ViewUtils.inject(this, view);

		mActivity = getActivity();
		// init needs the injected views and must run before the keyword check below, since it
		// copies the keyword into the search box that the check reads.
		init();

		askListAdapter = new AskListAdapter(mActivity);
		listView_hot.setAdapter(askListAdapter);
		listView_hot.setMode(PullToRefreshBase.Mode.BOTH);
		listView_hot.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshData(false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshData(true);
			}
		});
		// A keyword from home runs its search in place of the hot list, which the search hides.
		if (searchText.length() > 0) {
			refreshData_search();
		} else {
			refreshData(false);
		}

		askInfoDialog = new AskInfoDialog(mActivity);
		askHotInfoDialog = new AskHotInfoDialog(mActivity);

		MobclickAgent.onEvent(mActivity, "inAskHotPage");

		return view;
	}

	/**
	 * Takes a search keyword left on MainActivity's tag, copies it into the search box and clears
	 * the tag so it applies only once. onCreateView then searches it.
	 */
	public void init() {
		Log.e(TAG, "init");
		listScroll.setVisibility(View.GONE);
		String keyWord = (String) MainActivity.getInstance().getTag();
		if (!TextUtils.isEmpty(keyWord)) {
			Log.e(TAG, keyWord);
			searchText.setText(keyWord);
			MainActivity.getInstance().setTag(null);
		}
	}
	
	@OnClick({ R.id.ask_search_button })
	public void searchClick(View view) {
		MobclickAgent.onEvent(mActivity, "searchAsk");
		refreshData_search();
	}

	private void refreshData_search() {
		final String key = searchText.getText().toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("keyWord", key);
		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject jo;
					// The shared list is emptied and both adapters are notified before parsing, so
					// neither list indexes rows that are gone. After a failed flag or bad JSON,
					// the results stay empty.
					listData.clear();
					askListAdapter.notifyDataSetChanged();
					if (askListAdapter_search != null) askListAdapter_search.notifyDataSetChanged();
					jo = new JSONObject(content);
					// Only a successful search hides the hot list and shows the results view. A
					// failed one leaves the current view in place and only toasts the server's
					// error.
					if ("true".equals(jo.getString("flag"))) {
						listScroll.setVisibility(View.VISIBLE);
						listView_hot.setVisibility(View.GONE);

						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject ji = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("a_id", ji.get("id"));
							map.put("a_title", ji.get("title"));
							map.put("a_content", ji.get("content"));
							map.put("a_url", ji.get("url"));
							listData.add(map);
						}
					} else {
						MainActivity.toastShow(jo.getString("error"));
					}

					// A new search adapter is built on every parsed reply, even a failed one, and
					// it wraps the same shared list object.
					askListAdapter_search = new AskListAdapter_search(
							mActivity, listData);
					listView.setAdapter(askListAdapter_search);
				} catch (JSONException e) {
					MainActivity.toastShow(getString(R.string.error_json));
				}

			}
		});
		asyc.setActivity(mActivity);
		asyc.execute(getString(R.string.url_askSearchList));
	}

	@OnItemClick({ R.id.ask_hot_listView })
	public void listItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is reduced by one because the pull-to-refresh list's first row is its
		// header, not a data row. For example, tapping the first question gives position 1 and
		// reads index 0.
		askHotInfoDialog.show((String) listData.get(position - 1).get("a_id"),
				AskHotInfoDialog.InfoType.SYSTEM);
	}

	private void refreshData(final boolean isPullUp) {
		Map<String, String> map = new HashMap<String, String>();
		// A pull-up asks for the next page only once a page is known: after the server reported
		// page 1, the request carries pageNo 2 and the new rows are appended. Any other call sends
		// no page number, resets the page and clears the rows, so the reply starts a fresh list.
		if (isPullUp && pageNo > 0) {
			map.put("pageNo", "" + (pageNo + 1));
		} else {
			pageNo = -1;
			listData.clear();
			askListAdapter.notifyDataSetChanged();
		}
		AsyncString asyc = new AsyncString(map, new NetIntf() {
			@Override
			public void handle(String content) {
				Log.e(TAG, "content:" + content);
				try {
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject ji = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("a_id", ji.get("id"));
							map.put("a_url", ji.get("url"));
							map.put("a_title", ji.get("title"));
							map.put("a_content", ji.get("content"));
							listData.add(map);
						}

						// The server's own page number is kept rather than a locally incremented
						// one, so the next pull-up requests one past what the server last
						// returned.
						pageNo = jo.getInt("pageNo");
					} else {
						pageNo = -1;
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					pageNo = -1;
					MainActivity.toastShow(getString(R.string.error_json));
				}

				// This runs after success, server error and bad JSON alike, so the list redraws
				// and the refresh spinner stops in each case.
				askListAdapter.notifyDataSetChanged();
				listView_hot.onRefreshComplete();
			}
		});
		asyc.setActivity(mActivity);
		asyc.execute(getString(R.string.url_askHotList));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		searchText.setText("");// 离开页面时清空搜索框
	}

	/**
	 * Row view holder for the hot list. It is kept in each row view's tag so recycled rows skip
	 * the view lookups, and loadData binds it to the shared list's row at a given position.
	 */
	private class AskHotItemHolder {

		@ViewInject(R.id.ask_item_image)
		private NetworkImageView image;

		@ViewInject(R.id.ask_item_title)
		private TextView title;

		@ViewInject(R.id.ask_item_content)
		private TextView content;

		private int position;

		private void loadData(int position) {
			this.position = new Integer(position);
			this.image.setImageUrl((String) listData.get(this.position).get(
							"a_url"), MyApplication.getInstance().getImageLoader());
			this.title.setText((String) listData.get(this.position)
					.get("a_title"));
			this.content.setText((String) listData.get(this.position).get("a_content"));
		}
	}

	class AskListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public AskListAdapter(Context context) {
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

		/**
		 * A holder is inflated and injected only when no recycled view is given. Otherwise the
		 * holder is taken from the view's tag, and in both cases it is then rebound to the row at
		 * this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e(TAG, "position:" + position);

			AskHotItemHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_ask_hot,
						null);
				holder = new AskHotItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (AskHotItemHolder) convertView.getTag();
			}
			holder.loadData(position);

			return convertView;
		}
	}
	
	/**
	 * Adapter for the search results. It inflates a fresh row for every call instead of recycling,
	 * and it sets its own click listener per row, since the item-click handler here is bound only
	 * to the hot list.
	 */
	class AskListAdapter_search extends BaseAdapter {
		Context context;
		HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
		List<Map<String, Object>> listData;

		public AskListAdapter_search(Context context,
				List<Map<String, Object>> listData) {
			super();
			this.context = context;
			this.listData = listData;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.item_ask_hot, null);
			TextView a_title = (TextView) view.findViewById(R.id.ask_item_title);
			a_title.setText((String) listData.get(position).get("a_title"));// 获取标题

			TextView a_content = (TextView) view.findViewById(R.id.ask_item_content);
			a_content.setText((String) listData.get(position).get("a_content"));// 获取内容

			NetworkImageView a_img = (NetworkImageView) view.findViewById(R.id.ask_item_image);
			a_img.setImageUrl((String) listData.get(position).get("a_url"), MyApplication.getInstance().getImageLoader());

			// 设定文章列表点击后的行为
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is final and captured per row, so each tap opens the dialog for
					// that row's id in the list this adapter wraps.
					askHotInfoDialog.show((String) listData.get(position).get(
							"a_id"), AskHotInfoDialog.InfoType.SYSTEM);
				}
			});
			return view;
		}
	}

}
