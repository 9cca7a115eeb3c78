/*
 * On start, saves itself as the static instance, restores the CommonUtil login and setting flags
 * from MySharedPreferences, and sets up the Universal-Image-Loader singleton. The Volley
 * RequestQueue and the Volley ImageLoader are created on first use and then shared; the
 * ImageLoader runs on the same queue and uses an in-memory LruBitmapCache sized in kilobytes.
 */
package com.jaldano.parentTask.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.util.CommonUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 全局Application：Volley请求队列、Volley图片加载器和Universal-Image-Loader的初始化
 */
public class MyApplication extends Application {
	public static final String TAG = "MyApplication";

	private static MyApplication mInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so getInstance works for code run during startup; it returns
		// null only before onCreate.
		mInstance = this;
		initStatus();
		initUniversalImageLoader();
	}

	public static synchronized MyApplication getInstance() {
		return mInstance;
	}

	/**
	 * 启动时按本地保存的登录信息和设置恢复全局状态标记（登录成功时LoginActivity也会重新设置）
	 */
	private void initStatus() {
		MySharedPreferences myShared = MySharedPreferences.getInstance(this);
		// Logged in here means a non-empty stored uid.
		CommonUtil.LOGIN_STATUS = !TextUtils.isEmpty(myShared.getValue("uid", ""));
		// Each switch is on by default when never saved; the switch listeners write these same
		// keys.
		CommonUtil.MSGSTATUS = myShared.getValue("setting_msg", true);
		CommonUtil.TASKSTATUS = myShared.getValue("setting_task", true);
		CommonUtil.AUTOUPSTATUS = myShared.getValue("setting_auto_update", true);
	}

	private void initUniversalImageLoader() {
		// Lower thread priority, one cached size per image in memory, MD5 file names on disk, and
		// newest-first task order.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
	}

	private synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Built on the application context, so the queue doesn't depend on any activity.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so every request has a tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		addToRequestQueue(req, TAG);
	}

	public synchronized ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new LruBitmapCache());
		}
		return mImageLoader;
	}

	/**
	 * 图片内存缓存，占用可用内存的1/8（按KB计）
	 */
	private static class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		LruBitmapCache() {
			// Both the budget and sizeOf are in kilobytes. A 64 MB heap gives 65536 / 8 = 8192 KB,
			// and a 1000x1000 bitmap with 4000 row bytes counts as 4000 * 1000 / 1024 = 3906 KB.
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight() / 1024;
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
