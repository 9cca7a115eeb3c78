/*
 * Shows the user's puzzle list in a dialog and fetches it from the server each time the dialog
 * opens. show() calls refreshData(), which empties listData, posts the stored uid to the
 * puzzle-list URL and refills listData from the JSON reply. PuzzleAdapter reads that shared list,
 * and PuzzleItemHolder binds each row: it picks a grey or colour image, loads lit pieces through
 * PuzzleManager when there are any, and sets a badge from the mark field. The next button switches
 * the main activity to its interaction screen, then closes this dialog and any AchievementDialog
 * passed to show(AchievementDialog).
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.puzzle.PuzzleManager;
import com.jaldano.parentTask.widget.CustomListView;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 拼图信息对话框
 */
@SuppressLint("NewApi")
public class PuzzleDialog extends Dialog{
	/**
	 * Serves as both the log tag and the analytics page name, so onPageStart in show() and
	 * onPageEnd in closeClick refer to the same page.
	 */
	private String TAG = "PuzzleDialog";
	@ViewInject(R.id.dialog_puzzle_close)private Button close;
	@ViewInject(R.id.dialog_puzzle_listView)private CustomListView listView;
	/**
	 * Each row map holds the seven string fields copied from one JSON list entry. The adapter and
	 * the holders read it by position, and refreshData replaces its contents.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(); //拼图列表
	/**
	 * Set only through show(AchievementDialog). It stays null after a plain show(), which is why
	 * nextClick checks it.
	 */
	private AchievementDialog achievementDialog;  //成就对话框
	private PuzzleAdapter puzzAdapter;
	
