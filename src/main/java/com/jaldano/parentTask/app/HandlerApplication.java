/*
 * Application-wide holder for a single Handler that other code sets and reads; it stays null until
 * setMainHandler is called.
 */
package com.jaldano.parentTask.app;

import android.app.Application;
import android.os.Handler;

/**
 * 
 * 声明一个全局的Handler对象，用于外界调用该Handler实例
 * 
 */
public class HandlerApplication extends Application
{

	private Handler mainHandler = null;

	public final Handler getMainHandler()
	{
		return mainHandler;
	}

	public final void setMainHandler(Handler handler)
	{
		mainHandler = handler;
	}
}
