/*
 * Reuses RechargeActivity unchanged but reports analytics under its own page name by overriding
 * pageName.
 */
package com.jaldano.parentTask.activity;

import com.jaldano.parentTask.activity.wallet.RechargeActivity;

/**
 * 充值（旧版钱包MoneyDialog的入口），与RechargeActivity相同，单独统计页面
 */
public class MainsActivity extends RechargeActivity {

	@Override
	protected String pageName() {
		return "MainsActivity";
	}
}
