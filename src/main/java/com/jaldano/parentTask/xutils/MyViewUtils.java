/*
 * Thin wrappers over the xUtils ViewUtils.inject. The Dialog overload uses the dialog's decor view
 * as the root for lookups.
 */
package com.jaldano.parentTask.xutils;

import android.app.Dialog;
import android.view.View;

import com.lidroid.xutils.ViewUtils;

/**
 * xUtils的ViewUtils没有inject(Dialog)：对话框按它自己的窗口视图注入@ViewInject字段和事件注解
 */
public class MyViewUtils {

	/**
	 * 在setContentView之后调用
	 */
	public static void inject(Dialog dialog) {
		ViewUtils.inject(dialog, dialog.getWindow().getDecorView());
	}

	public static void inject(Object handler, View view) {
		ViewUtils.inject(handler, view);
	}
}
