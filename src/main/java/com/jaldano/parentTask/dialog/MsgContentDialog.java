/*
 * Shows a message's title and content in a dialog and lets the user delete it after confirming.
 * show stores the message id and a RefExe callback. The delete button opens a confirmation dialog,
 * and the callback given to it sends the id by POST to the delete URL. On a reply whose flag is
 * "true", the callback stored by show runs and the dialog closes.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgContentDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "MsgDialog";
    private Button imgBtn_dialog;
    private TextView titleText;
    private TextView contentText;
    private Button delButton;
    private MySharedPreferences myShared = null;
    /**
     * Set on each show and read only when a delete callback runs, so it always holds the id from
     * the latest show.
     */
    private String id;
    private RefExe refExe;
    private Context context;

    /**
     * The context is cast to Activity here and again when reading the delete URL, so it must be an
     * Activity.
     */
    public MsgContentDialog(Context context) {
        super(context, R.style.WinNoTitle);
        this.setOwnerActivity((Activity) context);
        this.context = context;
        myShared = MySharedPreferences.getInstance(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_msg_info);

        imgBtn_dialog = (Button) findViewById(R.id.dialog_msg_info_close);
        imgBtn_dialog.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.edit_msg_title);
        contentText = (TextView) findViewById(R.id.edit_msg_content);
        delButton = (Button) findViewById(R.id.edit_msg_button);
        delButton.setOnClickListener(this);

    }

    /**
     * Soft input mode and window animation are set before super.show so they apply as the window
     * appears. The texts are set afterwards because onCreate, run by the first show, binds the
     * text views.
     */
    public void show(String id, String title, String content, RefExe refExe) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
        super.show();
        this.id = id;
        this.refExe = refExe;
        titleText.setText(title);
        contentText.setText(content);
        MobclickAgent.onEvent(context, "inMsgPage");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_msg_info_close:
                CommonUtil.hiddenInput(context, false);
                dismiss();
                // Ends the analytics page started in show.
                MobclickAgent.onPageEnd(TAG);
                break;
            case R.id.edit_msg_button:
                // The delete request is built inside the callback handed to showDialog, so nothing
                // is sent unless that callback runs.
                CommonUtil.showDialog(context,
                        R.string.msg_confirm_title,
                        R.string.msg_confirm_content, new RefExe() {
                            @Override
                            public void exec() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("id", id);
                                AsyncString async = new AsyncString("POST", params,
                                        new NetIntf(){
                                            public void handle(String content) {
                                                // Only a reply whose flag is "true" refreshes the
                                                // caller and closes the dialog.
                                                try {
                                                    JSONObject jo = new JSONObject(content);
                                                    if ("true".equals(jo.getString("flag"))) {
                                                        refExe.exec();
                                                        CommonUtil.hiddenInput(context, false);
                                                        dismiss();
                                                    } else {
                                                        MainActivity.toastShow(jo.getString("error"));
                                                    }
                                                } catch (JSONException e) {
                                                    // A reply that is not JSON or lacks a flag leaves
                                                    // the dialog open and shows the JSON error toast.
                                                    MainActivity.toastShow(context.getString(R.string.error_json));
                                                }
                                            }
                                        });
                                // The cast is used here to read the delete URL resource.
                                async.execute(((Activity)context).getString(R.string.url_msgDelete));
                            }
                        });
                break;
        }
    }
}
