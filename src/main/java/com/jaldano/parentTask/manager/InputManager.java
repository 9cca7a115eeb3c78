/*
 * Hides the soft keyboard through one shared InputMethodManager instance. Like the preferences
 * wrapper, it is rebuilt only when a different application context is passed.
 */
package com.jaldano.parentTask.manager;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘管理
 */
public class InputManager {
	private static InputManager mInstance;

	private final Context appContext;
	private final InputMethodManager imm;

	private InputManager(Context appContext) {
		this.appContext = appContext;
		this.imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static synchronized InputManager getInstances(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (mInstance == null || mInstance.appContext != app) {
			mInstance = new InputManager(app);
		}
		return mInstance;
	}

	/**
	 * 收起view所在窗口的软键盘
	 */
	public void hideSoftInput(View view) {
		// The window token ties the hide request to the window holding the view; a null view or
		// missing service does nothing.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
