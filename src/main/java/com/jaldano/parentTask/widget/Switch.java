/*
 * Self-drawn on/off toggle built on CompoundButton, which keeps the checked state and flips it on
 * click. This class only measures itself at 50x30 dp plus padding and paints a rounded track with
 * a white thumb.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关：一条轨道和一个滑块，选中时轨道变色、滑块移到右边，点击切换
 */
public class Switch extends CompoundButton {
	private static final int COLOR_ON = Color.parseColor("#4CD964");
	private static final int COLOR_OFF = Color.parseColor("#CCCCCC");
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();
	private float density;

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws so the thumb position and the track colour follow the new state.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float h = bottom - top;
		// Skips drawing when the content area is narrower than it is tall, or has no height.
		if (right - left < h || h <= 0) {
			return;
		}
		boolean on = isChecked();
		track.set(left, top, right, bottom);
		paint.setStyle(Paint.Style.FILL);
		// A disabled switch shows LTGRAY whatever its state.
		paint.setColor(isEnabled() ? (on ? COLOR_ON : COLOR_OFF) : Color.LTGRAY);
		canvas.drawRoundRect(track, h / 2, h / 2, paint);
		float gap = 2 * density;
		float radius = h / 2 - gap;
		// With density 2 and h of 60: the gap is 4, the thumb radius 26, and the centre sits 30 px
		// in from the end that matches the state.
		float cx = on ? right - h / 2 : left + h / 2;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, top + h / 2, radius, paint);
	}
}
