/*
 * Shows the user's notes from the server as a list, with rows grouped under year headers and up to
 * seven thumbnails per note. Long-pressing a row offers delete, and the add button opens the note
 * editor. On create, refreshData posts the stored uid. Its response handler fills listData through
 * getListData, then builds a new NotepadAdapter whose getView draws each row. A confirmed delete
 * posts the note id and, on success, calls refreshData again, so listData and noteAdapter are
 * replaced after each list response.
 */
package com.jaldano.parentTask.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.AsyncThumbnail;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 便签本页面Activity
 */
@SuppressLint("NewApi") public class NotepadActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Used both as the log tag and as the page name passed to the analytics calls in onResume and
	 * onPause.
	 */
	private static String LOG_TAG = "NotepadActivity";
	
	private ListView listView;
	
	/**
	 * Assigned only inside the list response handler, so it stays null until the first response is
	 * handled; the context menu reads rows through it.
	 */
	private NotepadAdapter noteAdapter;
	
	private TextView closeView, addView;
	
	/**
	 * Source of the uid that refreshData sends.
	 */
	private MySharedPreferences myShared = null;
	
	/**
	 * Replaced by a new list on every list response; it is empty when the flag is not true.
	 */
	private List<Map<String, Object>> listData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_notepad);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		
		myShared = MySharedPreferences.getInstance(this);
		
		closeView = (TextView) findViewById(R.id.notepad_close);
		closeView.setOnClickListener(this);
		
		addView = (TextView) findViewById(R.id.notepad_add);
		addView.setOnClickListener(this);
		
		// Setup the ListView
		listView = (ListView) findViewById(R.id.notepad_listView);
		// Setup the LongClick
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The menu header shows the pressed note's title, read from a map built by
				// getListData.
				menu.setHeaderTitle(((Map<String, String>) noteAdapter.getItem(info.position)).get("title"));
				// The pressed row's position is the group id, and item id 82 marks the delete
				// action that onContextItemSelected checks for.
				menu.add(info.position, 82, 0, "删除");
			}
		});
		
		// Starts loading at once; rows only appear once the response arrives and an adapter is
		// set.
		refreshData();
		MobclickAgent.onEvent(this, "inNotepadPage");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menu) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menu.getMenuInfo();
		switch (menu.getItemId()) {
		case 82:
			final Map<String, String> note = (Map<String, String>) noteAdapter.getItem(Long.valueOf(info.id).intValue());
			// Nothing is sent until the user confirms; the callback's exec method runs the delete
			// request.
			CommonUtil.showDialog(this, R.string.note_confirm_title, R.string.note_confirm_content,
					new RefExe() {
						
						@Override
						public void exec() {
							Map<String, String> params = new HashMap<String, String>();
							// info.id is the row position only because NotepadAdapter.getItemId
							// returns the position. The note is taken when the menu item is chosen,
							// so a refresh while the dialog is open does not change it.
							params.put("id", note.get("id"));
							new AsyncString("POST", params, new NetIntf() {
								
								@Override
								public void handle(String content) {
									try {
										JSONObject jo = new JSONObject(content);
										// Only the string true counts as success; the list is then
										// fetched again so the deleted note disappears, otherwise
										// the server's error text is shown.
										if ("true".equals(jo.getString("flag"))) {
											refreshData();
											MainActivity.toastShow("删除成功");
										} else
											MainActivity.toastShow(jo.getString("error"));
									} catch (JSONException e) {
										Log.e(LOG_TAG, e.getMessage());
										MainActivity.toastShow(getString(R.string.error_json));
									}
								}
							}).execute(getString(R.string.url_deleteNotepad));
						}
					});
			break;
		default:
			break;
		}
		// The superclass result is returned for every item, including 82.
		return super.onContextItemSelected(menu);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notepad_close:
			NotepadActivity.this.finish();
			break;
		case R.id.notepad_add:
			// The editor is started without a request code, so no result comes back to this
			// screen.
			Intent intent = new Intent(this, NotepadEditActivity.class);
			startActivity(intent);
			MobclickAgent.onEvent(this, "inAddNotepadPage");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 刷新数据。
	 */
	public void refreshData() {
		// 获取服务器数据
		Map<String, String> map = new HashMap<String, String>();
		// An empty uid is sent when none is stored.
		map.put("uid", myShared.getValue("uid", ""));
		AsyncString asyc = new AsyncString("POST", map, new NetIntf() {
			
			@Override
			public void handle(String content) {
				try {
					JSONObject result = new JSONObject(content);
					// The list is reset before the flag check, so a failed response shows an empty
					// list rather than the old rows.
					listData = new ArrayList<Map<String, Object>>();
					if ("true".equals(result.getString("flag"))) {
						try {
							JSONArray jsonArray = result.getJSONArray("list");
							// If list is missing or not an array, the inner catch leaves the empty
							// list in place and an adapter is still set.
							listData = getListData(jsonArray);
						} catch (JSONException e) {
							Log.e(LOG_TAG, e.getMessage());
							MainActivity.toastShow(getString(R.string.error_json));
						}
					} else
						MainActivity.toastShow(result.getString("error"));
					
					// A new adapter is built on every refresh.
					noteAdapter = new NotepadAdapter(NotepadActivity.this, listData);
					listView.setAdapter(noteAdapter);
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage());
					MainActivity.toastShow(getString(R.string.error_net));
				}
			}
		});
		asyc.setActivity(this);
		asyc.execute(getString(R.string.url_notepadList2));
	}
	
	/**
	 * Turns each JSON object into a map of eight string fields. getString throws on a missing key,
	 * and the try wraps the whole loop, so parsing stops at the first bad element and keeps the
	 * rows before it. Example: if element 2 of 4 lacks title, elements 0 and 1 are returned.
	 */
	private List<Map<String, Object>> getListData(JSONArray jsonArray) {
		List<Map<String, Object>> Data = new ArrayList<Map<String, Object>>();
		JSONObject jsonObject = null;
		Map<String, Object> map = null;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				map = new HashMap<String, Object>();
				map.put("id", jsonObject.getString("id"));
				map.put("title", jsonObject.getString("title"));
				map.put("content", jsonObject.getString("content"));
				map.put("urls", jsonObject.getString("urls"));
				map.put("slUrls", jsonObject.getString("slUrls"));
				map.put("year", jsonObject.getString("year"));
				map.put("month", jsonObject.getString("month"));
				map.put("date", jsonObject.getString("date"));
				Data.add(map);
				map = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Data;
	}
	
	/**
	 * 自定义适配器NotepadAdapter，为ListView提供数据源。
	 * 
	 * @see BaseAdapter
	 */
	class NotepadAdapter extends BaseAdapter {
		/**
		 * Position of the last row drawn; it is read only by the log line in getView.
		 */
		int mPosition = -1;
		Context context;
		/**
		 * The list handed in by refreshData; the adapter reads it but does not change it.
		 */
		List<Map<String, Object>> listData;
		
		/**
		 * A row shows the year header only when its year differs from the year of the row above it.
		 */
		String titleYear;
		/**
		 * Both year fields are overwritten on each getView call, so they carry no state from one
		 * row to the next.
		 */
		String tempYear;
		
		public NotepadAdapter(Context context, List<Map<String, Object>> listData) {
			this.context = context;
			this.listData = listData;
		}
		
		/**
		 * The number of items in the list is determined by the number of entries in our list.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return listData.size();
		}
		
		/**
		 * Joins the ids with commas by adding a leading comma to each id and cutting the first
		 * one. Example: ids 3 and 7 give ",3,7" and then "3,7". An empty list returns null.
		 */
		public String getIds() {
			if (listData.size() > 0) {
				String ids = "";
				for (Map<String, Object> task : listData)
					ids += "," + task.get("id");
				return ids.substring(1);
			}
			return null;
		}
		
		/**
		 * Since the data comes from a list, just returning the index is sufficient to get at the data.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}
		
		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(LOG_TAG, String.format("mPosition->%s, position->%s", mPosition, position));
			mPosition = position;
			LayoutInflater mInflater = LayoutInflater.from(context);
			// A fresh row view is inflated on every call and convertView is not reused, so each
			// row's images and click listeners start unset.
			View view = mInflater.inflate(R.layout.item_notepad2, null);
			
			View note_item_yearLayout = view.findViewById(R.id.note_item_yearLayout);
			TextView note_item_year = (TextView) view.findViewById(R.id.note_item_year);
			
			TextView note_item_day = (TextView) view.findViewById(R.id.note_item_day);
			TextView note_item_title = (TextView) view.findViewById(R.id.note_item_title);
			TextView note_item_content = (TextView) view.findViewById(R.id.note_item_content);
			ImageView note_item_ImageView1 = (ImageView) view.findViewById(R.id.note_item_ImageView1);
			ImageView note_item_ImageView2 = (ImageView) view.findViewById(R.id.note_item_ImageView2);
			ImageView note_item_ImageView3 = (ImageView) view.findViewById(R.id.note_item_ImageView3);
			ImageView note_item_ImageView4 = (ImageView) view.findViewById(R.id.note_item_ImageView4);
			ImageView note_item_ImageView5 = (ImageView) view.findViewById(R.id.note_item_ImageView5);
			ImageView note_item_ImageView6 = (ImageView) view.findViewById(R.id.note_item_ImageView6);
			ImageView note_item_ImageView7 = (ImageView) view.findViewById(R.id.note_item_ImageView7);
			
			final Map<String, Object> map = listData.get(position);
			
			tempYear = (String) map.get("year");
			// The header depends on the previous row in list order, not on the row drawn before,
			// so scrolling in either direction gives the same result. Example: years 2015, 2015,
			// 2014 show headers on rows 0 and 2.
			titleYear = position > 0 ? (String) listData.get(position - 1).get("year") : null;
			// A null or empty year leaves the header at its layout default.
			if (tempYear != null && !tempYear.isEmpty()) {
				if (!tempYear.equals(titleYear)) {
					titleYear = tempYear;
					note_item_year.setText(titleYear + "年");
					note_item_yearLayout.setVisibility(View.VISIBLE);
					Log.i(LOG_TAG, "show year>>>");
				} else {
					note_item_yearLayout.setVisibility(View.GONE);
				}
			}
			
			// Month and date are joined as given, so month 3 and date 8 read 3月8日.
			note_item_day.setText(map.get("month") + "月" + map.get("date") + "日");
			// Prefixing an empty string turns a null value into the text null instead of failing.
			note_item_title.setText("" + map.get("title"));
			note_item_content.setText("" + map.get("content"));
			String urls = (String) map.get("urls");
			String slUrls = (String) map.get("slUrls");
			// Whether any thumbnails load depends on urls, but the thumbnail paths come from
			// slUrls split at commas.
			if (!urls.isEmpty()) {
				String[] uls = slUrls.split(",");
				// Only seven ImageViews exist, so an index of seven or more matches no case and is
				// skipped.
				for (int i = 0; i < uls.length; i++) {
					// Copied to a final local so each listener opens the full-screen view at its
					// own image.
					final int ptn = i;
					switch (i + 1) {
					case 1:
						// Each path is appended to the server URL after a slash. The first
						// thumbnail passes 200 and 200, the second to fourth pass 100 and 120, and
						// the fifth to seventh pass 100 and 110.
						new AsyncThumbnail(context, note_item_ImageView1, 200, 200)
								.execute(new String[] { String.format("%s/%s",
										getString(R.string.url_server), uls[i]) });
						note_item_ImageView1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenViewActivity.class);
								intent.putExtra("position", ptn);
								// The whole urls string is passed along with the index, so the
								// full-screen view gets every image of the note.
								intent.putExtra("imagePaths", urls);
								startActivity(intent);
							}
						});
						break;
					case 2:
						new AsyncThumbnail(context, note_item_ImageView2, 100, 120)
								.execute(new String[] { String.format("%s/%s",
										getString(R.string.url_server), uls[i]) });
						note_item_ImageView2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenViewActivity.class);
								intent.putExtra("position", ptn);
								intent.putExtra("imagePaths", urls);
								startActivity(intent);
							}
						});
						break;
					case 3:
						new AsyncThumbnail(context, note_item_ImageView3, 100, 120)
								.execute(new String[] { String.format("%s/%s",
										getString(R.string.url_server), uls[i]) });
						note_item_ImageView3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenViewActivity.class);
								intent.putExtra("position", ptn);
								intent.putExtra("imagePaths", urls);
								startActivity(intent);
							}
						});
						break;
					case 4:
						new AsyncThumbnail(context, note_item_ImageView4, 100, 120)
								.execute(new String[] { String.format("%s/%s",
										getString(R.string.url_server), uls[i]) });
						note_item_ImageView4.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenViewActivity.class);
								intent.putExtra("position", ptn);
								intent.putExtra("imagePaths", urls);
								startActivity(intent);
							}
						});
						break;
					case 5:
						new AsyncThumbnail(context, note_item_ImageView5, 100, 110)
								.execute(new String[] { String.format("%s/%s",
										getString(R.string.url_server), uls[i]) });
						note_item_ImageView5.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenViewActivity.class);
								intent.putExtra("position", ptn);
								intent.putExtra("imagePaths", urls);
								startActivity(intent);
							}
						});
						break;
					case 6:
						new AsyncThumbnail(context, note_item_ImageView6, 100, 110)
								.execute(new String[] { String.format("%s/%s",
										getString(R.string.url_server), uls[i]) });
						note_item_ImageView6.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenViewActivity.class);
								intent.putExtra("position", ptn);
								intent.putExtra("imagePaths", urls);
								startActivity(intent);
							}
						});
						break;
					case 7:
						new AsyncThumbnail(context, note_item_ImageView7, 100, 110)
								.execute(new String[] { String.format("%s/%s",
										getString(R.string.url_server), uls[i]) });
						note_item_ImageView7.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenViewActivity.class);
								intent.putExtra("position", ptn);
								intent.putExtra("imagePaths", urls);
								startActivity(intent);
							}
						});
						break;
					}
				}
			}
			
			return view;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this page as started and resumes the analytics session; onPause ends both, so the
		// two calls stay paired.
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page and session opened in onResume, using the same page name.
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}
}
