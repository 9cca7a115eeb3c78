/*
 * Runs the login screen for both account/password login and QQ or WeChat login through the umeng
 * social SDK. onCreate fills in the saved account and password. If a login has succeeded before,
 * it logs in again automatically from a stored token or the saved credentials. Every path ends in
 * login(isThird), which posts through the shared Volley queue. On success it stores the returned
 * profile in MySharedPreferences, sets the global CommonUtil flags and replaces the whole task
 * with MainActivity. A third-party login the server rejects with flag "false" goes to
 * RegisterActivity instead.
 */
package com.jaldano.parentTask;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.LoadingDialog;
import com.jaldano.parentTask.util.CommonUtil;
import com.tencent.tauth.IUiListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
@SuppressLint("NewApi")
public class LoginActivity extends Activity {
	private final String TAG = "LoginActivity";
	
	/**
	 * Shared social service used by thirdLogin for OAuth and for fetching platform user info.
	 * platformLoginInit must register the QQ and WeChat handlers with the SDK before either is
	 * used.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	private MySharedPreferences myShared = null;
	private String scope = "all";
	private IUiListener loginListener;
	
	/**
	 * Assigned only in attemptLogin. On third-party paths they keep their earlier values, or null
	 * if attemptLogin never ran, and login's success handler stores them either way.
	 */
	private String mAccount;
	private String mPassword;
	private EditText mAccountView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private Button loginBtn;
	
