/*
 * Builds a composite picture: a gray base image with overlay images drawn over it in list order,
 * saved as one PNG in an SD-card cache folder. Callers set the base URL with setGrayPath and the
 * overlay URLs with setPngs on the shared instance, then call getOutputBitmap. That method returns
 * the saved composite if its file already exists. Otherwise it maps each URL to a local cache
 * file, starting a download thread for any file not yet present, and decodes, draws and writes the
 * result. checkAndDownloadPng returns the local path without waiting for its thread. getBitmap
 * returns null for a file it cannot decode, and null overlays are logged and skipped.
 */
package com.jaldano.parentTask.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PngUtils {
	/**
	 * Created on first use and shared, so grayPath and pngs hold state between callers.
	 */
	private static PngUtils instance = null;
	private String grayPath;
	/**
	 * Overlay URLs in drawing order; the list size is also part of the composite's file name.
	 */
	private List<String> pngs = new LinkedList<String>();
	private Bitmap outputBitmap;
	private static String TAG = "PngUtils";

	public static PngUtils getInstance() {
		if (instance == null) {
			instance = new PngUtils();
		}

		return instance;
	}

	public String getGrayPath() {
		return grayPath;
	}

	public void setGrayPath(String grayPath1) {
		grayPath = grayPath1;
	}

	/**
	 * clear() empties the old list before the reference is replaced, which also empties it for
	 * anyone still holding it; the same list passed again is kept.
	 */
	public void setPngs(List<String> newPngs) {
		if (pngs != newPngs)
			pngs.clear();

		pngs = newPngs;
	}

	public Bitmap getOutputBitmap() {
		try {
			String finalName = getFinalNameByGreyName();
			// The cache check uses only the gray name and the overlay count, so two overlay lists
			// of equal length share one composite file.
			if (exists(finalName)) {
				return getBitmap(finalName);
			}

			String array[] = new String[pngs.size()];

			for (int i = 0; i < pngs.size(); i++) {
				array[i] = pngs.get(i);

				checkAndDownloadPng(array[i]);
			}

			// ready to download files.
			String grayFile = checkAndDownloadPng(grayPath);

			for (int i = 0; i < pngs.size(); i++) {
				// Stores the local cache path for each overlay, which depends only on the URL's
				// last path segment.
				array[i] = checkAndDownloadPng(pngs.get(i));
				checkAndDownloadPng(pngs.get(i));
			}

			String file = grayFile;
			// If the base cannot be decoded this is null, getWidth throws, and the catch returns
			// null.
			Bitmap bSrc = getBitmap(file);
			Bitmap bW[] = new Bitmap[array.length];

			Log.e(TAG, "bW.length=" + bW.length);

			for (int i = 0; i < array.length; i++) {
				file = array[i];
				bW[i] = getBitmap(file);
			}

			// Overlays go on at 0,0 after the base, so later list entries cover earlier ones.
			Bitmap newb = Bitmap.createBitmap(bSrc.getWidth(), bSrc.getHeight(), Bitmap.Config.ARGB_8888); // 创建一个新的和SRC长度宽度一样的位图
			Canvas canvas = new Canvas(newb);
			canvas.drawBitmap(bSrc, 0, 0, null);// 在 0，0坐标开始画入

			for (int i = 0; i < bW.length; ++i) {
				Log.e(TAG, "index=" + i + ", file=" + bW[i]);
				if (bW[i] != null)
					canvas.drawBitmap(bW[i], 0, 0, null);
				else
					Log.e(TAG, "bitmap is null!!!!!!!!!!!!!!!, index=" + i);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存

			canvas.restore();

			outputBitmap = newb;

			Log.i(TAG, "Generated final png file succeed, file:" + outputBitmap);

			String finalPngName = getFinalNameByGreyName();
			File finalPngFile = new File(finalPngName);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(finalPngFile));

			// PNG is lossless, so the quality value 100 has no effect.
			outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();

			Log.e(TAG, "Saved final png file succeed, file:" + finalPngName);

			// Only the overlays are recycled; newb stays alive as the returned outputBitmap.
			for (Bitmap w : bW)
				if (w != null)
					w.recycle();

		} catch (Exception e) {

			Log.e(TAG, e.getLocalizedMessage());

			// Any failure in the steps above gives a null result.
			outputBitmap = null;
		}

		return outputBitmap;
	}

	public static Bitmap getBitmap(String file) {
		Log.i(TAG, "getBitmap, file:" + file);

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inDensity = 65535;
		option.inTargetDensity = 65535;

		Bitmap bitmap = null;
		try {
			// Decoding is left to BitmapUtils with a 400 by 600 request; any exception is logged
			// and null is returned.
			bitmap = BitmapUtils.decodeSampledBitmapFromFile(file, 400, 600);
			Log.i(TAG, "getBitmap succeed, file:" + file);
		} catch (Exception e) {

			Log.e(TAG, "getBitmap fail, message:" + e.getLocalizedMessage());
		}

		return bitmap;
	}

	/**
	 * For example "a/pic.jpg" gives "jpg". A one-character suffix or a URL without a dot gives
	 * "png".
	 */
	public String getSuffix(String url) {
		String suffix = "png";
		int index = url.lastIndexOf(".");
		if (index != -1) {
			suffix = url.substring(index + 1);
			if (suffix.length() < 2)
				suffix = "png";
		}

		return suffix;
	}

	public String getName(String url) {
		String name = "png";
		int index = url.lastIndexOf("/");
		if (index != -1) {
			name = url.substring(index + 1);
		}

		return name;
	}

	/**
	 * With grayPath ".../cat_gray.png" and three overlays this yields "cat_final_3.png". A name
	 * without "_" makes substring throw, and "final.png" is used.
	 */
	public String getFinalNameByGreyName() {
		String name = "final.png";
		try {
			String grayName = getName(grayPath);
			int index = grayName.lastIndexOf("_");
			String head = grayName.substring(0, index);

			name = head + "_final_" + pngs.size() + "." + "png";

		} catch (Exception e) {
		}

		return CommonUtil.getSDCardPath() + "/YuErYouFang/cache/" + name;
	}

	public String checkAndDownloadPng(String url) {
		String name = getName(url);

		String localCacheFilename = "";

		// Only check file name.
		String localCachePath = CommonUtil.getSDCardPath()
				+ "/YuErYouFang/cache/";

		localCacheFilename = localCachePath + name;

		Log.e(TAG, "Check and download file:" + url + " local file:"
				+ localCacheFilename);

		// A missing file starts a download thread, and its path is returned at once, before the
		// file may exist.
		if (!exists(localCacheFilename)) {
			SimpleDownloadImageThread t1 = new SimpleDownloadImageThread(url,
					localCacheFilename);
			t1.start();
		} else {
			Log.i(TAG, "Get " + localCacheFilename + " from cache!");
		}

		return localCacheFilename;
	}

	public static boolean exists(String filename) {
		boolean isExists = false;
		try {
			File file = new File(filename);
			if (file.exists()) {
				isExists = true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			isExists = false;
		}

		return isExists;
	}

	private class SimpleDownloadImageThread extends Thread {
		private String httpUrl;
		private String localFilename;

		public SimpleDownloadImageThread(String url, String file) {
			httpUrl = url;
			localFilename = file;
		}

		public void run() {
			try {

				Log.e(TAG, "Ready to download file:" + httpUrl + ", save into:"
						+ localFilename);
				byte[] data = getImage(httpUrl);
				if (data != null) {
					Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					saveFile(mBitmap, localFilename);
				} else {
					Log.e(TAG, "Image data is null!!");
				}
			} catch (Exception e) {

				Log.e(TAG, "Download image error, message:"
						+ e.getLocalizedMessage());
			}
		}

		public byte[] getImage(String path) throws Exception {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only a 5 s connect timeout is set; reading has no timeout.
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			InputStream inStream = conn.getInputStream();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readStream(inStream);
			}
			return null;
		}

		/**
		 * read inputStream and return byte[]
		 */
		public byte[] readStream(InputStream inStream) throws Exception {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inStream.close();
			return outStream.toByteArray();
		}

		public void saveFile(Bitmap bm, String fileName) throws IOException {
			String localCachePath = CommonUtil.getSDCardPath()
					+ "/YuErYouFang/cache/";

			File dirFile = new File(localCachePath);
			if (!dirFile.exists()) {
				// mkdir creates only the last directory level, so if YuErYouFang is missing the
				// write below throws, and run logs it.
				dirFile.mkdir();
			}

			File myCaptureFile = new File(fileName);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			// The download is decoded and re-encoded as PNG; the quality value is ignored for PNG.
			bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
			bos.flush();
			bos.close();

			Log.i(TAG, "Download file succeed! file:" + fileName);
		}

	}
}
