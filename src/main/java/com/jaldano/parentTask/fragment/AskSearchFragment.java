/*
 * Runs a keyword search for ask entries and shows the hits as a clickable list. init sets up the
 * empty state and, if MainActivity holds a pending search term in its tag, runs that search at
 * once. A search click or that pending term calls refreshData_search, which posts the keyword and
 * rebuilds listData and a fresh adapter in the network callback. Tapping a row opens the shared
 * AskInfoDialog for that entry's id.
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
import com.jaldano.parentTask.dialog.AskInfoDialog;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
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

@SuppressLint("NewApi")
public class AskSearchFragment extends Fragment{
	private static final String TAG = "AskSearchFragment";
	@ViewInject(R.id.ask_search_button)
	private RelativeLayout searchButton;
	@ViewInject(R.id.ask_search_listView)
	private ListView listView;
	//背景
	@ViewInject(R.id.ask_search_Layout)
	private RelativeLayout bgLayout;
	@ViewInject(R.id.ask_search_scrollView)
	private ScrollView listScroll;
	@ViewInject(R.id.ask_search_editText)
	private EditText searchText;
	private Activity mActivity;
	/**
	 * Holds the rows of the current search; the adapter keeps this same list instance, so clearing
	 * it empties whatever adapter is showing it.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listData_hot = new ArrayList<Map<String, Object>>();
	private AskListAdapter_search askListAdapter_search;
	private AskInfoDialog askInfoDialog;
	

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ask_search, container, false);
		// Views must be injected before init, because init and the search callback use them
		// directly.
		ViewUtils.inject(this, view);
		mActivity = getActivity();
		init();
		return view;
	}
	
	public void init(){
		Log.e(TAG, "init");
		// The result list starts hidden behind the background layout until a search succeeds.
		listScroll.setVisibility(View.GONE);
		bgLayout.setVisibility(View.VISIBLE);
		String name = (String) MainActivity.getInstance().getTag();
		if(!TextUtils.isEmpty(name)){
			Log.e(TAG, name);
			searchText.setText(name);
			refreshData_search();
			// The tag is cleared after use, so a later return to this page does not repeat the
			// same search.
			MainActivity.getInstance().setTag(null);
		}
		// The dialog is only used from row clicks, so creating it after the search has started is
		// enough.
		askInfoDialog = new AskInfoDialog(mActivity);
		//统计
		MobclickAgent.onEvent(mActivity, "inAskSearchPage");
	}

	
	@Override
	public void onPause() {
		// Clears the box when leaving, so the next visit starts with an empty search field.
		searchText.setText("");
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@OnClick(value = { R.id.ask_search_button })
	public void searchClick(View v){
		//统计
		MobclickAgent.onEvent(mActivity, "searchAsk");
		refreshData_search();
	}

	
	/**
	 * Sends the box's current text as keyWord, even when it is empty, and leaves the response to
	 * the callback.
	 */
	private void refreshData_search() {
		String key = searchText.getText().toString();
		Map<String,String> params = new HashMap<String,String>();
		params.put("keyWord", key);
		AsyncString asyc = new AsyncString("POST", params,
				new NetIntf() {

			@Override
			public void handle(String content) {
				try {
					// Empties the old rows and refreshes the old adapter first, so stale hits
					// vanish on success, error and parse failure alike.
					listData.clear();
					if (askListAdapter_search != null) askListAdapter_search.notifyDataSetChanged();
					JSONObject jo = new JSONObject(content);
					// Only flag "true" swaps the background for the results; any other value shows
					// the server's error text and leaves the list empty.
					if("true".equals(jo.getString("flag"))){
						bgLayout.setVisibility(View.GONE);
						listScroll.setVisibility(View.VISIBLE);
						JSONArray ja = jo.getJSONArray("list");
						// Each JSON entry becomes one row map under the a_ keys the adapter reads;
						// for example, a list of 3 entries gives 3 rows.
						for(int i=0; i<ja.length(); i++){
							JSONObject ji = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("a_id", ji.get("id"));
							map.put("a_title", ji.get("title"));
							map.put("a_content", ji.get("content"));
							map.put("a_url", ji.get("url"));
							listData.add(map);
						}
					}else{
						MainActivity.toastShow(jo.getString("error"));
					}
					// A new adapter is set whatever the outcome, so a failed search shows an empty
					// list rather than old data.
					askListAdapter_search = new AskListAdapter_search(mActivity, listData);
					listView.setAdapter(askListAdapter_search);
				} catch (JSONException e) {
					MainActivity.toastShow(getString(R.string.error_json));
				}
		
			}
		});
		asyc.setActivity(mActivity);
		asyc.execute(getString(R.string.url_askSearchList));

	}
	
	/**
	 * Adapts the row maps to item_ask_hot rows; position is used as the item id.
	 */
	class AskListAdapter_search extends BaseAdapter{
		Context context;
		List<Map<String, Object>> listData;
		HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

		public AskListAdapter_search(Context context, List<Map<String, Object>> listData){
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every call, so convertView is never reused.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_ask_hot, null);
			TextView a_title = (TextView) convertView.findViewById(R.id.ask_item_title);
			a_title.setText((String)listData.get(position).get("a_title"));
			TextView a_content = (TextView) convertView.findViewById(R.id.ask_item_content);
			a_content.setText((String)listData.get(position).get("a_content"));
			NetworkImageView a_img = (NetworkImageView) convertView.findViewById(R.id.ask_item_image);
			a_img.setImageUrl((String) listData.get(position).get("a_url"), MyApplication.getInstance().getImageLoader());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click reads the row's a_id at click time and opens the dialog with it as
					// a SYSTEM entry.
					askInfoDialog.show((String)listData.get(position).get("a_id"), AskInfoDialog.InfoType.SYSTEM);
				}
			});
			return convertView;
		}

		
	}

}