	private Context context;
	private MySharedPreferences myShared;
	//图片加载配置
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	
	/**
	* @param context
	*/
	public PuzzleDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The context must be an Activity, because this cast and the one in refreshData throw
		// ClassCastException otherwise.
		this.setOwnerActivity((Activity) context);
		this.context  = context;
		myShared = MySharedPreferences.getInstance(context);
	}
	
	@OnClick(R.id.dialog_puzzle_close)
	public void closeClick(View v){
		dismiss();
        MobclickAgent.onPageEnd(TAG);
	}
	
	@OnClick(R.id.dialog_puzzle_next)
	public void nextClick(View v){
		// Switches the main screen first, then closes this dialog and the achievement dialog, so
		// no dialog is left over the interaction screen.
		MainActivity.getInstance().showInteractionFragment();
		this.dismiss();
		if (achievementDialog!=null) {
			achievementDialog.dismiss();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_puzzle);
		// Fills the @ViewInject fields and binds the @OnClick methods. listView is null until this
		// runs.
		MyViewUtils.inject(this);
		
		puzzAdapter = new PuzzleAdapter();
		
		listView.setAdapter(puzzAdapter);
	}
	
	@Override
	public void show() {
		super.show();
		// Called after super.show(), so onCreate has already built the adapter that refreshData
		// notifies.
		refreshData();
		//统计页面 
        MobclickAgent.onEvent(context, "inPuzzlePage");
        MobclickAgent.onPageStart(TAG);
	}
	
	public void show(AchievementDialog mAchievementDialog){
		achievementDialog = mAchievementDialog; 
		show();
	}
	
	public void refreshData(){
		// Emptying and notifying before the request removes rows from an earlier opening while the
		// reply is pending. The null check covers a call made before onCreate.
		listData.clear();
		if (puzzAdapter != null) puzzAdapter.notifyDataSetChanged();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", myShared.getValue("uid", ""));
		
		AsyncString asyc = new AsyncString("POST", map, new NetIntf() {
			
			@Override
			public void handle(String content) {
				try {
					JSONObject result = new JSONObject(content);
					// Any flag other than the exact string "true" counts as failure, and the
					// server's error text is toasted.
					if("true".equals(result.getString("flag"))){
						try{
							JSONArray jsonArray = result.getJSONArray("list");
							try {
								// getString throws if an entry lacks any of the seven fields; the
								// loop stops there, and entries added before it stay in the list.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", jsonObject.getString("id"));
									map.put("title", jsonObject.getString("title"));
									map.put("content", jsonObject.getString("content"));
									map.put("url_grey", jsonObject.getString("url_grey"));
									map.put("urlsForLight", jsonObject.getString("urlsForLight"));
									map.put("url_col", jsonObject.getString("url_col"));
									map.put("mark", jsonObject.getString("mark"));
			
									listData.add(map);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}catch(JSONException e){
							// Reached when "list" is missing or is not an array.
							Log.e(TAG, e.getMessage());
							MainActivity.toastShow(context.getString(R.string.error_json));
						}
					}else{
						MainActivity.toastShow(result.getString("error"));
					}
					
					// Runs on both success and failure, so a failed reply leaves the list empty,
					// as it was cleared above.
					puzzAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					// Content that is not JSON, or a reply missing "flag" or "error", ends here
					// and is reported as a network error.
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(context.getString(R.string.error_net));
				}
			}
		});
		
		asyc.setActivity((Activity)context);
		asyc.execute(context.getString(R.string.url_puzzleList));
	}
	
	
	/***************************
	 * 拼图列表适配器
	 *
	 ***************************/
	class PuzzleAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		public PuzzleAdapter(){
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Reads listData directly, so the row count follows refreshData once notifyDataSetChanged
		 * is called.
		 */
		public int getCount() {
			return listData.size();
		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids change when the list is refilled.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {		
			PuzzleItemHolder viewHolder;
			// A recycled row keeps its injected holder in the view tag, so inflation and injection
			// happen once per row view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_puzzle, null);
				viewHolder = new PuzzleItemHolder();
				ViewUtils.inject(viewHolder, convertView);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (PuzzleItemHolder) convertView.getTag();
			}
			
			viewHolder.loadData(position);
			return convertView;
		}
	
	}
	
	/**
	 * Holds one row's views. loadData rebinds them to whatever position the recycled row now
	 * shows.
	 */
	private class PuzzleItemHolder{
		@ViewInject(R.id.item_puzzle_image)private ImageView image;//拼图图片
		@ViewInject(R.id.item_puzzle_sps)private ImageView sps;
		@ViewInject(R.id.item_puzzle_title)private TextView title;
		@ViewInject(R.id.item_puzzle_content)private TextView content;
		private int mPosition;
		
		private void loadData(int position){
			
			mPosition = new Integer(position);
			String mark =  (String) listData.get(mPosition).get("mark");
			String url = (String) listData.get(mPosition).get("url_grey");
			String mUrl;
			if (url.isEmpty()) {
				url = (String) listData.get(mPosition).get("url_col");
				if(url.indexOf("http://")>-1 || url.indexOf("https://")>-1){
					mUrl = url;
				}else{	
					mUrl = String.format("%s/%s", context.getString(R.string.url_server),url);
				}
				
				ImageLoader.getInstance().displayImage(mUrl, image, options);
			}else if(!TextUtils.isEmpty(url)){
				if(url.indexOf("http://")>-1 || url.indexOf("https://")>-1){
					mUrl = url;
				}else{	
					mUrl = String.format("%s/%s", context.getString(R.string.url_server),url);
				}
				// This badge is replaced below by the one chosen from mark.
				sps.setImageResource(R.drawable.sps_now);
				
				//判断是否需要加载整图
				String urlsForLight = (String) listData.get(mPosition).get("urlsForLight");
				Log.e(TAG, "urlsForLight="+urlsForLight);
				// A non-empty urlsForLight is a comma-separated list, e.g. "a.png,b.png" gives two
				// entries. These go to PuzzleManager together with the grey base image, and
				// PuzzleManager loads the result into the row image. Without them, only the grey
				// image is shown.
				if(!urlsForLight.isEmpty()){
					String[] array = urlsForLight.split(",");
					PuzzleManager puzzleManager = new PuzzleManager(context);
					puzzleManager.setImageUrl(mUrl);
					puzzleManager.setPuzzleImgUrls(array);
					puzzleManager.loadImage(image);
				}else{
					//加载单张图片
					ImageLoader.getInstance().displayImage(mUrl, image, options);
				}
			}
			
			// "now" and "past" pick their own badges; any other value, including empty, shows the
			// future badge.
			if(mark.equals("now")){
				sps.setImageResource(R.drawable.sps_now);
			}else if(mark.equals("past")){
				sps.setImageResource(R.drawable.sps_past);
			}else{
				sps.setImageResource(R.drawable.sps_future);
			}
			
			title.setText((String) listData.get(mPosition).get("title"));
			content.setText((String) listData.get(mPosition).get("content"));
		}
		
	}
}
