/*
 * Saves the task switch under setting_task and sets CommonUtil.TASKSTATUS at once, keeping the
 * live flag equal to what MyApplication reloads at startup.
 */
package com.jaldano.parentTask.activity;

import android.widget.CompoundButton;

import com.jaldano.parentTask.util.CommonUtil;

/**
 * SettingActivity的开关：切换后立即保存 setting_task 并生效
 */
public class TaskSwitchListener implements CompoundButton.OnCheckedChangeListener
{
	private final SettingActivity activity;

	public TaskSwitchListener(SettingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		SettingActivity.getSettings(activity).setValue("setting_task", isChecked);
		CommonUtil.TASKSTATUS = isChecked;
	}
}
