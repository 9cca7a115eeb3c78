/*
 * Collects a question title, a detailed description, a question type and optional image
 * attachments, then posts them to the server in one request. show(RefExe) opens the dialog: it
 * stores the callback to run after a successful post and calls init(), which clears earlier input
 * and sets up a fresh image picker whose picks are appended to listItem. AskEditAdapter lists
 * those attachments, writes each caption typed under an image back into that image's map, and
 * removes an image on long press. addClick checks the fields, joins the captions with "|", picks
 * the upload URL depending on whether any files are attached, and re-enables the submit button
 * once the response arrives.
 */
package com.jaldano.parentTask.dialog;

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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.album.BitmapCache;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.AsyncClient;
import com.jaldano.parentTask.net.asyncTask.FileBean;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.widget.CustomListView;
import com.jaldano.parentTask.widget.TabButton;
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

public class AskDialog extends Dialog implements View.OnClickListener{
	private String TAG = "AskDialog";
	@ViewInject(R.id.dialog_ask_add)
	private Button addButton;
	@ViewInject(R.id.dialog_ask_add_imageView)
	private ImageView addImage;
	@ViewInject(R.id.dialog_ask_close)
	private Button closeButton;
	@ViewInject(R.id.dialog_ask_attach_listView)
	private CustomListView attachListView;
	@ViewInject(R.id.dialog_ask_title)
	private EditText titleText;
	@ViewInject(R.id.dialog_ask_content)
	private EditText contentText;
	@ViewInject(R.id.dialog_ask_layout)
	private LinearLayout dialogLayout;
	@ViewInject(R.id.btn_xinli)
	private TabButton mBtnxinlin;
	@ViewInject(R.id.btn_shengli)
	private TabButton mBtnshengli;
	private AskEditAdapter askEditAdapter;
	private MySharedPreferences myShared = null;
	/**
	 * One map per attachment: "itemImgPath" is the file path, used both for the upload and as the
	 * image view's tag, "itemImage" is the value given by the picker, and "itemText" is the
	 * caption. The adapter and addClick both read this same list.
	 */
	private List<Map<String, Object>> listItem = new ArrayList<Map<String,Object>>();
	private Context context;
	private ImageBucketDialog imageBucketDialog;
	private String title;
	/**
	 * Set by show and run only after the server answers with flag "true".
	 */
	private RefExe refExe;
	/**
	 * Zero means no type has been chosen, and addClick refuses to submit in that case; onClick
	 * sets it to 1 or 2. Neither init nor dismiss resets it, so the last choice carries over to
	 * the next show.
	 */
	private int selectId = 0;
	
	public AskDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The context must be an Activity, or this cast throws; addClick casts it again to run the
		// request and read the URL strings.
		this.setOwnerActivity((Activity) context);
		this.context = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@OnClick(R.id.dialog_ask_close)
	public void closeClick(View v) {
		dismiss();
	}
	
	@Override
	public void dismiss() {
		// The inputs are cleared here as well as in init, so a dialog closed after a successful
		// post or by the close button reopens empty.
		InputManager inputManager = InputManager.getInstances(context);
		inputManager.hideSoftInput(titleText);
		inputManager.hideSoftInput(contentText);
		titleText.setText("");
		contentText.setText("");
		super.dismiss();
		// Ends the page that show started with onPageStart.
		MobclickAgent.onPageEnd(TAG);
	}
	
