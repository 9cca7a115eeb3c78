/*
 * Same one-method contract as ResizeLinearCallback, for the relative layout.
 */
package com.jaldano.parentTask.widget;

/**
 * ResizeRelativeLayout每次布局时回调，bottom为布局下边缘（软键盘弹出时变小）
 */
public interface ResizeRelativeCallback
{
	void onResize(int bottom);
}
