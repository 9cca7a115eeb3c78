/*
 * Lists courses in a pull-to-refresh dialog with paging, and opens a CourseContentDialog for the
 * tapped course. show() opens the dialog and reloads from scratch; pulling down reloads too, and
 * pulling up asks for the page after the last one the server reported. Each reply appends rows to
 * listData, records the returned pageNo, then notifies the single adapter created in onCreate and
 * ends the refresh indicator. pageNo is shared state between requests: -1 means no page is loaded,
 * and any failure resets it so the next pull up starts over.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.util.DbcSbcUtils;
import com.jaldano.parentTask.xutils.MyViewUtils;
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

public class CourseDialog extends Dialog {

	private final static String TAG = "CourseDialog";

	@ViewInject(R.id.dialog_course_close)
	private Button imgBtn_dialog;
	@ViewInject(R.id.dialog_course_listView)
	private PullToRefreshListView courseListView;

	private MySharedPreferences myShared = null;
	private CourseAdapter listItemAdapter;

	private List<Map<String, Object>> listData;
	private CourseContentDialog courseContentDialog;

	/* 上下文 */
	private Context mContext;

	/**
	 * 页数编号
	 */
	private int pageNo = -1;

	public CourseDialog(Context context) {
		super(context, R.style.WinNoTitle);
		this.setOwnerActivity((Activity) context);

		mContext = context;
		myShared = MySharedPreferences.getInstance(context);
		// One content dialog is created here and reused for every tap; it in turn builds its own
		// CourseColumnDialog.
		courseContentDialog = new CourseContentDialog(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_course);

		// Injects the @ViewInject fields and wires the @OnClick and @OnItemClick handlers below;
		// the views are null before this line, so the adapter setup must follow it.
		MyViewUtils.inject(this);

		listData = new ArrayList<Map<String, Object>>();

		// One adapter serves the dialog's whole lifetime and reads listData directly, so
		// refreshData only needs notifyDataSetChanged.
		listItemAdapter = new CourseAdapter(mContext);
		courseListView.setAdapter(listItemAdapter);

		// Set a listener to be invoked when the list should be refreshed.
		courseListView.setMode(PullToRefreshBase.Mode.BOTH);
		courseListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData(true);
			}
		});
	}

	@OnClick(R.id.dialog_course_close)
	public void closeClick(View v) {
		CommonUtil.hiddenInput(mContext, false);
		this.dismiss();
	}

	@OnItemClick(R.id.dialog_course_listView)
	public void listItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is shifted down by one before indexing listData, so list position 1
		// maps to the first data row.
		courseContentDialog.show((String) listData.get(position - 1).get("c_id"));
	}

	@Override
	public void show() {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		// 向服务器请求课程列表
		super.show();
		// refreshData runs after super.show() because the first show triggers onCreate, which
		// creates listData and the adapter that refreshData clears and notifies.
		this.refreshData(false);
		
		MobclickAgent.onEvent(mContext, "inCoursePage");
		MobclickAgent.onPageStart("CourseDialog");
	}

	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("CourseDialog");
	}

	/**
	 * 对列表加载数据
	 * 
	 * @param isPullUp
	 */
	public void refreshData(boolean isPullUp) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", myShared.getValue("uid", ""));
		// A pull up continues paging only after a page above 0 was recorded; after pageNo 2, for
		// example, the request carries pageNo "3". Otherwise pageNo is omitted and the list is
		// emptied first, so the reply replaces rather than appends.
		if (isPullUp && pageNo > 0) {
			params.put("pageNo", "" + (pageNo + 1));
		} else {
			pageNo = -1;
			listData.clear();// 清空原有数据
			listItemAdapter.notifyDataSetChanged();
		}

		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				System.out.println(content);
				try {
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jtask = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("c_id", jtask.get("id"));
							map.put("c_type", jtask.get("typeName"));
							map.put("c_ageNum", jtask.get("ageNum"));
							map.put("c_title", String.format(" %s岁  第%s周", jtask.get("ageNum"), jtask.get("week")));
							// Only a shortened form of content (DbcSbcUtils.left with 85) is kept
							// for the row; CourseContentDialog loads the course's content itself
							// by c_id.
							map.put("c_content", DbcSbcUtils.left((String) jtask.get("content"), 85));
							map.put("c_week", jtask.get("week"));
							listData.add(map);
						}
						// The server's pageNo, not a local counter, drives the next pull up. A
						// reply without pageNo throws, which resets paging to -1 but keeps the
						// rows already appended.
						pageNo = jo.getInt("pageNo");
					} else {
						pageNo = -1;
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					pageNo = -1;
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext.getString(R.string.error_json));
				}
				// Runs after every reply, success or failure, so the list redraws and the
				// pull-to-refresh indicator is released each time.
				listItemAdapter.notifyDataSetChanged();
				courseListView.onRefreshComplete();
			}
		});
		asyc.setActivity((Activity) mContext);
		asyc.execute(mContext.getString(R.string.url_courseList));
	}

	class CourseAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public CourseAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listData.size();
		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CourseItemHolder holder = null;
			if (convertView == null) {
				mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(R.layout.item_course, null);
				holder = new CourseItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (CourseItemHolder) convertView.getTag();
			}
			holder.loadData(position);
			return convertView;
		}
	}

	private class CourseItemHolder {

		@ViewInject(R.id.item_course_week)
		private TextView week;
		@ViewInject(R.id.item_course_content)
		private TextView content;

		private int position;

		/**
		 * Sets both fields on each bind so a recycled row shows only the text of its current
		 * course.
		 */
		private void loadData(int position) {
			this.position = new Integer(position);
			this.week.setText((String) listData.get(this.position).get("c_title"));
			this.content.setText((String) listData.get(this.position).get("c_content"));
		}
	}
}
