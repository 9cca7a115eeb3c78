/*
 * Shows a paged list of messages fetched by POST, where pulling down reloads from the first page
 * and pulling up requests the next one. refreshData builds the request from the stored uid and
 * pageNo, and its callback appends rows to listData, which MsgAdapter renders through a recycled
 * row holder. statusMap caches each row's read status by list position, so a tap can hide the
 * unread marker without reloading. A tap also posts a read request and opens a dialog, and the
 * callback handed to that dialog reloads from the first page.
 */
package com.jaldano.parentTask.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.MsgContentDialog;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.DbcSbcUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgActivity extends Activity {
	private static final String TAG = "MsgActivity";

	@ViewInject(R.id.msg_listView)
	private PullToRefreshListView mListView;

	@ViewInject(R.id.msg_close)
	private TextView closeView;

	private MySharedPreferences myShared = null;

	private List<Map<String, Object>> listData;

	private Activity mActivity;
	/**
	 * -1 means no page is loaded; otherwise this holds the page number reported by the last
	 * successful response, and a pull-up asks for that number plus one.
	 */
	private int pageNo = -1;
	/**
	 * Read status ("0" unread, "1" read) keyed by list position; once set, it overrides the status
	 * held in listData for that row.
	 */
	private Map<Integer, String> statusMap;
	private MsgContentDialog msgContentDialog;
	private MsgAdapter msgAdapter;

	/**
	 * Injection must run before mListView is used, and listData must exist before the adapter is
	 * set, since getCount reads it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		ViewUtils.inject(this);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);

		myShared = MySharedPreferences.getInstance(this);
		mActivity = this;
		statusMap = new HashMap<Integer, String>();
		listData = new ArrayList<Map<String, Object>>();

		msgAdapter = new MsgAdapter(mActivity);
		mListView.setAdapter(msgAdapter);
		// BOTH enables the header and the footer; the proxy flags (true, false) address the header
		// labels and (false, true) the footer labels.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(
				"下拉刷新");
		mListView.getLoadingLayoutProxy(true, false).setPullLabel("");
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在刷新");
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
		mListView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(
				"上拉加载");
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载...");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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
		refreshData(false);
		msgContentDialog = new MsgContentDialog(this);

		MobclickAgent.onEvent(this, "inMsgPage");
	}

	@OnClick(R.id.msg_close)
	public void closeClick(View v) {
		finish();
	}

	/**
	 * Example: after a response reporting pageNo 2, a pull-up sends pageNo "3" and appends. A
	 * pull-up while pageNo is -1 or 0 takes the else branch and reloads without a pageNo
	 * parameter.
	 */
	public void refreshData(boolean isPullUp) {

		Map<String, String> map = new HashMap<String, String>();

		map.put("uid", myShared.getValue("uid", ""));

		if (isPullUp && pageNo > 0) {
			map.put("pageNo", "" + (pageNo + 1));
		} else {
			// -1 marks "no page loaded". The list and the status cache are emptied here, before
			// the response arrives, and the adapter is told at once.
			pageNo = -1;
			listData.clear();
			statusMap.clear();
			// msgAdapter is null only during the first call in onCreate, which the null check
			// covers.
			if (msgAdapter != null) msgAdapter.notifyDataSetChanged();
		}

		// On an error flag or a JSON failure, pageNo goes back to -1, so the next pull-up does a
		// full reload; any rows already appended from this response stay in the list.
		AsyncString asyc = new AsyncString("POST", map, new NetIntf() {

			public void handle(String content) {

				try {
					JSONObject result = new JSONObject(content);
					String flag = result.getString("flag");
					System.out.println("message flag:" + flag);
					if ("true".equals(flag)) {
						JSONArray jsonArray = result.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", jsonObject.getString("id"));
							// Kept as the raw JSON value; loadData later casts it to String.
							map.put("sendtime", jsonObject.get("sendtime"));
							map.put("content", jsonObject.getString("content"));
							
							map.put("status", jsonObject.getString("status"));// 0表示未读，1表示已读

							listData.add(map);
						}
						pageNo = result.getInt("pageNo");
					} else {
						pageNo = -1;
						MainActivity.toastShow(result.getString("error"));
					}
				} catch (JSONException e) {
					pageNo = -1;
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(getString(R.string.error_net));
				}

				// Runs after every outcome above, so the list redraws and the pull spinner stops
				// whether or not parsing succeeded.
				msgAdapter.notifyDataSetChanged();

				mListView.onRefreshComplete();
			}
		});
		asyc.setActivity(this);
		asyc.execute(getString(R.string.url_msgList));

	}

	/**
	 * One holder per inflated row view. position is rewritten on each rebind, which lets msgClick
	 * tell whether the row still shows the message that was tapped.
	 */
	private class MsgItemHolder {
		private int position;

		private void loadData(int position) {
			this.position = position;
			
			time.setText((String) listData.get(this.position).get("sendtime"));
			content.setText(DbcSbcUtils.left(
					(String) listData.get(this.position).get("content"), 25)); 
			String status = (String) listData.get(this.position).get("status");
			// Only the first status seen for a position is cached. Later rebinds use the cached
			// value, so a row marked read locally stays read even though listData still holds "0".
			if (statusMap.get(this.position) == null) { 
				statusMap.put(position, status);
			}
			if ("0".equals(statusMap.get(position))) { 
				msg_status.setVisibility(View.VISIBLE);
			} else {
				msg_status.setVisibility(View.GONE);
			}
		}

		@ViewInject(R.id.item_message)
		private View msg_item;
		@ViewInject(R.id.textView_msg_time)
		private TextView time;
		@ViewInject(R.id.textView_msg_content)
		private TextView content;
		@ViewInject(R.id.textView_msg_status)
		private TextView msg_status;

		@OnClick(R.id.item_message)
		public void msgClick(View v) {
			// Captured before the request because position changes if the view is recycled for
			// another row while the response is pending.
			final int pos = this.position;
			String msg_id = (String) listData.get(this.position).get("id");
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", msg_id);
			new AsyncString("POST", params, new NetIntf() {
				public void handle(String content) {
					try {
						JSONObject jo = new JSONObject(content);
						if ("true".equals(jo.getString("flag"))) {
							// The row's views are touched only while it still shows the tapped message.
							if (position == pos) {
								time.setTextColor(mActivity.getResources()
										.getColorStateList(R.color.black));
								msg_status.setVisibility(View.GONE);
							}
							// Stored under the captured position even when the view was recycled,
							// so the marker stays hidden when that row is bound again.
							statusMap.put(pos, "1");
							msgContentDialog.show(jo.getString("id"),
									jo.getString("uName") + "   "
											+ jo.getString("sendtime"),
									jo.getString("content"), new RefExe() {

										@Override
										public void exec() {
											refreshData(false);
										}
									});
							
							MobclickAgent.onEvent(mActivity, "inMsgInfo");
						} else if (position == pos) {
							time.setTextColor(mActivity.getResources()
									.getColorStateList(R.color.msg_orange));
							msg_status.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						MainActivity.toastShow(getString(R.string.error_json));
					}
				}
			}).execute(getString(R.string.url_msgRead));
		}

	}

	class MsgAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MsgAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		/**
		 * Joins ids with commas and drops the leading one: ids "a" and "b" build ",a,b", which
		 * returns "a,b". It returns null when the list is empty.
		 */
		public String getIds() {
			if (listData.size() > 0) {
				String ids = "";
				for (Map<String, Object> task : listData) {
					ids += "," + task.get("id");
				}
				return ids.substring(1);
			}
			return null;
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgItemHolder holder;

			// A holder is injected once per new view and kept in its tag; recycled views reuse it
			// and are only rebound.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_msg, null);
				holder = new MsgItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (MsgItemHolder) convertView.getTag();
			}

			holder.loadData(position);
			return convertView;
		}

	}

	/**
	 * Paired with onPause, so the analytics page timing brackets the time this screen is visible.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
