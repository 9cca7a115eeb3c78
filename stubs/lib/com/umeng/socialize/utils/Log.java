// Stand-in for the Umeng social SDK (com.umeng.socialize): its Log, writing to android.util.Log.
package com.umeng.socialize.utils;

public class Log {
	private Log() {
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