	@OnClick(R.id.dialog_ask_add)
	public void addClick(final View v) {
		// 验证输入框的值是否为空  标题内容、标签内容
		String title = titleText.getText().toString();
		String content = contentText.getText().toString();
		if(TextUtils.isEmpty(title)){
			MainActivity.toastShow("请填写需要提问的问题！");
		}else if(TextUtils.isEmpty(content)){
			MainActivity.toastShow("请填写该问题的详细描述！");
		}
		//加入标签值
		else if(selectId == 0){
			MainActivity.toastShow("请选择提问的类型");
		}
		else{
			// Disabling the button blocks duplicate submissions while the request runs; the
			// finally block in the handler enables it again, since addButton is bound to the same
			// view id.
			v.setEnabled(false);
			//发送数据、上传图片
			String uid = myShared.getValue("uid", "");
			FileBean files = new FileBean();
			String imgTexts = "";
			// Example: captions "a", "" and "b" build "|a||b", and dropping the first character
			// gives "a||b", so an empty caption still keeps its slot. With no attachments the
			// string stays "" and the substring step is skipped.
			for (Map<String, Object> map : listItem) 
			{
				files.put("fileName", new File((String) map.get("itemImgPath")));
				imgTexts += "|"+(String)map.get("itemText");
			}
			if(!"".equals(imgTexts)) imgTexts = imgTexts.substring(1);
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			params.put("title", title);
			params.put("content", content);
			params.put("remark", imgTexts);
			params.put("selectid", String.valueOf(selectId));
			
			Log.e(TAG, "selectId为==============>"+selectId);
			
			AsyncClient async = new AsyncClient(params, files, new NetIntf() {
				@Override
				public void handle(String content) {
					JSONObject jo;
					try {
						jo = new JSONObject(content);
						// On success the callback runs before dismiss clears the inputs; otherwise
						// the server's "error" text is shown. A body that is not valid JSON shows
						// the generic JSON error.
						if("true".equals(jo.getString("flag"))){
							refExe.exec();
							dismiss();
						}else{
							MainActivity.toastShow(jo.getString("error"));
						}
					} catch (JSONException e) {
						MainActivity.toastShow(context.getString(R.string.error_json));
						e.printStackTrace();
					}finally {
						addButton.setEnabled(true);
					}
					
				}
			});
			async.setActivity((Activity) context);
			async.setLoadText("描述问题提交中…");
			// Uses the attach URL when at least one file was added to the bean, and the plain URL
			// otherwise.
			async.execute(((Activity) context).getString(files.getFiles().size() > 0 ? R.string.url_addAskAndAttach: R.string.url_addAsk));
		}
	}
	@OnClick(R.id.dialog_ask_add_imageView)
	public void addAttachClick(View v){
		// imageBucketDialog is only created in init, so this relies on show having run first.
		imageBucketDialog.show();
		MobclickAgent.onEvent(context, "addAskAttach");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_ask);
		// Injection binds the annotated fields and click methods, so the views are null until this
		// point; the two type tabs are wired by hand afterwards.
		MyViewUtils.inject(this);
		mBtnxinlin.setOnClickListener(this);
		mBtnshengli.setOnClickListener(this);
	}
	
	public void show(RefExe refExe) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// super.show() runs before init because the first show triggers onCreate, which injects
		// titleText and the other views that init uses.
		super.show();
		this.refExe = refExe;
		init();
		MobclickAgent.onEvent(context, "inAskPage");
		MobclickAgent.onPageStart(TAG);
	}
	
	public void init(){
		listItem.clear();
		// The adapter exists only after a first pick, so it is notified only if one was already
		// created.
		if (askEditAdapter != null) askEditAdapter.notifyDataSetChanged();
		titleText.setText("");
		contentText.setText("");
		// A new picker is built on every show, and its earlier selection is cleared so old picks
		// are not returned again.
		imageBucketDialog = new ImageBucketDialog(context);
		imageBucketDialog.clearSelected(true);
		imageBucketDialog.setImgMapCallback(new ImageBucketDialog.ImgMapCallback() {
			@Override
			public void onListen(Map<String, String> imgMap) {
				for (Map.Entry<String, String> entry : imgMap.entrySet()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("itemImage", entry.getValue());
					map.put("itemImgPath", entry.getKey());
					map.put("itemText", new String(""));
					listItem.add(map);
				}
				// A new adapter is set after each pick; captions already typed survive because
				// they live in the listItem maps, not in the rows.
				askEditAdapter = new AskEditAdapter(context);
				attachListView.setAdapter(askEditAdapter);
				askEditAdapter.notifyDataSetChanged();
			}
		});
	}
	
	class AskEditAdapter extends BaseAdapter {
		private Context context;
		private Map<Integer, Holder> holderMap = new HashMap<Integer, Holder>();
		private BitmapCache cache = new BitmapCache();
		/**
		 * Rows are recycled, so a bitmap is applied only if the view's tag still equals the path
		 * that was requested; a late load for a row rebound to another item is dropped.
		 */
		private BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
				if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null && url.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					} else {
						Log.e(TAG, "callback, bmp not match");
					}
				} else {
					Log.e(TAG, "callback, bmp null");
				}
			}
		};
		
		public AskEditAdapter(Context context) {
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
			Holder holder;
	        if (convertView == null) {
	        	convertView = View.inflate(context, R.layout.item_topic_post_list, null);
	            holder = new Holder();
	            holder.postImageView = (ImageView) convertView.findViewById(R.id.item_topic_post_imageView);
	            holder.postTextView = (EditText) convertView.findViewById(R.id.item_topic_post_editText);
	            // The position is kept in the EditText's tag and refreshed on every bind, so the
	            // single watcher added here writes to whichever listItem entry the row currently
	            // shows.
	            holder.postTextView.setTag(position);
	            holder.postTextView.addTextChangedListener(new MyTextWatcher(holder) {
					@Override
					public void afterTextChanged(Editable s, Holder holder) {
						Integer mPosition = (Integer) holder.postTextView.getTag();
						listItem.get(mPosition).put("itemText", s.toString());
					}
				});
	            convertView.setTag(holder);
	        } else {
	        	holder = (Holder) convertView.getTag();
	            // The tag is updated before setText at the end of getView; that setText fires the
	            // watcher, which then writes the item's own caption back to the correct entry.
	            holder.postTextView.setTag(position);
	            
	        }
			holderMap.put(position, holder);
			final Map<String, Object> item = listItem.get(position);
			holder.postImageView.setTag((String) item.get("itemImgPath"));
			cache.displayBmp(holder.postImageView, (String) item.get("itemImage"), (String) item.get("itemImgPath"), callback);
			final int mPosition = position;
			holder.postImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					// Removes the entry at the position captured when this row was bound and
					// rebinds the list; returning false leaves the long press unconsumed.
					listItem.remove(mPosition);
					notifyDataSetChanged();
					return false;
				}
			});
			holder.postTextView.setText((String) item.get("itemText"));
			return convertView;
		}
		
		/**
		 * Hands the row's holder to the abstract afterTextChanged so the handler can read the
		 * holder's current position tag.
		 */
		abstract class MyTextWatcher implements TextWatcher{
			private Holder mHolder;
			public MyTextWatcher(Holder holder) {
				mHolder = holder;
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable s) {
				afterTextChanged(s,mHolder);
			}
			public abstract void afterTextChanged(Editable s,Holder holder);
		}
		class Holder{
			private ImageView postImageView;
			private EditText postTextView;
		}
		
		
		
	}
	
	/**
	 * 点击选择咨询类型标签
	 */

	@Override
	public void onClick(View v) {
		// Both tabs are deselected first, so a click leaves only the tapped tab selected.
		mBtnxinlin.setSelected(false);
		mBtnshengli.setSelected(false);
		switch (v.getId()) {
		case R.id.btn_xinli:
			mBtnxinlin.setSelected(true);
			selectId=1;// 1 为心理问题
			Log.e(TAG, "点击心理问题标签值为=============>"+selectId);
			break;
		case R.id.btn_shengli:
			mBtnshengli.setSelected(true);
			selectId=2;//  2为生理问题
			Log.e(TAG, "点击生理问题标签值为=============>"+selectId);
			break;
		default:
			break;
		}
	}
	
}
