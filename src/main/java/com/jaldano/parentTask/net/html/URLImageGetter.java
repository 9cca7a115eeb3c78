/*
 * Serves images for Html.fromHtml. getDrawable returns a zero-size LevelListDrawable at once and
 * asks Volley's ImageLoader for the picture. When the bitmap arrives, it is scaled to fit the
 * TextView's content width and added as level 1. For network responses, the TextView's text is
 * then set again so it lays out at the new size.
 */
package com.jaldano.parentTask.net.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;

/**
 * Html中的<img>：先返回一个空的占位图，图片异步下载完成后填入占位图并重新设置TextView的文字，使其按图片大小重新排版
 */
public class URLImageGetter implements Html.ImageGetter {
	private static final String TAG = URLImageGetter.class.getSimpleName();
	private Context context;
	private TextView textView;

	public URLImageGetter(Context context, TextView textView) {
		this.context = context;
		this.textView = textView;
	}

	@Override
	public Drawable getDrawable(String source) {
		final LevelListDrawable drawable = new LevelListDrawable();
		// Level 0 is a transparent, zero-size placeholder, so text lays out as if there were no
		// image until the bitmap arrives.
		drawable.addLevel(0, 0, new ColorDrawable(0));
		drawable.setBounds(0, 0, 0, 0);
		if (source == null || source.length() == 0) {
			return drawable;
		}
		String url = source.indexOf("http://") > -1 ? source
				: String.format("%s/%s", context.getString(R.string.url_server), source.startsWith("/") ? source.substring(1) : source);
		MyApplication.getInstance().getImageLoader().get(url, new ImageListener() {
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				// A null bitmap in a response leaves the placeholder in place.
				if (bitmap == null) {
					return;
				}
				BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
				int width = image.getIntrinsicWidth();
				int height = image.getIntrinsicHeight();
				int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
				// Wide images are scaled down with their aspect ratio kept: an 800×600 image with
				// 400 px of room becomes 400×300. Before the TextView is laid out its width is 0,
				// and the image keeps its own size.
				if (maxWidth > 0 && width > maxWidth) {
					height = height * maxWidth / width;
					width = maxWidth;
				}
				image.setBounds(0, 0, width, height);
				// Switching the wrapper to level 1 and enlarging its bounds lets the span already
				// handed to fromHtml draw the real image.
				drawable.addLevel(1, 1, image);
				drawable.setLevel(1);
				drawable.setBounds(0, 0, width, height);
				// 缓存命中时图片在fromHtml返回前就已就位；网络返回时需重新设置文字以按新尺寸排版
				if (!isImmediate) {
					textView.setText(textView.getText());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "load " + source + ": " + error);
			}
		});
		return drawable;
	}
}
