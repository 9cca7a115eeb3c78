/*
 * Dialog base that keeps the soft keyboard hidden on open and applies the left-side window
 * animation.
 */
package com.jaldano.parentTask.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.jaldano.parentTask.R;

/**
 * 全屏对话框基类：打开时不弹出软键盘，使用左侧滑入的窗口动画
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window settings go after super.onCreate, once the window exists for this dialog.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
	}
}
