/*
 * Shows an account-safety dialog whose close button dismisses it and whose password row opens a
 * PwdDialog. show hides the soft keyboard, applies the left slide animation, then logs an
 * analytics event and a page start. dismiss logs the matching page end under the same tag, so each
 * visible period is bracketed by onPageStart and onPageEnd.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.control.InputDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 账户安全
 * 
 */
@SuppressLint("NewApi")
public class AccountSafeDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = "AccountSafeDialog";
	private Button imgBtn_dialog;
	private LinearLayout password;
	private InputDialog inputDialog;
	private PwdDialog pwdDialog;
	private Context mContext;
	private Activity mActivity;
	private MySharedPreferences myShared = null;
	private Button save;

	public AccountSafeDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		setOwnerActivity((Activity) context);
		this.mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_accountsafe);

		imgBtn_dialog = (Button) findViewById(R.id.dialog_password_close);
		imgBtn_dialog.setOnClickListener(this);

		init();

	}

	private void init() {
		// The PwdDialog is built before the password row gets its listener, so a click always
		// finds it, and the same instance is reused on every click.
		pwdDialog = new PwdDialog(mContext);
		password = (LinearLayout) findViewById(R.id.dialog_password);
		password.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_password_close:
			AccountSafeDialog.this.dismiss();
			break;
		case R.id.dialog_password:
			pwdDialog.show();

			break;

		default:
			break;
		}
	}

	public void show() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		super.show();
		MobclickAgent.onEvent(mContext, "inPwdPage");
        MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd(TAG);
	}

}
