/*
 * A bare dialog with one close button. onCreate sets the dialog_consume layout and lets
 * MyViewUtils.inject bind closeBtn and the annotated closeClick handler, and dismiss reports the
 * page end to analytics.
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

@SuppressLint("NewApi")
public class ConsumeDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "ConsumeDialog";
	private MySharedPreferences myShared = null;
	@ViewInject(R.id.dialog_consume_close)
	private Button closeBtn;

	private Context mContext;

	/**
	 * The context is cast to Activity, so it must be one.
	 */
	public ConsumeDialog(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		this.mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@OnClick(R.id.dialog_consume_close)
	public void closeClick(View view) {
		this.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_consume);
		MyViewUtils.inject(this);
	}

	/**
	 * Left empty; the close button is handled by the annotated closeClick, not by this listener.
	 */
	@Override
	public void onClick(View arg0) {
	}

	@Override
	public void dismiss() {
		// The page end is recorded after the window is dismissed.
		super.dismiss();
		// 友盟监听离开该页
		MobclickAgent.onPageEnd("ConsumeDialog");
	}

}
