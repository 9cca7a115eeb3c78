/*
 * Builds the settings screen: it loads stored preferences through MySharedPreferences, shows the
 * installed version, binds three switches to listener objects, and routes every button tap through
 * one onClick switch on the view id. The preferences object is fetched in onCreate, so it must
 * exist before any switch or logout handler runs. Logout clears the stored settings, resets the
 * shared login flag and starts the login screen in a fresh task. onResume and onPause bracket page
 * tracking for analytics.
 */
package com.jaldano.parentTask.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldano.parentTask.LoginActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.FeedbackDialog;
import com.jaldano.parentTask.manager.UpdateManager;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.widget.Switch;
import com.umeng.analytics.MobclickAgent;

/**
 * 系统设置界面
 */
public class SettingActivity extends Activity implements View.OnClickListener
{
	private TextView closeButton;
	private TextView versionText;
	private Button checkButton;
	private Button aboutButton;
	private Button feedbackButton;
	private Button logoutButton;
	private Switch msgSwitch;
	private Switch taskSwitch;
	private Switch autoUpdateSwitch;

	private FeedbackDialog feedbackDialog;
	private MySharedPreferences settings;

	public SettingActivity()
	{
		settings = null;
	}

	/**
	 * Gives code holding this activity its preferences object, which is null until onCreate
	 * assigns it.
	 */
	public static MySharedPreferences getSettings(SettingActivity activity)
	{
		return activity.settings;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.setting_close:
				finish();
				break;
			case R.id.about_button:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case R.id.setting_check_button:
				UpdateManager checker = new UpdateManager(this);
				checker.checkUpdate();
				break;
			case R.id.setting_feedback_button:
				feedbackDialog.show();
				break;
			case R.id.logout_button:
				// Wipes every stored setting, not only login data, so the three switches read
				// their default of true on the next load.
				settings.clear();
				CommonUtil.LOGIN_STATUS = false;
				Intent intent = new Intent(this, LoginActivity.class);
				// NEW_TASK with CLEAR_TASK removes this activity and the whole task under it, so
				// Back cannot return to a logged-in screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		settings = MySharedPreferences.getInstance(this);
		closeButton = (TextView) findViewById(R.id.setting_close);
		closeButton.setOnClickListener(this);
		versionText = (TextView) findViewById(R.id.setting_version);
		try
		{
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// Joins the fixed label with the versionName read from the package manager.
			versionText.setText((new StringBuilder("\u5F53\u524D\u7248\u672C\uFF1A")).append(versionName).toString());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, the same label is shown with a hard-coded 1.0.0.
			versionText.setText("\u5F53\u524D\u7248\u672C\uFF1A1.0.0");
			e.printStackTrace();
		}
		msgSwitch = (Switch) findViewById(R.id.setting_switch_msg);
		taskSwitch = (Switch) findViewById(R.id.setting_switch_task);
		autoUpdateSwitch = (Switch) findViewById(R.id.setting_switch_autoUp);
		// Each switch reads its key with a default of true, so a missing or cleared key shows as
		// on.
		msgSwitch.setChecked(settings.getValue("setting_msg", true));
		msgSwitch.setOnCheckedChangeListener(new MsgSwitchListener(this));
		taskSwitch.setChecked(settings.getValue("setting_task", true));
		taskSwitch.setOnCheckedChangeListener(new TaskSwitchListener(this));
		autoUpdateSwitch.setChecked(settings.getValue("setting_auto_update", true));
		autoUpdateSwitch.setOnCheckedChangeListener(new AutoUpdateSwitchListener(this));
		feedbackButton = (Button) findViewById(R.id.setting_feedback_button);
		feedbackButton.setOnClickListener(this);
		checkButton = (Button) findViewById(R.id.setting_check_button);
		checkButton.setOnClickListener(this);
		aboutButton = (Button) findViewById(R.id.about_button);
		aboutButton.setOnClickListener(this);
		logoutButton = (Button) findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);
		// The dialog is built once here and reused on every feedback tap, so onClick depends on
		// onCreate having run first.
		feedbackDialog = new FeedbackDialog(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Ends the analytics page record that onResume started, under the same page name.
		MobclickAgent.onPageEnd("SettingActivity");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("SettingActivity");
	}
}
