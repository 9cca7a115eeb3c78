/*
 * Shows one question fetched from the server, with a close button and a share button. show(id,
 * type) stores the id and type and then calls initData, which posts the uid plus that id to the
 * hot-info URL, sending it as "id" for SYSTEM and as "aid" for USER. Only a SYSTEM response with
 * flag "true" fills in the title and renders the HTML content in the WebView; any other response
 * leaves the views unchanged. Sharing puts whatever title is currently displayed into a fixed
 * message.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AskHotInfoDialog extends Dialog {
	private static final String TAG = "AskHotInfoDialog";
	@ViewInject(R.id.edit_askhotInfo_title)
	private TextView titleText;
	@ViewInject(R.id.edit_askhotInfo_content)
	private WebView contentText;
	private String uid;
	private String id;
	private MySharedPreferences myShared = null;
	private Context mContext;
	/**
	 * Decides both the request key and whether the response is displayed.
	 */
	private InfoType infoType;
	
	public static enum InfoType{
		SYSTEM,USER;
	}
	
	public AskHotInfoDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The context must be an Activity, or this cast throws.
		this.setOwnerActivity((Activity) context);
		this.mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_ask_hotinfo);
		MyViewUtils.inject(this);
	}
	
	public void show(String id,InfoType infoType) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		// super.show() comes before initData so that onCreate has already injected the views the
		// response handler writes to.
		super.show();
		this.id = id;
		this.infoType = infoType;
		initData();
		MobclickAgent.onEvent(mContext, "inAskHotInfoDialog");
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	private void initData() {
		String uid = myShared.getValue("uid","");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        // Example: a SYSTEM call with id "5" sends id=5, while a USER call sends aid=5.
        if(InfoType.SYSTEM == infoType) params.put("id", id);
        else params.put("aid", id);
        new AsyncString("POST", params,new NetIntf() {
			@Override
			public void handle(String content) {
				Log.e(TAG, "用户提问的content:"+content);
				JSONObject jo;
				try {
					jo = new JSONObject(content);
					if("true".equals(jo.getString("flag"))){
						if(InfoType.SYSTEM == infoType){
							titleText.setText(jo.getString("title"));
							// A transparent background lets the dialog's own background show
							// through, and the content is loaded as UTF-8 HTML.
							contentText.setBackgroundColor(Color.TRANSPARENT);
				            contentText.getSettings().setDefaultTextEncodingName("UTF-8");
				            contentText.loadData(jo.getString("content"),"text/html; charset=UTF-8", null);
				            contentText.reload();
						}
					}
				} catch (JSONException e) {
					// A body that is not valid JSON is logged and the generic JSON error is shown;
					// the views stay as they were.
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext.getString(R.string.error_json));
				}
			}
		}).execute(mContext.getString(R.string.url_askHotInfo));
		
	}
	@Override
	public void dismiss() {
		super.dismiss();
		// Ends the page that show started with onPageStart.
		MobclickAgent.onPageEnd(TAG);
	}
	
	@OnClick(R.id.dialog_ask_hotinfo_close)
	public void closeClick(View v) {
		// Hides the soft keyboard before the dialog closes.
		CommonUtil.hiddenInput(mContext, false);
		dismiss();
	}
	
	@OnClick(R.id.dialog_ask_hotinfo_share)
	public void shareClick(View v){
			String str = "哈哈！我学会了【%s】，推荐你也来下载育儿有方，里面有免费专家问答，育儿从此再无困惑！http://app.example";
			// %s is replaced by the title currently shown, which stays unset if no SYSTEM response
			// has filled it yet.
			str = String.format(str, titleText.getText().toString());
			MainActivity.getInstance().shareApp("育儿有方APP", str);
			MobclickAgent.onEvent(mContext, "userShareAsk");
	}
	
}
