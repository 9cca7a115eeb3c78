/*
 * TextView used as a tab. Its selection state drives both the text colour and an indicator line
 * drawn along the bottom after the text.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 选项卡按钮：选中时文字变色，底部画一条指示线
 */
public class TabButton extends TextView {
	private static final int COLOR_SELECTED = Color.parseColor("#FF7F50");
	private static final int COLOR_NORMAL = Color.parseColor("#666666");
	private Paint linePaint = new Paint();
	private float lineHeight;

	public TabButton(Context context) {
		this(context, null);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The line is 3 dp tall, converted to pixels.
		lineHeight = 3 * getResources().getDisplayMetrics().density;
		linePaint.setColor(COLOR_SELECTED);
		setGravity(Gravity.CENTER);
		setClickable(true);
		setTextColor(COLOR_NORMAL);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// The colour is set here rather than through a state list, so a setTextColor from
		// elsewhere is overwritten on the next selection change.
		setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isSelected()) {
			canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), linePaint);
		}
	}
}
