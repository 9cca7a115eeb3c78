// Stand-in for AChartEngine (org.achartengine): ChartFactory, making the line and time chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer, null);
	}

	/** format is the SimpleDateFormat pattern of the X (date) labels. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		// A null format gives plain number labels here; AChartEngine's time chart then picks a
		// date format itself.
		return new GraphicalView(context, dataset, renderer, format);
	}
}
