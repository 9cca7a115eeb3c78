/*
 * Collects free-text feedback in a dialog. onCreate binds the close and submit buttons to this
 * class's onClick. show() hides the keyboard, clears the text box and starts an analytics page;
 * dismiss() collapses the keyboard and ends that page. Submitting POSTs uid, an empty title and
 * the text to url_settingFeedback. The submit button stays disabled until the response has been
 * handled.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDialog extends Dialog implements View.OnClickListener{
    private static final String TAG = "FeedbackDialog";

    private Button imgBtn_dialog;
    private EditText contentText;
    private Button submit;
    private Context mContext;
    private MySharedPreferences myShared = null;

    public FeedbackDialog(Context context) {
        super(context, R.style.WinNoTitle);
        // Requires an Activity context, or the cast throws.
        this.setOwnerActivity((Activity) context);
        mContext = context;
        myShared = MySharedPreferences.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_feedback);
        // *注意顺序
        imgBtn_dialog = (Button) findViewById(R.id.dialog_feedback_close);
        // The dialog itself is the listener; onClick tells the buttons apart by view id.
        imgBtn_dialog.setOnClickListener(this);

        contentText = (EditText)findViewById(R.id.feedback_content);
        submit = (Button) findViewById(R.id.feedback_submit);
        submit.setOnClickListener(this);
    }

    @Override
    public void show() {
        //键盘默认隐藏
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
        super.show();

        //数据清空
        contentText.setText("");

        MobclickAgent.onEvent(mContext,"inFeedbackPage");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void dismiss() {
        //键盘收回
        InputManager inputManager = InputManager.getInstances(mContext);
        // Hides the keyboard while contentText is still attached, before the window goes away.
        inputManager.hideSoftInput(contentText);

        super.dismiss();
        // Pairs with onPageStart in show().
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onClick(View v) {
        String uid = "";

        switch (v.getId()) {
            case R.id.dialog_feedback_close:// 关闭对话框
                dismiss();
                break;
            case R.id.feedback_submit:
                // Disabling the button blocks repeat taps from sending duplicate feedback while
                // the request is in flight.
                v.setEnabled(false);

                uid = myShared.getValue("uid", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                // The title is always empty, and the content is sent as typed, even when blank.
                params.put("title", "");
                params.put("content", contentText.getText().toString());
                new AsyncString("POST", params, new NetIntf() {
                    @Override
                    public void handle(String content) {
                        try {
                            JSONObject jo = new JSONObject(content);
                            if ("true".equals(jo.getString("flag"))) {
                                MobclickAgent.onEvent(mContext,"userFeedback");
                                MainActivity.toastShow("感谢您提交的宝贵意见。");
                                // The dialog closes only on success; on a server error it stays
                                // open with the text kept so the user can resend.
                                dismiss();
                            } else {
                                MainActivity.toastShow(jo.getString("error"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            MainActivity.toastShow(mContext.getString(R.string.error_json));
                        }finally {
                            // Runs after success, a server error and a JSON parse error alike, so
                            // the button is always re-enabled once a response is handled.
                            submit.setEnabled(true);
                        }
                    }
                }).execute(mContext.getString(R.string.url_settingFeedback));
        }
    }
}
