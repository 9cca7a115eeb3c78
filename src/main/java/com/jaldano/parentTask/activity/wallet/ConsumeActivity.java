/*
 * Shows the user's spending records. onCreate binds a SimpleAdapter over consumeData. loadData
 * then posts the stored uid to the consume-list URL and rebuilds consumeData from the "list" array
 * in the reply. Each record maps title, time and amount to the row's views, with the amount shown
 * as a negative value. The empty view is shown whenever the list has no rows, including before the
 * reply arrives.
 */
package com.jaldano.parentTask.activity.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消费明细
 */
@SuppressLint("NewApi")
public class ConsumeActivity extends Activity {
	private static final String LOG_TAG = "ConsumeActivity";
	/**
	 * The adapter holds this same list object, so it must be changed in place with clear and add,
	 * followed by notifyDataSetChanged, rather than replaced.
	 */
	private List<Map<String, Object>> consumeData = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume);
		findViewById(R.id.consume_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.consume_listView);
		listView.setEmptyView(findViewById(R.id.consume_empty));
		// The keys in the from array must match the map keys written in loadData and pair up,
		// position by position, with the view ids.
		adapter = new SimpleAdapter(this, consumeData, R.layout.item_consume,
				new String[] { "title", "time", "amount" },
				new int[] { R.id.item_consume_title, R.id.item_consume_time, R.id.item_consume_amount });
		listView.setAdapter(adapter);
		loadData();
	}

	private void loadData() {
		Map<String, String> params = new HashMap<String, String>();
		// The stored uid is sent as is, which is an empty string when none is stored.
		params.put("uid", MySharedPreferences.getInstance(this).getValue("uid", ""));
		AsyncString async = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject result = new JSONObject(content);
					if ("true".equals(result.getString("flag"))) {
						JSONArray list = result.getJSONArray("list");
						// Rows are cleared only after the flag is "true", so a failure reply keeps
						// the rows already shown.
						consumeData.clear();
						for (int i = 0; i < list.length(); i++) {
							JSONObject jo = list.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("title", jo.getString("title"));
							map.put("time", jo.getString("time"));
							// For example, amount "12.5" is shown as "-12.5元".
							map.put("amount", "-" + jo.getString("amount") + "元");
							consumeData.add(map);
						}
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(ConsumeActivity.this, result.getString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Catching Exception covers JSON errors and any other failure while building
					// rows; it logs the message and shows error_json.
					Log.e(LOG_TAG, "consume list: " + e.getMessage());
					Toast.makeText(ConsumeActivity.this, getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				}
			}
		});
		async.setActivity(this);
		async.execute(getString(R.string.url_consumeList));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}
}
