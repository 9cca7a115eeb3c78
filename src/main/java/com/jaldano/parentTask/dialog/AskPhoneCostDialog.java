/*
 * Shows what a phone consultation with an expert will cost, and starts the call. show(id) displays
 * the dialog and posts uid and id to the phone-info endpoint. The JSON reply fills the views and
 * the emobile, amount and call_duration fields. The call button checks those fields, then opens a
 * WaitCallDialog and runs GetThread. GetThread sends a GET to the callback endpoint with the
 * numbers in mFrom and mTo, the stored eid, the uid and a time limit in seconds. Until a
 * successful reply arrives, amount is null and the call button only shows the balance warning.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.wallet.MoneyActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AskPhoneCostDialog extends Dialog {
	private static final String TAG = "AskPhoneCostDialog";
	/**
	 * Shows the expert_mobile value from the reply; its text is sent as the from parameter of the
	 * call request.
	 */
	@ViewInject(R.id.txt_emobile)
	private TextView mFrom;
	/**
	 * Editable and prefilled with user_mobile; whatever it holds at click time is sent as the to
	 * parameter.
	 */
	@ViewInject(R.id.ask_phone_number)
	private EditText mTo;
	@ViewInject(R.id.ask_expert_title)
	private TextView mAskExpertTitle;
	@ViewInject(R.id.expert_career)
	private TextView mExpertCareer;
	@ViewInject(R.id.expert_icon)
	private ImageView mExpertIcon;
	@ViewInject(R.id.ask_phone_cost)
	private TextView mAsk_phone_cost;
	@ViewInject(R.id.user_amount)
	private TextView mUser_amount;
	@ViewInject(R.id.btn_chongzhi)
	private Button mBtnChongZhi;
	@ViewInject(R.id.ask_phone_time)
	private TextView mAskPhoneTime;

	private MySharedPreferences myShared = null;
	private String emobile;
	private Context mContext;
	private String eid;
	private String amount;
	private String call_duration;
	private String id;

	private String askId = null;

	/**
	 * The context is cast to Activity, so passing any other Context throws ClassCastException
	 * here.
	 */
	public AskPhoneCostDialog(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@OnClick(R.id.ask_phone_cannal)
	public void closeClick(View view) {
		CommonUtil.hiddenInput(mContext, false);
		this.dismiss();
	}

	@OnClick(R.id.ask_phone)
	public void onclickAskPhone(View view) {
		// Amount is tested first, so call_duration is parsed only after amount has been set by a
		// reply. A balance of exactly "0", or fewer than 3 remaining minutes, blocks the call:
		// call_duration "2" gives the warning, while "3" goes on.
		if (amount == null || amount.equals("0")
				|| Integer.parseInt(call_duration) < 3) {
			Toast.makeText(mContext, "您的通话时长不足3分钟，请先充值过后再进行咨询", Toast.LENGTH_SHORT).show();
		} else {
			// An empty emobile means the reply carried no expert number, so no call is requested.
			if (emobile == null || emobile.equals("")) {
				Toast.makeText(this.getContext(), "抱歉该专家还没有开通电话咨询服务",
						Toast.LENGTH_SHORT).show();
			} else {
				WaitCallDialog waitCall = new WaitCallDialog(mContext);
				waitCall.show();
				// Both numbers are read from the views at click time, so an edited mTo is what
				// gets sent.
				String from = mFrom.getText().toString();
				String to = mTo.getText().toString();
				// The HTTP call runs on its own thread to stay off the UI thread; nothing here
				// dismisses waitCall.
				GetThread getThread = new GetThread(from, to);
				getThread.start();
			}
		}
		Log.w(TAG, "amount为:"+amount);
	}

	@OnClick(R.id.btn_chongzhi)
	public void onclickChongZhi(View view) {
		// Opens the recharge screen while this dialog stays open; the balance shown is reloaded
		// only by another show call.
		Intent intent = new Intent();
		intent.setClass(mContext, MoneyActivity.class);
		mContext.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_ask_phonecost);
		MyViewUtils.inject(this);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
	}

	/**
	 * initData runs after super.show because the first show calls onCreate, which injects the
	 * views that the reply handler writes into.
	 */
	public void show(String id) {
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		super.show();
		Log.e(TAG, "id=" + id);
		initData(id);
		// 友盟统计该页面
		MobclickAgent.onEvent(mContext, "AskPhoneCostDialog");
		MobclickAgent.onPageStart("AskPhoneCostDialog");
	}

	private void initData(String id) {
		this.eid = id;
		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("id", id);
		Log.e(TAG, "initData中的eid=" + id);
		Log.e(TAG, "initData中的uid=" + uid);
		new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				Log.e(TAG, "content:" + content);
				try {
					JSONObject jo = new JSONObject(content);
					// Only a "true" flag fills the fields. Otherwise the server's error text is
					// shown and the fields keep their earlier values, which are null on first
					// show.
					if ("true".equals(jo.getString("flag"))) {
						mTo.setText(jo.getString("user_mobile"));
						mAskExpertTitle.setText(jo.getString("expert_name"));
						mExpertCareer.setText(jo.getString("expert_career"));
						
						emobile=jo.getString("expert_mobile");
						mFrom.setText(jo.getString("expert_mobile"));
						
						mAsk_phone_cost.setText(jo.getString("expert_cost")
								+ "元/分钟");
						amount = jo.getString("user_amount");
						mUser_amount.setText(jo.getString("user_amount") + "元");
						call_duration = jo.getString("call_duration");
						mAskPhoneTime.setText(call_duration + "分钟");
						Log.e(TAG, "专家电话=========>"
								+ jo.getString("expert_mobile"));
					} else {
						Toast.makeText(mContext, jo.getString("error"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					Toast.makeText(mContext,
							mContext.getString(R.string.error_json),
							Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(mContext.getString(R.string.url_phoneinfo2));
	}
	
	/**
	 * Requests the call from the server off the UI thread, reading eid and call_duration from the
	 * dialog when run starts.
	 */
	class GetThread extends Thread {
		String from;
		String to;
		String maxCallTime;
		public GetThread(String from, String to) {
			super();
			this.from = from;
			this.to = to;
			this.maxCallTime = maxCallTime;
			Log.e(TAG, "askId="+askId);
		}
		@Override
		public void run() {
			String uid = myShared.getValue("uid", "");
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			params.put("id", eid);
			Log.e(TAG, "拨号中的id=" + eid);
			Log.e(TAG, "拨号中的uid=" + uid);
			HttpClient httpClient = new DefaultHttpClient();
			// Remaining minutes become seconds for maxCallTime; for example, call_duration "15"
			// gives 900.
			int time=Integer.parseInt(call_duration)*60;
			maxCallTime=String.valueOf(time);
			// from, eid, uid and to are URL-encoded; maxCallTime is plain digits.
			String url =mContext.getString(R.string.url_callbackHost) + "/api/expert/callback2.json"+ "?from=" + CommonUtil.urlEncode(from)
					+"&eid="+CommonUtil.urlEncode(eid)+ "&uid=" + CommonUtil.urlEncode(uid) + "&to=" + CommonUtil.urlEncode(to) + "&maxCallTime=" + maxCallTime;
			Log.e(TAG, url);
			 HttpGet httpGet = new HttpGet(url); 
			 HttpResponse response = null;
			try {
				response = httpClient.execute(httpGet);
				int sCode = response.getStatusLine().getStatusCode();
				// Only on status 200 is the first line of the body read, and it is only logged;
				// the UI gets no result.
				if (sCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(entity.getContent()));
					String result = reader.readLine();
					Log.d("Http", "GET" + result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whether the request succeeded or threw, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
};
