/*
 * Shows the about screen and wires its one check button so that a tap starts an update check
 * through UpdateManager.
 */
package com.jaldano.parentTask.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.manager.UpdateManager;

/**
 * 关于界面
 */
public class AboutActivity extends Activity implements View.OnClickListener
{
	private Button checkButton;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Each tap builds a fresh UpdateManager from this activity rather than reusing one.
			case R.id.about_check_button:
				// Writes a console trace before the check starts.
				System.out.println("检查更新！");
				UpdateManager checker = new UpdateManager(this);
				checker.checkUpdate();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The window animation is set after the content view, with the same style that
		// SettingActivity uses.
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		// 初始化控件
		checkButton = (Button) findViewById(R.id.about_check_button);
		// 设置监听
		checkButton.setOnClickListener(this);
	}
}
