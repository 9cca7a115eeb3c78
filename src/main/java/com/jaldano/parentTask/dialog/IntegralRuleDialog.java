/*
 * Shows the points-rule dialog and reports it to Umeng analytics as a page. Timing starts in show
 * and ends in dismiss, and the close button leads to dismiss.
 */
package com.jaldano.parentTask.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jaldano.parentTask.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 积分规则
 */
public class IntegralRuleDialog extends Dialog {
	private static final String TAG = "IntegralRuleDialog";

	public IntegralRuleDialog(Context context) {
		super(context, R.style.WinNoTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_integral_rule);
		findViewById(R.id.integral_rule_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void show() {
		super.show();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Pairs with onPageStart in show under the same TAG, so the page time runs from show to
		// dismiss.
		MobclickAgent.onPageEnd(TAG);
	}
}
