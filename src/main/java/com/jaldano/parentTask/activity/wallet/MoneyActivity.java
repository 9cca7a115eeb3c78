/*
 * Shows the wallet summary for the user whose uid is stored locally: name, balance, child nickname
 * and a round avatar. Buttons lead to the profile, consumption and recharge screens. onCreate
 * finds the views, draws the cached avatar at once through loadingHead, and calls initData, which
 * posts the stored uid to the user-info URL. A successful reply updates the text views and writes
 * the returned fields into MySharedPreferences, after which loadingHead runs again with the new
 * headUrl. The child-switch dialog reruns initData when it calls back.
 */
package com.jaldano.parentTask.activity.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.ProfileActivity;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.city.CityPicker;
import com.jaldano.parentTask.dialog.SwitchChildDialog;
import com.jaldano.parentTask.dialog.control.GenderDialog;
import com.jaldano.parentTask.dialog.control.InputDialog;
import com.jaldano.parentTask.dialog.control.RelationDialog;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MoneyActivity extends Activity implements View.OnClickListener {

	private LinearLayout ma;
	private TextView closeView;
	private TextView user_name;
	private MySharedPreferences myShared = null;
	private Activity mActivity;
	private NetworkImageView imageView;
	private TextView childName;
	private TextView amount;
	private LinearLayout parentNameLayout;
	private SwitchChildDialog switchChildDialog;
	private GenderDialog genderDialog;
	private RelationDialog relationDialog;
	private LinearLayout cityLayout;
	private CityPicker pf_city;
	private AlertDialog addressDialog;
	private InputDialog inputDialog;
	private TextView MoneyConsume;
	private Button MoneyRecharge;

	private static String LOG_TAG = "MoneyActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_money);
		mActivity = this;
		this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		myShared = MySharedPreferences.getInstance(this);
		// The city picker layout is inflated with no parent and is not added to this activity's
		// content.
		cityLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.common_city, null);
		pf_city = (CityPicker) cityLayout.findViewById(R.id.cityPicker);
		MoneyConsume = (TextView) findViewById(R.id.my_money_consume);
		MoneyConsume.setOnClickListener(this);
		MoneyRecharge = (Button) findViewById(R.id.my_money_recharge);
		MoneyRecharge.setOnClickListener(this);
		closeView = (TextView) findViewById(R.id.dialog_monney_close);
		closeView.setOnClickListener(this);
		imageView = (NetworkImageView) findViewById(R.id.profile_face);
		imageView.setOnClickListener(this);
		user_name = (TextView) findViewById(R.id.name);
		amount = (TextView) findViewById(R.id.amount);
		childName = (TextView) findViewById(R.id.childName);
		parentNameLayout = (LinearLayout) findViewById(R.id.profile_parentName);
		parentNameLayout.setOnClickListener(this);
		childName.setOnClickListener(this);
		// initData is asynchronous, so the loadingHead call that follows draws whatever headUrl an
		// earlier run cached.
		initData();
		loadingHead();
		// When the dialog calls back, the user info is requested again so the shown fields are
		// refreshed.
		switchChildDialog = new SwitchChildDialog(mActivity, new RefExe() {
			@Override
			public void exec() {
				initData();
			}
		});

		genderDialog = new GenderDialog(mActivity);
		relationDialog = new RelationDialog(mActivity);
		inputDialog = new InputDialog(mActivity);
		// 友盟
		MobclickAgent.onEvent(this, "inProfilePage");
	}

	@Override
	public void onClick(View v) {
		// Ids registered with this listener but lacking a case, such as childName and
		// profile_parentName, fall to default and do nothing.
		switch (v.getId()) {
		// 选择头像
		case R.id.profile_face:
			startActivity(new Intent(this, ProfileActivity.class));
			break;
		// 关闭按钮
		case R.id.dialog_monney_close:
			this.finish();
			break;
		case R.id.my_money_consume:
			Intent to_consume = new Intent(this, ConsumeActivity.class);
			startActivity(to_consume);
			break;
		case R.id.my_money_recharge:
			Intent to_recharge = new Intent(this, RechargeActivity.class);
			startActivity(to_recharge);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化页面控件
	 */
	public void initData() {
		Map<String, String> params = new HashMap<String, String>();
		// A missing uid is sent as an empty string rather than omitted.
		params.put("uid", myShared.getValue("uid", ""));
		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject result = new JSONObject(content);
					String flag = result.getString("flag"); // 判断请求结果
					if ("true".equals(flag)) {
						// 更新为最新UI
						user_name.setText(result.getString("uName"));
						amount.setText(result.getString("amount"));
						childName.setText(result.getString("nickName"));

						// 修改本地用户信息
						myShared.setValue("uName", user_name.getText()
								.toString());
						myShared.setValue("amount", amount.getText().toString());
						myShared.setValue("age", result.getString("age"));
						myShared.setValue("height", result.getString("height"));
						myShared.setValue("weight", result.getString("weight"));
						myShared.setValue("slUrl", result.getString("slUrl"));
						myShared.setValue("url", result.getString("url"));
						myShared.setValue("fileName",
								result.getString("fileName"));
						// headUrl gets the same value as url. loadingHead reads headUrl, so this
						// must be written before the call below.
						myShared.setValue("headUrl", result.getString("url"));
						loadingHead();
					} else {
						MainActivity.toastShow(result.getString("error"));
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage());
					MainActivity.toastShow(getString(R.string.error_net));
				}
			}
		});
		asyc.setActivity(this);
		asyc.execute(getString(R.string.url_userInfo));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		// Both page tracking and session tracking are paired with onPause under LOG_TAG.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * 头像加载
	 */
	public void loadingHead() {
		String url = myShared.getValue("headUrl", "");
		// Round display, with the same default image used while loading and on error.
		imageView.setShowTypeEnum(NetworkImageView.ShowTypeEnum.ROUND);
		// Loading image with default image and given URL
		imageView.setDefaultImageResId(R.drawable.default_head_256);
		imageView.setErrorImageResId(R.drawable.default_head_256);
		// Uses the application-wide image loader from MyApplication.
		imageView.setImageUrl(url, MyApplication.getInstance().getImageLoader());
	}

	/**
	 * 判断SD卡是否存在
	 * 
	 * @return 是否存在
	 */
	private boolean hasSdcard() {
		// Returns true only when the state equals MEDIA_MOUNTED, so a read-only mount counts as
		// absent.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
