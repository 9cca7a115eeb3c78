/*
 * Turns the comma-separated imagePaths extra into a list of URLs, then pages through them in a
 * ViewPager of NetworkImageViews loaded by the application's Volley ImageLoader. A label shows
 * "n/total" and is updated on every page change. Tapping an image or the close button finishes the
 * activity. The list is filled before the adapter is set and never changes after that, so getCount
 * stays constant.
 */
package com.jaldano.parentTask.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏看图：extra "imagePaths" 为逗号分隔的图片地址，"position" 为先显示的一张，左右滑动切换
 */
public class FullScreenViewActivity extends Activity {
	/**
	 * Filled once in onCreate; the adapter reads it by position.
	 */
	private List<String> imageUrls = new ArrayList<String>();
	private TextView indexView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_view);
		String imagePaths = getIntent().getStringExtra("imagePaths");
		if (imagePaths != null) {
			// Empty pieces, such as the middle of "a.jpg,,b.jpg" or a trailing comma, are dropped,
			// so positions count only real images.
			for (String path : imagePaths.split(",")) {
				path = path.trim();
				if (path.length() == 0) {
					continue;
				}
				// 相对路径加上服务器地址
				imageUrls.add(path.indexOf("http://") > -1 ? path : String.format("%s/%s", getString(R.string.url_server), path));
			}
		}
		int position = getIntent().getIntExtra("position", 0);
		// A position out of range falls back to the first image. With an empty list, position
		// becomes 0 and the label stays blank.
		if (position < 0 || position >= imageUrls.size()) {
			position = 0;
		}

		indexView = (TextView) findViewById(R.id.full_screen_index);
		findViewById(R.id.full_screen_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.full_screen_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// showIndex is also called directly, because moving to the page the pager is already on,
		// such as 0, does not fire onPageSelected.
		pager.setCurrentItem(position);
		showIndex(position);
	}

	private void showIndex(int position) {
		// Positions start at zero, so page 0 of three images shows "1/3".
		indexView.setText(imageUrls.isEmpty() ? "" : (position + 1) + "/" + imageUrls.size());
	}

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so comparing identity is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			NetworkImageView imageView = new NetworkImageView(FullScreenViewActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setDefaultImageResId(R.drawable.aio_image_default);
			imageView.setErrorImageResId(R.drawable.aio_image_fail);
			imageView.setImageUrl(imageUrls.get(position), MyApplication.getInstance().getImageLoader());
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The view stays in the container until destroyItem removes it.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
