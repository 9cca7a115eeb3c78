/*
 * Settings dialog with three switches backed by stored preferences; each change writes the
 * preference and the matching static flag in CommonUtil, so other code sees it at once. Its rows
 * check for updates, open the account-security dialog, start the feedback activity, or log out
 * through MainActivity. init() runs in onCreate after view injection. It loads the switch states,
 * which default to on when nothing is stored, and builds the dialog that pwdClick shows.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.manager.UpdateManager;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.widget.Switch;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.umeng.analytics.MobclickAgent;

/**
 * @Description: 辅助设置对话框
 */
public class SettingDialog extends Dialog{
	private static final String TAG = "SettingDialog";
	@ViewInject(R.id.dialog_setting_close)private Button closeBtn;
	@ViewInject(R.id.dialog_setting_msg_Switch)private Switch msgSwitch;
	@ViewInject(R.id.dialog_setting_task_Switch)private Switch taskSwitch;
	@ViewInject(R.id.dialog_setting_wifi_Switch)private Switch wifiSwitch;
	@ViewInject(R.id.dialog_setting_update_Layout)private LinearLayout updateLayout;
	@ViewInject(R.id.dialog_setting_pwd_Layout)private LinearLayout pwdLayout;
	@ViewInject(R.id.dialog_setting_feedback_Layout)private LinearLayout feedbackLayout;
	
	@ViewInject(R.id.dialog_setting_logout)private LinearLayout logoutLayout;
	
	private AccountSafeDialog accountsafeDialog; //账号安全 对话框
	private FeedbackDialog1 feedbackDialog; // 意见反馈对话框
	
	private MySharedPreferences myShared = null;
	private Activity mActivity;
	
	private Context context;
	
	public SettingDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The context must be an Activity, or this cast throws ClassCastException.
		this.setOwnerActivity((Activity) context);
		this.context = context;
		myShared = MySharedPreferences.getInstance(context);
	}
	
	@OnClick(R.id.dialog_setting_close)
	public void closeClick(View v){
		dismiss();
	}
	
	@OnCompoundButtonCheckedChange(R.id.dialog_setting_msg_Switch)
	public void msgClickChange(CompoundButton switchButton, boolean isChecked) {
		// The "setting_msg" key and CommonUtil.MSGSTATUS are kept in step; the task and
		// auto-update switches below follow the same pattern.
		myShared.setValue("setting_msg", isChecked);
		CommonUtil.MSGSTATUS = isChecked;
	}
	
	@OnCompoundButtonCheckedChange(R.id.dialog_setting_task_Switch)
	public void taskClickChange(CompoundButton switchButton, boolean isChecked) {
		myShared.setValue("setting_task", isChecked);
		CommonUtil.TASKSTATUS = isChecked;
	}
	@OnCompoundButtonCheckedChange(R.id.dialog_setting_wifi_Switch)
	public void wifiClickChange(CompoundButton switchButton, boolean isChecked) {
		// The wifi switch is stored under "setting_auto_update", not under a wifi key.
		myShared.setValue("setting_auto_update", isChecked);
		CommonUtil.AUTOUPSTATUS = isChecked;
	}
	
	@OnClick(R.id.dialog_setting_update_Layout)
	public void updateClick(View v){
		//检查更新
		UpdateManager manager = new UpdateManager(context);
		// 检查软件更新
		manager.checkUpdate();
		
		// Logged after the check starts, whether or not an update is found.
		MobclickAgent.onEvent(context, "checkVersion");  
	}
	
	@OnClick(R.id.dialog_setting_pwd_Layout)
	public void pwdClick(View v){
		//账号安全
		accountsafeDialog.show();
	}
	
	@OnClick(R.id.dialog_setting_feedback_Layout)
	public void feedbackClick(View v){
		//反馈
		Intent intent = new Intent();
		// FeedbackDialog1 is started as an Activity through an explicit intent, not shown as a
		// dialog.
		intent.setClass(context, FeedbackDialog1.class);
		context.startActivity(intent);
	}
	
	@OnClick(R.id.dialog_setting_logout)
	public void logoutClick(View v){
		//退出登录
		this.dismiss();
		// The dialog is closed before MainActivity.logout() runs.
		MainActivity.getInstance().logout();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting);
		MyViewUtils.inject(this);
		init();
	}
	
	public void init(){
		myShared = MySharedPreferences.getInstance(context);
		// true is the default when the key has never been written, so every switch starts on for a
		// new install.
		msgSwitch.setChecked(myShared.getValue("setting_msg", true));
		taskSwitch.setChecked(myShared.getValue("setting_task", true));
		wifiSwitch.setChecked(myShared.getValue("setting_auto_update", true));
		// Built here instead of in the constructor, so pwdClick relies on onCreate having run,
		// which it has once the row can be clicked.
		accountsafeDialog = new AccountSafeDialog(context);
	}
	
}
