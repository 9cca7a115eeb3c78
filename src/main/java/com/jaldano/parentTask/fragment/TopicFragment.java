/*
 * Hosts the forum tabs. onCreateView fetches the tab list, and initTabs builds one tab view per
 * entry, highlights the first and shows its forum. showForum swaps the child content area to a
 * TopicForumFragment for the chosen id, creating each one once and reusing it from topicMap
 * afterwards. A static reference to the latest instance is set each time the view is created and
 * read through getInstance.
 */
package com.jaldano.parentTask.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.expression.FaceConversionUtil;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicFragment extends Fragment {

	private static final String TAG = "TopicFragment";
	private FragmentActivity mActivity;
	private LayoutInflater mInflater;
	
	@ViewInject(R.id.topic_tabs)
	private LinearLayout tLinearLayout;
	/**
	 * Number of tabs from the last answer; the click handler walks that many children of
	 * tLinearLayout.
	 */
	private int columnNum = -1;
	/**
	 * Id of the selected tab: first the first entry's id, then that of whichever tab was tapped
	 * last.
	 */
	private String def_id;
	
	private TopicForumFragment topicForumFragment;
	/**
	 * One forum fragment per tab id, so returning to a tab reuses the same instance and its fid.
	 */
	private Map<String,TopicForumFragment> topicMap = new HashMap<String, TopicForumFragment>();

	private static TopicFragment topicFragment;

	/**
	 * Returns the instance whose view was created last, or null before any has been.
	 */
	public static synchronized TopicFragment getInstance() {
		return topicFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_topic, container, false);
        ViewUtils.inject(this,view);

		mActivity = getActivity();
		mInflater = LayoutInflater.from(mActivity);
		
		initTabs();

		FaceConversionUtil.getInstace();
		topicFragment = this;

		MobclickAgent.onEvent(mActivity, "inTopicPage");
		
        return view;
	}
	
	public void initTabs(){
		AsyncString asyc = new AsyncString(new NetIntf(){
			@Override
			public void handle(String content) {
				// The page was left before the tabs arrived; its next view asks for them again.
				if(!isAdded()){
					return;
				}
				try{
					JSONObject jo = new JSONObject(content);
					if("true".equals(jo.getString("flag"))){
						
						JSONArray ja = jo.getJSONArray("list");
						columnNum = ja.length();
						for(int i=0;i<columnNum;i++){
							JSONObject ji = ja.getJSONObject(i);
							View view = mInflater.inflate(R.layout.item_topic_tab, tLinearLayout, false);
							TextView txt = (TextView)view.findViewById(R.id.topic_tab_text);
							txt.setText(ji.getString("name"));
							
							View line = view.findViewById(R.id.topic_tab_line);
							if(i == 0){
								def_id = ji.getString("id");
								line.setBackgroundColor(getResources().getColor(R.color.white));
								txt.setTextColor(getResources().getColor(R.color.white));
							}else{
								line.setBackgroundColor(getResources().getColor(R.color.transparent));
								txt.setTextColor(getResources().getColor(R.color.topic_tab_nol));
							}
							// The tag "id,index" carries both values into the click handler, e.g.
							// "12,3" shows forum 12 and marks the fourth tab.
							view.setTag(ji.getString("id") + "," + i);
							view.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									//set selector
									String[] ids = ((String)v.getTag()).split(",");
									def_id = ids[0];
									View line = v.findViewById(R.id.topic_tab_line);
									line.setBackgroundColor(getResources().getColor(R.color.white));
									TextView txt = (TextView)v.findViewById(R.id.topic_tab_text);
									txt.setTextColor(getResources().getColor(R.color.white));
									// Every other tab is reset to a transparent line and the
									// normal text colour, reached by child index, so the container
									// must hold only these tabs in their built order.
									for(int i=0;i<columnNum;i++){
										if(Integer.parseInt(ids[1]) != i){
											View cline = tLinearLayout.getChildAt(i).findViewById(R.id.topic_tab_line);
											cline.setBackgroundColor(getResources().getColor(R.color.transparent));
											TextView text = (TextView)tLinearLayout.getChildAt(i).findViewById(R.id.topic_tab_text);
											text.setTextColor(getResources().getColor(R.color.topic_tab_nol));
										}
									}
									showForum(ids[0]);
									
								}});
							tLinearLayout.addView(view);
						}
						// An empty list leaves def_id null, and no forum is shown.
						if(def_id != null){
							showForum(def_id);
						}
					}else{
						MainActivity.toastShow(jo.getString("error"));
					}
				}catch(JSONException e){
					e.printStackTrace();
					MainActivity.toastShow(getString(R.string.error_json));
				}
			}});
		asyc.execute(getString(R.string.url_topicTabs));
	}
	
	/**
	 * A cached fragment is put back with replace; otherwise a new one gets the id through setFid
	 * before it is attached and is then cached. Committing with state loss allowed avoids the
	 * exception a plain commit throws after the activity has saved its state.
	 */
	public void showForum(String id){
		FragmentManager mFragmentManager = getChildFragmentManager();
		FragmentTransaction tx = mFragmentManager.beginTransaction();
		topicForumFragment = topicMap.get(id);
		if(topicForumFragment == null){
			topicForumFragment = new TopicForumFragment();
			topicForumFragment.setFid(id);
			tx.replace(R.id.topic_tab_content, topicForumFragment);
			topicMap.put(id, topicForumFragment);
		}else{
			tx.replace(R.id.topic_tab_content, topicForumFragment);
		}
		tx.commitAllowingStateLoss();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TopicFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TopicFragment");
	}
}
