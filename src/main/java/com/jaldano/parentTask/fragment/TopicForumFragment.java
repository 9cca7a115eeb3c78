/*
 * Shows one forum's posts in a pull-to-refresh list, topped by a swipeable banner of featured
 * posts when the server returns any. onCreateView wires up the list and calls refreshData, which
 * empties both lists and fetches the featured entries into hlistData. It builds the banner through
 * initHeader and then calls refreshList for the first page of posts in blistData. refreshList
 * serves both reloads and pull-up paging, tracked by pageNo. Tapping a row, a banner page or the
 * edit button opens a dialog whose callback reloads the list, and setFid must run before the view
 * is created because every request sends fid as "tid".
 */
package com.jaldano.parentTask.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.dialog.TopicPostDialog;
import com.jaldano.parentTask.dialog.TopicPostEditDialog;
import com.jaldano.parentTask.expression.FaceConversionUtil;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.widget.HeaderViewPager;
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

@SuppressLint("NewApi")
public class TopicForumFragment extends Fragment {
	
	private static final String TAG = "TopicForumFragment";

	private Activity mActivity;
	/**
	 * Post rows shown by the list, each a map with "i_"-prefixed keys filled by refreshList; the
	 * adapter and the row holder read it directly by position.
	 */
	private List<Map<String, Object>> blistData = new ArrayList<Map<String, Object>>();
	
	@ViewInject(R.id.topic_forum_listView)
	private PullToRefreshListView listView;
	@ViewInject(R.id.topic_edit_btn)
	private ImageView editButton;
	
	private TopicForumListAdapter topicForumListAdapter;
	private TopicPostDialog topicPostDialog;
	private TopicPostEditDialog topicPostEditDialog;
	
	private String fid;
	private HeaderViewPager mPager;
	/**
	 * One page-indicator dot per banner entry, index-aligned with hlistData.
	 */
	private ImageView[] tips;
	private View mHeader;

	/**
	 * Index into hlistData of the banner page currently shown; -1 until a banner is built.
	 */
	private int clickHeaderImageNum = -1;
	/**
	 * Number of banner entries: -1 after a failed featured request, otherwise the size of
	 * hlistData set in initHeader; it is also the pager's page count and decides the row offset in
	 * listItemClick.
	 */
	private int headerImageCount = -1;
	/**
	 * Featured entries keyed "id", "url", "slUrl", "title" and "remark", filled by refreshData.
	 */
	private List<Map<String, Object>> hlistData = new ArrayList<Map<String, Object>>();
	
