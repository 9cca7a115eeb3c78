/*
 * Hosts the app's five tabbed screens in a fragment tab host and ties in background work: push
 * registration, a repeating alarm that fires a message service, and a version check. onCreate
 * injects views, reads the stored uid, starts push, builds the tabs, schedules the alarm only when
 * a uid is stored, checks for updates and starts a thread that uploads the push token. A static
 * mInstance set in onCreate lets other code reach the activity to switch tabs, show toasts and
 * pass a payload through the shared tag field to the tab being opened. initAlarm and
 * stopTaskService share the alarm fields, and stopTaskService nulls them so a later initAlarm
 * schedules again.
 */
package com.jaldano.parentTask;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.base.BackHandledInterface;
import com.jaldano.parentTask.base.BaseFragment;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.fragment.AskFragment;
import com.jaldano.parentTask.fragment.HomeFragment;
import com.jaldano.parentTask.fragment.InteractionFragment;
import com.jaldano.parentTask.fragment.MyFragment;
import com.jaldano.parentTask.fragment.TopicFragment;
import com.jaldano.parentTask.manager.UpdateManager;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.service.MsgService;
import com.jaldano.parentTask.util.CommonUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@ContentView(R.layout.fragment_main)
public class MainActivity extends FragmentActivity implements BackHandledInterface {
	/**
	 * Set in onCreate and not cleared here, so it holds the most recently created instance;
	 * toastShow and the update callback read it.
	 */
	private static MainActivity mInstance;

	private static String LOG_TAG = "MainActivity";

	private LayoutInflater layoutInflater;
	@ViewInject(android.R.id.tabhost)
	private FragmentTabHost mTabHost;
	@ViewInject(R.id.main_navigationBar)
	private View navigationBar;
	/**
	 * Back presses are offered to this fragment first; it is assigned through setSelectedFragment.
	 */
	private BaseFragment mBaseFragment;// 当前Fragment
	/**
	 * Time of the last press that showed the exit hint; it starts at 0, so the first back press on
	 * an empty stack always shows the hint.
	 */
	private long mkeyTime;

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized MainActivity getInstance() {
		return mInstance;
	}

