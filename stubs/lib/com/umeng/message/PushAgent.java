// Stand-in for Umeng push (com.umeng.message): PushAgent, keeping the enabled switch locally; no push service is contacted.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static final String TAG = "PushAgent";
	private static final String KEY_ENABLED = "enabled";
	private static PushAgent sInstance;
	private final Context mContext;

	private PushAgent(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent(context);
		}
		return sInstance;
	}

	public void onAppStart() {
		Log.d(TAG, "app start, device token " + UmengRegistrar.getRegistrationId(mContext));
	}

	public void enable() {
		mContext.getSharedPreferences(UmengRegistrar.PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_ENABLED, true).commit();
		Log.d(TAG, "push enabled");
	}
}
