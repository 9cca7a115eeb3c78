/*
 * Shows the details of an interest-interaction item in a dialog. show(String) stores the id and
 * calls refreshData(), which POSTs id and uid to url_taskRecommendInfo. The response fills the
 * header image, label, title, flower count and an HTML body rendered in the WebView. Views are
 * injected in onCreate, which the first super.show() triggers, so data loading must follow the
 * show call.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//兴趣互动信息对话框
public class InteractionInfoDialog extends Dialog {
    private static final String TAG = "InteractionInfoDialog";
    @ViewInject(R.id.dialog_interactionInfo_close)
    private Button closeBtn;

    @ViewInject(R.id.interaction_info_webView)
    private WebView contentView;//内容区
    @ViewInject(R.id.interaction_info_image)
    private NetworkImageView headImage;//标题上照片
    @ViewInject(R.id.dialog_interactionInfo_label)
    private TextView labelView;//标题下标签

    @ViewInject(R.id.interaction_info_title)
    private TextView titleView;//标题
    @ViewInject(R.id.interaction_info_flower)
    private TextView flowerView;//鲜花数
    @ViewInject(R.id.interaction_info_flower_icon)
    private ImageView flowerImg;//鲜花图片
    private Context mContext;
    private MySharedPreferences myShared = null;
    /**
     * Set by show(String) and read by refreshData(). Calling refreshData() again reloads the same
     * item.
     */
    private String id;
    /**
     * title and label keep the last loaded values and start as "" so they are never null before a
     * response arrives.
     */
    private String title = "";
    private String label = "";

    public InteractionInfoDialog(Context context) {
        super(context, R.style.WinNoTitle);
        // Requires an Activity context, or the cast throws.
        this.setOwnerActivity((Activity) context);
        mContext = context;
        myShared = MySharedPreferences.getInstance(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_interaction_info);
        //必须放在setContentView后面
        MyViewUtils.inject(this);
    }

    @OnClick(R.id.dialog_interactionInfo_close)
    public void closeClick(View v) {
        dismiss();
    }

    public void show(String id) {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
        // Must come before refreshData() so the injected views exist when the response handler
        // uses them.
        super.show();
        // Assigned before refreshData(), which reads the field rather than taking a parameter.
        this.id = id;
        refreshData();
        MobclickAgent.onEvent(mContext,"inInteractionInfoPage");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pairs with onPageStart in show(String).
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * Expects show(String) to have set id first; otherwise "id" is posted as null.
     */
    public void refreshData() {
		/* 读取配置文件 */
        String uid = "";
        uid = myShared.getValue("uid", "");
        Map<String, String> params = new HashMap<String, String>();
        // POST的参数的map
        params.put("id", id);
        params.put("uid", uid);
        new AsyncString("POST", params, new NetIntf() {
            @Override
            public void handle(String content) {
                Log.e(TAG, "content:" + content);
                try {
                    JSONObject jo = new JSONObject(content);
                    // Only the exact string "true" counts as success; anything else shows the
                    // server's "error" text.
                    if ("true".equals(jo.getString("flag"))) {
                        String url = jo.getString("url");
                        //赋值
                        if (!TextUtils.isEmpty(url)) {
                            headImage.setImageUrl(url,
                                    MyApplication.getInstance().getImageLoader());
                        }
                        label = jo.getString("label");
                        // The title text comes from the "content" key, not a "title" key.
                        title = jo.getString("content");
                        labelView.setText(label);
                        titleView.setText(title);
                        flowerView.setText(jo.getString("count"));
                        // A transparent background lets the dialog's own background show through
                        // behind the HTML.
                        contentView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
                        contentView.getSettings().setDefaultTextEncodingName("UTF-8");// 设置默认为utf-8
                        // The remark field is HTML; the MIME string carries the charset so
                        // non-ASCII text decodes as UTF-8.
                        contentView.loadData(jo.getString("remark"), "text/html; charset=UTF-8", null);
                        contentView.reload();

                    } else {
                        MainActivity.toastShow(jo.getString("error"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    MainActivity.toastShow(mContext.getString(R.string.error_json));
                }
            }
        }).execute(mContext.getString(R.string.url_taskRecommendInfo));
    }
}
