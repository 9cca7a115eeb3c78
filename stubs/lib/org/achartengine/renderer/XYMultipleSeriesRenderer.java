// Stand-in for AChartEngine (org.achartengine): XYMultipleSeriesRenderer, the axis, label, point and margin settings of an XY chart (one Y scale).
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private float mAxisTitleTextSize = 12;
	private float mPointSize = 3;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private int mXLabelsColor = Color.LTGRAY;
	private final int[] mYLabelsColor = new int[] { Color.LTGRAY };
	private Align mXLabelsAlign = Align.CENTER;
	private final Align[] mYLabelsAlign = new Align[] { Align.CENTER };
	private final Align[] mYAxisAlign = new Align[] { Align.LEFT };
	private int mMarginsColor = Color.TRANSPARENT;
	private boolean mPanXEnabled = true;
	private boolean mPanYEnabled = true;

	public void setAxisTitleTextSize(float textSize) {
		mAxisTitleTextSize = textSize;
	}

	public float getPointSize() {
		return mPointSize;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	/** The number of X labels drawn; 0 draws none. */
	public int getXLabels() {
		return mXLabels;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return mYLabelsColor[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor[scale] = color;
	}

	public Align getXLabelsAlign() {
		return mXLabelsAlign;
	}

	public void setXLabelsAlign(Align align) {
		mXLabelsAlign = align;
	}

	public Align getYLabelsAlign(int scale) {
		return mYLabelsAlign[scale];
	}

	public void setYLabelsAlign(Align align) {
		mYLabelsAlign[0] = align;
	}

	public Align getYAxisAlign(int scale) {
		return mYAxisAlign[scale];
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		mPanXEnabled = enabledX;
		mPanYEnabled = enabledY;
	}
}
