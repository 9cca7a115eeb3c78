/*
 * Shows a non-cancelable spinner as a DialogFragment while a request runs. The message is kept in
 * a field and saved across recreation.
 */
package com.jaldano.parentTask.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * 网络请求时显示的加载对话框
 */
public class LoadingDialog extends DialogFragment {
	private static final String KEY_MSG = "msg";

	private String msg;

	public void setMsg(String msg) {
		this.msg = msg;
		Dialog dialog = getDialog();
		// getDialog is null until the fragment is shown, so a message set earlier is only stored
		// and applied in onCreateDialog.
		if (dialog instanceof ProgressDialog) {
			((ProgressDialog) dialog).setMessage(msg);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the saved message is used, unless setMsg already gave one.
		if (savedInstanceState != null && msg == null) {
			msg = savedInstanceState.getString(KEY_MSG);
		}
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_MSG, msg);
	}

	/**
	 * 请求结束时关闭；对话框已被关闭或从未显示时不做处理，页面已保存状态后也能关闭
	 */
	@Override
	public void dismiss() {
		if (getFragmentManager() != null) {
			dismissAllowingStateLoss();
		}
	}
}
