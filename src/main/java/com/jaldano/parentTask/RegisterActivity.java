/*
 * Collects account, nickname and a twice-typed password, checks them, and posts them to the
 * register URL through AsyncString. A reply whose flag is "true" stores the credentials in
 * MySharedPreferences and calls back(true). When the isThird extra is "y", the title and tip
 * change, and any stored qq_token or wx_token is sent as qqKey or wxKey with the new account. The
 * close button and the hardware back key both go through back(false), so leaving this screen
 * always starts LoginActivity.
 */
package com.jaldano.parentTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面：isThird=y 时为第三方登录的新用户建立账号并绑定QQ/微信。
 * 注册成功后回到登录页（isReg=y），账号密码已填好
 */
@SuppressLint("NewApi")
public class RegisterActivity extends Activity {
	/**
	 * Preferences singleton: it is read for the third-party tokens and written with the new
	 * account and password on success.
	 */
	private MySharedPreferences myShared;
	private EditText accountView;
	private EditText nickNameView;
	private EditText passwordView;
	private EditText password2View;
	/**
	 * True only when the isThird extra equals "y"; any other value, or no extra at all, leaves it
	 * false.
	 */
	private boolean isThird;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		myShared = MySharedPreferences.getInstance(this);
		// Calling equals on the literal handles a missing (null) extra without throwing.
		isThird = "y".equals(getIntent().getStringExtra("isThird"));

		accountView = (EditText) findViewById(R.id.register_account);
		nickNameView = (EditText) findViewById(R.id.register_nickname);
		passwordView = (EditText) findViewById(R.id.register_password);
		password2View = (EditText) findViewById(R.id.register_password2);
		if (isThird) {
			((TextView) findViewById(R.id.register_title)).setText("完善账号");
			findViewById(R.id.register_third_tip).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.register_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back(false);
			}
		});
		findViewById(R.id.register_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptRegister();
			}
		});
	}

	/**
	 * Checks stop at the first failure, in this order: empty account, empty password, then a
	 * mismatched confirmation. That field gets an error and focus, and no request is sent.
	 */
	public void attemptRegister() {
		// The account is trimmed but the password is not, so spaces count as part of the password
		// and must match exactly in the confirmation field.
		final String account = accountView.getText().toString().trim();
		final String password = passwordView.getText().toString();
		if (TextUtils.isEmpty(account)) {
			accountView.setError("请输入手机号");
			accountView.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			passwordView.setError("请输入密码");
			passwordView.requestFocus();
			return;
		}
		if (!password.equals(password2View.getText().toString())) {
			password2View.setError("两次输入的密码不一致");
			password2View.requestFocus();
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		params.put("password", password);
		// The nickname is not checked, so an empty string can be sent.
		params.put("nickName", nickNameView.getText().toString().trim());
		if (isThird) {
			// With the empty-string default, a missing token is simply left out; if both tokens
			// are stored, both keys are sent.
			String qq_token = myShared.getValue("qq_token", "");
			if (qq_token.length() > 0) {
				params.put("qqKey", qq_token);
			}
			String wx_token = myShared.getValue("wx_token", "");
			if (wx_token.length() > 0) {
				params.put("wxKey", wx_token);
			}
		}
		// The handler gets the response body. The flag must be the string "true"; anything else
		// shows the server's error text. A reply without flag or error throws JSONException and
		// shows the generic error_json message.
		AsyncString async = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject json = new JSONObject(content);
					if ("true".equals(json.getString("flag"))) {
						MobclickAgent.onEvent(RegisterActivity.this, "userRegister");
						// Saved before back(true) so the login page started next can read them.
						myShared.setValue("account", account);
						myShared.setValue("password", password);
						Toast.makeText(RegisterActivity.this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
						back(true);
					} else {
						Toast.makeText(RegisterActivity.this, json.getString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(RegisterActivity.this, getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				}
			}
		});
		async.setActivity(this);
		async.setLoadText("注册中…");
		async.execute(getString(R.string.url_register));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key sends it through back(false); the default handling would only
		// finish this activity and not start LoginActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 回到登录页，注册成功时带上isReg=y
	 */
	public void back(boolean registered) {
		// finish() only schedules the close, so the rest of the method still runs and starts
		// LoginActivity.
		finish();
		Intent intent = new Intent();
		intent.setClass(RegisterActivity.this, LoginActivity.class);
		if (registered) {
			intent.putExtra("isReg", "y");
		}
		startActivity(intent);
	}
}
