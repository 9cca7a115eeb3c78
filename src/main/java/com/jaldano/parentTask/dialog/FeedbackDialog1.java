/*
 * An Activity, not a Dialog, that shows a web feedback form in a WebView with JavaScript on and
 * keeps link taps inside the WebView. Its close button finishes the Activity.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.jaldano.parentTask.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FeedbackDialog1 extends Activity{

    private WebView webView;
    /**
     * The fixed page address that init() loads.
     */
    private String url = "http://feedback.example/Forms/help&feedback.html";

    @ViewInject(R.id.feed_close)
    private Button mFeed_close;//关闭按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_feedback2);
        // Injection must come after setContentView so mFeed_close and the @OnClick handler can
        // find their views.
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        webView = (WebView)findViewById(R.id.webView_feedback);
        webView.loadUrl(url);
        //本应用程序中打开
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });
        WebSettings webSettings = webView.getSettings();
        // The feedback page's form is loaded with JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);
    }

    @OnClick(R.id.feed_close)
    public void closeClick(View v){
        finish();
    }
}
