/*
 * Runs the same background load-and-cache flow as AsyncImage, with these differences. The URL must
 * already be absolute, the progress setup uses setHalfRoundSize and accepts only
 * ProgressImageView, and errors are not logged. A requested size is applied with
 * ThumbnailUtils.extractThumbnail, which scales and centre-crops the image to exactly width by
 * height. Because cache paths are built the same way, both tasks reuse each other's cached file
 * for an identical URL.
 */
package com.jaldano.parentTask.net.asyncTask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.intf.RefExe3;
import com.jaldano.parentTask.util.BitmapUtil;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.widget.ProgressImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public class AsyncThumbnail extends AsyncTask<String, Integer, Bitmap>{
	private Context context;
	private ImageView imageView;
	/**
	 * Thumbnail size, applied only when both are set; e.g. 200x100 from a 400x400 image scales it
	 * to 200x200 and keeps the centre 200x100 band.
	 */
	private Integer width = null, height = null;
	private RefExe refexe = null;//异步任务执行完后，刷新此页面上的某个控件
	private RefExe3 refexe3 = null;
	private String errinfo;
	private ProgressImageView progressImageView;//进度条
	
	public AsyncThumbnail(Context context, ImageView imageView){
		this(context, imageView, null, null, null);
	}
	
	public AsyncThumbnail(Context context, ImageView imageView, RefExe refexe){
		this(context, imageView, null, null, refexe);
	}
	
	public AsyncThumbnail(Context context, ImageView imageView, Integer width, Integer height){
		this(context, imageView, width, height, null);
	}
	
	public AsyncThumbnail(Context context, ImageView imageView, Integer width, Integer height, RefExe refexe){
		this.context = context;
		this.imageView = imageView;
		this.width = width;
		this.height = height;
		this.refexe = refexe;
	}
	
	/**
	 * There is no setImageView here, so imageView stays null and no progress bar is shown in this
	 * mode.
	 */
	public AsyncThumbnail(Context context, RefExe3 refexe3){
		this.context = context;
		this.refexe3 = refexe3;
	}
	
	protected void onPreExecute() { 
		//设置进度条
		if(imageView != null && imageView instanceof ProgressImageView){
			// This is a static call, so it changes the setting for ProgressImageView as a class.
			ProgressImageView.setHalfRoundSize();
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
			// No server prefix is added, so a path without a scheme makes new URL throw; errinfo
			// is then set and the result is null.
			URL url = new URL(httpUrl);
			//以下实现了本地图片缓存功能
			String suffix = CommonUtil.getSuffix(httpUrl);
			String urlMd5 = CommonUtil.md5(httpUrl);
			String localImgPath = "/cache/" + urlMd5 + "." + suffix;
			bitmap = BitmapUtil.getLocalImg(localImgPath);
			if(bitmap == null){
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// The header length is used as the progress denominator; it is -1 when absent.
				int MAX = connection.getContentLength();
				InputStream inputStream = connection.getInputStream();
				// The body is buffered whole so it can be decoded from one byte array.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = -1, processBarNum = 0;

				while ((len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
					processBarNum += len;
		            // Progress is the percentage of bytes received so far, e.g. 256 of 1024 bytes
		            // gives 25; without a length header (-1) there is none to show.
		            if (MAX > 0)
		            	publishProgress(new Double((processBarNum * 1.0 / MAX) * 100).intValue());
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inInputShareable = true;
				options.inPurgeable = true;
				// This yields null if the bytes are not a decodable image.
				bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(),
						0, outputStream.size(), options);
				inputStream.close();
				//以下实现了本地图片缓存功能
				BitmapUtil.saveImg(bitmap, localImgPath);
			}
		} catch (Exception e) {
			// Only the message is kept, for the toast in onPostExecute.
			errinfo = e.getMessage();
		}
		return bitmap;
	}
	
	@Override
    protected void onProgressUpdate(Integer... values) {
        // Progress that arrives after cancellation is ignored.
        if (!isCancelled()) {
        	if(progressImageView != null)
        		progressImageView.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }

	@Override
	protected void onPostExecute(Bitmap result) {
		// The bar is closed on both success and failure.
		if(progressImageView != null)
			progressImageView.closeProgress();
		if(result != null){
			if(refexe3 == null){
				// A null view is skipped instead of failing, and refexe below still runs.
				if(imageView != null){
					if(width != null && height != null){
						imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(result, width , height));
					}else{
						imageView.setImageBitmap(result);
					}
				}
				if(refexe != null)
					refexe.exec();
			}else{
				refexe3.exec(result);
			}
		}
		// No toast is shown when the exception message is null or empty.
		if(errinfo != null && !"".equals(errinfo))
			Toast.makeText(context, "加载图片出错：" +  errinfo, Toast.LENGTH_LONG).show();
		super.onPostExecute(result);
	}

}
