/*
 * Shows a no-title dialog from the dialog_waitcall layout whose only wired control is a close
 * button; onCreate inflates the layout and then injects that button and its click handler.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class WaitCallDialog extends Dialog {
	private Context mContext;
	@ViewInject(R.id.dialog_waitcall_close) private Button mWaitCallclose;
	private MySharedPreferences myShared = null;
	private static final String TAG = "WaiCallDialog";
	public WaitCallDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The cast means the context passed in must be an Activity, or construction throws
		// ClassCastException.
		setOwnerActivity((Activity) context);
		mContext = context;
		myShared = MySharedPreferences.getInstance(context);

	}
	
	@OnClick(R.id.dialog_waitcall_close)
	public void closeClick(View v) {
		CommonUtil.hiddenInput(mContext, false);
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_waitcall);
		// Injection follows setContentView because the annotated field and the click handler need
		// the inflated views.
		MyViewUtils.inject(this);
	
	}

}
