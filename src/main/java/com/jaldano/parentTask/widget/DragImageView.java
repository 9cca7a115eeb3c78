/*
 * ImageView whose drawable is moved and pinch-zoomed through a single image matrix. fitCenter
 * resets that matrix whenever the drawable or the view size changes, and records baseScale. Touch
 * handling copies the matrix into savedMatrix when a gesture starts and rebuilds from that copy on
 * every move, so errors don't build up. Zoom stays between half and five times baseScale.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可拖动、双指缩放的图片；加载时同样显示进度圆环
 */
public class DragImageView extends ProgressImageView {
	private static final float MIN_SCALE = 0.5f, MAX_SCALE = 5f;
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	/**
	 * The scale of the fitted image; the zoom limits are measured from it.
	 */
	private float baseScale = 1f;
	private int mode = NONE;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	private void fitCenter() {
		Drawable d = getDrawable();
		// Skipped until the view is laid out and the drawable has a real size. onSizeChanged calls
		// it again later.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		baseScale = currentScale();
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			// Keeps the parent from intercepting moves while the image is dragged. The request is
			// released on up or cancel.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers less than 10 px apart are ignored, because a tiny oldDist would turn small
			// moves into huge scale ratios.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					// currentScale here reads the scale just restored from savedMatrix. Example:
					// baseScale 0.5, saved scale 0.5 and a ratio of 20 give a target of 10, which
					// is above 2.5, so scale becomes 2.5 / 0.5 = 5.
					float target = currentScale() * scale;
					if (target < baseScale * MIN_SCALE) {
						scale = baseScale * MIN_SCALE / currentScale();
					} else if (target > baseScale * MAX_SCALE) {
						scale = baseScale * MAX_SCALE / currentScale();
					}
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture. The remaining finger moves nothing until a new
			// down.
			mode = NONE;
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
