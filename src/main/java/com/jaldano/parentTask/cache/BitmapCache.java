/*
 * Lazily created singleton around an LruCache sized in kilobytes at 1/8 of the maximum heap.
 * getBitmap only reads disk files that already exist and never writes them; it fills memory from
 * them.
 */
package com.jaldano.parentTask.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jaldano.parentTask.util.CommonUtil;

import java.io.File;

/**
 * 图片缓存：先查内存，再查拼字图下载到SD卡YuErYouFang/icache/下的文件（文件名取url最后一段）
 */
public class BitmapCache {
	private static BitmapCache instance;
	private LruCache<String, Bitmap> memory;

	private BitmapCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memory = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/**
	 * 没有缓存时返回null
	 */
	public Bitmap getBitmap(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = memory.get(url);
		// A recycled bitmap counts as a miss and is read again from disk.
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		File file = new File(CommonUtil.getSDCardPath() + "/YuErYouFang/icache/" + url.substring(url.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			return null;
		}
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// A file that fails to decode returns null and is not cached.
		if (bitmap != null) {
			memory.put(url, bitmap);
		}
		return bitmap;
	}
}
