/*
 * Lets the user write a topic post with a title, a body and captioned image attachments, and
 * submit it with the files attached. show(id, refExe) displays the dialog, which runs onCreate and
 * view injection on the first display, and then init resets the attachment list, the adapter and
 * the image picker. Picked images are appended to listItem, which the inner adapter both renders
 * and edits in place as captions are typed. addClick validates the input, uploads the list and, on
 * success, runs the caller's callback and dismisses; dismiss clears both text fields so the next
 * show starts empty.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.album.BitmapCache;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.control.ExpressionDialog;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.AsyncClient;
import com.jaldano.parentTask.net.asyncTask.FileBean;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.widget.CustomListView;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class TopicPostEditDialog extends Dialog {
	private String TAG = "TopicPostEditDialog";
	private Context mContext;
	private MySharedPreferences myShared = null;
	private ImageBucketDialog imageBucketDialog;
	/**
	 * Shared by the picker callback, the adapter and addClick; each entry maps "itemImage" to the
	 * thumbnail, "itemImgPath" to the file path and "itemText" to the caption.
	 */
	private List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
	private TopicPostEditAdapter topicPostEditAdapter;
	@ViewInject(R.id.topic_post_edit_close) private Button closeButton;
	@ViewInject(R.id.topic_post_add_imageView) private ImageView addImage;
	@ViewInject(R.id.topic_post_edit_add) private Button addButton;
	@ViewInject(R.id.topic_post_edit_attach_listView) private CustomListView attachListView;
	@ViewInject(R.id.topic_post_edit_title_editText) private EditText titleText;
	@ViewInject(R.id.topic_post_edit_content_editText) private EditText contentText;
	private ExpressionDialog expressionDialog;
	private String id;
	private RefExe refExe;

	public TopicPostEditDialog(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@OnClick(R.id.topic_post_edit_close)
	public void closeClick(View v) {
		this.dismiss();
	}

	@OnClick(R.id.topic_post_edit_add)
	public void addClick(View v) {
		String title = titleText.getText().toString();
		String content = contentText.getText().toString();
		// The title is checked before the content, so with both empty only the title prompt
		// appears.
		if (TextUtils.isEmpty(title)) {
			MainActivity.toastShow("请填写话题标题！");
			return;
		}
		if (TextUtils.isEmpty(content)) {
			MainActivity.toastShow("请填写话题内容！");
			return;
		}
		// Disabling the button blocks a second submit while the request runs; the response handler
		// re-enables it in its finally block whatever the outcome.
		v.setEnabled(false);
		String uid = myShared.getValue("uid", "");
		String remarks = "";
		FileBean files = new FileBean();
		// Every attachment goes under the same "fileName" key. Captions are joined with '|', an
		// empty one kept in its place: "a", "", "b" gives "|a||b", trimmed below to "a||b".
		for (Map<String, Object> map : listItem) {
			files.put("fileName", new File((String) map.get("itemImgPath")));
			remarks += "|" + map.get("itemText");
		}
		if (!"".equals(remarks)) {
			remarks = remarks.substring(1);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("tid", id);
		params.put("title", title);
		params.put("content", content);
		params.put("remark", remarks);
		AsyncClient async = new AsyncClient(params, files, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						MobclickAgent.onEvent(mContext, "submitTopicPost");
						// refExe may be null; when set, it runs only after a successful submit and
						// before the dialog closes.
						if(refExe!=null){
							refExe.exec();
						}
						dismiss();
					} else {
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					MainActivity.toastShow(mContext.getString(R.string.error_json));
					e.printStackTrace();
				}finally{
					addButton.setEnabled(true);
				}
			}
		});
		async.setActivity((Activity)mContext);
		async.setLoadText("话题提交中…");
		// Posts to the attachment URL when at least one file was added and to the plain URL
		// otherwise; for example, two attachments choose url_topicAddAttach and none chooses
		// url_topicAdd.
		async.execute(((Activity)mContext).getString(files.getFiles().size() > 0 ? R.string.url_topicAddAttach
				: R.string.url_topicAdd));
	}

	@OnClick(R.id.topic_post_add_imageView)
	public void addAttachClick(View v) {
		imageBucketDialog.show();
	}

	@OnClick(R.id.topic_post_type_expression_imageView)
	public void expressionClick(View v) {
		expressionDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_topic_post_edit);
		MyViewUtils.inject(this);
		// Built after injection because it needs the content EditText, which stays null until
		// MyViewUtils.inject runs.
		expressionDialog = new ExpressionDialog(mContext,contentText);
	}

	public void show(String id, RefExe refExe) {
		// super.show must come first: on the first display it triggers onCreate, so attachListView
		// exists by the time init sets its adapter.
		super.show();
		this.id = id;
		this.refExe = refExe;
		init();
		MobclickAgent.onEvent(mContext, "inTopicPostEditPage");
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void dismiss() {
		InputManager inputManager = InputManager.getInstances(mContext);
		// The soft input is hidden while the fields are still attached to the showing window,
		// before super.dismiss removes it.
		inputManager.hideSoftInput(titleText);
		inputManager.hideSoftInput(contentText);
		titleText.setText("");
		contentText.setText("");
		super.dismiss();
		MobclickAgent.onPageEnd(TAG);
	}

	public void init() {
		// Drops attachments from an earlier session and replaces the adapter and the picker, so
		// each show starts with no attachments.
		listItem.clear();
		topicPostEditAdapter = new TopicPostEditAdapter(mContext);
		attachListView.setAdapter(topicPostEditAdapter);
		imageBucketDialog = new ImageBucketDialog(mContext);
		imageBucketDialog.clearSelected(true);
		imageBucketDialog.setImgMapCallback(new ImageBucketDialog.ImgMapCallback() {
			@Override
			public void onListen(Map<String, String> imgMap) {
				// Each picked image becomes a new entry with an empty caption, appended after the
				// existing ones; the map's key is the path and its value the thumbnail.
				for (Map.Entry<String, String> entry : imgMap.entrySet()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("itemImage", entry.getValue());
					map.put("itemImgPath", entry.getKey());
					map.put("itemText", "");
					listItem.add(map);
				}
				topicPostEditAdapter.notifyDataSetChanged();
			}
		});
	}

	class TopicPostEditAdapter extends BaseAdapter {
		/**
		 * Records the last holder bound for each position; every bind overwrites the entry for its
		 * position.
		 */
		private Map<Integer, Holder> holderMap = new HashMap<Integer, Holder>();
		private BitmapCache cache = new BitmapCache();
		private BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap,Object... params) {
				// The tag set in getView is the attachment path, so a bitmap reaches the view only
				// when its first extra argument still equals the path the view now shows; a
				// recycled view that has moved on ignores late bitmaps.
				if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null && url.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					} else {
						Log.e(TAG, "callback, bmp not match");
					}
				} else {
					Log.e(TAG, "callback, bmp null");
				}
			}
		};
		private Context context;

		public TopicPostEditAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			return listItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_topic_post_list, null);
				holder = new Holder();
				holder.postImageView = (ImageView) convertView.findViewById(R.id.item_topic_post_imageView);
				holder.postTextView = (EditText) convertView.findViewById(R.id.item_topic_post_editText);
				// The watcher is attached once per inflated view and finds its entry through this
				// tag instead of a captured position, so it follows the view when the view is
				// recycled.
				holder.postTextView.setTag(position);
				holder.postTextView.addTextChangedListener(new MyTextWatcher(holder) {
					@Override
					public void afterTextChanged(Editable s,Holder holder) {
						Integer mPosition = (Integer) holder.postTextView.getTag();
						// Writes the caption straight into listItem, which is where addClick reads
						// it when building the remark string.
						listItem.get(mPosition).put("itemText", s.toString());
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
				// The tag must be updated before setText below, because setText fires the watcher,
				// which would otherwise copy this item's caption into the entry the view showed
				// before.
				holder.postTextView.setTag(position);
			}
			holderMap.put(position, holder);
			Map<String, Object> item = listItem.get(position);
			// Tagging with the path before loading lets the callback reject bitmaps that arrive
			// for an item the view no longer shows.
			holder.postImageView.setTag(item.get("itemImgPath"));
			cache.displayBmp(holder.postImageView, (String) item.get("itemImage"),
					(String) item.get("itemImgPath"), callback);
			// A long press on the thumbnail removes the attachment
			holder.postImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					listItem.remove(position);
					notifyDataSetChanged();
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			holder.postTextView.setText((String) item.get("itemText"));
			return convertView;
		}

		
		/**
		 * Adapts TextWatcher so that subclasses only implement an after-change hook that also
		 * receives the holder this watcher was built with.
		 */
		abstract class MyTextWatcher implements TextWatcher {
			private Holder mHolder;

			public MyTextWatcher(Holder holder) {
				this.mHolder = holder;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				afterTextChanged(s, mHolder);
			}
			public abstract void afterTextChanged(Editable s, Holder holder);
		}

		class Holder {
			private ImageView postImageView;
			private EditText postTextView;
		}
	}

}
