// Stand-in for the app's modified Volley: AnimateImageView, an ImageView whose setImageBitmap(Bitmap, true) fades the new bitmap in.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimateImageView extends ImageView {
	private static final int FADE_IN_MS = 250;

	public AnimateImageView(Context context) {
		super(context);
	}

	public AnimateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageBitmap(Bitmap bm, boolean fade) {
		if (!fade || bm == null) {
			setImageBitmap(bm);
			return;
		}
		TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(getResources(), bm) });
		transition.setCrossFadeEnabled(true);
		setImageDrawable(transition);
		transition.startTransition(FADE_IN_MS);
	}
}
