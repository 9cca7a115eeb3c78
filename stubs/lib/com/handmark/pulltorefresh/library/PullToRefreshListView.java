// Stand-in for Android-PullToRefresh 2.1 (com.handmark.pulltorefresh.library): PullToRefreshListView, a ListView whose first and last rows are the pull indicators.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// A plain ListView here; the library makes its own ListView subclass, which on newer
		// platforms also lets an overscroll start a pull.
		ListView list = new ListView(context, attrs);
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	protected void addLoadingLayouts(View header, View footer) {
		// As in the library, the indicators are list rows (so item positions count the header row);
		// each sits in a frame that collapses to nothing while the indicator is hidden.
		ListView list = getRefreshableView();
		FrameLayout headerFrame = new FrameLayout(getContext());
		headerFrame.addView(header, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		list.addHeaderView(headerFrame, null, false);
		FrameLayout footerFrame = new FrameLayout(getContext());
		footerFrame.addView(footer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		list.addFooterView(footerFrame, null, false);
	}
}
