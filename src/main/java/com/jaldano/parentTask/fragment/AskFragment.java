/*
 * Hosts a two-tab question screen. Two tab buttons swap either a main question fragment or a
 * hot-question fragment into the tab content area through the child fragment manager. Each tab
 * fragment is created the first time its tab is selected and kept in a field, so later switches
 * reuse the same instance. Resume and pause report page timing to the analytics agent under a
 * fixed tag.
 */
package com.jaldano.parentTask.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.widget.TabButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("NewApi")
public class AskFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "AskFragment";

	@ViewInject(R.id.ask_main_button)
	private TabButton mainBtn;

	@ViewInject(R.id.ask_hot_button)
	private TabButton hotBtn;

	/**
	 * These are created lazily in onClick and reused on each later switch for as long as this
	 * fragment instance lives.
	 */
	private AskHotFragment aHotFragment;
	private AskMainFragment aMainFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_ask, container, false);

		ViewUtils.inject(this, view);

		mainBtn.setOnClickListener(this);
		hotBtn.setOnClickListener(this);

		// Selects a tab on every view creation: the hot tab when home left a search keyword, which
		// the hot tab then searches, else the main tab. This must come after injection and listener
		// setup, because onClick reads both buttons.
		Object keyWord = MainActivity.getInstance().getTag();
		onClick(keyWord instanceof String && !TextUtils.isEmpty((String) keyWord) ? hotBtn : mainBtn);

		MobclickAgent.onEvent(getActivity(), "inAskPage");

		return view;
	}

	@Override
	public void onClick(View v) {
		// Both buttons are cleared first so that only the clicked tab shows as selected. An
		// unrecognized id leaves neither tab selected.
		hotBtn.setSelected(false);
		mainBtn.setSelected(false);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();

		switch (v.getId()) {
		case R.id.ask_main_button:

			mainBtn.setSelected(true);

			if (aMainFragment == null) {
				aMainFragment = new AskMainFragment();
			}
			tx.replace(R.id.ask_tab_content, aMainFragment);
			// Allowing state loss keeps the switch from throwing if it runs after the activity
			// saved its state. The cost is that such a switch may not survive a restore.
			tx.commitAllowingStateLoss();
			break;
		case R.id.ask_hot_button:

			hotBtn.setSelected(true);

			if (aHotFragment == null) {
				aHotFragment = new AskHotFragment();
			}
			tx.replace(R.id.ask_tab_content, aHotFragment);
			tx.commitAllowingStateLoss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
}
