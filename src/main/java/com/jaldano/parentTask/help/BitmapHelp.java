/*
 * Hands out one lazily created BitmapUtils shared by every caller; only the first call's context
 * builds it, and later contexts are ignored.
 */
package com.jaldano.parentTask.help;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {
	
	private static BitmapUtils bitmapUtils;
	
	private BitmapHelp(){
		
	}
	
	public static BitmapUtils getBitmapUtils(Context appContext){
		if(bitmapUtils == null){
			bitmapUtils = new BitmapUtils(appContext);
		}
		return bitmapUtils;
	}
}
