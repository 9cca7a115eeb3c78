/*
 * ViewPager that also reports taps. dispatchTouchEvent watches each gesture before the pager sees
 * it. After the pager has handled the up, it calls onSingleTouch on the listener set through
 * setOnPageChangeListener.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 头部图片轮播：翻页事件之外，轻点（按下抬起之间没有滑动）时回调onSingleTouch
 */
public class HeaderViewPager extends ViewPager {
	private OnHeaderPageChangeListener headerListener;
	private int touchSlop;
	private float downX, downY;
	private boolean tap;

	public interface OnHeaderPageChangeListener extends ViewPager.OnPageChangeListener {
		void onSingleTouch();
	}

	public HeaderViewPager(Context context) {
		this(context, null);
	}

	public HeaderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Replaces only the listener set through this method; listeners added through
	 * addOnPageChangeListener stay. Passing null just removes it.
	 */
	public void setOnPageChangeListener(OnHeaderPageChangeListener listener) {
		if (headerListener != null) {
			removeOnPageChangeListener(headerListener);
		}
		headerListener = listener;
		if (listener != null) {
			addOnPageChangeListener(listener);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean singleTouch = false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			tap = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving more than touchSlop on either axis turns the gesture into a swipe.
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				tap = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			singleTouch = tap;
			tap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
		// A second finger or a cancel also rules out a tap.
		case MotionEvent.ACTION_POINTER_DOWN:
			tap = false;
			break;
		}
		// The pager handles the event first, so the callback sees the page state after the up.
		boolean handled = super.dispatchTouchEvent(ev);
		if (singleTouch && headerListener != null) {
			headerListener.onSingleTouch();
		}
		return handled;
	}
}
