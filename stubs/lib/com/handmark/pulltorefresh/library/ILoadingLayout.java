// Stand-in for Android-PullToRefresh 2.1 (com.handmark.pulltorefresh.library): ILoadingLayout, the texts of the pull indicator.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
