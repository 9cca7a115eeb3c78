// Stand-in for the Umeng social SDK (com.umeng.socialize): UMSsoHandler, a sign-in platform, usable once added to the SDK by addToSocialSDK().
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public abstract class UMSsoHandler {
	private static final Map<SHARE_MEDIA, UMSsoHandler> sAdded = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);
	private final SHARE_MEDIA mPlatform;

	protected UMSsoHandler(SHARE_MEDIA platform) {
		mPlatform = platform;
	}

	public void addToSocialSDK() {
		synchronized (sAdded) {
			sAdded.put(mPlatform, this);
		}
	}

	/** The handler added for the platform, or null when none was added. */
	public static UMSsoHandler getAddedHandler(SHARE_MEDIA platform) {
		synchronized (sAdded) {
			return sAdded.get(platform);
		}
	}
}
