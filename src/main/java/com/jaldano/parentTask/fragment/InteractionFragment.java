/*
 * Hosts the interaction section: a title bar with back, add and share buttons, two tabs, and one
 * content area whose child fragment is swapped among main, task, list, info and lottery pages.
 * Each show or click method updates the buttons and tab selection, records the current page in
 * backEnum, and calls replaceFragment. backEnum, isList and isCustom together decide where
 * backClick goes. Other pages reach the info page either by putting a map in MainActivity's tag
 * before this fragment's view is created, or by calling the show methods through the static
 * instance.
 */
package com.jaldano.parentTask.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.base.BaseFragment;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.widget.TabButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

@SuppressLint("NewApi")
public class InteractionFragment extends BaseFragment{
	
	/**
	 * MAIN means back is not intercepted; LIST and INFO make onBackPressed route through
	 * backClick.
	 */
	public static enum BackEnum{MAIN,LIST,INFO}
	private Activity mActivity;
	private MySharedPreferences myShared = null;
	//标题栏
	@ViewInject(R.id.interaction_back)
	private Button backBtn;
	@ViewInject(R.id.interaction_add)
	private Button addBtn;
	@ViewInject(R.id.interaction_share)
	private Button shareBtn;
	@ViewInject(R.id.interaction_home_button)
	private TabButton homeBtn;
	@ViewInject(R.id.interaction_task_button)
	private TabButton taskBtn;
	
	private InteractionMainFragment mMainFragment;
	private InteractionListFragment mListFragment;
	private InteractionInfoFragment mInfoFragment;
	private InteractionLotteryFragment mLotteryFragment;
	private InteractionTaskFragment1 mTaskFragment1;
	private BackEnum backEnum = BackEnum.MAIN;
	private String list_id;
	private String info_id;
	private boolean isCustom = false;//是否自定义任务
    private boolean hadIntercept;//标记，是否被拦截
	private Object tag;
	private String title;
	private boolean isList = true;
	private String label;
	
	private static final String TAG = "InteractionFragment";
	/**
	 * Set at the end of onCreateView, so getInstance returns null until the first view is created
	 * and, during init, still returns the previous instance.
	 */
	private static InteractionFragment interactionFragment;
	
