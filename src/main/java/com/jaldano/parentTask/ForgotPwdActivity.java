/*
 * Resets a forgotten password in two steps: an SMS code is requested for the entered mobile
 * number, then that number, the code and a new password are posted together. Pressing send starts
 * a five-minute TimeCount that locks the send button. A failed send response cancels the countdown
 * early, so the timer is state shared between the click handler and its network callback. A
 * successful reset records an analytics event and finishes the screen. The close button and the
 * back key instead reopen LoginActivity.
 */
package com.jaldano.parentTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@ContentView(R.layout.activity_forgot_pwd)
public class ForgotPwdActivity extends Activity {
	
	/**
	 * Created once in onCreate and reused for every send. The send callback calls its onFinish
	 * directly to unlock the button early.
	 */
	private TimeCount timeCount;
	@ViewInject(R.id.forgot_editText_mobile)
    private EditText mobile;
	@ViewInject(R.id.forgot_editText_shortCode)
    private EditText shortCode;
	@ViewInject(R.id.forgot_editText_password)
    private EditText password;
	@ViewInject(R.id.forgot_button_send)
    private Button sendCodeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		// 300000 ms with a 1000 ms interval is a five-minute lock. onTick shows whole seconds
		// left, so 299000 ms displays as "299s".
		timeCount = new TimeCount(300000, 1000);
		
		findViewById(R.id.dialog_forgot_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		sendCodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mobile.getText().toString().isEmpty()){
					// Started before the request is sent, so the button is locked at once and
					// cannot fire repeat sends while the reply is pending.
					timeCount.start();
					
			        Map<String, String> params_send_sms = new HashMap<String, String>();
					params_send_sms.put("mobile", mobile.getText().toString());
					params_send_sms.put("tid", "1");
					new AsyncString("POST", params_send_sms, new NetIntf(){
						@Override
						public void handle(String content) {
							try {
								JSONObject ParsedJsonObject = new JSONObject(content);
								String flag = ParsedJsonObject.getString("flag");
								// Only the exact string "true" counts as success. A missing "flag"
								// key throws JSONException and ends in the catch below.
								if("true".equals(flag)){
									Toast.makeText(ForgotPwdActivity.this, "短信将在5分钟内到达，请稍候...", Toast.LENGTH_SHORT).show();
								}else{
									// cancel() stops the ticks but does not itself call onFinish.
									// The explicit onFinish() call is what restores the button's
									// text, background and clickability right away.
									timeCount.cancel();
									timeCount.onFinish();
									Toast.makeText(ForgotPwdActivity.this, ParsedJsonObject.getString("error"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								// The countdown is not reset on this path, so the send button
								// stays locked until the five minutes run out.
								Toast.makeText(ForgotPwdActivity.this, "获取短信失败，"+e.getMessage(), Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
			        }).execute(getString(R.string.url_smsSend));
				}else{
					Toast.makeText(ForgotPwdActivity.this, "您的手机号还没输入哦", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.forgot_button_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in order: mobile, code, then password. Only the first empty
				// one is reported, and nothing is posted until all three are filled.
				if(mobile.getText().toString().isEmpty()){
					Toast.makeText(ForgotPwdActivity.this, "您的手机号还没输入哦", Toast.LENGTH_SHORT).show();
				}else if(shortCode.getText().toString().isEmpty()){
					Toast.makeText(ForgotPwdActivity.this, "验证码还没输入哦", Toast.LENGTH_SHORT).show();
				}else if (password.getText().toString().isEmpty()){
					Toast.makeText(ForgotPwdActivity.this, "您的新密码还没填哦", Toast.LENGTH_SHORT).show();
				}else{
					Map<String, String> params = new HashMap<String, String>();
					params.put("mobile", mobile.getText().toString());
					params.put("code", shortCode.getText().toString());
					params.put("newPwd", password.getText().toString());
					new AsyncString("POST", params, new NetIntf(){
						@Override
						public void handle(String content) {
							try {
								JSONObject json = new JSONObject(content);
								String flag = json.getString("flag");
								if("true".equals(flag)){
									Toast.makeText(ForgotPwdActivity.this, "已完成密码修改！", Toast.LENGTH_SHORT).show();
									MobclickAgent.onEvent(ForgotPwdActivity.this, "retrievePwd");
									// Finishes without starting LoginActivity, unlike back(), so
									// the user lands on whatever activity is below this one.
									finish();
								}else{
									Toast.makeText(ForgotPwdActivity.this, json.getString("error"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(ForgotPwdActivity.this, "修改失败，"+e.getMessage(), Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
			        }).execute(getString(R.string.url_forgot));
			        
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any back key press runs back(). The event is then still passed to the superclass.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reopens the login screen explicitly, because LoginActivity's own forgot button finishes the
	 * login screen before opening this one.
	 */
	public void back(){
		finish();
		Intent intent = new Intent();
		intent.setClass(ForgotPwdActivity.this, LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * A non-static inner class, so its callbacks can reach the activity's sendCodeBtn field.
	 */
	class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			sendCodeBtn.setText("发送验证码");
			sendCodeBtn.setBackgroundResource(R.drawable.login_button);
			sendCodeBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick reapplies the locked state: not clickable, gray background and a seconds
			// label.
			sendCodeBtn.setClickable(false);
			sendCodeBtn.setBackgroundResource(R.drawable.gray_button);
			sendCodeBtn.setText(millisUntilFinished/1000+"s");
		}
	}

}
