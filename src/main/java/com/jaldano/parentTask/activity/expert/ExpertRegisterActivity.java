/*
 * Lets a logged-in user send name, mobile, career and description, together with the stored uid,
 * to the expert registration URL. A reply whose flag is "true" shows the submitted message and
 * closes the screen; otherwise the server's error text is shown. One onClick handles both the
 * close and submit buttons by view id, and analytics page timing uses LOG_TAG.
 */
package com.jaldano.parentTask.activity.expert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请成为专家：填写资料提交给服务器审核
 */
@SuppressLint("NewApi")
public class ExpertRegisterActivity extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = "ExpertRegisterActivity";
	private EditText nameText;
	private EditText mobileText;
	private EditText careerText;
	private EditText descriptionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_register);
		nameText = (EditText) findViewById(R.id.expert_register_name);
		mobileText = (EditText) findViewById(R.id.expert_register_mobile);
		careerText = (EditText) findViewById(R.id.expert_register_career);
		descriptionText = (EditText) findViewById(R.id.expert_register_description);
		findViewById(R.id.expert_register_close).setOnClickListener(this);
		findViewById(R.id.expert_register_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, so the view id picks the action; any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.expert_register_close:
			finish();
			break;
		case R.id.expert_register_submit:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * A stored uid is required first. Without one, a toast asks the user to log in and no field is
	 * checked.
	 */
	private void submit() {
		String uid = MySharedPreferences.getInstance(this).getValue("uid", "");
		if (TextUtils.isEmpty(uid)) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		// The || chain stops early, so only the first empty field, in the order name, mobile,
		// career, description, gets an error and focus.
		if (!checkFilled(nameText, "请填写姓名") || !checkFilled(mobileText, "请填写手机号")
				|| !checkFilled(careerText, "请填写职业/职称") || !checkFilled(descriptionText, "请填写个人简介")) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Values are trimmed here just as checkFilled trimmed them, so whitespace-only input never
		// reaches the server.
		params.put("uid", uid);
		params.put("name", nameText.getText().toString().trim());
		params.put("mobile", mobileText.getText().toString().trim());
		params.put("career", careerText.getText().toString().trim());
		params.put("description", descriptionText.getText().toString().trim());
		// A reply without flag or error throws JSONException and shows the generic error_json
		// message.
		AsyncString async = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject json = new JSONObject(content);
					if ("true".equals(json.getString("flag"))) {
						MobclickAgent.onEvent(ExpertRegisterActivity.this, "expertRegister");
						Toast.makeText(ExpertRegisterActivity.this, "申请已提交，请等待审核", Toast.LENGTH_SHORT).show();
						// The screen closes only on success; on failure the form stays filled so
						// it can be sent again.
						finish();
					} else {
						Toast.makeText(ExpertRegisterActivity.this, json.getString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(ExpertRegisterActivity.this, getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				}
			}
		});
		async.setActivity(this);
		async.setLoadText("提交中…");
		async.execute(getString(R.string.url_expertRegister));
	}

	/**
	 * Returns false and marks the field when its trimmed text is empty, so input such as "   "
	 * fails.
	 */
	private boolean checkFilled(EditText editText, String error) {
		if (TextUtils.isEmpty(editText.getText().toString().trim())) {
			editText.setError(error);
			editText.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}
}
