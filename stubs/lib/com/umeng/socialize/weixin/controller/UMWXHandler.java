// Stand-in for the Umeng social SDK (com.umeng.socialize): UMWXHandler, the WeChat sign-in platform.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	public UMWXHandler(Context context, String appId, String appSecret) {
		// appId and appSecret are ignored here; the SDK uses them to reach WeChat.
		super(SHARE_MEDIA.WEIXIN);
	}
}
