/*
 * Shows a themed dialog that offers to share the app. The close button hides the soft keyboard and
 * dismisses the dialog. The share button hands off to the main activity and logs an event. show
 * and dismiss bracket the visible period with analytics page start and end calls under TAG, so
 * each opening is timed as one page.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.fragment.MyFragment;
import com.jaldano.parentTask.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener{
	
	private static final String TAG = "ShareDialog1";
	
	private Button imgBtn_dialog;
	private Button shareButton;
	private MyFragment myFragment;
	private Context context;
	private MySharedPreferences myShared = null;
	private ImageView qrcode;

	

	public ShareDialog(Context context){
		super(context, R.style.WinNoTitle);
		
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		setOwnerActivity((Activity)context);
		
		this.context = context;
		this.myShared = MySharedPreferences.getInstance(context);
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_share);
		
		imgBtn_dialog = (Button)findViewById(R.id.dialog_share_close);
		imgBtn_dialog.setOnClickListener(this);

		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
		

	}

	@Override
	public void show() {
		// Window settings are applied before super.show() so the first appearance already uses the
		// hidden-keyboard state and the left-side animation.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		
		super.show();
		
		//统计友盟
		MobclickAgent.onEvent(context, "inSharePage");
		MobclickAgent.onPageStart(TAG);
		
	}
	
	@Override
	public void dismiss() {		
		super.dismiss();
		// Paired with onPageStart in show(); dismissing without showing first would end a page
		// that never started.
		MobclickAgent.onPageEnd(TAG);
	}

	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_share_close:
			CommonUtil.hiddenInput(context, false);
			dismiss();
			break;
		case R.id.share_button:
			// The dialog stays open after sharing; only the close button dismisses it.
			MainActivity.getInstance().shareApp();
			MobclickAgent.onEvent(context, "shareApp");
			break;

		default:
			break;
		}
	}
	
	
	
	
}
