/*
 * Shows one course's articles in a full-screen dialog and lets the user share that course.
 * show(cid) opens the dialog and calls refreshData, which posts the cid and stored uid. On a
 * successful reply it fills listData with maps keyed c_id, c_title and c_content, sets the age and
 * week label, and attaches a fresh CourseContentAdapter. Each row renders its content as HTML
 * through URLImageGetter, and its more button opens the CourseColumnDialog built in the
 * constructor with that row's c_id. The share button fetches the user's relation and builds a
 * share message from it.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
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
public class CourseContentDialog extends Dialog implements android.view.View.OnClickListener {

	private final static String TAG = "CourseContentDialog";

	private Button imgBtn_dialog;
	private Button shareView;
	private TextView labelView;
	private ListView courseListView;
	private MySharedPreferences myShared = null;
	private CourseContentAdapter listItemAdapter;
	/**
	 * Backing rows for the list, created in onCreate, cleared and refilled by each refreshData
	 * reply, and read by position from the adapter and the row holders.
	 */
	private List<Map<String, Object>> listData;
	/**
	 * Built once per dialog and reused for every more click, so all rows open the same column
	 * dialog instance.
	 */
	private CourseColumnDialog courseColumnDialog;

	/* 上下文 */
	private Context mContext;

	public CourseContentDialog(Context context) {
		super(context, R.style.WinNoTitle);
		
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException at construction.
		this.setOwnerActivity((Activity) context);

		mContext = context;
		myShared = MySharedPreferences.getInstance(mContext);
		courseColumnDialog = new CourseColumnDialog(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_course_content);

		this.imgBtn_dialog = (Button) this
				.findViewById(R.id.dialog_course_content_close);
		this.imgBtn_dialog.setOnClickListener(this);
		this.labelView = (TextView) this.findViewById(R.id.dialog_course_label);

		shareView = (Button) this.findViewById(R.id.dialog_course_content_share);
		shareView.setOnClickListener(this);

		this.courseListView = (ListView) this
				.findViewById(R.id.dialog_course_content_listView);

		// listData exists only after onCreate, which Android runs on the first show();
		// refreshData's reply and the adapters depend on it.
		this.listData = new ArrayList<Map<String, Object>>();
	}

	public void show(String cid) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		// super.show() must come before refreshData: on the first show it triggers onCreate, which
		// finds the views and creates listData that the reply writes into.
		super.show();
		this.refreshData(cid);
		
		// Page start here is paired with onPageEnd in the dismiss override, so closing through
		// dismiss() records the page end.
		MobclickAgent.onEvent(mContext, "inCourseContentPage");
		MobclickAgent.onPageStart("CourseContentDialog");
	}

	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("CourseContentDialog");
	}

	/**
	 * 单击监听事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_course_content_close:
				CommonUtil.hiddenInput(this.mContext, false);
				this.dismiss();
				break;
			case R.id.dialog_course_content_share:
				Map<String, String> params = new HashMap<String, String>();
				// Only the user id is sent; the reply supplies relation, which fills the share
				// text together with the stored nickName.
				params.put("uid", myShared.getValue("uid", ""));
				AsyncString async = new AsyncString("POST", params, new NetIntf() {
					@Override
					public void handle(String content) {
						try {
							JSONObject jo = new JSONObject(content);
							// Sharing happens only on flag "true"; any other flag ends silently,
							// and a missing key raises JSONException, which is only logged.
							if ("true".equals(jo.getString("flag"))) {
								String str = "勤学好问的%s%s给您分享了%s孩子的育儿课堂，快下载育儿有方，查收本周您孩子的育儿小贴士！http://app.example";
								// Fills the three %s slots in order: stored nickName (empty if
								// unset), the reply's relation, and the label text that
								// refreshData set, such as "3岁  第12周".
								str = String.format(str, myShared.getValue("nickName", ""), jo.getString("relation"), labelView.getText().toString());
								MainActivity.getInstance().shareApp("育儿有方APP", str);
								
								MobclickAgent.onEvent(mContext, "userShareCourseContent");
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getLocalizedMessage());
						}
					}
				});
				async.execute(this.mContext.getString(R.string.url_getUser));
				break;
		}
	}

	class CourseContentAdapter extends BaseAdapter {

		Context context;
		List<Map<String, Object>> listData;

		public CourseContentAdapter(Context context, List<Map<String, Object>> listData) {
			System.out.println(":listData:" + listData);
			this.context = context;
			this.listData = listData;
		}

		public int getCount() {
			return this.listData.size();
		}

		/**
		 * Prefixes each row's c_id with a comma and drops the first character, so ids 5 and 8 give
		 * ",5,8" and then "5,8". Returns null, not an empty string, when there are no rows.
		 */
		public String getIds() {
			String strIds = null;
			if (listData.size() > 0) {
				String tmpIds = "";
				for (Map<String, Object> course : listData) {
					tmpIds += "," + course.get("c_id");
				}
				strIds = tmpIds.substring(1);
			}
			return strIds;
		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views: only when convertView is null is a new view inflated and its holder
		 * fields bound by ViewUtils.inject; otherwise the holder stored as the view's tag is
		 * reused and rebound to the new position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			CourseContentItemHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_course_content, null);// 关联课程item的布局文件
				holder = new CourseContentItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (CourseContentItemHolder) convertView.getTag();
			}
			holder.loadData(position);
			return convertView;
		}
	}

	/**
	 * Holds one row's injected views. Because recycled views keep their holder, loadData resets
	 * the text and the listener for each new position.
	 */
	private class CourseContentItemHolder {

		@ViewInject(R.id.item_course_title)
		private TextView title;
		@ViewInject(R.id.item_course_content)
		private TextView content;
		@ViewInject(R.id.item_course_more)
		private TextView more;

		/**
		 * Position of the data row this holder is currently bound to; the more listener reads this
		 * field at click time, so a recycled row opens its current course.
		 */
		private int position;

		private void loadData(int position) {
			this.position = new Integer(position);
			this.title.setText((String) listData.get(this.position).get("c_title"));

			// A new image getter per bind ties the images in the HTML to this row's content view;
			// c_content is parsed as HTML, so its tags render and its images load through the
			// getter.
			URLImageGetter reviewImgGetter = new URLImageGetter(mContext, this.content);
			this.content.setText(Html.fromHtml((String) listData.get(this.position).get("c_content"), reviewImgGetter, null));

			more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					courseColumnDialog.show((String) listData.get(CourseContentItemHolder.this.position).get("c_id"));
				}
			});
		}
	}

	/**
	 * Posts cid and uid to the course content URL; the handler runs when the reply arrives, so the
	 * list and label change only then.
	 */
	public void refreshData(String cid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cid", cid);
		params.put("uid", myShared.getValue("uid", ""));
		AsyncString async = new AsyncString("POST", params, new NetIntf() {

			@Override
			public void handle(String content) {
				System.out.println(content);
				try {
					// Clearing first means a reply with a flag other than "true" leaves an empty
					// list and the old label. A parse that fails partway keeps only the rows added
					// before the error.
					listData.clear();
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jtask = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							// Keys are renamed to the c_ prefix that the holder and getIds read.
							map.put("c_id", jtask.get("id"));
							map.put("c_title", jtask.get("title"));
							map.put("c_content", jtask.get("content"));
							listData.add(map);
						}
						// Label is age then week; ageNum "3" and week "12" give "3岁  第12周".
						labelView.setText(String.format("%s岁  第%s周", jo.getString("ageNum"), jo.getString("week")));
					} else {
						MainActivity.toastShow(jo.getString("error"));
					}
					// A new adapter is set on each response instead of notifying the old one. When
					// parsing throws, the old adapter is notified of the changed list instead.
					listItemAdapter = new CourseContentAdapter(mContext, listData);
					courseListView.setAdapter(listItemAdapter);
				} catch (JSONException e) {
					if (listItemAdapter != null) listItemAdapter.notifyDataSetChanged();
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext.getString(R.string.error_json));
				}
			}
		});
		async.setActivity((Activity) this.mContext);
		async.execute(this.mContext.getString(R.string.url_courseContentList));
	}
}
