/*
 * Lets the user change their password. onCreate wires the close and save buttons to onClick. Save
 * checks the three fields locally, then posts the uid, old password and new password to the update
 * URL. On a "true" flag it stores the new password in shared preferences and closes. dismiss()
 * hides the soft keyboard for all three fields before closing and ends the analytics page that
 * show() started.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 修改密码对话框
 */
@SuppressLint("NewApi")
public class PwdDialog extends Dialog implements android.view.View.OnClickListener{
	private final static String TAG = "PwdDialog";
	private Context mContext;
	private MySharedPreferences myShared = null;
	private EditText srcPwd, newPwd, againPwd;
	private Button save;
	private Button imgBtn_dialog;
	
	
	public PwdDialog(Context context) {
		super(context,R.style.WinNoTitle);
		// The context must be an Activity, or this cast throws ClassCastException.
		this.setOwnerActivity((Activity)context);
		mContext  = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_password);
		
		imgBtn_dialog = (Button) findViewById(R.id.dialog_password_close);
		imgBtn_dialog.setOnClickListener(this);
		
		srcPwd = (EditText) findViewById(R.id.profile_srcPwd);
        newPwd = (EditText) findViewById(R.id.profile_newPwd);
        againPwd = (EditText) findViewById(R.id.profile_againPwd);
        save = (Button) findViewById(R.id.profile_pwd_save);
        save.setOnClickListener(this);
	}
	
	@Override
	public void show() {
		// The window settings are applied before super.show(), so this opening starts with the
		// keyboard hidden and uses the slide animation.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		super.show();
        //统计页面  
        MobclickAgent.onEvent(mContext, "inPwdPage");
        MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_password_close:
			dismiss();
			break;
		case R.id.profile_pwd_save:
			
			//原密码、新密码及确认密码
            String srcP = srcPwd.getText().toString();
            String newP = newPwd.getText().toString();
            String againP = againPwd.getText().toString();
            
            // The checks run in order and stop at the first failure: empty old password, empty new
            // password, then mismatch. Nothing is trimmed, so "  " counts as entered, and an empty
            // confirmation fails only at the mismatch check.
            if(srcP.isEmpty()){
                 MainActivity.toastShow("请输入原密码！");
                 return;
            }
            if(newP.isEmpty()){
                 MainActivity.toastShow("请输入新密码！");
                 return;
            }
            if(!newP.equals(againP)){
                 MainActivity.toastShow("新密码与再次输入的密码不一致！");
                 return;
            }
            
            //修改密码
            Map<String, String> params2 = new HashMap<String, String>();
            params2.put("uid", myShared.getValue("uid", ""));
            params2.put("oldPwd", srcP);
            params2.put("newPwd", newP);
            // The callback captures newP, so the stored password is the one that was sent, even if
            // the field is edited while the request runs.
            AsyncString asyc = new AsyncString("POST", params2, new NetIntf() {
            	
            	@Override
            	public void handle(String content) {
            		try {
            			JSONObject result = new JSONObject(content);
            			String flag = result.getString("flag");
            			if("true".equals(flag)){
            				MainActivity.toastShow("修改成功！");        
            				// The local copy is overwritten only after the server confirms. On
            				// failure the dialog stays open, so the user can retry.
            				myShared.setValue("password", newP);
            				CommonUtil.hiddenInput(mContext, false);
            				MobclickAgent.onEvent(mContext, "editPassword");
            				dismiss();
            			}else{
            				MainActivity.toastShow("修改失败："+result.getString("error"));
            			}
            		} catch (Exception e) {
            			// Any failure while reading the reply, including a missing "error" field,
            			// is reported as a JSON error.
            			Log.e(TAG, e.getMessage());
            			MainActivity.toastShow(mContext.getString(R.string.error_json));
            		} 
            	}
            });
            asyc.execute(mContext.getString(R.string.url_passwordUpdate));

			break;
	
		default:
			break;
		}
	}
	
	@Override
	public void dismiss() {
		//隐藏软键盘
		InputManager inputManager = InputManager.getInstances(mContext);
		// Each field is hidden separately because focus may be in any of the three.
		inputManager.hideSoftInput(srcPwd);
		inputManager.hideSoftInput(newPwd);
		inputManager.hideSoftInput(againPwd);
		
		super.dismiss();
		MobclickAgent.onPageEnd(TAG);
	}
	

}
