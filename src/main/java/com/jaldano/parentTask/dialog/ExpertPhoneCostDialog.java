/*
 * Shows what a phone consultation with an expert will cost and lets the user start the call.
 * show(String) stores the expert id and POSTs uid and id to url_phoneinfo2. The response handler
 * fills the views and sets amount and call_duration, which the call button depends on. When the
 * balance check passes, GetThread sends a GET to the callback host with both phone numbers and a
 * time limit in seconds. Calls must go in this order: show(id), then the response arrives, then
 * the button is tapped; otherwise amount and call_duration are still unset.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.wallet.MoneyActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertPhoneCostDialog extends Dialog {
    private static final String TAG = "ExpertPhoneCostDialog";

    private Context mContext;
    private MySharedPreferences myShared = null;
    /**
     * Minutes the user may talk, as the raw string from the server. The click check and GetThread
     * both parse it as an int.
     */
    private String call_duration;
    /**
     * User balance string from the server, stored without the "元" suffix that the view shows. It
     * stays null until the first successful response.
     */
    private String amount;
    private String askId = null;
    @ViewInject(R.id.ask_expert_name)
    private TextView mAskExpertName;
    @ViewInject(R.id.ask_expert_career)
    private TextView mAskExpertCareer;
    @ViewInject(R.id.ask_phone_time)
    private TextView mAskPhoneTime;
    @ViewInject(R.id.ask_phone_number)
    private EditText mTo;
    @ViewInject(R.id.expert_cost)
    private TextView mExpertCost;
    @ViewInject(R.id.expert_user_amount)
    private TextView mExpertUserAmount;
    @ViewInject(R.id.btn_chongzhi)
    private Button mBtnChongZhi;
    @ViewInject(R.id.txt_emobile)
    private TextView mFrom;
    @ViewInject(R.id.expert_icon)
    private ImageView mExpertIcon;
    /**
     * eid holds the id passed to show(String). GetThread reads it when building the callback URL.
     */
    private String id, eid;


    public ExpertPhoneCostDialog(Context context) {
        super(context, R.style.WinNoTitle);
        // The cast requires an Activity context; any other Context throws ClassCastException.
        this.setOwnerActivity((Activity) context);
        mContext = context;
        myShared = MySharedPreferences.getInstance(context);
    }

    @OnClick(R.id.dialog_notice_dialog_close)
    public void closeClick(View v) {
        // Hides the soft keyboard before dismissing, because the phone number field may still have
        // focus.
        CommonUtil.hiddenInput(mContext, false);
        dismiss();
    }

    // 拨打专家电话按钮代码
    @OnClick(R.id.btn_expert_phone)
    public void onclickExpertPhone(View v) {
        // The balance test is a literal string compare against "0". For example, call_duration "2"
        // shows the top-up toast even with money left, while amount "10" with call_duration "5"
        // goes on to dial.
        if (amount == null || amount.equals("0") || Integer.parseInt(call_duration) < 3) {
            Toast.makeText(mContext, "您的通话时长不足3分钟，请先充值过后再进行咨询", Toast.LENGTH_SHORT).show();
        } else {
            // Only shown here; this class keeps no reference to dismiss it later.
            WaitCallDialog  waitCall = new WaitCallDialog(mContext);
            waitCall.show();
            String from = mFrom.getText().toString();
            // Read from the editable field, so a number the user typed over the server's
            // user_mobile is the one sent as "to".
            String to = mTo.getText().toString();
            // The blocking HttpClient call has to run off the main thread, because Android rejects
            // network I/O on the UI thread.
            ExpertPhoneCostDialog.GetThread getThread = new ExpertPhoneCostDialog.GetThread(from,to);
            getThread.start();
        }
        Log.w(TAG, "amount为:" + amount);
    }

    // 充值代码
    @OnClick(R.id.btn_chongzhi)
    public void onclickChongZhi(View v) {
        // Opens the top-up screen on top of this dialog. The balance shown here only reloads on
        // the next show(String).
        Intent intent = new Intent();
        intent.setClass(mContext, MoneyActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_expert_phonecost);
        // 这里一定要放在setContentView后面
        MyViewUtils.inject(this);
    }

    public void show(String id) {
        this.getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
        // super.show() triggers onCreate on first use, so the views are injected before initData's
        // handler writes to them.
        super.show();
        Log.e(TAG,"id="+id);
        initData(id);
        MobclickAgent.onEvent(mContext,"ExpertPhoneCostDialog");
        MobclickAgent.onPageStart(TAG);
    }

    /**
     * 初始化数据
     */
    private void initData(String id) {
        eid = id;
        // 获取电话号码后刷新显示
        String uid = "";
        // Falls back to "" when no uid is stored, and the request is still sent.
        uid = myShared.getValue("uid", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("id", id);
        Log.e(TAG, "initData中的id=" + id);
        Log.e(TAG, "initData中的uid=" + uid);
        new AsyncString("POST", params, new NetIntf() {
            @Override
            public void handle(String content) {
                Log.e(TAG, "content:" + content);
                try {
                    JSONObject jo = new JSONObject(content);
                    // Only the exact string "true" counts as success; anything else shows the
                    // server's "error" text.
                    if ("true".equals(jo.getString("flag"))) {
                        mTo.setText(jo.getString("user_mobile"));
                        mAskExpertName.setText(jo.getString("expert_name"));
                        mAskExpertCareer.setText(jo.getString("expert_career"));
                        mFrom.setText(jo.getString("expert_mobile"));
                        mExpertCost.setText(jo.getString("expert_cost") + "元/分钟");
                        amount = jo.getString("user_amount");
                        mExpertUserAmount.setText(jo.getString("user_amount") + "元");
                        // Kept in minutes; GetThread multiplies it by 60 to get seconds.
                        call_duration = jo.getString("call_duration");
                        mAskPhoneTime.setText(call_duration + "分钟");
                    } else {
                        Toast.makeText(mContext, jo.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(mContext,
                            mContext.getString(R.string.error_json),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(mContext.getString(R.string.url_phoneinfo2));
    }

    /**
     * A non-static inner class, so run() reads the outer fields myShared, eid, call_duration and
     * mContext at the moment the call is made.
     */
    class GetThread extends Thread {
        String from;
        String to;
        String maxCallTime;

        public GetThread(String from, String to) {
            this.from = from;
            this.to = to;
            this.maxCallTime = maxCallTime;
        }

        @Override
        public void run() {
            // 无返回值的RPC请求
            String uid = "";
            // The uid is read again at call time rather than reused from initData.
            uid = myShared.getValue("uid", "");

            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", uid);
            params.put("id", eid);
            Log.e(TAG, "拨号中的id=" + eid);
            Log.e(TAG, "拨号中的uid=" + uid);
            HttpClient httpClient = new DefaultHttpClient();
            // Converts minutes to seconds for the callback; for example, call_duration "5" gives
            // "300".
            maxCallTime = String.valueOf((Integer.parseInt(call_duration)) * 60);
            // Every value is URL-encoded except maxCallTime, which is always plain digits.
            String url = mContext.getString(R.string.url_callbackHost) + "/api/expert/callback2.json?from=" + CommonUtil.urlEncode(from) + "&eid=" + CommonUtil.urlEncode(eid) + "&uid=" +
                    CommonUtil.urlEncode(uid) + "&to=" + CommonUtil.urlEncode(to) + "&maxCallTime=" + maxCallTime;
            Log.e(TAG, url);
            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                // The body is read only on HTTP 200, and only its first line is logged. Other
                // statuses are dropped without telling the user.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
				/* 读返回数据 */
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entity.getContent()));
                    String result;
                    result = reader.readLine();
                    Log.d("Http", "GET" + result);
                }
            } catch (Exception e) {

                // Any network or I/O failure is only printed, and the waiting dialog gets no
                // signal.
                e.printStackTrace();
            } finally {
                // The client is created per thread, so shutting down its connection manager in
                // finally releases the connection on every path.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

}
