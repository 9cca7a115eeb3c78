// Stand-in for the Umeng social SDK (com.umeng.socialize): SHARE_MEDIA, the sign-in platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * Only two platforms, where Umeng lists many more.
	 */
	QQ, WEIXIN
}
