/*
 * Keeps one private preferences file behind a single shared instance, so every reader and writer
 * of a key uses the same store. getInstance ties that instance to the application context. Each
 * setter, remove and clear commits before returning, so the value is already stored when the call
 * ends.
 */
package com.jaldano.parentTask.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值存储（SharedPreferences单例）
 */
public class MySharedPreferences {
	private static final String PREFS_NAME = "parentTask";

	private static MySharedPreferences mInstance;

	private final Context appContext;
	private final SharedPreferences prefs;

	private MySharedPreferences(Context appContext) {
		this.appContext = appContext;
		this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized MySharedPreferences getInstance(Context context) {
		// Falls back to the given context only when it has no application context. Comparing by
		// reference rebuilds the instance only when a different application context arrives.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (mInstance == null || mInstance.appContext != app) {
			mInstance = new MySharedPreferences(app);
		}
		return mInstance;
	}

	public String getValue(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * A key stored with another type makes SharedPreferences throw ClassCastException here instead
	 * of returning defValue.
	 */
	public boolean getValue(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getValue(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void setValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}
}
