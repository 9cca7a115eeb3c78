/*
 * Shows the entries of one course column in a pull-to-refresh list and lets the user share it.
 * show(columnId) stores the id and loads the first page. Pulling down reloads from scratch, while
 * pulling up asks for the page after pageNo. Each successful reply appends rows holding a title,
 * HTML content and an age/week label to listData. The adapter and its row holders read that list
 * by position, and the header label is set from the column name. The share button fetches the
 * user's relation and passes a formatted message to MainActivity.shareApp.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.html.URLImageGetter;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CourseColumnDialog extends Dialog implements View.OnClickListener{
	private static final String TAG = "CourseColumnDialog";
	private MySharedPreferences myShared = null;
	private Context mContext;
	
	private Button imgBtn_dialog;
	private Button shareView;
	private TextView labelView;
	private PullToRefreshListView columnListView;
	
	private String columnId;
	private List<Map<String,Object>> listData;
	private CourseColumnAdapter listItemAdapter;
	/**
	 * Column name of the last row parsed; it persists across replies and sets the header label.
	 */
	private Object title;
	
	/**
	 * Last page number from the server; -1 means none is known, so a pull-up then reloads from the
	 * start.
	 */
	private int pageNo=-1;
	
	public CourseColumnDialog(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		this.mContext=context;
		myShared = MySharedPreferences.getInstance(mContext);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_course_column);
		
		imgBtn_dialog = (Button) findViewById(R.id.dialog_course_column_close);
		imgBtn_dialog.setOnClickListener(this);
		
		labelView = (TextView) findViewById(R.id.dialog_column_label);
		shareView = (Button) findViewById(R.id.dialog_course_column_share);
		shareView.setOnClickListener(this);
		
		columnListView = (PullToRefreshListView) findViewById(R.id.dialog_course_coulumn_listView);

		// listData must exist before the adapter is attached, since getCount reads it.
		listData = new ArrayList<Map<String, Object>>();
		listItemAdapter = new CourseColumnAdapter(mContext);
		columnListView.setAdapter(listItemAdapter);
		columnListView.setMode(PullToRefreshBase.Mode.BOTH);
		columnListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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
	}
	
	/**
	 * super.show runs onCreate on first display, so listData and the adapter exist before
	 * refreshData runs; columnId is set before refreshData reads it.
	 */
	public void show(String columnId){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		super.show();
		this.columnId=columnId;
		refreshData(false);
		MobclickAgent.onEvent(mContext, "inCourseColumnPage");
		MobclickAgent.onPageStart("CourseColumnDialog");
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("CourseColumnDialog");
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.dialog_course_column_close:
			CommonUtil.hiddenInput(mContext, false);
			this.dismiss();
			break;
		case R.id.dialog_course_column_share:
			// 请求服务器，返回相关数据
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", myShared.getValue("uid", ""));
			new AsyncString("POST", params, new NetIntf() {
				@Override
				public void handle(String content) {
					JSONObject jo;
					try {
						jo = new JSONObject(content);
						// Only a "true" flag builds and shares the message; any other reply does
						// nothing visible.
						if ("true".equals(jo.getString("flag"))) {
							String text="勤学好问的%s%s给您分享了%s孩子的育儿课堂，快下载育儿有方，查收本周您孩子的育儿小贴士！http://app.example";
							// The three %s slots take the stored nickname, the relation and the
							// current header label, in that order.
							text=String.format(text, 
									myShared.getValue("nickName", ""),jo.getString("relation"),labelView.getText().toString());
							MainActivity.getInstance().shareApp("育儿有方APP",text);
							MobclickAgent.onEvent(mContext, "userShareCourse");
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
			}).execute(mContext.getString(R.string.url_getUser));
			break;
		default:
			break;
		}
	}
	
	public void refreshData(boolean isPullUp) {
		Log.e(TAG, "columnId:"+columnId);
		Map<String,String> params=new HashMap<String,String>();
		params.put("columnId", columnId);
		params.put("uid", myShared.getValue("uid", ""));
		// Pull-up pages only when a page is known, so pageNo 2 requests page 3. A pull-down, or a
		// pull-up with pageNo -1 or 0, clears the list first and sends no pageNo.
		if(isPullUp&&pageNo>0){
			// Evaluated left to right, so pageNo 2 gives 2+1 = 3 and then "3", not "21".
			params.put("pageNo", pageNo+1+"");
		}else{
			pageNo = -1;
			listData.clear();
			listItemAdapter.notifyDataSetChanged();
		}
		AsyncString async=new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				System.out.println(content);
				try {
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						JSONArray ja = jo.getJSONArray("list");
						// Rows are appended: after a reset they form the first page, and after a
						// pull-up they follow the rows already loaded.
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jtask = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							title = jtask.get("columnName");
							map.put("c_title", title);
							map.put("c_content", jtask.get("content"));
							// Builds the row label from age and week; for example, age 3 and week
							// 12 give "3岁  第12周".
							map.put("c_age",String.format("%s岁  第%s周", jtask.get("age"),jtask.get("week")));
							listData.add(map);
						}
						pageNo = jo.getInt("pageNo");
						// The label changes only when the last parsed name is non-empty, so an
						// empty list keeps an earlier title; title is null until a row arrives.
						if(!TextUtils.isEmpty((String)title)){
							labelView.setText((String)title);
						}
					} else {
						// A failed reply forgets the page, so the next pull-up starts over.
						pageNo = -1;
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					pageNo = -1;
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext.getString(R.string.error_json));
				}
				// Runs after every outcome so the list redraws and the pull indicator stops.
				listItemAdapter.notifyDataSetChanged();
				columnListView.onRefreshComplete();
			}
		});
		async.setActivity((Activity) mContext);
		async.execute(mContext.getString(R.string.url_courseColumnList));
	}
	
	/**
	 * Reads listData directly; item ids are simply positions.
	 */
	class CourseColumnAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		
		public CourseColumnAdapter(Context context) {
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
			CourseColumnItemHolder holder;
			// Inflates a row and injects a new holder only when no recycled view is given;
			// recycled views reuse the holder stored in their tag.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.item_course_column, null);
				holder = new CourseColumnItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (CourseColumnItemHolder) convertView.getTag();
			}
			holder.loadData(position);
			return convertView;
		}
	}
	
	private class CourseColumnItemHolder {
		@ViewInject(R.id.item_column_title)
		private TextView title;
		@ViewInject(R.id.item_column_content)
		private TextView content;
		@ViewInject(R.id.item_column_age)
		private TextView age;
		private int position;
		
		/**
		 * Reads the row at position from listData; content is rendered as HTML with a
		 * URLImageGetter bound to that TextView for embedded images.
		 */
		private void loadData(int position) {
			this.position=new Integer(position);
			title.setText((String) listData.get(this.position).get("c_title"));
			age.setText((String) listData.get(this.position).get("c_age"));
			URLImageGetter reviewImgGetter = new URLImageGetter(mContext, content); 
			content.setText(Html.fromHtml((String)listData.get(this.position).get("c_content"),reviewImgGetter,null));
		}
	}
}
