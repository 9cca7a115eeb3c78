/*
 * Shows an expert's profile and per-minute call cost in a dialog. show(id) stores the expert id,
 * and initData posts it with the stored uid. A successful reply fills the name, description,
 * point, reply, phone and cost fields, hides the phone row when the expert's number is empty, and
 * loads the head image in the background. Tapping the phone row opens a new ExpertPhoneCostDialog
 * for the stored id.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.AsyncImage;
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

public class ExpertInfoDialog extends Dialog {

	private final static String TAG = "ExpertInfoDialog";

	@ViewInject(R.id.dialog_expertInfo_close)
	private Button imgBtn_dialog;
	@ViewInject(R.id.edit_expertInfo_head)
	private ImageView headImage;
	@ViewInject(R.id.edit_expertInfo_name)
	private TextView nameText;
	@ViewInject(R.id.edit_expertInfo_info)
	private TextView contentText;
	@ViewInject(R.id.expert_reply)
	private TextView expert_reply;
	@ViewInject(R.id.expert_info_point)
	private TextView expert_point;
	@ViewInject(R.id.expert_moblie_test)
	private TextView expert_moblie;
	@ViewInject(R.id.user_mobile_test)
	private TextView user_mobile;
	@ViewInject(R.id.eask_phone1)
	private TextView mEask_phone1;
	@ViewInject(R.id.eask_phone)
	private LinearLayout mEask_phone;

	/**
	 * Expert id from the last show(id); phoneClick reads it, so it is unset until show has run.
	 */
	private String id;
	private String eid;
	private MySharedPreferences myShared = null;
	private AskDialog askDialog;
	/* 上下文 */
	private Context context;

	public ExpertInfoDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The context must be an Activity, or this cast throws at construction.
		this.setOwnerActivity((Activity) context);

		this.context = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_expert_info);

		// Binds the annotated views and the @OnClick handlers; initData's reply handler writes to
		// these views.
		MyViewUtils.inject(this);
	}

	public void show(String id) {
		this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		// super.show() runs before initData so that onCreate has injected the views the reply
		// writes to.
		super.show();
		this.id = id;
		initData(id);
		Log.e(TAG, "id=====>" + id);
		
		MobclickAgent.onEvent(context, "inExpertInfo");
		MobclickAgent.onPageStart("ExpertInfoDialog");
	}

	@OnClick(R.id.dialog_expertInfo_close)
	public void dismiss(View v) {
		super.dismiss();
		
		MobclickAgent.onPageEnd("ExpertInfoDialog");
	}

	@OnClick(R.id.eask_phone)
	public void phoneClick(View v) {
		myShared.getValue("uid", "");
		eid = id;
		// Each tap builds a new cost dialog and shows it with the id from the last show(id).
		ExpertPhoneCostDialog expertPhoneCostDialog = new ExpertPhoneCostDialog(context);
		expertPhoneCostDialog.show(eid);
		Log.e(TAG, "传递的id值=============>" + id);
	}

	public void initData(String id) {

		String uid = myShared.getValue("uid", "");

		Map<String, String> params = new HashMap<String, String>();

		params.put("id", id);
		params.put("uid", uid);
		
		Log.e(TAG, "initData中的id===========>" + id);
		Log.e(TAG, "专家号码========>" + this.expert_moblie);

		AsyncString async = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag"))) {
						nameText.setText(jo.getString("name"));
						contentText.setText(jo.getString("description"));
						expert_point.setText(jo.getString("expert_point"));
						expert_reply.setText(jo.getString("expert_reply"));
						expert_moblie.setText(jo.getString("expert_moblie"));
						user_mobile.setText(jo.getString("user_mobile"));
						// Appends the per-minute unit to the server's cost, so expert_cost "2"
						// shows as "2元/分钟".
						mEask_phone1.setText(jo.getString("expert_cost")+"元/分钟");
						
						Log.e(TAG, "专家号码========>" + String.valueOf(expert_moblie));
						// The phone row is hidden when expert_moblie is an empty string and shown
						// otherwise. getString throws if the key is missing, so that case goes to
						// the catch instead.
						if (jo.getString("expert_moblie").equals(null) || jo.getString("expert_moblie").equals("")) {
							mEask_phone.setVisibility(View.GONE);

						} else {

							mEask_phone.setVisibility(View.VISIBLE);

						}
						// The image URL joins url_server and the reply's url with a slash;
						// url_server S and url "head/1.jpg" give "S/head/1.jpg".
						new AsyncImage(context, headImage)
								.execute(new String[] { String.format("%s/%s",
										context.getString(R.string.url_server), jo.getString("url")) });
					} else {
						Toast.makeText(context, jo.getString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					Toast.makeText(context, context.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				}
			}
		});
		async.execute(context.getString(R.string.url_expertInfo));
	}
}
