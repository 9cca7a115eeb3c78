/*
 * Shows one medal's details (name, reached status, info text, guide and image) and lets the user
 * share it. show(id) displays the dialog, then init sends the id and stored uid by POST to the
 * medal-info URL. The reply fills the views and sets the request and mname fields. The share click
 * formats those two fields into its text, so sharing before a successful reply uses their empty
 * defaults.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.jaldano.parentTask.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MedalInfoDialog extends Dialog implements View.OnClickListener {

    private static String LOG_TAG = "MedalInfoDialog";
    private Button imgBtn_dialog;
    private ImageView shareImage;
    private NetworkImageView medalImage;
    private TextView detailView;
    private TextView statusView;
    private TextView requestView;
    private TextView infoView;
    private MySharedPreferences myShared = null;
    /**
     * These hold the last reply's guide (without its label) and medal name for the share text;
     * both start empty.
     */
    protected String request = "";
    protected String mname = "";
    private Context mContext;

    /**
     * The context must be an Activity, because it is cast here and again when init binds the
     * request.
     */
    public MedalInfoDialog(Context context) {
        super(context, R.style.WinNoTitle);
        this.setOwnerActivity((Activity) context);
        mContext = context;
        myShared = MySharedPreferences.getInstance(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medal_info);

        imgBtn_dialog = (Button) findViewById(R.id.dialog_medal_info_close);
        imgBtn_dialog.setOnClickListener(this);

        shareImage = (ImageView) findViewById(R.id.dialog_medal_info_share);
        shareImage.setOnClickListener(this);

        detailView = (TextView) findViewById(R.id.dialog_medal_info_detail);
        statusView = (TextView) findViewById(R.id.dialog_medal_info_status);
        medalImage = (NetworkImageView) findViewById(R.id.dialog_medal_icon);
        requestView = (TextView) findViewById(R.id.dialog_medal_info_request);
        infoView = (TextView) findViewById(R.id.dialog_medal_info);
    }

    /**
     * super.show runs first so that onCreate has bound the views the reply writes to. Each show
     * fetches the given id anew.
     */
    public void show(String id) {
        super.show();
        init(id);
        MobclickAgent.onEvent(mContext, "inMedaiInfoPage");
        MobclickAgent.onPageStart(LOG_TAG);
    }

    public void dismiss() {
        super.dismiss();
        MobclickAgent.onPageEnd(LOG_TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_medal_info_close:
                CommonUtil.hiddenInput(this.mContext, false);
                dismiss();
                break;

            case R.id.dialog_medal_info_share:
                String text = "哈哈！我%s，点亮了【%s】勋章！要成为优秀的爸爸妈妈，那必须要育儿有方哦！http://parenting-app.example";
                // The two %s take request and then mname, in that order.
                text = String.format(text, request, mname);
                MainActivity.getInstance().shareApp("育儿有方APP", text);
                MobclickAgent.onEvent(mContext, "userShareMedalInfo");
                break;
        }
    }

    public void init(String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("uid", myShared.getValue("uid", ""));
        AsyncString asyc = new AsyncString("POST", params, new NetIntf() {
            public void handle(String content) {

                Log.e(LOG_TAG, "content:" + content);
                try {
                    JSONObject result = new JSONObject(content);
                    String flag = result.getString("flag");
                    if ("true".equals(flag)) {
                        mname = result.getString("name");
                        detailView.setText(mname);
                        String status = result.getString("status");
                        // Only the value "0" selects the not-reached label; any other status
                        // selects the reached one.
                        if (status != null && status.equals("0")) {
                            statusView.setText("未达成");
                        } else {
                            statusView.setText("已达成");
                        }
                        infoView.setText(result.getString("info"));
                        // The share icon is hidden when the info text is empty, so a medal without
                        // info cannot be shared.
                        if (TextUtils.isEmpty(infoView.getText())) {
                            shareImage.setVisibility(View.GONE);
                        } else {
                            shareImage.setVisibility(View.VISIBLE);
                        }
                        request = result.getString("guide");
                        // When the guide starts with the label "点亮条件", the first five characters
                        // are dropped, meaning the four-character label plus one separator. For
                        // example, "点亮条件：完成任务" becomes "完成任务". The label is added back below, so
                        // it isn't shown twice.
                        if (request.startsWith("点亮条件")) {
                            // Math.min guards a guide made of only the label: "点亮条件" has length 4,
                            // so substring(4) gives an empty string instead of throwing.
                            request = request.substring(Math.min(5, request.length()));
                        }
                        requestView.setText("点亮条件：" + request);
                        String url = result.getString("url");
                        // An empty url leaves the image view as it was. Otherwise the view fetches
                        // the image through the application's shared loader.
                        if (!"".equals(url)) {
                            medalImage.setImageUrl(url, MyApplication.getInstance().getImageLoader());
                        }
                    } else {
                        MainActivity.toastShow(result.getString("error"));
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                    MainActivity.toastShow(mContext.getString(R.string.error_net));
                }
            }
        });
        asyc.setActivity((Activity) this.mContext);
        asyc.execute(mContext.getString(R.string.url_medal_info));
    }
}
