/*
 * LinearLayout that, after each layout pass, gives its new bottom coordinate to one optional
 * callback, so a screen can react when its height changes.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResizeLinearLayout extends LinearLayout
{
	private ResizeLinearCallback resizeListener;
	/*
	 * 构造函数
	 */
	public ResizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if(this.resizeListener!=null){
			// Runs on every layout, even when changed is false, so the listener may receive the
			// same bottom value many times.
			this.resizeListener.onResize(b);
		}
	}
	
	/*
	 * 设置监听
	 */
	public void setOnResizeLinearListener(ResizeLinearCallback listener){
		// Replaces any earlier listener; passing null stops the callbacks.
		this.resizeListener=listener;
	}
}
