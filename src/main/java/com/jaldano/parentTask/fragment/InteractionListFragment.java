/*
 * Shows the item list for one task id, with an optional image pager above it, filled by two POST
 * requests: a header request (url_taskBest) and a paged list request (url_recommend). A full
 * refresh, on creation or on pull-down, removes the old header and clears both data lists. It then
 * sends the header request, and only that request's callback starts the list request, so the list
 * always loads after the header data is parsed. A pull-up skips the header and appends the next
 * page. hlistData, blistData, headerImageCount and pageNo are shared by the callbacks, the list
 * adapter, the pager adapter and the pager listener.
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
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.widget.HeaderViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a task's pull-to-refresh list, with an optional image pager on top. The pager is built
 * only when the header request returns at least one image, and it is then the list's header view.
 */
public class InteractionListFragment extends Fragment {

	/**
	 * Used as the log tag and as the analytics page name in onResume and onPause.
	 */
	private String TAG = "InteractionListFragment";
	private Activity mActivity;
	
	@ViewInject(R.id.interaction_list_listView)
	private PullToRefreshListView listView;
	private InteractionListAdapter interactionListAdapter;

	private String iid;//任务简要的id

	private MySharedPreferences myShared = null;

	private List<Map<String, Object>> blistData = new ArrayList<Map<String, Object>>();// 存放下方列表的数据

	

	// 以下是header需要使用的参数
	private View mHeader;// 上方切换的图片
	private HeaderViewPager mPager;// 用于滑动切换
	/**
	 * Index into hlistData that onSingleTouch opens; initHeader sets it to 0, and it stays -1
	 * before that.
	 */
	private int clickHeaderImageNum = -1;// 点击切换的图片位置
	/**
	 * -1 or 0 means there is no header.
	 */
	private int headerImageCount = -1;// 切换图片的总数量
	/**
	 * One indicator dot per header image, created in initHeader.
	 */
	private ImageView[] tips;// 上方切换图片的指示点
	private List<Map<String, Object>> hlistData = new ArrayList<Map<String, Object>>();// 存放header图片的相关内容

