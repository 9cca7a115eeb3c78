/*
 * Shows a styled money dialog with four controls: close, recharge, withdraw and consumption
 * details. Recharge starts MainsActivity, and withdraw and details each open a child dialog on top
 * of this one. The buttons are bound to their views and click handlers in onCreate, which then
 * builds the child dialogs, so the withdraw and details handlers depend on onCreate having run
 * first. Every dismissal reports the end of the "MoneyDialog" page to MobclickAgent.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.MainsActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

/**
 * 金额弹出窗
 */
@SuppressLint("NewApi")
public class MoneyDialog extends Dialog {
	@ViewInject(R.id.dialog_notepad_edit_textView1)
	private Button closeBtn; // 关闭弹出框
	@ViewInject(R.id.dialog_notepad_edit_submit)
	private Button rechargeBtn; // 充值
	@ViewInject(R.id.edit_password_dialog)
	private Button withdrawBtn; // 提现
	@ViewInject(R.id.dialog_notepad_edit_content)
	private TextView consume; // 消费明细

	private MySharedPreferences myShared = null; // 本地存储
	private Context context;
	private Context mContext;
	private static final String TAG = "MoneyDialog";
	private MainsActivity mainsActivity; // 充值 
	private WithdrawDialog withdrawDialog; // 提现
	private ConsumeDialog consumeDialog; // 消费明细

	public MoneyDialog(Context context) {
		super(context, R.style.detail_comment_input_hint);
		// The cast requires the passed context to be an Activity; any other Context throws
		// ClassCastException here.
		setOwnerActivity((Activity) context);
		this.mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}
	
	/*
	 * 关闭弹出框
	 */
	@OnClick(R.id.dialog_notepad_edit_textView1)
	public void closeClick(View v) {
		this.dismiss();
	}
	
	/*
	 * 充值
	 */
	@OnClick(R.id.dialog_notepad_edit_submit)
	public void rechargeClick(View v){
		Intent intent = new Intent();
		intent.setClass(mContext, MainsActivity.class);
		System.out.println("context:"+mContext);
		// Launches MainsActivity from the stored Activity context without dismissing this dialog.
		mContext.startActivity(intent);	
	}
	
	/*
	 * 提现
	 */
	@OnClick(R.id.edit_password_dialog)
	public void withdrawClick(View view) {
		// withdrawDialog is only assigned in init(), so this handler works only after onCreate has
		// run.
		withdrawDialog.show();
	}
	
	/*
	 * 消费明细
	 */
	@OnClick(R.id.dialog_notepad_edit_content)
	public void consumeClick(View view){
		consumeDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_notepad_edit);
		// Injection must follow setContentView so the @ViewInject ids resolve against the inflated
		// layout and the @OnClick methods get wired.
		MyViewUtils.inject(this);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		mainsActivity = new MainsActivity(); // 充值
		// The child dialogs receive the same Activity context because their constructors also cast
		// it to Activity.
		withdrawDialog = new WithdrawDialog(mContext); // 提现
		consumeDialog = new ConsumeDialog(mContext);   // 消费明细	
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Runs on every dismissal, whether from the close button or any other dismiss() call.
		MobclickAgent.onPageEnd("MoneyDialog");
	}
}
