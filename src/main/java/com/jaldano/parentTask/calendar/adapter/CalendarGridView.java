/*
 * Builds a seven-column grid with one-pixel spacing and the calendar background colour, set to
 * full width.
 */
package com.jaldano.parentTask.calendar.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.jaldano.parentTask.R;

public class CalendarGridView extends GridView
{

	private Context context;

	public CalendarGridView(Context context)
	{
		super(context);
		this.context = context;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setNumColumns(7);
		setGravity(Gravity.CENTER_VERTICAL);
		setVerticalSpacing(1);
		setHorizontalSpacing(1);
		// 设置网格背景颜色
		setBackgroundColor(getResources().getColor(R.color.calendar_background));
		// 获取屏幕宽度
		Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
		int width = display.getWidth() / 7;
		// 设置左内边距
		int paddingWidth = (display.getWidth() - width * 7) / 2;
		setPadding(paddingWidth, 0, 0, 0);
	}
}
