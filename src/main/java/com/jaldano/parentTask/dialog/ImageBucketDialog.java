/*
 * Photo picker dialog with two modes on one grid. With currentBucket null the grid lists albums,
 * and with an album open it lists that album's images. Every show reloads the albums from
 * MediaStore and keeps earlier picks checked. Taps toggle entries in selected, and Done hands a
 * copy of that map to ImgMapCallback, then clears it.
 */
package com.jaldano.parentTask.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.album.BitmapCache;
import com.jaldano.parentTask.album.ImageBucket;
import com.jaldano.parentTask.album.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册选择：先列出手机里的相册，点开相册勾选图片，点完成后把 原图路径→缩略图路径 交给ImgMapCallback
 */
public class ImageBucketDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Context mContext;
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	private ImageBucket currentBucket;
	/**
	 * Maps each selected original path to its thumbnail path, which is null when MediaStore has no
	 * thumbnail. Insertion order keeps the order of the taps.
	 */
	private Map<String, String> selected = new LinkedHashMap<String, String>();
	private ImgMapCallback imgMapCallback;
	private BitmapCache cache = new BitmapCache();
	private GridView gridView;
	private TextView titleView;
	private BucketAdapter adapter;

	private BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			// Convert views are reused, so the bitmap is set only while the view's tag still
			// equals params[0]. Without that check a slow load could land in a cell that has since
			// scrolled to another image.
			if (imageView != null && bitmap != null && params[0] != null && params[0].equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};

	public interface ImgMapCallback {
		void onListen(Map<String, String> imgMap);
	}

	public ImageBucketDialog(Context context) {
		super(context, R.style.WinNoTitle);
		this.mContext = context;
	}

	public void setImgMapCallback(ImgMapCallback imgMapCallback) {
		this.imgMapCallback = imgMapCallback;
	}

	/**
	 * 清空已选图片；backToBuckets为true时下次打开回到相册列表
	 */
	public void clearSelected(boolean backToBuckets) {
		selected.clear();
		for (ImageBucket bucket : buckets) {
			for (ImageItem item : bucket.imageList) {
				item.isSelected = false;
			}
		}
		// With false the open album stays open, and loadBuckets finds it again by name on the next
		// show.
		if (backToBuckets) {
			currentBucket = null;
		}
		// Before onCreate the adapter is null and refresh does nothing.
		refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_image_bucket);
		titleView = (TextView) findViewById(R.id.image_bucket_title);
		gridView = (GridView) findViewById(R.id.image_bucket_grid);
		gridView.setEmptyView(findViewById(R.id.image_bucket_empty));
		adapter = new BucketAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		findViewById(R.id.image_bucket_back).setOnClickListener(this);
		findViewById(R.id.image_bucket_done).setOnClickListener(this);
	}

	@Override
	public void show() {
		super.show();
		// Reloading on every show picks up photos added since the last opening.
		loadBuckets();
		refresh();
	}

	/**
	 * 从MediaStore读出图片并按相册分组，已选的图片保持勾选
	 */
	private void loadBuckets() {
		// The album name is kept because loadBuckets replaces every ImageBucket object, so the
		// open album can only be found again by its name.
		String openName = currentBucket == null ? null : currentBucket.bucketName;
		buckets.clear();
		currentBucket = null;
		Map<String, String> thumbs = new HashMap<String, String>();
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Thumbnail paths are keyed by image id so each image below can look up its own.
				thumbs.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}
		Map<String, ImageBucket> bucketMap = new LinkedHashMap<String, ImageBucket>();
		cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(2);
				if (path == null) {
					continue;
				}
				// Images without an album name are grouped under one shared name.
				String name = cursor.getString(1) == null ? "图片" : cursor.getString(1);
				ImageBucket bucket = bucketMap.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = name;
					bucket.imageList = new ArrayList<ImageItem>();
					bucketMap.put(name, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = path;
				item.thumbnailPath = thumbs.get(item.imageId);
				// Checks are restored from the path keys of selected, because the item objects are
				// new on every load.
				item.isSelected = selected.containsKey(path);
				bucket.imageList.add(item);
				bucket.count++;
			}
			cursor.close();
		}
		buckets.addAll(bucketMap.values());
		for (ImageBucket bucket : buckets) {
			// If the open album has vanished, currentBucket stays null and the album list is
			// shown.
			if (bucket.bucketName.equals(openName)) {
				currentBucket = bucket;
			}
		}
	}

	private void refresh() {
		if (adapter == null) {
			return;
		}
		if (currentBucket == null) {
			titleView.setText("相册");
		} else {
			titleView.setText(currentBucket.bucketName + "（已选" + selected.size() + "张）");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_bucket_back:
			onBackPressed();
			break;
		case R.id.image_bucket_done:
			if (imgMapCallback != null && selected.size() > 0) {
				// A copy is passed because clearSelected empties selected right after.
				imgMapCallback.onListen(new LinkedHashMap<String, String>(selected));
			}
			clearSelected(false);
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves an open album for the album list, and only then closes the dialog.
		if (currentBucket != null) {
			currentBucket = null;
			refresh();
		} else {
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (currentBucket == null) {
			// In album mode the position indexes buckets, and in image mode it indexes the open
			// album's images.
			currentBucket = buckets.get(position);
		} else {
			ImageItem item = currentBucket.imageList.get(position);
			item.isSelected = !item.isSelected;
			if (item.isSelected) {
				selected.put(item.imagePath, item.thumbnailPath);
			} else {
				selected.remove(item.imagePath);
			}
		}
		refresh();
	}

	class BucketAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return currentBucket == null ? buckets.size() : currentBucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return currentBucket == null ? buckets.get(position) : currentBucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_image_bucket, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.item_image_bucket_image);
			TextView textView = (TextView) convertView.findViewById(R.id.item_image_bucket_text);
			ImageItem item;
			if (currentBucket == null) {
				ImageBucket bucket = buckets.get(position);
				// Every bucket is created when its first image arrives, so index 0 always exists.
				item = bucket.imageList.get(0);
				textView.setText(bucket.bucketName + "(" + bucket.count + ")");
			} else {
				item = currentBucket.imageList.get(position);
				textView.setText(item.isSelected ? "✔ 已选" : "");
			}
			// Clears any bitmap left from a reused view and sets the tag that callback checks
			// before the new one is drawn.
			imageView.setImageBitmap(null);
			imageView.setTag(item.imagePath);
			cache.displayBmp(imageView, item.thumbnailPath, item.imagePath, callback);
			return convertView;
		}
	}
}
