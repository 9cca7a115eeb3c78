/*
 * Shows a web page in a WebView under a title bar with a close button, adds the stored uid as a
 * query parameter, and reports page start and end to analytics under LOG_TAG. Subclasses such as
 * RewardSurveyActivity change the title, page URL and tag by assigning these protected fields in
 * their constructor, which runs before onCreate reads them.
 */
package com.jaldano.parentTask.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.umeng.analytics.MobclickAgent;

/**
 * 购书页面，在应用内的WebView中打开
 */
public class BuyBookActivity extends Activity {
	/**
	 * These are plain fields, not constants, so a subclass constructor can reassign them before
	 * any lifecycle method uses them.
	 */
	protected String LOG_TAG = "BuyBookActivity";
	protected String title = "我要购书";
	protected int pageUrl = R.string.url_buyBook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		((TextView) findViewById(R.id.web_page_title)).setText(title);
		findViewById(R.id.web_page_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.web_page_webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading each link in the same view and returning true keeps navigation inside
				// this activity.
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String uid = MySharedPreferences.getInstance(this).getValue("uid", "");
		// With no stored uid the URL ends in "?uid="; Uri.encode escapes reserved characters in
		// the uid.
		webView.loadUrl(getString(pageUrl) + "?uid=" + Uri.encode(uid));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}
}
