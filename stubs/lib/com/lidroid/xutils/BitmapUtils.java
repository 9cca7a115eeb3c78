// Stand-in for xUtils 2 (com.lidroid.xutils): BitmapUtils, of which the app only constructs one (BitmapHelp).
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {
	private final Context context;

	public BitmapUtils(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context may not be null");
		}
		// Only the application context is kept here; xUtils also sets up its bitmap cache and
		// display configuration in this constructor.
		this.context = context.getApplicationContext();
	}
}
