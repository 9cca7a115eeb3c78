/*
 * ImageView that draws a progress ring and a percentage over itself while showProgress is set.
 * startProgress sizes the ring from the static roundScale, so setDefaultRoundSize or
 * setHalfRoundSize must run before it. That choice applies to every instance started afterwards.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 加载图片时在中间画一个圆环进度和百分比；圆环大小在开始加载前用静态方法选定（整图默认大小，缩略图一半）
 */
public class ProgressImageView extends ImageView {
	private static final float DEFAULT_RADIUS_DP = 24;
	private static float roundScale = 1f;
	private float radius;
	private int progress;
	private boolean showProgress;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public ProgressImageView(Context context) {
		this(context, null);
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static void setDefaultRoundSize() {
		roundScale = 1f;
	}

	public static void setHalfRoundSize() {
		roundScale = 0.5f;
	}

	public void startProgress() {
		float density = getResources().getDisplayMetrics().density;
		// With density 2: a 24 * 2 = 48 px radius, 8 px stroke and 28.8 px text. Half size gives
		// 24, 4 and 14.4.
		radius = DEFAULT_RADIUS_DP * density * roundScale;
		ringPaint.setStrokeWidth(radius / 6);
		textPaint.setTextSize(radius * 0.6f);
		progress = 0;
		showProgress = true;
		invalidate();
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, so 150 shows 100%.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public void closeProgress() {
		showProgress = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!showProgress) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		ringPaint.setColor(0x66000000);
		canvas.drawOval(oval, ringPaint);
		ringPaint.setColor(Color.WHITE);
		// The arc starts at the top and sweeps clockwise; a progress of 25 gives 90 degrees.
		canvas.drawArc(oval, -90, progress * 360 / 100f, false, ringPaint);
		// Subtracting half of descent plus ascent centres the text vertically on cy.
		canvas.drawText(progress + "%", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