	/**
	 * Shown while third-party authorization is in progress. Account logins use showProgress
	 * instead.
	 */
	private LoadingDialog mLoadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);

		mAccountView = (EditText) findViewById(R.id.account);
		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's enter or done action on the password field submits the form.
				// Returning true consumes the action.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		loginBtn = (Button)findViewById(R.id.sign_in_button);
		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		findViewById(R.id.register_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "register");
				// Finishes first, so the register screen replaces this one in the back stack
				// instead of stacking on top of it.
				finish();
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.forgot_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "forgot");
				finish();
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, ForgotPwdActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.login_qq_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				thirdLogin(SHARE_MEDIA.QQ);
			}
		});
		
		findViewById(R.id.login_wx_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				thirdLogin(SHARE_MEDIA.WEIXIN);
			}
		});
		
		findViewById(R.id.login_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//在登录页自动加载上次登录的账号和密码
		myShared = MySharedPreferences.getInstance(this);
		// The empty default leaves the fields blank on a first launch.
		String account = myShared.getValue("account", "");
		String password = myShared.getValue("password", "");
		mAccountView.setText(account);		
		mPasswordView.setText(password);
		
		String isReg = getIntent().getStringExtra("isReg");
		// Only the extra value "y" hides the register button and the third-party row and switches
		// the login button text. A missing or other value shows them.
		if(isReg!=null && "y".equals(isReg)){
			hiddenThirdLogin();
		}else{
			showThirdLogin();
		}
		
		// Must run before any QQ or WeChat button can be used, so thirdLogin finds its platform
		// handlers registered.
		platformLoginInit();
		
		mLoadingDialog = new LoadingDialog();
		mLoadingDialog.setMsg("第三方登录中…");
		
		//曾成功登录过的用户，如果本地缓存了帐号密码或第三方信息则自动登录
		boolean firstLoginStatus = myShared.getValue("firstLoginStatus", false);
		// Auto-login tries the QQ token first, then the WeChat token, then the saved account and
		// password. The first one present wins, and return skips the rest.
		if(firstLoginStatus){
			String qq_token = myShared.getValue("qq_token", null);			
			if(qq_token!=null && qq_token.length()>0){
 				// Calls login(true) directly, so no progress view is shown and the stored tokens
 				// are sent.
 				login(true);
 				return;
			}
			
			String wx_token = myShared.getValue("wx_token", null);
			if(wx_token!=null && wx_token.length()>0){
				login(true);
				return;
			}
			
			if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)){
				attemptLogin();
				return;
			}
		}
	}
	
	public void hiddenThirdLogin(){
		loginBtn.setText(getString(R.string.action_sign_in_register2));
		findViewById(R.id.register_button).setVisibility(View.GONE);
		findViewById(R.id.login_third_layout).setVisibility(View.GONE);
	}
	
	public void showThirdLogin(){
		loginBtn.setText(getString(R.string.action_sign_in_register));
		findViewById(R.id.register_button).setVisibility(View.VISIBLE);
		findViewById(R.id.login_third_layout).setVisibility(View.VISIBLE);
	}
	
	public void platformLoginInit(){
		//qq平台登录
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, getString(R.string.QQ_APPID), getString(R.string.QQ_APPKEY));
		qqSsoHandler.addToSocialSDK();
		//微信登录
		UMWXHandler wxHandler = new UMWXHandler(this, getString(R.string.WX_APPID), getString(R.string.WX_SECRET));
        wxHandler.addToSocialSDK(); 
	}
	
	private void thirdLogin(SHARE_MEDIA platform){
		// The dialog stays up until one of the OAuth callbacks below dismisses it.
		mLoadingDialog.show(getFragmentManager(),"登录中…");
			mController.doOauthVerify(this, platform, new UMAuthListener(){
				@Override
				public void onCancel(SHARE_MEDIA platform) {
					mLoadingDialog.dismiss();
					Toast.makeText(LoginActivity.this, "授权取消", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					// QQ's access_token comes straight from the OAuth result bundle and is stored
					// as qq_token. Any other platform needs a second platform-info request to get
					// its identifier.
					if(SHARE_MEDIA.QQ==platform){
						mLoadingDialog.dismiss();
						String token = value.getString("access_token");
						if(!TextUtils.isEmpty(token)){
							myShared.setValue("qq_token", token);
							login(true);
						}else{
							Toast.makeText(LoginActivity.this, "QQ登录失败！", Toast.LENGTH_SHORT).show();
						}
					}else{
						mController.getPlatformInfo(LoginActivity.this, platform, new UMDataListener(){
							@Override
							public void onStart() {
								Toast.makeText(LoginActivity.this, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
							}
							@Override
							public void onComplete(int status, Map<String, Object> info) {
								// Only status 200 with non-null info counts as success. For
								// WeChat, the "openid" value is stored as wx_token before logging
								// in.
								if(status == 200 && info != null){
									mLoadingDialog.dismiss();
									if(SHARE_MEDIA.WEIXIN==platform){
										myShared.setValue("wx_token", info.get("openid").toString());
									}
									login(true);
								}else{
									Log.d("TestData","发生错误："+status);
									mLoadingDialog.dismiss();
									Toast.makeText(LoginActivity.this, getString(R.string.error_net), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
					mLoadingDialog.dismiss();
					Toast.makeText(LoginActivity.this, "授权错误", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onStart(SHARE_MEDIA platform) {
				}
			});		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_exit:
				// Ends the whole process, not just this activity.
				System.exit(0);
				break; 
			case R.id.action_forgot_password:
				System.out.println("密码找回");
				Intent intent = new Intent();  
				intent.setClass(LoginActivity.this, ForgotPwdActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Opened with CLEAR_TOP and request code 1, so if ForgotPwdActivity is already in
				// the back stack, the activities above it are cleared.
				this.startActivityForResult(intent, 1);  
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 *使用用户提供的帐号和密码尝试登录. 
	 */
	public void attemptLogin() {
		// Reset errors.
		mAccountView.setError(null);
		mPasswordView.setError(null);
		
		// Store values at the time of the login attempt.
		mAccount = mAccountView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		
		boolean cancel = false;
		View focusView = null;
		
		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			// The password check runs before the account check, and the account check overwrites
			// focusView. If both fields are empty, both show errors, but focus goes to the account
			// field.
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 1) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}
		
		// Check for a valid account.
		if (TextUtils.isEmpty(mAccount)) {
			mAccountView.setError(getString(R.string.error_field_required));
			focusView = mAccountView;
			cancel = true;
		}
		
		// On any validation error no request is sent and the progress view stays hidden.
		if (cancel) {
			// 有错误，不登录不请求
			focusView.requestFocus();
		} else {
			// 显示进度条
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			// The progress view is shown only for account logins; showProgress(false) in the
			// callbacks hides it again.
			showProgress(true);
			login(false);
		}
	}
	
	/**
	 * 根据Android版本调整进度条动画
	 * @param show
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and later, both views are made visible first so the opposing alpha fades can
		// cross. Each listener then hides the faded-out view once its animation ends. Older
		// versions switch visibility at once with no animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});
			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 提交登录请求，注意这里可以是第三方登录（QQ和微信），
	 * 也可以是当前应用注册用户
	 * @param isThird
	 */
	public void login(final boolean isThird) {
		Log.i(TAG, "in login");
		// 请求的Tag，可用于取消请求
		String tag_json_obj = "login_str_req";
		
		// 获取URL
		String url = getString(isThird?R.string.url_loginOnThird:R.string.url_login);
		StringRequest loginReq = new StringRequest(Request.Method.POST, url, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject ParsedJsonObject = new JSONObject(response);
					String flag = ParsedJsonObject.getString("flag");
					if("true".equals(flag)){
						// The analytics event fires only while CommonUtil.LOGIN_STATUS is false.
						// This handler sets that static flag to true below, so a second successful
						// login in the same process records no event.
						if(!CommonUtil.LOGIN_STATUS){
							MobclickAgent.onEvent(LoginActivity.this, "userLogin");
						}
						
						showThirdLogin();
						myShared.setValue("account", mAccount);		
						myShared.setValue("password", mPassword);
						// getString throws JSONException on any missing key, and the catch below
						// handles it. Fields written before that key are already saved, and
						// firstLoginStatus is not set. For example, if only "ucid" is missing,
						// account through code are stored but auto-login stays off.
						myShared.setValue("uid", ParsedJsonObject.getString("uid"));
						myShared.setValue("name",ParsedJsonObject.getString("name"));
						myShared.setValue("nickName", ParsedJsonObject.getString("nickName"));
						myShared.setValue("age", ParsedJsonObject.getString("age"));
						myShared.setValue("height", ParsedJsonObject.getString("height"));
						myShared.setValue("weight", ParsedJsonObject.getString("weight"));
						myShared.setValue("role", ParsedJsonObject.getString("role"));
						myShared.setValue("agid", ParsedJsonObject.getString("agid"));
						myShared.setValue("headUrl", ParsedJsonObject.getString("url"));
						myShared.setValue("code", ParsedJsonObject.getString("code"));
						myShared.setValue("ucid", ParsedJsonObject.getString("ucid"));
						// Turns on the auto-login attempt in later onCreate calls.
						myShared.setValue("firstLoginStatus", true);
						
						CommonUtil.LOGIN_STATUS = true;
						// Each notification or update setting defaults to true when the user has
						// never changed it.
						CommonUtil.MSGSTATUS = myShared.getValue("setting_msg", true);
						CommonUtil.TASKSTATUS = myShared.getValue("setting_task", true);
						CommonUtil.AUTOUPSTATUS = myShared.getValue("setting_auto_update", true);
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						// NEW_TASK together with CLEAR_TASK removes every activity in the task, so
						// back from MainActivity cannot return to the login screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						finish();
						startActivity(intent);
					}else{
						if(isThird){
							// For third-party logins, flag "false" sends the user to registration
							// with isThird set to "y". Any other non-"true" flag only shows a
							// toast.
							if("false".equals(flag)){
								finish();
								Intent intent = new Intent();
								intent.setClass(LoginActivity.this, RegisterActivity.class);
								intent.putExtra("isThird", "y");
								startActivity(intent);
							}else{
								Toast.makeText(LoginActivity.this, "QQ登录失败， 请您重试。", Toast.LENGTH_SHORT).show();
							}
						}else{
							// For account logins, any flag other than "true" is shown as a
							// wrong-password error.
							mPasswordView.setError(getString(R.string.error_incorrect_password));
							mPasswordView.requestFocus();						
						}
					}
				} catch (JSONException e) {
					mPasswordView.setError(getString(R.string.error_login));
					mPasswordView.requestFocus();
					e.printStackTrace();
				}
				// Runs after every parsed outcome, success or not, to undo showProgress(true).
				showProgress(false);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Network or server errors only mark the password field; focus is not moved.
				mPasswordView.setError(getString(R.string.error_login));
				showProgress(false);
			}
		});
		// 组装请求参数，并将request添加到requestQueue
		HashMap<String, String> params = new HashMap<String, String>();
		// Third-party requests send every stored token. If both a QQ and a WeChat token are saved,
		// both keys are sent; if neither is saved, the request goes out with no parameters.
		if(isThird){
			String qq_token = myShared.getValue("qq_token", null);
			if(qq_token!=null && qq_token.length()>0){
				params.put("qqKey", qq_token);
			}
			String wx_token = myShared.getValue("wx_token", null);
			if(wx_token!=null && wx_token.length()>0){
				params.put("wxKey", wx_token);
			}
		}else{
			params.put("account", mAccount);
			params.put("password", mPassword);
		}
		loginReq.setParams(params);
		
		// The tag lets the queue cancel this request. Volley runs the request off the main thread
		// and delivers both listeners on the main thread.
		MyApplication.getInstance().addToRequestQueue(loginReq, tag_json_obj);
	}
}
