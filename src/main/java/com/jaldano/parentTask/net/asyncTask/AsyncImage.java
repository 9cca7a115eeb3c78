/*
 * Downloads one image in the background and delivers it either into an ImageView or to a RefExe3
 * callback. A path without a scheme is first joined to the server address. A disk cache keyed by
 * the URL's md5 is tried before any network request, and a fresh download is buffered in memory,
 * decoded and written back to that cache. Progress goes from doInBackground through
 * publishProgress to a ProgressImageView that onPreExecute sets up and onPostExecute closes.
 * Exceptions are caught in the worker, kept in errinfo and shown as a toast on the UI thread.
 */
package com.jaldano.parentTask.net.asyncTask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.intf.RefExe3;
import com.jaldano.parentTask.util.BitmapUtil;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.widget.DragImageView;
import com.jaldano.parentTask.widget.ProgressImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载图片，获取图片后，可通过RefExe对某些控件进行刷新
 * AsyncImage.java
 */
@SuppressLint("NewApi")
public class AsyncImage extends AsyncTask<String, Integer, Bitmap>{
	private static final String TAG = AsyncImage.class.getSimpleName();
	private Context context;
	private ImageView imageView;
	/**
	 * Target size: only when both are non-null is the bitmap rescaled through
	 * BitmapUtil.getBitmap; otherwise it is shown as decoded.
	 */
	private Integer width = null, height = null;
	private RefExe refexe = null;//异步任务执行完后，刷新此页面上的某个控件
	private RefExe3 refexe3 = null;
	/**
	 * Message of any exception caught in doInBackground, read later on the UI thread by
	 * onPostExecute.
	 */
	private String errinfo;
	private ProgressImageView progressImageView;//进度条
	
	public AsyncImage(Context context, ImageView imageView){
		this(context, imageView, null, null, null);
	}
	
	public AsyncImage(Context context, ImageView imageView, RefExe refexe){
		this(context, imageView, null, null, refexe);
	}
	
	public AsyncImage(Context context, ImageView imageView, Integer width, Integer height){
		this(context, imageView, width, height, null);
	}
	
	/**
	 * Main constructor; the shorter ones pass null for the size or the callback they leave out.
	 */
	public AsyncImage(Context context, ImageView imageView, Integer width, Integer height, RefExe refexe){
		this.context = context;
		this.imageView = imageView;
		this.width = width;
		this.height = height;
		this.refexe = refexe;
	}
	
	/**
	 * Callback-only mode: with refexe3 set, onPostExecute hands the bitmap to it and never sets an
	 * ImageView.
	 */
	public AsyncImage(Context context, RefExe3 refexe3){
		this.context = context;
		this.refexe3 = refexe3;
	}
	
	/**
	 * Lets a task built in callback-only mode still attach a view, so onPreExecute can drive its
	 * progress bar; it has an effect only if called before execute.
	 */
	public void setImageView(ImageView imageView){
		this.imageView = imageView;
	}
	
	protected void onPreExecute() { 
		//设置进度条
		if(imageView != null && ((imageView instanceof ProgressImageView) || (imageView instanceof DragImageView))){
			// This is a static call, so it changes a setting on ProgressImageView as a class, not
			// only on this view.
			ProgressImageView.setDefaultRoundSize();
			progressImageView = (ProgressImageView) imageView;
			progressImageView.startProgress();
			progressImageView.setProgress(0);
		}
        super.onPreExecute(); 
    }
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			String httpUrl = params[0];
			if(httpUrl.indexOf("http://") <= -1 && httpUrl.indexOf("https://") <= -1){
				httpUrl = String.format("%s/%s", context.getString(R.string.url_server), httpUrl);
			}
			URL url = new URL(httpUrl);
			Log.i("------image url------->", url+"");
			//以下实现了本地图片缓存功能
			String suffix = CommonUtil.getSuffix(httpUrl);
			String urlMd5 = CommonUtil.md5(httpUrl);
			// The cache file name is the md5 of the full URL plus its suffix, so the same URL
			// always maps to the same file.
			String localImgPath = "/cache/" + urlMd5 + "." + suffix;
			bitmap = BitmapUtil.getLocalImg(localImgPath);
			// A connection is opened only on a cache miss.
			if(bitmap == null){
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// The header length is the progress denominator; it is -1 when the server sends
				// none, so the decoder takes the bytes received.
				int MAX = connection.getContentLength();
				InputStream inputStream = connection.getInputStream();
				// The whole body is buffered so that BitmapFactory can decode it from one byte
				// array once the stream ends.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = -1, processBarNum = 0;

				while ((len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
					processBarNum += len;
		            // Progress is the percentage of bytes received so far, e.g. 512 of 2048 bytes
		            // gives 25; without a length header there is none to show.
		            if (MAX > 0)
		            	publishProgress(new Double((processBarNum * 1.0 / MAX) * 100).intValue());
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inInputShareable = true;
				options.inPurgeable = true;
				// If the bytes are not a decodable image, decodeByteArray returns null.
				bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(),
						0, outputStream.size(), options);
				inputStream.close();
				//以下实现了本地图片缓存功能
				BitmapUtil.saveImg(bitmap, localImgPath);
			}
		} catch (Exception e) {
			// Any failure, from a malformed URL to a network error, is caught here; bitmap keeps
			// whatever value it had reached, and the message is stored for the toast.
			Log.e(TAG, String.valueOf(e));
			errinfo = e.getMessage();
		}
		return bitmap;
	}
	
	@Override
    protected void onProgressUpdate(Integer... values) {
        // Progress that arrives after cancellation is dropped.
        if (!isCancelled()) {
        	if(progressImageView != null)
        		progressImageView.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }

	@Override
	protected void onPostExecute(Bitmap result) {
		// The progress bar is closed whether or not loading succeeded.
		if(progressImageView != null)
			progressImageView.closeProgress();
		if(result != null){
			if(refexe3 == null){
				if(width != null && height != null){
					imageView.setImageBitmap(BitmapUtil.getBitmap(result, width, height));
				}else{
					imageView.setImageBitmap(result);
				}
				// refexe runs only after the view has its bitmap, so it can refresh controls that
				// depend on it.
				if(refexe != null)
					refexe.exec();
			}else{
				refexe3.exec(result);
			}
		}
		// Exceptions with a null or empty message show no toast; a toast can also follow a
		// non-null result, e.g. when saving to the cache threw after decoding.
		if(errinfo != null && !"".equals(errinfo))
			Toast.makeText(context, "加载图片出错：" +  errinfo, Toast.LENGTH_LONG).show();
		super.onPostExecute(result);
	}
	
}