	/**
	 * Logged-in users get the new-post dialog for this forum, and the list reloads from page one
	 * once it reports back; everyone else is sent to login instead.
	 */
	@OnClick(R.id.topic_edit_btn)
	public void editClick(View v){
		if(MainActivity.getInstance().getUserLoginStatus()){
			topicPostEditDialog.show(fid, new RefExe(){
				@Override
				public void exec() {
					refreshList(false);
				}
			});
		}else{
			MainActivity.getInstance().login();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topic_forum, container, false);
        ViewUtils.inject(this,view);
        
        mActivity = this.getActivity();
        
		topicForumListAdapter = new TopicForumListAdapter(mActivity);
		listView.setAdapter(topicForumListAdapter);
		// BOTH enables pulling down to reload and pulling up for the next page; the label calls
		// below set the top (pull-down) texts first, then the bottom ones.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
		listView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
		listView.getLoadingLayoutProxy(false, true).setPullLabel("");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshList(false);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshList(true);
			}
		});
		
		refreshData();
		
		// The dialogs are built only once per fragment instance, so a rebuilt view reuses the same
		// dialogs.
		if(topicPostDialog == null){
			topicPostDialog = new TopicPostDialog(mActivity);
		}
		if(topicPostEditDialog == null){
			topicPostEditDialog = new TopicPostEditDialog(mActivity);
		}
		
		MobclickAgent.onEvent(mActivity, "inTopicForumPage");
		
        return view;
	}
	
	public void setFid(String fid){
		this.fid = fid;
	}
	
	/**
	 * Maps a tapped list position to a row of blistData: positions run one row ahead of the data,
	 * plus one more when the banner header was added, e.g. with a banner, position 2 opens
	 * blistData[0]; that row's "i_id" picks the post to open.
	 */
	@OnItemClick(R.id.topic_forum_listView)
	public void listItemClick(AdapterView<?> parent, View view, int position, long id){
		topicPostDialog.show((String)blistData.get((headerImageCount > 0)?position - 2 : position - 1).get("i_id"), 
				new RefExe(){
					@Override
					public void exec() {
						refreshList(false);
					}
			});
	}
	
	/**
	 * Both lists are emptied at once, then the forum id is posted to the featured-posts URL; every
	 * outcome ends in refreshList(false), so posts load only after the banner request settles, and
	 * a non-true flag or bad JSON sets headerImageCount to -1 with no banner built.
	 */
	public void refreshData(){
		hlistData.clear();
		blistData.clear();

		Map<String, String> params = new HashMap<String, String>();
		params.put("tid", fid);
		AsyncString asycbest = new AsyncString("POST", params, new NetIntf(){
			@Override
			public void handle(String content) {
				hlistData.clear();
				try{
					JSONObject jo = new JSONObject(content);
					if("true".equals(jo.getString("flag"))){
						JSONArray ja = jo.getJSONArray("list");
						for(int i=0;i<ja.length();i++){
							JSONObject ji = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", ji.get("id"));
							map.put("url", ji.get("url"));
							map.put("slUrl", ji.get("slUrl"));
							map.put("title", ji.get("title"));
							map.put("remark", ji.get("remark"));
							hlistData.add(map);
						}
						initHeader();
					}else{
						headerImageCount = -1;
						Log.e(TAG, jo.getString("error"));
					}
				}catch(JSONException e){
					headerImageCount = -1;
					Log.e(TAG, "refreshData" + e.getLocalizedMessage());
				}
				refreshList(false);
			}});
		asycbest.setActivity(mActivity);
		asycbest.execute(mActivity.getString(R.string.url_topicBest));
	}
	
	/**
	 * Builds the banner from hlistData: one indicator dot per entry with the first focused, a
	 * pager backed by HeaderFragmentPagerAdapter, and a page listener that tracks the shown entry;
	 * the whole header is then added to the list's inner ListView.
	 */
	public void initHeader(){

		headerImageCount = hlistData.size();
		
		LayoutInflater layout = mActivity.getLayoutInflater();
		// An empty best list adds no banner, so listItemClick's offset of one row holds.
		if(layout != null && headerImageCount > 0){
			mHeader = layout.inflate(R.layout.header_topic_forum,null);
			ViewGroup group = (ViewGroup)mHeader.findViewById(R.id.header_topic_viewGroup);
			tips = new ImageView[headerImageCount];
			for (int i = 0; i < tips.length; i++) {
				LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// A 10-pixel left margin spaces the dots apart.
				margin.setMargins(10, 0, 0, 0);
				ImageView imageView = new ImageView(mActivity);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
				tips[i] = imageView;
				if (i == 0) {
					tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
				group.addView(imageView, margin);
			}
			mPager = (HeaderViewPager)mHeader.findViewById(R.id.header_topic_pager);
			mPager.setAdapter(new HeaderFragmentPagerAdapter(((FragmentActivity)mActivity).getSupportFragmentManager()));
			mPager.setOnPageChangeListener(new HeaderViewPager.OnHeaderPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// The modulo keeps the index inside hlistData even for positions past the
					// count, e.g. 5 entries and position 7 give index 2; the matching dot is
					// focused and every other dot unfocused.
					clickHeaderImageNum = position % headerImageCount;
					for (int i = 0; i < tips.length; i++) {
						if (i == clickHeaderImageNum) {
							tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
						} else {
							tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
						}
					}
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onSingleTouch() {
					// A tap on the banner opens the featured post at clickHeaderImageNum, and the
					// list reloads when that dialog's callback fires.
					topicPostDialog.show((String)hlistData.get(clickHeaderImageNum).get("id"), 
							new RefExe(){
								@Override
								public void exec() {
									refreshList(false);
								}
						});
				}
			});
			// Starts on the first entry, matching the dot that was focused when the dots were
			// built.
			clickHeaderImageNum = 0;
			mPager.setCurrentItem(0);

			listView.getRefreshableView().addHeaderView(mHeader);
		}
	}
	
	/**
	 * Pager adapter that creates one HeaderFragment per banner entry, passing that entry's "url"
	 * and "title" as arguments; its page count is headerImageCount.
	 */
	private class HeaderFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public HeaderFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new HeaderFragment();
			Bundle args = new Bundle();
			args.putString("url", (String)hlistData.get(position).get("url"));
			args.putString("title", (String)hlistData.get(position).get("title"));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return headerImageCount;
		}
	}
	
	@SuppressLint("ValidFragment")
	public static class HeaderFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = null;
			try {
				view = inflater.inflate(R.layout.item_header, container, false);
				NetworkImageView mImageView = (NetworkImageView) view.findViewById(R.id.item_header_imageView);
				TextView mTextView = (TextView) view.findViewById(R.id.item_header_title);
				
				// Any exception here is only printed, and the page may then be empty or null.
				String url = getArguments().getString("url");
				if(url != null && !url.isEmpty()){
					mImageView.setImageUrl(url.split(",")[0], MyApplication.getInstance().getImageLoader());
				}
				mTextView.setText(getArguments().getString("title"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * Loads posts into blistData. A pull-up after a successful load asks for the page after the
	 * last one the server reported, e.g. pageNo 3 sends "pageNo" "4" and the rows are appended;
	 * any other call, including a pull-up while pageNo is -1 or 0, sends no page number, resets
	 * pageNo and replaces the list.
	 */
	public void refreshList(boolean isPullUp){
		final Map<String, String> params = new HashMap<String, String>();
		params.put("tid", fid);
		if(isPullUp && pageNo > 0){
			params.put("pageNo", "" +(pageNo + 1));
		}else{
			pageNo = -1;
		}
		
		AsyncString asyc = new AsyncString("POST", params, new NetIntf(){
			@Override
			public void handle(String content) {
				// A reload empties the list when its answer arrives, just before the notify below,
				// so the rows shown meanwhile stay valid and two reloads do not both append.
				if(!params.containsKey("pageNo")){
					blistData.clear();
				}
				try{
					JSONObject jo = new JSONObject(content);
					if("true".equals(jo.getString("flag"))){
						JSONArray ja = jo.getJSONArray("list");
						for(int i=0;i<ja.length();i++){
							JSONObject ji = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("i_id", ji.get("id"));
							map.put("i_slUrl", ji.get("slUrl"));
							map.put("i_title", ji.get("title"));
							map.put("i_content", ji.get("content"));
							map.put("i_flower", ji.get("count"));
							map.put("i_reply", ji.get("replyNumber"));
							blistData.add(map);
						}
						
						// The server's "sign" controls the edit button: "0" hides it, any other
						// value shows it.
						if("0".equals(jo.getString("sign"))){
							editButton.setVisibility(View.GONE);
						}else{
							editButton.setVisibility(View.VISIBLE);
						}
						
						// Keeps the page number the server returns, which the next pull-up
						// increments.
						pageNo = jo.getInt("pageNo");
					}else{
						// A failed answer resets paging, so the next pull-up reloads from the
						// start.
						pageNo = -1;
						MainActivity.toastShow(jo.getString("error"));
					}
				}catch(JSONException e){
					pageNo = -1;
					Log.e("topic JSONException", e.getLocalizedMessage());
				}
				// Runs after success and failure alike, so the list always redraws and the pull
				// indicator always stops.
				topicForumListAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			}});
		asyc.setActivity(mActivity);
		asyc.execute(mActivity.getString(R.string.url_topicForum));
	}
	
	/**
	 * Last page loaded as reported by the server; -1 means no page is known.
	 */
	private int pageNo = -1;
	/**
	 * Paired with onResume so the analytics service times this page while it is visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TopicForumFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TopicForumFragment");
	}
	
	/**
	 * Adapter over blistData that reuses row views: a row is inflated only when no recycled view
	 * is offered, and its TopicItemHolder is stored as the view's tag so later calls find the same
	 * views again.
	 */
	class TopicForumListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public TopicForumListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return blistData.size();
		}
		@Override
		public Object getItem(int position) {
			return blistData.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position serves as the id; rows carry no stable id.
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TopicItemHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_topic_forum, null);
				holder = new TopicItemHolder();
				ViewUtils.inject(holder,convertView);
				convertView.setTag(holder);
			} else {
				holder = (TopicItemHolder) convertView.getTag();
			}
			holder.loadData(position);
			return convertView;
		}
	}

	/**
	 * Holds the injected views of one post row and fills them from blistData at a given position.
	 */
	private class TopicItemHolder {
		@ViewInject(R.id.topic_forum_item_title)
		private TextView title;
		@ViewInject(R.id.topic_forum_item_content)
		private TextView content;
		@ViewInject(R.id.topic_forum_item_flowernum)
		private TextView flower;
		@ViewInject(R.id.topic_forum_item_replynum)
		private TextView reply;
		@ViewInject(R.id.topic_forum_item_head)
	    private NetworkImageView img;
		
		private int position;
		private void loadData(int position) {
			this.position = new Integer(position);
			title.setText((String)blistData.get(this.position).get("i_title"));
			
			flower.setText((String)blistData.get(this.position).get("i_flower"));
			reply.setText((String)blistData.get(this.position).get("i_reply"));
			
			// Only the first comma-separated avatar URL is used, trimmed; the default head image
			// shows while it loads or if it fails, and rows without a URL get the round default
			// image.
			String slUrl = (String)blistData.get(this.position).get("i_slUrl");
			if(slUrl != null && !slUrl.isEmpty()){
				img.setDefaultImageResId(R.drawable.default_head_256);
				img.setErrorImageResId(R.drawable.default_head_256);
		         //根据slUrl的路径填充图像  
				img.setImageUrl(slUrl.split(",")[0].trim(), MyApplication.getInstance().getImageLoader());
			}else{
				img.setImageResource(R.drawable.aio_image_default_round);
			}

			// The preview keeps the text before the first '|', builds a SpannableString from it
			// through FaceConversionUtil, and cuts anything longer than 27 characters to 27 plus
			// "……", e.g. 40 characters show as the first 27 and the mark.
			String cnt = (String)blistData.get(this.position).get("i_content");
			if(!TextUtils.isEmpty(cnt)){
				try{
					cnt = cnt.split("\\|")[0];
				}catch(Exception e){
					Log.e(TAG, e.getLocalizedMessage());
				}
				SpannableString spannableString = FaceConversionUtil.getInstace().
						getExpressionString(mActivity, cnt);
				if(spannableString.length() > 27){
					SpannableString spannableString1 = (SpannableString)spannableString.subSequence(0, 27);
					SpannableStringBuilder spanBuiler = new SpannableStringBuilder();
					spanBuiler.append(spannableString1).append("……");
					content.setText(spanBuiler);
				}else{
					content.setText(spannableString);
				}
				
			}else{
				// Clearing matters because a recycled row view may still hold an earlier post's
				// text.
				content.setText("");
			}
		}
	}
}
