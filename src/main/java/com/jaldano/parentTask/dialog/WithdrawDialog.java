/*
 * Shows a styled withdrawal dialog whose only bound control is a close button. In onCreate the
 * layout is inflated and the annotated view and click handler are bound. Each dismissal reports
 * the end of the "WithdrawDialog" page to MobclickAgent.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

/**
 * 提现
 *
 */
@SuppressLint("NewApi")
public class WithdrawDialog extends Dialog implements View.OnClickListener {
	@ViewInject(R.id.home_cname_textView)
	private Button closeBtn;

	private MySharedPreferences myShared = null; // 本地存储
	private Context mContext;
	private static final String TAG = "WithdrawDialog";

	public WithdrawDialog(Context context) {
		super(context, R.style.detail_comment_input_hint);
		// Throws ClassCastException unless the context is an Activity.
		setOwnerActivity((Activity) context);
		this.mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}
	
	/*
	 * 关闭弹出框
	 */
	@OnClick(R.id.home_cname_textView)
	public void closeClick(View view) {
		this.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_ask_main);
		// Binds closeBtn and routes its clicks to closeClick, so it has to come after
		// setContentView.
		MyViewUtils.inject(this);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Sent after the dialog closes, including when closed through closeClick.
		MobclickAgent.onPageEnd("WithdrawDialog");
	}
}
