// Stand-in for AChartEngine (org.achartengine): PointStyle, how GraphicalView marks each point.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * Only two styles, where AChartEngine also has X, triangle, square and diamond.
	 */
	POINT, CIRCLE
}
