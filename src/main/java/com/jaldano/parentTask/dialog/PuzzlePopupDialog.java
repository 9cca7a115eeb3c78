/*
 * Shows a popup saying a puzzle piece was lit, filled from a server check each time it opens.
 * show() calls loadPuzzle(), which posts the stored uid to the check URL. On a "true" flag it
 * writes a greeting built from p_sex and the stored nickName, then loads the colour image, or the
 * grey one when the colour URL is empty. Both buttons only dismiss, and dismiss() ends the
 * analytics page that show() started.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.puzzle.PuzzleManager;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 拼图提示弹出对话框
 */
@SuppressLint("NewApi")
public class PuzzlePopupDialog extends Dialog{
	private final String TAG = "PuzzlePopupDialog";
	@ViewInject(R.id.dialog_puzzle_popup_close)private TextView close;
	@ViewInject(R.id.dialog_puzzle_popup_next)private TextView next;
	@ViewInject(R.id.dialog_puzzle_popup_title)private TextView title;
	@ViewInject(R.id.dialog_puzzle_popup_content)private TextView content;
	@ViewInject(R.id.dialog_puzzle_popup_image)private ImageView image;
	
	private Context context;
	private MySharedPreferences myShared;
	/**
	 * Format templates: %s takes the server's p_sex value in the title and the stored nickName in
	 * the content.
	 */
	private String ptitle="恭喜%s！";
	private String pcontent="%s又给您点亮了一块拼图！";
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		/**
	 * @param context
	 */
	public PuzzlePopupDialog(Context context) {
		// The context must be an Activity, because loadPuzzle casts it.
		super(context, R.style.DialogFullscreenTransparent);
		this.context =  context;
		myShared = MySharedPreferences.getInstance(this.context);
	}
	
	@OnClick(R.id.dialog_puzzle_popup_close)
	public void closeClick(View v){
		dismiss();
	}
	
	@OnClick(R.id.dialog_puzzle_popup_next)
	public void nextClick(View v){
		dismiss();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_puzzle_popup);
		MyViewUtils.inject(this);
	}
	
	@Override
	public void show() {
		// loadPuzzle runs after super.show(), so onCreate has injected the views that the reply
		// writes into.
		super.show();
		//加载拼图
		loadPuzzle();
		//统计页面 
        MobclickAgent.onEvent(context, "inPuzzlePopupPage");
        MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd(TAG);
	}
	
	
	/**
	 * @Description: 加载拼图信息
	 */
	public void loadPuzzle(){
		Map<String, String> params = new HashMap<String, String>();
		String uid = myShared.getValue("uid", "");
		params.put("uid", uid);
		
		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {
			
			@Override
			public void handle(String rContent) {
				try {
					JSONObject jo = new JSONObject(rContent);
					if ("true".equals(jo.getString("flag"))) {
						title.setText(String.format(ptitle, jo.getString("p_sex")));
						content.setText(String.format(pcontent, myShared.getValue("nickName", "")));
						
						String imgUrl;
						String colorUrl = jo.getString("url_color");
						// The colour URL is preferred. TextUtils.isEmpty treats null and "" alike.
						if(TextUtils.isEmpty(colorUrl)){
							imgUrl = jo.getString("url_grey");
						}else{
							imgUrl = colorUrl;
						}
						
						Log.e(TAG, "imgUrl:"+imgUrl);
						
						// When both URLs are empty, the image view is left unchanged.
						if (!TextUtils.isEmpty(imgUrl)) {
							
							String urlsForLight = jo.getString("urlsForLight");
							Log.e(TAG, "urlsForLight="+urlsForLight);
							// With piece URLs present, imgUrl goes to PuzzleManager as received,
							// without the server prefix added in the branch below. The list is
							// split on commas.
							if(!urlsForLight.isEmpty()){
								String[] array = urlsForLight.split(",");
								PuzzleManager puzzleManager = new PuzzleManager(context);
								puzzleManager.setImageUrl(imgUrl);
								puzzleManager.setPuzzleImgUrls(array);
								puzzleManager.loadImage(image);
							}else{
								String mUrl;
								if(imgUrl.indexOf("http://")>-1 || imgUrl.indexOf("https://")>-1){
									mUrl = imgUrl;
								}else{	
									mUrl = String.format("%s/%s", context.getString(R.string.url_server),imgUrl);
								}
								ImageLoader.getInstance().displayImage(mUrl, image, options);
							}
						}
					}else{
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					// Only JSON errors are caught, so a missing p_sex, urlsForLight or error field
					// also lands here with the JSON error toast.
					MainActivity.toastShow(context.getString(R.string.error_json));
					e.printStackTrace();
				}
			}
		});
		asyc.setActivity((Activity) context);
		asyc.setLoadText("加载中…");
		asyc.execute(context.getString(R.string.url_checkPuzzle));
	}

}
