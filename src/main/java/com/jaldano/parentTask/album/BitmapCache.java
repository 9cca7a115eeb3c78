/*
 * displayBmp first checks a shared LruCache, keyed by the thumbnail path, or by the source path
 * when there is no thumbnail. On a hit, the callback runs at once on the caller's thread. On a
 * miss, a two-thread pool decodes the thumbnail file or a downsampled source, caches any non-null
 * result, and posts the callback to the main thread. The cache and pool are static, so every
 * instance shares them.
 */
package com.jaldano.parentTask.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册缩略图的异步加载和内存缓存：优先读缩略图，缩略图不存在时按尺寸采样读原图
 */
public class BitmapCache {
	private static final String TAG = "album.BitmapCache";
	private static final int THUMB_SIZE = 256;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
	/**
	 * The budget is 1/16 of the maximum heap in bytes, and sizeOf also counts bytes; a 64 MB heap
	 * gives 4 MB.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	/**
	 * 显示图片，回调的第一个附加参数为原图路径
	 */
	public void displayBmp(final ImageView imageView, final String thumbPath, final String sourcePath,
			final ImageCallback callback) {
		// With neither path, nothing is loaded and the callback is never called.
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
			Log.e(TAG, "no image path");
			return;
		}
		final String key = TextUtils.isEmpty(thumbPath) ? sourcePath : thumbPath;
		Bitmap cached = CACHE.get(key);
		if (cached != null) {
			if (callback != null) {
				callback.imageLoad(imageView, cached, sourcePath);
			}
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
					bitmap = BitmapFactory.decodeFile(thumbPath);
				}
				// Falls back to the source file when the thumbnail is missing or fails to decode.
				if (bitmap == null && !TextUtils.isEmpty(sourcePath)) {
					bitmap = decodeSampled(sourcePath);
				}
				final Bitmap result = bitmap;
				if (result != null) {
					CACHE.put(key, result);
				}
				// When both decodes fail, the callback still runs, with a null bitmap, so callers
				// must handle null.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.imageLoad(imageView, result, sourcePath);
						}
					}
				});
			}
		});
	}

	/**
	 * Picks the largest power-of-two sample size that keeps both dimensions, halved once more, at
	 * or above THUMB_SIZE. For a 3000x2000 image: sample 1 gives 1500x1000, so 2; sample 2 gives
	 * 750x500, so 4; sample 4 gives 375x250, where 250 < 256 stops the loop. The result is sample
	 * 4, decoded at about 750x500.
	 */
	private static Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
