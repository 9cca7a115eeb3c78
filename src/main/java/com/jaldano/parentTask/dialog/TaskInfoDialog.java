/*
 * Shows a no-title dialog that describes one task, fetched from the server by id. A caller invokes
 * show(id, refExe). That first displays the dialog, so onCreate inflates the layout and injects
 * the annotated views. It then stores the id and posts it, and the response handler fills the
 * title, the remark and two optional buttons. Dismissing ends the analytics page that show
 * started, and the share button builds its message from whatever title is displayed at that
 * moment.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TaskInfoDialog extends Dialog{
	private String TAG="TaskInfoDialog";
	private Context mContext;
	@ViewInject(R.id.dialog_task_info_close) private Button closeBtn;
	@ViewInject(R.id.dialog_task_info_button1) private Button button1;
	@ViewInject(R.id.dialog_task_info_button2) private Button button2;
	@ViewInject(R.id.dialog_task_info_title) private TextView titleView;
	@ViewInject(R.id.dialog_task_info_remark) private TextView remarkText;
	private String id;
	private RefExe refExe;
	
	public TaskInfoDialog(Context context){
		super(context, R.style.WinNoTitle);		
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		setOwnerActivity((Activity) context);
		mContext=context;
	}
	
	@OnClick(R.id.dialog_task_info_close)
	public void closeClick(View v){
		this.dismiss();
	}
	@OnClick(R.id.dialog_task_info_share)
	public void shareClick(View v){
		String content="今天我跟孩子玩了【%s】%s，推荐你也一起来哦！下载育儿有方就有海量亲子互动http://www.app.example";
		// The title is read at click time, so a share made before the response arrives uses the
		// layout's default title text.
		content=String.format(content, titleView.getText().toString(),"互动");
		MainActivity.getInstance().shareApp("育儿有方APP", content);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_task_info);
		MyViewUtils.inject(this);						
	}
	
	public void show(String id,RefExe refExe) {
		// Dialog.show runs onCreate on the first display, so the views are injected before
		// initData's response handler can touch them.
		super.show();	
		this.id=id;
		this.refExe=refExe;
		initData();
		MobclickAgent.onEvent(mContext, "inTaskInfoPage");
	    MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd(TAG);
	}
	
	public void initData(){
		Map<String,String> params=new HashMap<String, String>();
		params.put("id", id);
		new AsyncString("POST", params,new NetIntf() {
			@Override
			public void handle(String content) {
				Log.e(TAG, "content:" + content);
				try {
					JSONObject jo = new JSONObject(content);
					// Android's org.json getString turns a boolean true into "true", so the flag
					// may arrive as a boolean or a string; any other value shows the server's
					// error text instead.
					if ("true".equals(jo.getString("flag"))) {
						String typeName = jo.getString("typeName");
						// An empty typeName hides the first button instead of showing a blank one;
						// label does the same for the second button below.
						if (!typeName.isEmpty()) {
							button1.setText(jo.getString("typeName"));
							button1.setVisibility(View.VISIBLE);
						}else{
							button1.setVisibility(View.GONE);
						}
						String label = jo.getString("label");
						if (!label.isEmpty()) {
							button2.setText(jo.getString("label"));
							button2.setVisibility(View.VISIBLE);
						}else{
							button2.setVisibility(View.GONE);
						}
						titleView.setText(jo.getString("content"));
						remarkText.setText(jo.getString("remark"));
					}else{
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext.getString(R.string.error_json));
				}
			}
		}).execute(mContext.getString(R.string.url_taskInfo));
	}
	
}
