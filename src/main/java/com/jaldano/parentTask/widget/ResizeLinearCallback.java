/*
 * Listener contract with one method; implementers react to each new bottom value.
 */
package com.jaldano.parentTask.widget;

/**
 * ResizeLinearLayout每次布局时回调，bottom为布局下边缘（软键盘弹出时变小）
 */
public interface ResizeLinearCallback
{
	void onResize(int bottom);
}
