/*
 * A TimePicker subclass that adds nothing beyond its single-context constructor.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.widget.TimePicker;

/**
 * 
 * 时间选择器
 * 
 */
public class WeekTimePicker extends TimePicker
{

	public WeekTimePicker(Context context)
	{
		super(context);
	}

}
