// Stand-in for the Umeng social SDK (com.umeng.socialize): UMSocialService, signing in on this device. Each platform's openid and access_token are made once per install and kept in SharedPreferences; callbacks run on the main thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {
	private static final String PREFS = "umeng_socialize";
	private static final int STATUS_OK = 200;
	private static final int STATUS_NOT_AUTHORISED = -101;
	private static final String EXPIRES_IN = "7776000";

	UMSocialService() {
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final UMAuthListener listener) {
		final SharedPreferences prefs = prefs(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				if (UMSsoHandler.getAddedHandler(platform) == null) {
					listener.onError(new SocializeException(platform + " was not added to the social SDK"), platform);
					return;
				}
				Bundle value = new Bundle();
				value.putString("openid", account(prefs, platform, "openid", true));
				value.putString("access_token", account(prefs, platform, "access_token", true));
				// expires_in is this fixed value here; in the SDK it comes from the platform.
				value.putString("expires_in", EXPIRES_IN);
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final UMDataListener listener) {
		final SharedPreferences prefs = prefs(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				// Platform data is given only after doOauthVerify has authorised the platform.
				if (account(prefs, platform, "access_token", false) == null) {
					listener.onComplete(STATUS_NOT_AUTHORISED, null);
					return;
				}
				// Only openid and access_token are given; Umeng's platform info also carries
				// profile fields such as screen_name and profile_image_url.
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("openid", account(prefs, platform, "openid", true));
				info.put("access_token", account(prefs, platform, "access_token", true));
				listener.onComplete(STATUS_OK, info);
			}
		});
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static synchronized String account(SharedPreferences prefs, SHARE_MEDIA platform, String name, boolean create) {
		String key = platform.name() + "_" + name;
		String value = prefs.getString(key, null);
		if (value == null && create) {
			value = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
			prefs.edit().putString(key, value).commit();
		}
		return value;
	}
}
