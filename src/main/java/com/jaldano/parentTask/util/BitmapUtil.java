/*
 * Bitmap helpers for a cache folder under the storage root. localFile maps relative paths into
 * that folder, and getLocalImg and saveImg read and write through it. The other methods crop a
 * bitmap to a circle, scale one, or decode a large file at reduced size. Every method is static,
 * and no state is shared between them.
 */
package com.jaldano.parentTask.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片工具。本地缓存路径（如"/cache/x.png"）都相对于SD卡下的YuErYouFang目录
 */
public class BitmapUtil {
	private static final String TAG = BitmapUtil.class.getSimpleName();
	private static final int MAX_SIDE = 1000;

	/**
	 * path is appended as it stands, so it must begin with a slash: "/cache/x.png" ends up as
	 * /YuErYouFang/cache/x.png under getSDCardPath().
	 */
	private static File localFile(String path) {
		return new File(CommonUtil.getSDCardPath() + "/YuErYouFang" + path);
	}

	/**
	 * 取图片中心的正方形，画成直径为min的圆形
	 */
	public static Bitmap createCircleImage(Bitmap source, int min) {
		Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first so that SRC_IN then keeps source pixels only where the circle
		// is opaque. min must be positive for createBitmap.
		canvas.drawCircle(min / 2f, min / 2f, min / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int side = Math.min(source.getWidth(), source.getHeight());
		// Centre crop: a 400x300 source gives side 300, left 50 and top 0, so columns 50 to 350
		// fill the circle.
		int left = (source.getWidth() - side) / 2;
		int top = (source.getHeight() - side) / 2;
		canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, min, min), paint);
		return target;
	}

	/**
	 * 缩放到指定宽高
	 */
	public static Bitmap getBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 读取本地缓存图片，没有则返回null
	 */
	public static Bitmap getLocalImg(String path) {
		File file = localFile(path);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * 解码本地图片，边长超过1000时按2的幂次缩小；读不到返回null
	 */
	public static Bitmap revitionImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles until both sides fit. For 3000x2000 the sample goes 1, 2, 4 and ends at 750x500.
		// An unreadable file reports no size above the limit, so sample stays 1 and the second
		// decode returns null.
		while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 以PNG保存到本地缓存，目录不存在时创建；失败只记日志
	 */
	public static void saveImg(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		File file = localFile(path);
		// The result of mkdirs is not checked. If the folder is still missing, the stream
		// constructor throws and the catch below logs it.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			Log.e(TAG, "saveImg " + file + ": " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}
}
