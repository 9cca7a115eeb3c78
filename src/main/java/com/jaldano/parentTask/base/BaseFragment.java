/*
 * Registration happens in onStart and is cleared with null in onStop, and activities that don't
 * implement BackHandledInterface are skipped. If several fragments start in turn, the last onStart
 * wins, and any later onStop clears it.
 */
package com.jaldano.parentTask.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * 可处理返回键的Fragment：显示时告诉托管的activity（BackHandledInterface）当前获得焦点的是它，隐藏时撤销
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * @return true 表示返回键已被本Fragment处理，托管activity不再处理
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		if (activity instanceof BackHandledInterface) {
			((BackHandledInterface) activity).setSelectedFragment(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Activity activity = getActivity();
		if (activity instanceof BackHandledInterface) {
			((BackHandledInterface) activity).setSelectedFragment(null);
		}
	}
}
