// Stand-in for AChartEngine (org.achartengine): GraphicalView, a View drawing the dataset's series as lines with the renderer's colours, points, fills, axes, grid and labels.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final SimpleDateFormat mDateFormat;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private double mMinX, mMaxX, mMinY, mMaxY;
	private final RectF mPlot = new RectF();

	/** dateFormat is null for a plain line chart, whose X labels are numbers. */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String dateFormat) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mDateFormat = dateFormat == null ? null : new SimpleDateFormat(dateFormat, Locale.getDefault());
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int[] margins = mRenderer.getMargins();
		float left = margins[1], top = margins[0], right = width - margins[3], bottom = height - margins[2];

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, bottom, width, height, mPaint);
		canvas.drawRect(0, top, left, bottom, mPaint);
		canvas.drawRect(right, top, width, bottom, mPaint);
		if (mRenderer.isApplyBackgroundColor()) {
			mPaint.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, mPaint);
		}

		// The range always comes from the data here, while AChartEngine uses the renderer's axis
		// minimum and maximum when they are set.
		if (!computeRange()) {
			return;
		}
		// Points are kept inside the plot by their own size so none is cut at an edge.
		float inset = mRenderer.getPointSize() + mDensity;
		mPlot.set(left + inset, top + inset, right - inset, bottom - inset);

		drawGridAndLabels(canvas, left, top, right, bottom);

		mPaint.setColor(mRenderer.getAxesColor());
		mPaint.setStrokeWidth(mDensity);
		canvas.drawLine(left, bottom, right, bottom, mPaint);
		float axisX = mRenderer.getYAxisAlign(0) == Paint.Align.RIGHT ? right : left;
		canvas.drawLine(axisX, top, axisX, bottom, mPaint);

		// No chart title, axis titles or legend are drawn here, unlike AChartEngine.
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			drawSeries(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i));
		}
	}

	private boolean computeRange() {
		boolean any = false;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				double x = series.getX(k), y = series.getY(k);
				if (!any) {
					mMinX = mMaxX = x;
					mMinY = mMaxY = y;
					any = true;
				}
				mMinX = Math.min(mMinX, x);
				mMaxX = Math.max(mMaxX, x);
				mMinY = Math.min(mMinY, y);
				mMaxY = Math.max(mMaxY, y);
			}
		}
		// A single value on an axis is centred on that axis.
		if (mMinX == mMaxX) {
			mMinX -= 1;
			mMaxX += 1;
		}
		if (mMinY == mMaxY) {
			mMinY -= 1;
			mMaxY += 1;
		}
		return any;
	}

	private float toScreenX(double x) {
		return (float) (mPlot.left + (x - mMinX) / (mMaxX - mMinX) * mPlot.width());
	}

	private float toScreenY(double y) {
		return (float) (mPlot.bottom - (y - mMinY) / (mMaxY - mMinY) * mPlot.height());
	}

	private void drawGridAndLabels(Canvas canvas, float left, float top, float right, float bottom) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(mRenderer.getLabelsTextSize());
		mPaint.setStrokeWidth(mDensity);
		int xLabels = mRenderer.getXLabels();
		for (int k = 0; k < xLabels; k++) {
			double value = mMinX + k * (mMaxX - mMinX) / Math.max(xLabels - 1, 1);
			float sx = toScreenX(value);
			if (mRenderer.isShowGridX()) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(sx, top, sx, bottom, mPaint);
			}
			mPaint.setColor(mRenderer.getXLabelsColor());
			mPaint.setTextAlign(mRenderer.getXLabelsAlign());
			String text = mDateFormat != null ? mDateFormat.format(new Date((long) value)) : number(value);
			canvas.drawText(text, sx, bottom + mRenderer.getLabelsTextSize(), mPaint);
		}
		int yLabels = mRenderer.getYLabels();
		for (int k = 0; k < yLabels; k++) {
			double value = mMinY + k * (mMaxY - mMinY) / Math.max(yLabels - 1, 1);
			float sy = toScreenY(value);
			if (mRenderer.isShowGridY()) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(left, sy, right, sy, mPaint);
			}
			mPaint.setColor(mRenderer.getYLabelsColor(0));
			mPaint.setTextAlign(mRenderer.getYLabelsAlign(0));
			canvas.drawText(number(value), left - 2 * mDensity, sy, mPaint);
		}
	}

	private static String number(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 10) / 10.0);
	}

	private void drawSeries(Canvas canvas, XYSeries series, SimpleSeriesRenderer seriesRenderer) {
		int n = series.getItemCount();
		if (n == 0) {
			return;
		}
		Path line = new Path();
		for (int k = 0; k < n; k++) {
			float sx = toScreenX(series.getX(k)), sy = toScreenY(series.getY(k));
			if (k == 0) {
				line.moveTo(sx, sy);
			} else {
				line.lineTo(sx, sy);
			}
		}
		XYSeriesRenderer xy = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
		if (xy != null && xy.isFillBelowLine() && n > 1) {
			Path fill = new Path(line);
			fill.lineTo(toScreenX(series.getX(n - 1)), mPlot.bottom);
			fill.lineTo(toScreenX(series.getX(0)), mPlot.bottom);
			fill.close();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(xy.getFillBelowLineColor());
			canvas.drawPath(fill, mPaint);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * mDensity);
		mPaint.setColor(seriesRenderer.getColor());
		canvas.drawPath(line, mPaint);

		PointStyle style = xy != null ? xy.getPointStyle() : PointStyle.POINT;
		mPaint.setStyle(xy != null && xy.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
		for (int k = 0; k < n; k++) {
			float sx = toScreenX(series.getX(k)), sy = toScreenY(series.getY(k));
			if (style == PointStyle.CIRCLE) {
				canvas.drawCircle(sx, sy, mRenderer.getPointSize(), mPaint);
			} else {
				canvas.drawPoint(sx, sy, mPaint);
			}
		}
	}
}
