/*
 * Shows the signed-in user's own questions with their status and expert replies, loaded from the
 * server by the user id held in shared preferences. The list loads on view creation only when
 * MainActivity reports a login. The ask button opens a dialog whose callback hides the empty-state
 * background and reloads the list, and the expert button opens the expert activity; both send the
 * user to login instead when not signed in. Each reply clears the shared row list and builds a new
 * adapter over it, whose rows open a detail dialog for their question id.
 */
package com.jaldano.parentTask.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.expert.AskExpertActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.AskDialog;
import com.jaldano.parentTask.dialog.AskInfoDialog;
import com.jaldano.parentTask.dialog.AskInfoDialog1;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.intf.RefExe3;
import com.jaldano.parentTask.net.asyncTask.AsyncImage;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.BitmapUtil;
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

    public class AskMainFragment extends Fragment {
    	private String TAG = "AskMainFragment";
    	
    	@ViewInject(R.id.ask_listView)
    	private ListView askView;
    	
    	@ViewInject(R.id.ask_bg)
    	private RelativeLayout ask_bg;
    	
    	@ViewInject(R.id.ask_main_button)
    	private Button askButton;
    	
    	private AskDialog askDialog;
    	private AskInfoDialog askInfoDialog;
    	
    	private AskAdapter listItemAdapter; // 适配器
    	
    	private Activity mActivity;
    	
    	private ImageButton btn_ask;
    	private ImageButton btn_expert;
    	private com.jaldano.parentTask.cache.MySharedPreferences myShared = null;
    	
    	private AskInfoDialog1 askInfoDialog1;
    	
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
    		View view = inflater.inflate(R.layout.fragment_ask_main, container, false);
    		ViewUtils.inject(this, view);
    		
    		mActivity = getActivity();
    		// This must be set before refreshData runs below, because the request reads the user
    		// id from it.
    		myShared = MySharedPreferences.getInstance(view.getContext());
    		
    		if(MainActivity.getInstance().getUserLoginStatus()) {
    			refreshData();
    		}
    		
    		askDialog = new AskDialog(mActivity);
    		
    		askInfoDialog = new AskInfoDialog(mActivity);
    		
    		askInfoDialog1 = new AskInfoDialog1(mActivity);
    		
    		MobclickAgent.onEvent(mActivity, "inAskMainPage");
    		
    		return view;
    	}
    	
    	
    	@OnClick({ R.id.ask_main_button })
    	public void askBtnClick(View view) {
    		if(MainActivity.getInstance().getUserLoginStatus()) {
    			// The callback given to the dialog hides the empty-state background and reloads
    			// the list so it reflects the change.
    			askDialog.show(new RefExe() {
    				public void exec(){
    					ask_bg.setVisibility(View.GONE);
    					refreshData();
    	        	}
    			});
    		} else {
    			MainActivity.getInstance().login();
    		}
		}
    	
    	/**
    	 * Row data shared with the adapter, which wraps this same list; refreshData clears and
    	 * refills it in place.
    	 */
    	List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
    	@OnClick({ R.id.ask_expert_button })
    	public void expertClick(View view) {
        	if(MainActivity.getInstance().getUserLoginStatus()) {
        		Intent to_ask_expert = new Intent(getActivity(), AskExpertActivity.class);
                startActivity(to_ask_expert);
        	} else {
    			MainActivity.getInstance().login();
        	}
     		
		}
    	
    	public void refreshData() {
    		// With no stored user id, the request still goes out, carrying an empty uid.
    		String uid = myShared.getValue("uid", "");
    		Map<String, String> params = new HashMap<String, String>();
    		params.put("uid", uid);
    		AsyncString asyc = new AsyncString("POST",params, new NetIntf() {
    			@Override
    			public void handle(String content) {
    				try {
    		        	JSONObject jo;
    		        	// The old rows are dropped and the old adapter is notified before parsing,
    		        	// so a bad reply leaves an empty list rather than stale rows.
    		        	listData.clear();
		        	if (listItemAdapter != null) listItemAdapter.notifyDataSetChanged();
    					jo = new JSONObject(content);
    					if ("true".equals(jo.getString("flag"))) {
							// The empty-state background is hidden only on success. A failed flag
							// keeps it and toasts the server's error.
							ask_bg.setVisibility(View.GONE);
    			        	JSONArray ja = jo.getJSONArray("list");
    			        	for(int i=0;i<ja.length();i++) {
    			    			JSONObject jtask = ja.getJSONObject(i);
    			    			HashMap<String,Object> map = new HashMap<String,Object>();
    							map.put("ask_id", jtask.get("id"));
    							map.put("ask_title", jtask.get("title"));
    							map.put("ask_question", jtask.get("content"));
    							map.put("ask_answer", "");
    							map.put("ask_expertName", jtask.get("expertName"));
    							map.put("ask_replyTime", jtask.get("replyTime"));
    							map.put("ask_status", jtask.get("status"));
    							map.put("ask_expert_answer", jtask.get("rContent"));
    							map.put("ask_create_time", jtask.get("time"));
    							map.put("ask_nickname", jtask.get("cNickname"));
    							map.put("ask_children_head", jtask.get("uUrl"));
    			    			listData.add(map);
    			    		}
    					}else {
							MainActivity.toastShow(jo.getString("error"));
						}
    		        	
    					// A new adapter is built on success and on a failed flag alike. Only a
    					// JSON error keeps the old adapter, which then shows an empty list.
    					listItemAdapter = new AskAdapter(mActivity, listData);
    					askView.setAdapter(listItemAdapter);
    				} catch (JSONException e) {
    					Log.e(TAG, e.getMessage());
    					MainActivity.toastShow(getString(R.string.error_json));
    				}
    			}
    		});
    		asyc.setActivity(mActivity);
    		asyc.execute(getString(R.string.url_askList));
    	}
    	
    	@Override
    	public void onPause() {
    		super.onPause(); 
    	    MobclickAgent.onPageEnd(TAG);
    	}
    	
    	@Override
    	public void onResume() {
    		super.onResume(); 
    	    MobclickAgent.onPageStart(TAG); 
    	}
    	
    	class AskAdapter extends BaseAdapter {
    		Context context;
    		List<Map<String,Object>> listData;
    		public AskAdapter(Context context,
    				List<Map<String, Object>> listData) {
    			super();
    			this.context = context;
    			this.listData = listData;
    		}
    		@Override
    		public int getCount() {
    			return listData.size();
    		}
    		
    		/**
    		 * Joins the row ids with commas by prefixing each id and then dropping the first
    		 * character: ids 3 and 7 build ",3,7", which becomes "3,7". An empty list gives null,
    		 * not an empty string.
    		 */
    		public String getIds() {
    			if(listData.size() > 0) {
    	    		String ids = "";
    	    		for(Map<String,Object> task : listData) {
    	    			ids += "," + task.get("ask_id");
    	    		}
    	    		return ids.substring(1);
    	    	} else
    	    		return null;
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
    			// A new row view is inflated on every call with no recycling. Styling set for one
    			// state, such as the smaller reply text of unanswered rows, therefore never
    			// carries over to another row.
    			View view = LayoutInflater.from(context).inflate(R.layout.item_ask_1, null);
    			TextView ask_id = (TextView) view.findViewById(R.id.ask_item_id);
    			ask_id.setText((String) listData.get(position).get("ask_id"));//获取ID
    			TextView ask_question = (TextView) view.findViewById(R.id.ask_item_question);
    			ask_question.setText((String) listData.get(position).get("ask_question"));//获取问题
    			TextView ask_answer = (TextView) view.findViewById(R.id.ask_item_answer);
    			String ask_status = (String) listData.get(position).get("ask_status");
    			TextView expert_answer = (TextView) view.findViewById(R.id.ask_expert_answer);
    			
    			// A null or "0" status counts as unanswered, and any other value as answered. An
    			// unanswered row shows a grey label and a waiting notice; an answered row shows a
    			// pink label and the expert's reply.
    			if (ask_status == null || "0".equals(ask_status)) {// 如果状态为空或者是0则是未回复状态
    				ask_answer.setTextColor(Color.parseColor("#999999"));
    				ask_answer.setText("未回答");
    				expert_answer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    				expert_answer.setText("小方正在为您寻找合适的专家解答您的问题，这可能需要一段时间，请耐心等待哦~");
    			} else {
    				ask_answer.setTextColor(Color.parseColor("#f06292"));
    				ask_answer.setText("已回答");
    				expert_answer.setText((String) listData.get(position).get("ask_expert_answer"));
    			}
    			
    			TextView ask_time = (TextView) view.findViewById(R.id.ask_create_time);
    			ask_time.setText((String) listData.get(position).get("ask_create_time"));//获取提问时间
    			
    			TextView ask_nickname = (TextView) view.findViewById(R.id.nickname);
    			ask_nickname.setText((String) listData.get(position).get("ask_nickname"));//获取学生昵称
    			
    			final ImageView children_head = (ImageView) view.findViewById(R.id.ask_children_head);
    			//加载用户头像
   			 	AsyncImage asyncImage = new AsyncImage(context,new RefExe3() {
					@Override
					public void exec(Bitmap bitmap) {
						children_head.setImageBitmap(BitmapUtil.createCircleImage(bitmap, bitmap.getHeight()));
					}
				});
   			 	// The avatar address is the server base string, a slash, then the row's stored
   			 	// path, so base S and path p give S/p.
   			 	asyncImage.execute(String.format("%s/%s", context.getString(R.string.url_server), (String) listData.get(position).get("ask_children_head")));
    			
    			//设定列表项点击后的行为
    			view.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					askInfoDialog1.show((String) listData.get(position).get("ask_id"), AskInfoDialog1.InfoType.USER);
    				}
    			});
    			return view;
    		}
    	}
    }
