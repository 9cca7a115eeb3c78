/*
 * Lets the user write a note with a title, a body and up to seven images picked from the gallery,
 * then posts it to the server. The grid's backing list `data` keeps the add-picture tile at index
 * 0. Tapping that tile opens the gallery picker, and tapping any other tile asks whether to remove
 * that image. onActivityResult only records the chosen file path in pathImage; onResume, which
 * runs when the picker returns, turns that path into a new grid entry and clears it. On submit,
 * the paths after index 0 go into a FileBean, and the attachment URL is used only when there is at
 * least one file.
 */
package com.jaldano.parentTask.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.AsyncClient;
import com.jaldano.parentTask.net.asyncTask.FileBean;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记事本添加
 */
public class NotepadEditActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Also serves as the analytics page name in onResume and onPause.
	 */
	private static final String TAG = "NotepadEditActivity";
	private Button imgBtn_dialog;// 关闭按钮
	private GridView images;
	/**
	 * Placeholder tile, decoded once in onCreate and only ever stored at index 0 of data.
	 */
	private Bitmap bmp;//默认图片
	/**
	 * Each row maps "itemImage" to a Bitmap; rows for picked images also map "pathImage" to the
	 * file path that submit uploads.
	 */
	private List<Map<String, Object>> data;
	
	/**
	 * Request code passed to the gallery picker and matched again in onActivityResult.
	 */
	private final int IMAGE_OPEN = 1;
	/**
	 * Handoff from onActivityResult to onResume; empty or null means no picked image is waiting to
	 * be added.
	 */
	private String pathImage;
	private TextView titleText, contentText;
	private Button addButton;
	
	private SimpleAdapter imageSimpleAdapter;//适配器
	
	private MySharedPreferences myShared = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notepad_edit);

		myShared = MySharedPreferences.getInstance(this);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		
		imgBtn_dialog = (Button) findViewById(R.id.notepad_edit_close);
		imgBtn_dialog.setOnClickListener(this);
		
		images = (GridView) findViewById(R.id.notepad_edit_images);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gridview_addpic);

		data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", bmp);// 默认的添加图片
		data.add(map);
		
		// 新建适配器
		imageSimpleAdapter = new SimpleAdapter(this, data,
				R.layout.item_notepad_edit_image, new String[] { "itemImage" }, new int[] { R.id.item_imageView });
		// SimpleAdapter does not bind a Bitmap value to an ImageView by itself, so this binder
		// sets Bitmaps directly and returns false for anything else, which leaves those values to
		// the default binding.
		imageSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if ((view instanceof ImageView) && (data instanceof Bitmap)) {
		            ImageView i = (ImageView) view;
		            i.setImageBitmap((Bitmap) data);
		            return true;
		        }
		        return false;
			}
		});
		
		images.setAdapter(imageSimpleAdapter);
		images.setOnItemClickListener(this);
		
		titleText = (TextView)findViewById(R.id.notepad_edit_title);
		contentText = (TextView)findViewById(R.id.notepad_edit_content);
		addButton = (Button)findViewById(R.id.notepad_edit_submit);
		addButton.setOnClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()) {
			case R.id.notepad_edit_images:
				if(position == 0) {// 点第一张图片，才添加
					// Eight rows means the tile plus seven images, so no further pick is started.
					if(data.size() == 8) {
						MainActivity.toastShow("\u56fe\u7247\u65707\u5f20\u5df2\u6ee1");
						return;
					}
					MainActivity.toastShow("\u6dfb\u52a0\u56fe\u7247");
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// The chosen image comes back through onActivityResult with requestCode
					// IMAGE_OPEN.
					startActivityForResult(intent, IMAGE_OPEN);
				} else {
					// Position 0 is never passed here, so the add tile cannot be removed and grid
					// positions match list indexes.
					dialog(position);
				}
				break;
			default:break;
		}
	}
	
	/**
	 * Called with false before an upload so the note cannot be sent twice; the response handler
	 * calls it with true again. The background swap shows the state.
	 */
	public void setSubEnabled(boolean bool) {
		addButton.setEnabled(bool);
		addButton.setBackgroundResource(bool ? R.drawable.expert_info_button : R.drawable.gray_button);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			Uri selectedImage = null;
			switch (requestCode) {
			case IMAGE_OPEN:
				selectedImage = data.getData();
				// Only URIs with an authority are queried; for any other URI pathImage stays unset
				// and onResume adds nothing.
				if (!TextUtils.isEmpty(selectedImage.getAuthority())) {
					Cursor cursor = getContentResolver().query(selectedImage,
							new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
							null, null, null);
					// A null cursor ends here, so no image is added for this pick.
					if (null == cursor) {
						return;
					}
					cursor.moveToFirst();
					// "_data" is the same column as ImageColumns.DATA requested in the projection.
					pathImage = cursor.getString(cursor.getColumnIndex("_data"));
					cursor.close();
				}
				break;
			}
		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// Runs after onActivityResult when the picker closes, so a freshly picked path is turned
		// into a grid row here.
		if (!TextUtils.isEmpty(pathImage)) {
			Bitmap addbmp = BitmapFactory.decodeFile(pathImage);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pathImage", pathImage);
			map.put("itemImage", addbmp);// 选中的图片
			data.add(map);
		
			// 新建适配器
			imageSimpleAdapter = new SimpleAdapter(this, data,
					R.layout.item_notepad_edit_image, new String[] { "itemImage" }, new int[] { R.id.item_imageView });
			imageSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					if ((view instanceof ImageView) && (data instanceof Bitmap)) {
			            ImageView i = (ImageView) view;
			            i.setImageBitmap((Bitmap) data);
			            return true;
			        }
			        return false;
				}
			});
			
			images.setAdapter(imageSimpleAdapter);
			imageSimpleAdapter.notifyDataSetChanged();
			// Cleared so that a later resume does not add the same image again.
			pathImage = null;
		}
		
		// Paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(TAG); // 统计页面
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	
	/** 对话框 **/
	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\u786e\u8ba4\u79fb\u9664\u5df2\u6dfb\u52a0\u56fe\u7247\u5417\uff1f");
		builder.setTitle("\u63d0\u793a");
		builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Removes by the index captured when the tile was tapped; because the tile sits at
				// index 0, this is the tapped image's row.
				data.remove( position);
				imageSimpleAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.notepad_edit_close:
			finish();
			break;
		case R.id.notepad_edit_submit:
			// Disabled before the request starts; the network handler re-enables it.
			setSubEnabled(false);
			Map<String, String> params = new HashMap<String, String>();
			// An empty string is sent when no uid has been stored.
			params.put("uid", myShared.getValue("uid", ""));
			params.put("title", titleText.getText().toString());
			params.put("content", contentText.getText().toString());
			
			FileBean files = new FileBean();
			Iterator<Map<String, Object>> iter = data.iterator();
			// 第一张图片为默认图，所以从第二张开始
			iter.next();
			while(iter.hasNext()) {
				String imgPath = iter.next().get("pathImage").toString();
				Log.d("img path", imgPath);
				// Each picked image is put under the same "fileName" key.
				files.put("fileName", new File(imgPath));
			}

			AsyncClient async = new AsyncClient(params, files,
				new NetIntf() {
					@Override
					public void handle(String content) {
						System.out.println("image update:" + content);
						try {
							JSONObject jo = new JSONObject(content);
							String flag = jo.getString("flag");
							// Only the string "true" counts as success; any other flag value just
							// re-enables the button, with no message.
							if ("true".equals(flag)) {
								MainActivity.toastShow("\u6210\u529f\u63d0\u4ea4\uff01");
								MobclickAgent.onEvent(NotepadEditActivity.this, "addNotepad");
								backNotepad();
							}
							setSubEnabled(true);
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							MainActivity.toastShow(getString(R.string.error_json));
							setSubEnabled(true);
						}
					}
			});
			async.setActivity(this);
			async.setLoadText("\u63d0\u4ea4\u4e2d\u2026");
			String url_submit = "";
			// For example, with two picked images the note goes to the attachment URL, and with
			// none it goes to the plain URL.
			if(files.getFiles().size() > 0) {
				url_submit = getString(R.string.url_addNotepad2AndAttach);
			} else {
				url_submit = getString(R.string.url_addNotepad2);
			}
			async.execute(new String[]{url_submit});
			break;
		}
	}

	public void backNotepad() {
		Intent intent = new Intent(this, NotepadActivity.class);
		// CLEAR_TOP removes the activities above an existing NotepadActivity, so the user returns
		// to that list instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
