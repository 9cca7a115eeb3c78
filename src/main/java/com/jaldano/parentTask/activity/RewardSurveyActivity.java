/*
 * Survey page: reuses BuyBookActivity and only changes its tag, title and URL in the constructor,
 * before onCreate reads them.
 */
package com.jaldano.parentTask.activity;

import com.jaldano.parentTask.R;

/**
 * 有奖调查问卷页面，在应用内的WebView中打开
 */
public class RewardSurveyActivity extends BuyBookActivity {
	public RewardSurveyActivity() {
		LOG_TAG = "RewardSurveyActivity";
		title = "调查问卷";
		pageUrl = R.string.url_rewardSurvey;
	}
}
