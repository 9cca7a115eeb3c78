// Stand-in for Umeng analytics (com.umeng.analytics): MobclickAgent, logging events, page times and session times locally instead of reporting them.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final Map<String, Long> sPageStarts = new HashMap<String, Long>();
	private static final Map<String, Long> sSessionStarts = new HashMap<String, Long>();

	private MobclickAgent() {
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId + " in " + context.getClass().getSimpleName());
	}

	public static synchronized void onPageStart(String pageName) {
		sPageStarts.put(pageName, SystemClock.elapsedRealtime());
	}

	public static synchronized void onPageEnd(String pageName) {
		Long start = sPageStarts.remove(pageName);
		if (start != null) {
			Log.d(TAG, "page " + pageName + " shown " + (SystemClock.elapsedRealtime() - start) + " ms");
		}
	}

	public static synchronized void onResume(Context context) {
		sSessionStarts.put(context.getClass().getName(), SystemClock.elapsedRealtime());
	}

	public static synchronized void onPause(Context context) {
		Long start = sSessionStarts.remove(context.getClass().getName());
		if (start != null) {
			Log.d(TAG, "session " + context.getClass().getSimpleName() + " "
					+ (SystemClock.elapsedRealtime() - start) + " ms");
		}
	}
}