	/*
	 * Schedule msgService to run repeatedly, roughly once a minute.
	 */
	public void initAlarm() {
		if (msgService == null) {
			msgService = new Intent(this, MsgService.class);
		}
		// The alarm is scheduled only once per instance, until stopTaskService cancels it.
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same service, so a
		// repeated schedule does not add a second alarm.
		// RTC does not wake a sleeping device, and inexact repeating lets the system shift the 60
		// 000 ms period.
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			mPendingIntent = PendingIntent.getService(this, 0, msgService, PendingIntent.FLAG_CANCEL_CURRENT);
			long firstime = System.currentTimeMillis();
			int TIME_UNIT = 60 * 1000;
			// repeat every 60s
			mAlarmManager.setInexactRepeating(AlarmManager.RTC, firstime, 1 * TIME_UNIT, mPendingIntent);
		}
	}

	/*
	 * start the msgService
	 */
	public void startTaskService() {
		Log.e(LOG_TAG, "startTaskService");
		if (msgService == null) {
			msgService = new Intent(this, MsgService.class);
		}
		// Reuses the Intent that initAlarm may have created, so stopTaskService stops the same
		// service.
		startService(msgService);
	}

	/*
	 * stop the msgService
	 */
	public void stopTaskService() {
		Log.e(LOG_TAG, "stopTaskService");
		// Nulling both fields lets initAlarm and startTaskService build fresh ones later.
		if (msgService != null) {
			stopService(msgService);
			msgService = null;
		}
		if (mAlarmManager != null) {
			mAlarmManager.cancel(mPendingIntent);
			mAlarmManager = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before setNavigationBar and initView, which use the injected
		// navigationBar and mTabHost.
		ViewUtils.inject(this);
		setNavigationBar();
		myShared = MySharedPreferences.getInstance(this);
		// An empty uid means no signed-in user; it decides both getUserLoginStatus and whether the
		// alarm is scheduled.
		uid = myShared.getValue("uid", "");
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		mPushAgent.enable();
		// Set before autoUpdate, whose response callback calls getInstance.
		mInstance = this;
		initView();
		if (!TextUtils.isEmpty(uid))
			initAlarm();
		autoUpdate();
		// Started on each creation; the thread polls until a push registration id is available.
		new UmengKeyUpThread().start();
	}

	public boolean getUserLoginStatus() {
		return !TextUtils.isEmpty(uid);
	}

	/**
	 * 设置虚拟导航栏
	 */
	public void setNavigationBar() {
		// The translucent status bar and tint need API 19 or later; below that the navigationBar
		// view keeps its layout visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			navigationBar.setVisibility(View.VISIBLE);
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);

			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.main_bg_color_transparent);
		}
	}

	/**
	 * These three arrays are parallel: index i gives the fragment class, icon and label of tab i,
	 * so they must keep the same length and order; the show methods rely on index 1 being ask, 2
	 * topic and 3 interaction.
	 */
	private Class<?> fragmentArray[] = { HomeFragment.class, AskFragment.class, TopicFragment.class, InteractionFragment.class, MyFragment.class };

	private int mImageViewArray[] = { R.drawable.tab_home_btn, R.drawable.tab_ask_btn, R.drawable.tab_topic_btn, R.drawable.tab_interaction_btn, R.drawable.tab_my_btn };

	private String mTextviewArray[] = { "首页", "问答", "话题", "互动", "我的" };

	private Intent msgService = null;
	AlarmManager mAlarmManager = null;
	PendingIntent mPendingIntent = null;
	private MySharedPreferences myShared = null;
	private String uid; // 当前用户的uid

	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		// setup must run before any addTab; tab content is placed in realtabcontent.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = fragmentArray.length;
		for (int i = 0; i < count; i++) {
			// The label also serves as the tab id, which onTabChanged uses as the fragment tag.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Log.v("onTabChanged", tabId);
				FragmentManager fm = getSupportFragmentManager();
				// Acts only when the tab's fragment already exists under that tag;
				// commitAllowingStateLoss does not throw if the state was already saved.
				Fragment fr = fm.findFragmentByTag(tabId);
				if (fr != null) {
					Log.v("Fragment", "TRANSACTION");
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
					ft.commitAllowingStateLoss();
				}
			}
		});
	}

	private View getTabItemView(int index) {
		// Inflated without a parent, so the root layout params of tab_item_view are not applied.
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(mImageViewArray[index]);
		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(mTextviewArray[index]);
		return view;
	}

	public void logout() {
		// Clears every stored value, uid included; the task flags then drop the existing back
		// stack, so Back cannot return here.
		myShared.clear();
		CommonUtil.LOGIN_STATUS = false;
		Intent logoutIntent = new Intent(MainActivity.this, LoginActivity.class);
		logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(logoutIntent);
	}

	public void login() {
		// Unlike logout, this keeps firstLoginStatus across the clear and opens the login screen
		// on top of the current task.
		boolean fls = myShared.getValue("firstLoginStatus", false);
		myShared.clear();
		myShared.setValue("firstLoginStatus", fls);
		CommonUtil.LOGIN_STATUS = false;
		Intent logoutIntent = new Intent(MainActivity.this, LoginActivity.class);
		startActivity(logoutIntent);
	}

	public void autoUpdate() {
		// The request is asynchronous, so handle runs later with the response body.
		if (CommonUtil.AUTOUPSTATUS) {
			AsyncString async = new AsyncString(new NetIntf() {

				@Override
				public void handle(String content) {
					try {
						JSONObject js = new JSONObject(content);
						int versionCode = getVersionCode(MainActivity.getInstance());
						// The server's "version" string is parsed to an int; for example a server
						// value "12" against installed 11 starts checkUpdate, while 11 against 11
						// only logs.
						int serviceCode = Integer.valueOf(js.getString("version"));
						// 版本判断
						if (serviceCode > versionCode) {
							UpdateManager manager = new UpdateManager(MainActivity.getInstance());
							// 检查软件更新
							manager.checkUpdate();
						} else {
							Log.i(LOG_TAG, "当前版本已是最新，无需更新！");
						}
					} catch (JSONException e) {
						Log.e(LOG_TAG, "自动更新出错，" + e.getMessage());
					}
				}
			});
			async.execute(getString(R.string.url_sysUpdate));
		}
	}

	/**
	 * 获取版本号
	 * @return 当前应用的版本号
	 */
	private int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails, so any positive server version then counts as
		// newer.
		int versionCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void showInteractionFragment(Map<String, Object> bundle) {
		// The tag is set before switching tabs so the target fragment can read it with getTag once
		// shown.
		setTag(bundle);
		showInteractionFragment();
	}

	public void showInteractionFragment() {
		mTabHost.setCurrentTab(3);
	}

	public void showAskFragment(Map<String, Object> bundle) {
		setTag(bundle);
		showAskFragment();
	}

	public void showAskFragment(String qid) {
		Log.e(LOG_TAG, "showAskFragment:" + qid);
		setTag(qid);
		showAskFragment();
	}

	public void showAskFragment() {
		mTabHost.setCurrentTab(1);
	}

	/**
	 * Like showAskFragment this opens tab 1; only the tag value set by the caller differs.
	 */
	public void showAskHotFragment(String tid) {
		Log.e(LOG_TAG, "showAskHotFragment:" + tid);
		setTag(tid);
		showAskHotFragment();
	}

	public void showAskHotFragment() {
		mTabHost.setCurrentTab(1);
	}

	/**
	 * Also opens tab 1 after storing the tag; its log text matches showAskHotFragment.
	 */
	public void showAskHomFragment(String tid) {
		Log.e(LOG_TAG, "showAskHotFragment:" + tid);
		setTag(tid);
		showAskHomFragment();
	}

	public void showAskHomFragment() {
		mTabHost.setCurrentTab(1);
	}

	public void showTopicFragment() {
		mTabHost.setCurrentTab(2);
	}

	/**
	 * One slot shared by every show method: a later call overwrites an earlier payload, and
	 * nothing here clears it.
	 */
	private Object tag;

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public static void toastShow(String msg) {
		// Does nothing before the first onCreate.
		if (mInstance != null) {
			Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_LONG).show();
		}
	}

	public void shareApp() {
		shareApp(null, null);
	}

	public void shareApp(String title, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// A null or empty title or content falls back to the default subject and text.
		if (TextUtils.isEmpty(title))
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		else
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		if (TextUtils.isEmpty(content))
			intent.putExtra(Intent.EXTRA_TEXT, "亲，推荐你一个好玩的APP，育儿有方：http://app.example");
		else
			intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		MobclickAgent.onEvent(this, "userShare");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onPageStart and onResume calls in onResume for page and session timing.
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void setSelectedFragment(BaseFragment selectedFragment) {
		this.mBaseFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		/*
		 * The selected fragment may consume the back press. Otherwise the back
		 * stack is popped, or, when it is empty, a second press within 2s exits.
		 */
		if (mBaseFragment == null || !mBaseFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				// Example: a press at t=10000 stores mkeyTime and shows the hint; a press at 11500
				// is within 2000 ms, so the activity finishes; a press at 12500 instead would
				// store a new time and show the hint again.
				if (System.currentTimeMillis() - mkeyTime > 2000) {
					mkeyTime = System.currentTimeMillis();
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
				} else {
					super.onBackPressed();
				}
			} else {
				// A non-empty fragment back stack is popped before any exit logic applies.
				getSupportFragmentManager().popBackStack();
			}
		}
	}

	private class UmengKeyUpThread extends Thread {

		@Override
		public void run() {
			// Repeats every 10 s while the registration id is null or empty.
			while (true) {
				String device_token = UmengRegistrar.getRegistrationId(MainActivity.this);
				// The token is stored only once the server has taken it, so a failed upload is sent
				// again on the next start.
				String umeng_device_token = myShared.getValue("umeng_device_token", "");
				Log.i(LOG_TAG, String.format("device_token:%s, local_device_token:%s", device_token, umeng_device_token));
				if (device_token != null && !device_token.equals(umeng_device_token)) {
					// 将umeng_token同步到服务器
					String uid = myShared.getValue("uid", "");
					Map<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("umeng_token", device_token);
					AsyncString async = new AsyncString("POST", params, new NetIntf() {

						@Override
						public void handle(String content) {
							try {
								JSONObject js = new JSONObject(content);
								if ("true".equals(js.getString("flag"))) {
									// device_token is captured from the enclosing loop iteration,
									// so the value saved is the one that was uploaded.
									myShared.setValue("umeng_device_token", device_token);
									Log.i(LOG_TAG, "umeng_token 更新成功");
								} else
									Log.i(LOG_TAG, "umeng_token 更新失败");
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.getMessage());
							}
						}
					});
					async.execute(getString(R.string.url_set_umeng_token));
				}
				// stop polling once a token is available
				if (device_token != null && !"".equals(device_token)) {
					break;
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Log.e(LOG_TAG, e.getMessage());
				}
			}
		}

	}

}