	//单例
	public static synchronized InteractionFragment getInstance(){
		return interactionFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_interaction, container, false);
		ViewUtils.inject(this, view);
		mActivity = getActivity();
		myShared = MySharedPreferences.getInstance(mActivity);
		init();
		interactionFragment = this;
		return view;
	}

	public void init(){
		
		// The tag is expected to be a map with tlid, id and a BackEnum under type.
		Object tag = MainActivity.getInstance().getTag();
		
		//从其他页面跳过来直接进入Info界面
		if(tag != null && tag instanceof Map<?,?>){
			
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) tag;
			
			String tlid = (String) map.get("tlid");
			String id = (String) map.get("id");
			BackEnum be = (BackEnum) map.get("type");
			
			// Both id and type must be present and id non-empty; otherwise the tag is ignored and
			// the default tab loads.
			if(id != null && be != null && !id.isEmpty() && be instanceof BackEnum){
				list_id = tlid;
				info_id = id;
				backEnum = be;
				// Only INFO opens a page directly; it clears the tag and returns early, so the
				// page-entry event below is not recorded. For other types the tag is kept, and the
				// default tab resets backEnum to MAIN.
				if(BackEnum.INFO == backEnum){
					showInfoFragment(info_id,false);
					MainActivity.getInstance().setTag(null);
					return;
				}
			}
			
		}
		//默认加载 互动界面 或 任务信息界面（已登录）
		if(MainActivity.getInstance().getUserLoginStatus()){
			//已登录
			taskClick(taskBtn);
		}else{
			//未登录
			homeClick(homeBtn);
		}

		MobclickAgent.onEvent(mActivity, "inInteractionPage");
	}
	
	//返回
	@OnClick(value = { R.id.interaction_back })
	public void backClick(View v){
		if(MainActivity.getInstance().getUserLoginStatus()){
			// In LIST, isList true goes back to the main tab, while false reopens the list saved
			// in list_id. In INFO, both cases go to the task tab, and a custom task also hides the
			// share button. In MAIN, back does nothing.
			switch(backEnum){
			case LIST:
				if(isList)homeClick(homeBtn);
				else showListFragment(list_id);
				break;
			case INFO:
				if(isCustom){
					shareBtn.setVisibility(View.GONE);
					taskClick(null);
				}else{
					taskClick(null);
				}
				break;
			default:
				break;
			}
		}else{
			// Without a login, back only prompts for login.
			MainActivity.getInstance().login();
		}
	}
	
	@OnClick(value = { R.id.interaction_share })
	public void shareBtn(View v){
		// label and title are only set by the four-argument showInfoFragment, so sharing does
		// nothing until that call has supplied both.
		if(TextUtils.isEmpty(label) || TextUtils.isEmpty(title)){
			return;
		}
		
    	String content = "今天我跟孩子玩了【%s】%s，推荐你也一起来哦！下载育儿有方就有海量亲子互动http://app.example";
    	// Puts label into the brackets and title right after them; for example, label "A" and
    	// title "B" give "…【A】B…".
    	content = String.format(content, label, title);
		MainActivity.getInstance().shareApp("育儿有方APP", content);
	}
	
	//主页
	@OnClick(value = { R.id.interaction_home_button })
	public void homeClick(View v){
		
		backBtn.setVisibility(View.GONE);
		backEnum = BackEnum.MAIN;
		taskBtn.setSelected(false);
		homeBtn.setSelected(true);
		// Child pages are created lazily and then reused for every later visit.
		if(mMainFragment == null){
			mMainFragment = new InteractionMainFragment();
		}
		replaceFragment(mMainFragment);
	}
	
	//任务
	@OnClick(value = { R.id.interaction_task_button })
	public void taskClick(View v){
		
		// The view argument is not used, so callers pass null; the task tab needs a login,
		// otherwise this only prompts for it.
		if(MainActivity.getInstance().getUserLoginStatus()){
			backBtn.setVisibility(View.GONE);
			addBtn.setVisibility(View.GONE);
			backEnum = BackEnum.MAIN;
			taskBtn.setSelected(true);
			homeBtn.setSelected(false);
			if(mTaskFragment1 == null){
				mTaskFragment1 = new InteractionTaskFragment1();
			}
			replaceFragment(mTaskFragment1);
		}else{
			MainActivity.getInstance().login();
		}
		
	}
	
	/**
	 * 显示列表
	 * @param id list id
	 */
	public void showListFragment(String id){
		// A null id is ignored. Setting isList to true makes back from this list return to the
		// main tab.
		if(id != null){
			
			backBtn.setVisibility(View.VISIBLE);
			addBtn.setVisibility(View.GONE);
			list_id = id;
			isList = true;
			backEnum = BackEnum.LIST;
			taskBtn.setSelected(false);
			homeBtn.setSelected(true);
			if(mListFragment == null){
				mListFragment = new InteractionListFragment();
			}
			mListFragment.setInteractionID(id);
			replaceFragment(mListFragment);
		}
	}
	
	/**
	 * 显示任务  并带有label和title数据
	 * @param id info id
	 * @param isCustom
	 * @param label
	 * @param title
	 */
	public void showInfoFragment(String id,boolean isCustom,String label,String title){
		// Stores the share text parts before showing the page; the two-argument form keeps
		// whatever label and title were stored before.
		this.label = label;
		this.title = title;
		showInfoFragment(id,isCustom);
	}
	
	/**
	 * 显示任务
	 * @param id info id
	 */
	public void showInfoFragment(String id,boolean isCustom){
		
		Log.e(TAG, "showInfoFragment:"+id);
		
		if(id != null){
			
			// Opening info this way sets backEnum to INFO, so back then leads to the task tab.
			this.isCustom = isCustom;
			
			backBtn.setVisibility(View.VISIBLE);
			info_id = id;
			backEnum = BackEnum.INFO;
			taskBtn.setSelected(false);
			homeBtn.setSelected(true);
			if(mInfoFragment == null){
				mInfoFragment = new InteractionInfoFragment();
			}
			// The id must be set before the replace, because the info page requests its data when
			// its view is created.
			mInfoFragment.setRequestInfo(id,isCustom);
			replaceFragment(mInfoFragment);
		}
	}
	public void showInfoFragmentFromList(String id,boolean isList){
		
		Log.e(TAG, "showInfoFragment:"+id);
		
		if(id != null){
			
			// isList decides the later back target: true returns to the main tab, false returns to
			// the list in list_id. The task tab is marked selected here.
			this.isList = isList;
			
			backBtn.setVisibility(View.VISIBLE);
			info_id = id;
			backEnum = BackEnum.LIST;
			taskBtn.setSelected(true);
			homeBtn.setSelected(false);
			if(mInfoFragment == null){
				mInfoFragment = new InteractionInfoFragment();
			}
			// Passes the isCustom stored by the last showInfoFragment call, not a value from this
			// call.
			mInfoFragment.setRequestInfo(id,isCustom);
			replaceFragment(mInfoFragment);
		}
	}
	
	/**
	 * 显示抽奖
	 */
	public void showLotteryFragment(){
		backBtn.setVisibility(View.VISIBLE);
		addBtn.setVisibility(View.GONE);
		// Uses LIST so back from the lottery follows the current isList.
		backEnum = BackEnum.LIST;
		taskBtn.setSelected(false);
		homeBtn.setSelected(true);
		if(mLotteryFragment == null){
			mLotteryFragment = new InteractionLotteryFragment();
		}
		replaceFragment(mLotteryFragment);
	}

	
	/**
	 * replace fragment
	 * @param fragment
	 */
	public void replaceFragment(Fragment fragment) {
		// Uses the child manager, so the pages live inside interaction_tab_content within this
		// fragment.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.replace(R.id.interaction_tab_content, fragment);
		tx.addToBackStack(null);
		// Allowing state loss keeps the commit from throwing when it runs after the host state is
		// saved, such as from a late callback.
		tx.commitAllowingStateLoss();
	}

	@Override
	public boolean onBackPressed() {
		boolean hadIntercept = false;
		// Returns true only after handling back for the list and info pages; on the main tab it
		// returns false so the host handles back.
		if(backEnum == BackEnum.INFO || backEnum == BackEnum.LIST){
			backClick(null);
			return true;
		} 
		return hadIntercept;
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

}