	// 列表的加载及刷新的页码
	private int pageNo = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_interaction_list,
				container, false);
		// Binds the annotated listView field and registers listItemClick, so it must run before
		// listView is used below.
		ViewUtils.inject(this, view);
		mActivity = getActivity();
		myShared = MySharedPreferences.getInstance(mActivity);

		interactionListAdapter = new InteractionListAdapter(mActivity);
		listView.setAdapter(interactionListAdapter);

		// Pull-down maps to refreshData(false) and pull-up maps to refreshData(true) in the
		// listener below.
		listView.setMode(PullToRefreshBase.Mode.BOTH);// 下拉刷新，上拉加载
		// getLoadingLayoutProxy(true, false) sets the pull-down labels, and (false, true) sets the
		// pull-up labels.
		listView.getLoadingLayoutProxy(true, false)
				.setLastUpdatedLabel("下拉刷新");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("");
		listView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新");
		listView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel("放开以刷新");
		listView.getLoadingLayoutProxy(false, true)
				.setLastUpdatedLabel("上拉加载");
		listView.getLoadingLayoutProxy(false, true).setPullLabel("");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {// 下拉刷新
				refreshData(false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {// 上啦加载
				refreshData(true);
			}
		});

		// Initial full load; it does nothing unless setInteractionID was called before the view
		// was created.
		refreshData(false);
		MobclickAgent.onEvent(getActivity(), "inInteractionListPage");
		return view;
	}

	/**
	 * Must be called before the first refreshData, because a null id makes refreshData skip all
	 * loading.
	 */
	public void setInteractionID(String id) {
		this.iid = id;
	}

	@OnItemClick(R.id.interaction_list_listView)
	public void listItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reading through parent.getItemAtPosition instead of blistData.get(position) lets the
		// ListView account for any header rows added above the items.
		InteractionFragment ifgmt = InteractionFragment.getInstance();
		if (ifgmt != null) {
			// "i_adid" is the key refreshList stores for each row.
			ifgmt.showInfoFragmentFromList((String) ((Map<?, ?>) parent.getItemAtPosition(position)).get(
					"i_adid"), false);
		}
	}

	// 在这个方法里进行数据的刷新页面的刷新，并将数据存入对应的列表中，提供给列表使用
	public void refreshData(final boolean isPullUp) {
		if (iid != null) {
			if (isPullUp) {
				// A pull-up keeps the current header and rows and only fetches more rows.
				refreshList(isPullUp);// 仅刷新列表数据
			} else {
				// Drops the previous header before initHeader builds a new one, so headers don't
				// stack on repeated refreshes.
				listView.getRefreshableView().removeHeaderView(mHeader);
				hlistData.clear();
				blistData.clear();
				// Tells the adapter the list is now empty, so stale rows are not shown while the
				// requests run.
				interactionListAdapter.notifyDataSetChanged();
				// The stored uid, or an empty string when none is saved.
				String uid = myShared.getValue("uid", "");
				// 传入参数,以实现返回的json数据
				Map<String, String> params = new HashMap<String, String>();
				params.put("tlid", iid);
				params.put("uid", uid);
				AsyncString asycbest = new AsyncString("POST", params,
						new NetIntf() {
							@Override
							public void handle(String content) {
								Log.e(TAG, "h content:" + content);
								try {
									JSONObject jo = new JSONObject(content);
									// The server's flag is compared as the string "true".
									if ("true".equals(jo.getString("flag"))) {
										JSONArray ja = jo.getJSONArray("list");
										for (int i = 0; i < ja.length(); i++) {
											JSONObject ji = ja.getJSONObject(i);
											HashMap<String, Object> map = new HashMap<String, Object>();
											// "id" is read by onSingleTouch, and "url" and
											// "content" are read by
											// HeaderFragmentPagerAdapter.getItem.
											map.put("id", ji.get("id"));
											map.put("url", ji.get("url"));
											map.put("slUrl", ji.get("slUrl"));
											map.put("content",
													ji.get("content"));
											hlistData.add(map);
										}

										// Runs whenever the flag is "true", even for an empty
										// list; headerImageCount then becomes 0 and no header is
										// added.
										initHeader();// 初始化图标，或者图标变化后的刷新

									} else {
										// 切换图片个数，由初始化赋值改变
										headerImageCount = -1;
										// With headerImageCount at -1, refreshList clears
										// blistData itself on the following full load.
										MainActivity.toastShow(jo
												.getString("error"));
									}
								} catch (JSONException e) {
									// 切换图片个数，由初始化赋值改变
									headerImageCount = -1;
									MainActivity.toastShow(mActivity
											.getString(R.string.error_json));
								}
								// 进入下方列表的刷新
								refreshList(isPullUp);
							}
						});
				asycbest.setActivity(mActivity);
				asycbest.execute(mActivity.getString(R.string.url_taskBest));
			}
		}
	}

	public void initHeader() {
		// For example, 3 returned images give 3 dots and 3 pager pages.
		headerImageCount = hlistData.size();// 上方图片的个数
		LayoutInflater layout = mActivity.getLayoutInflater();
		if (layout != null) {
			mHeader = layout.inflate(R.layout.header_interaction_list, null);
			ViewGroup group = (ViewGroup) mHeader
					.findViewById(R.id.header_interaction_viewGroup);

			// The first dot starts focused to match page 0 set below.
			tips = new ImageView[headerImageCount];
			for (int i = 0; i < tips.length; i++) {
				LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// 10-pixel left gap between dots; each dot is 10 by 10 pixels.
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

			mPager = (HeaderViewPager) mHeader
					.findViewById(R.id.header_interaction_pager);
			// A new adapter on each rebuild, backed by the activity's support fragment manager.
			mPager.setAdapter(new HeaderFragmentPagerAdapter(
					((FragmentActivity) mActivity).getSupportFragmentManager()));
			mPager.setOnPageChangeListener(new HeaderViewPager.OnHeaderPageChangeListener() {

				@Override
				public void onSingleTouch() {
					InteractionFragment ifgmt = InteractionFragment
							.getInstance();
					if (ifgmt != null) {
						// Uses clickHeaderImageNum as the shown image's index.
						ifgmt.showInfoFragmentFromList(
								(String) hlistData.get(clickHeaderImageNum)
										.get("id"), false);
					}
				}

				@Override
				public void onPageSelected(int position) {// 页卡被选中
					// The modulo keeps the index within the image count; for example, with 3
					// images, position 4 gives 1.
					clickHeaderImageNum = position % headerImageCount;
					for (int j = 0; j < tips.length; j++) {
						if (j == clickHeaderImageNum) {
							tips[j].setBackgroundResource(R.drawable.page_indicator_focused);
						} else {
							tips[j].setBackgroundResource(R.drawable.page_indicator_unfocused);
						}
					}
				}

				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			// Matches the focused first dot and page 0.
			clickHeaderImageNum = 0;
			mPager.setCurrentItem(0);

			if (headerImageCount > 0) {
				// Passing false as isSelectable makes the header row not selectable as a list
				// item.
				listView.getRefreshableView().addHeaderView(mHeader, null, false);
			}
		}
	}

	public void refreshList(final boolean isPullUp) {
		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("tlid", iid);
		params.put("uid", uid);
		// pageNo above 0 means a page has been loaded, so the next page is asked for; for example,
		// pageNo 2 requests page 3. Otherwise the first page is requested without a pageNo
		// parameter.
		if (isPullUp && pageNo > 0) {
			params.put("pageNo", (pageNo + 1) + "");// 有下一页
		} else {// 第一页
			// Reset so that a failed or first load starts paging over.
			pageNo = -1;
			// A full refresh with a header has already cleared blistData before loading it.
			if (isPullUp || headerImageCount < 1) {
				blistData.clear();
				interactionListAdapter.notifyDataSetChanged();
			}
		}
		AsyncString asyclist = new AsyncString("POST", params,
				new NetIntf() {
					@Override
					public void handle(String content) {
						Log.e(TAG, "b content:" + content);
						try {
							JSONObject jo = new JSONObject(content);
							if ("true".equals(jo.getString("flag"))) {
								JSONArray ja = jo.getJSONArray("list");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject ji = ja.getJSONObject(i);
									HashMap<String, Object> map = new HashMap<String, Object>();
									// The "i_" keys are read by InteractionListItemHolder and
									// listItemClick.
									map.put("i_adid", ji.get("adid"));
									map.put("i_slUrl", ji.get("slUrl"));
									map.put("i_title", ji.get("content"));
									map.put("i_type", ji.get("label"));
									map.put("i_content", ji.get("remark"));
									map.put("i_count", ji.get("count"));
									blistData.add(map);// 为列表提供分类内容
								}
								// The server's page number drives the next pull-up; a value of 0
								// or less makes the next pull-up reload the first page.
								pageNo = jo.getInt("pageNo");// 取得返回的页码
							} else {
								pageNo = -1;
								MainActivity.toastShow(jo.getString("error"));
							}
						} catch (JSONException e) {
							pageNo = -1;
							MainActivity
									.toastShow(mActivity
											.getString(R.string.error_json));
						}
						// Runs after success and after every failure, so the refresh indicator
						// always stops once a response arrives.
						interactionListAdapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					}
				});
		asyclist.setActivity(mActivity);
		asyclist.execute(mActivity.getString(R.string.url_recommend));
	}

	/**
	 * Rows come straight from blistData, and each item is that row's map.
	 */
	class InteractionListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public InteractionListAdapter(Context context) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InteractionListItemHolder holder = null;
			// A new row view is inflated only when no recycled view is given; the holder is kept
			// in the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_interaction_list, null);
				holder = new InteractionListItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (InteractionListItemHolder) convertView.getTag();
			}
			// Rebinds on every call, because a recycled view still shows its previous row.
			holder.initData(position);
			return convertView;
		}
	}

	/**
	 * Fields are filled by ViewUtils.inject(holder, convertView) in getView.
	 */
	private class InteractionListItemHolder {
		@ViewInject(R.id.interaction_list_item_img)
		private NetworkImageView img;
		@ViewInject(R.id.interaction_list_item_type)
		private TextView type;
		@ViewInject(R.id.interaction_list_item_title)
		private TextView title;
		@ViewInject(R.id.interaction_list_item_content)
		private TextView content;
		@ViewInject(R.id.interaction_list_item_count)
		private TextView count;

		private int position; // 位置

		private void initData(int position) {
			this.position = new Integer(position);
			title.setText((String) blistData.get(this.position).get("i_title"));
			type.setText((String) blistData.get(this.position).get("i_type"));
			content.setText((String) blistData.get(this.position).get(
					"i_content"));
			count.setText((String) blistData.get(this.position).get("i_count"));

			img.setShowTypeEnum(NetworkImageView.ShowTypeEnum.SQUARE);
			// Loads the thumbnail through the application's shared image loader.
			img.setImageUrl(

			(String) blistData.get(this.position).get("i_slUrl"),
					MyApplication.getInstance().getImageLoader());
		}
	}

	@Override
	public void onPause() {
		// Header taps go back to image 0 after the fragment is paused, until onResume takes the
		// shown image again.
		clickHeaderImageNum = 0;
		// Ends the analytics page started in onResume.
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputes the index from the page actually shown; the guard avoids a modulo by zero or
		// -1. For example, with 3 images, item 5 gives 2.
		if (mPager != null && headerImageCount > 0) {
			clickHeaderImageNum = mPager.getCurrentItem() % headerImageCount;
		}
		MobclickAgent.onPageStart(TAG);
	}

	/**
	 * 上方图片管理 ，一页类
	 * 
	 */
	@SuppressLint("ValidFragment")
	public static class HeaderFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = null;
			// Reads the "url" and "content" arguments set by HeaderFragmentPagerAdapter.getItem.
			// Any exception is printed, and whatever view was inflated is returned, which is null
			// if inflation itself failed.
			try {
				view = inflater.inflate(R.layout.item_header, container, false);
				// 滑动显示得图片
				NetworkImageView mImageView = (NetworkImageView) view
						.findViewById(R.id.item_header_imageView);
				// 图片附带的文字
				TextView mTextView = (TextView) view
						.findViewById(R.id.item_header_title);

				mImageView.setImageUrl(getArguments().getString("url"), MyApplication.getInstance()
						.getImageLoader());
				mTextView.setText(getArguments().getString("content"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * 管理上方切换的适配器，仅有本文件使用 用于产生滑动需要的一页
	 * 
	 * 
	 */
	private class HeaderFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public HeaderFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * 获取第几个Fragment
		 */
		@Override
		public Fragment getItem(int position) {
			// A new page fragment per position; its data travels in the arguments Bundle.
			Fragment fragment = new HeaderFragment();
			Bundle args = new Bundle();
			args.putString("url", (String) hlistData.get(position).get("url"));
			args.putString("content", (String) hlistData.get(position).get("content"));
			fragment.setArguments(args); // 赋值给fragment.arg
			return fragment;
		}

		/**
		 * returns the number of pages — ViewPager的item数量
		 */
		@Override
		public int getCount() {
			// Equals the image count set in initHeader, so each image appears once.
			return headerImageCount;
		}
	}

}
