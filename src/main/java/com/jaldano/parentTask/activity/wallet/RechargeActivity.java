/*
 * Shows the cached balance at once, then reloads it from the user info URL and caches the result
 * under "amount". recharge parses the entered amount, builds an order number from the uid and the
 * current time, and passes both to PayService.pay. Its boolean result decides between reloading
 * the balance and showing a payment-not-finished message. Subclasses can change only the analytics
 * page name, through pageName.
 */
package com.jaldano.parentTask.activity.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.pay.stub.PayService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 充值：金额交给支付服务，支付完成后由服务器入账，本页重新读取余额；未支付时余额不变
 */
@SuppressLint("NewApi")
public class RechargeActivity extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = "RechargeActivity";
	private MySharedPreferences myShared;
	private TextView balanceView;
	private EditText amountText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		myShared = MySharedPreferences.getInstance(this);
		balanceView = (TextView) findViewById(R.id.recharge_balance);
		amountText = (EditText) findViewById(R.id.recharge_amount);
		findViewById(R.id.recharge_close).setOnClickListener(this);
		findViewById(R.id.recharge_submit).setOnClickListener(this);
		// The cached value, or "0" on first use, stays on screen until loadBalance's reply
		// replaces it.
		showBalance(myShared.getValue("amount", "0"));
		loadBalance();
	}

	/**
	 * 统计用的页面名
	 */
	protected String pageName() {
		return LOG_TAG;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recharge_close:
			finish();
			break;
		case R.id.recharge_submit:
			recharge();
			break;
		default:
			break;
		}
	}

	/**
	 * The amount is checked by parsing it: text that can't be parsed becomes 0, so "", "abc", "0"
	 * and "-5" all fail the money <= 0 test.
	 */
	private void recharge() {
		String amount = amountText.getText().toString().trim();
		double money;
		try {
			money = Double.parseDouble(amount);
		} catch (NumberFormatException e) {
			money = 0;
		}
		if (money <= 0) {
			amountText.setError("请输入充值金额");
			amountText.requestFocus();
			return;
		}
		// For uid 42 this gives "42_" followed by the current milliseconds, so repeated attempts
		// get different order numbers.
		String orderNo = myShared.getValue("uid", "") + "_" + System.currentTimeMillis();
		// The trimmed text as typed is passed on, not the parsed double, so "10.50" is sent
		// unchanged.
		if (PayService.pay(this, orderNo, amount)) {
			MobclickAgent.onEvent(this, "recharge");
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			amountText.setText("");
			// After a success the balance is read back from the server instead of being added up
			// locally.
			loadBalance();
		} else {
			Toast.makeText(this, "支付未完成，余额未变动", Toast.LENGTH_SHORT).show();
		}
	}

	private void showBalance(String amount) {
		balanceView.setText("当前余额：" + amount + "元");
	}

	/**
	 * 从服务器读取余额
	 */
	private void loadBalance() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", myShared.getValue("uid", ""));
		// Only a reply whose flag is "true" updates both the cache and the label; any other reply
		// leaves the shown balance as it was.
		AsyncString async = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject result = new JSONObject(content);
					if ("true".equals(result.getString("flag"))) {
						myShared.setValue("amount", result.getString("amount"));
						showBalance(result.getString("amount"));
					} else {
						Toast.makeText(RechargeActivity.this, result.getString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any failure here, including a reply that isn't JSON, shows the network error
					// message and keeps the shown balance.
					Log.e(LOG_TAG, "balance: " + e.getMessage());
					Toast.makeText(RechargeActivity.this, getString(R.string.error_net), Toast.LENGTH_SHORT).show();
				}
			}
		});
		async.execute(getString(R.string.url_userInfo));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Using pageName() lets MainsActivity report under its own name with the same code.
		MobclickAgent.onPageStart(pageName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName());
		MobclickAgent.onPause(this);
	}
}
