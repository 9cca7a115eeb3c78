/*
 * Edits one profile field of the current user in a small dialog and posts the new value to the
 * profile URL. show(FIELD, String) records which field and its current value, then init() reveals
 * the matching input: a text box for names and mobile, a radio group for relation or gender, a box
 * that opens a date picker for birthday, or a box that opens a city-picker dialog for address.
 * submitClick reads the value from the input that field uses, and upParam sends uid, the field's
 * wire name and the value. A "true" flag runs refExe, hides the keyboard and closes the dialog;
 * otherwise the server's error text is shown.
 */
package com.jaldano.parentTask.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.city.CityPicker;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditDialog extends Dialog {
    private static final String TAG = "ProfileEditDialog";
    private Context mContext;
    private MySharedPreferences myShared = null;

    @ViewInject(R.id.dialog_profile_edit_layout)
    private LinearLayout dialogLayout;
    @ViewInject(R.id.profile_value)
    private EditText pf_value;
    @ViewInject(R.id.profile_relation)
    private RadioGroup pf_relation;
    @ViewInject(R.id.profile_gender)
    private RadioGroup pf_gender;
    /**
     * Built together with cityLayout the first time ADDRESS is edited, then reused on later shows.
     */
    private CityPicker pf_city;
    private LinearLayout cityLayout;
    @ViewInject(R.id.profile_submit)
    private Button submit;
    private String value;
    /**
     * Passed to CommonUtil.hiddenInput after a successful save; this class never changes it from
     * false.
     */
    private boolean softKeyStatus=false;
    private int defaultIndex=-1;
    /**
     * Chosen by show; both init and submitClick switch on it.
     */
    private FIELD field;
    private RefExe refExe;
    /**
     * City-picker dialog, created once and reused for every ADDRESS edit.
     */
    private AlertDialog ad;

    /**
     * refExe may be null; upParam checks it before calling.
     */
    public ProfileEditDialog(Context context, RefExe refExe) {
        super(context, R.style.MinDialog);
        this.mContext = context;
        this.refExe=refExe;
        myShared = MySharedPreferences.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_edit);
        MyViewUtils.inject(this);
    }

    public void show(FIELD field, String value){
        this.field=field;
        this.value=value;
        // The soft-input mode and animation are set before super.show so they apply to this
        // display; init follows show because the injected views exist only after onCreate has run.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
        super.show();

        init();
        MobclickAgent.onEvent(mContext, "inProfilePage");
        MobclickAgent.onPageStart(TAG);
    }

    public void init() {
        // The same dialog is reused for different fields, so every input is hidden and its
        // listeners and input type are reset first; otherwise a date-picker listener from BIRTHDAY
        // would still fire while editing NAME.
        pf_value.setVisibility(View.GONE);
        pf_relation.setVisibility(View.GONE);
        pf_gender.setVisibility(View.GONE);
        pf_value.setOnFocusChangeListener(null);
        pf_value.setOnClickListener(null);
        pf_value.setInputType(InputType.TYPE_CLASS_TEXT);

        switch(field){
            case KIDNAME:
                pf_value.setVisibility(View.VISIBLE);
                break;
            case NICKNAME:
                pf_value.setVisibility(View.VISIBLE);
                break;
            case NAME:
                pf_value.setVisibility(View.VISIBLE);
                break;
            case RELATION:
                pf_relation.setVisibility(View.VISIBLE);
                // Checks the button whose label equals the current value and returns early,
                // skipping the setText at the end; if no label matches, the group keeps whatever
                // was checked before and the value goes into the hidden text box.
                for(int i = 0;i < pf_relation.getChildCount(); i++) {
                    RadioButton rb = (RadioButton)pf_relation.getChildAt(i);
                    if(!TextUtils.isEmpty(value) && rb.getText().toString().equals(value)) {
                        pf_relation.check(rb.getId());
                        return;
                    }
                }
                break;
            case ADDRESS:
                if(cityLayout==null){
                    cityLayout= (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.common_city,null);
                    pf_city= (CityPicker) cityLayout.findViewById(R.id.cityPicker);
                }
                if(ad==null){
                    ad=new AlertDialog.Builder(mContext)
                        .setTitle("选择所在地")
                        .setView(cityLayout)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK only copies the chosen city into the text box; nothing is
                                // sent until the submit button is pressed.
                                pf_value.setText(pf_city.getCity_string());
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .create();
                }
                pf_value.setVisibility(View.VISIBLE);
                pf_value.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        ad.show();
                    }
                });
                break;
            case MOBILE:
                pf_value.setVisibility(View.VISIBLE);
                pf_value.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case BIRTHDAY:
                pf_value.setVisibility(View.VISIBLE);
                //取消键盘响应
                pf_value.setInputType(InputType.TYPE_NULL);
                //设置点击事件
                pf_value.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The picker opens on today's date; DatePicker months are zero-based, so
                        // month index 0 is written as 1 and the text reads year-month-day without
                        // zero padding.
                        Calendar c = Calendar.getInstance();
                        new DatePickerDialog(mContext
                                , new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                                pf_value.setText(year + "-" + (month+1) + "-" + dayOfMonth);
                            }
                        }
                                , c.get(Calendar.YEAR)
                                , c.get(Calendar.MONTH)
                                , c.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                break;
            case GENDER:
                pf_gender.setVisibility(View.VISIBLE);
                for(int i = 0;i < pf_gender.getChildCount(); i++) {
                    RadioButton rb = (RadioButton)pf_gender.getChildAt(i);
                    if(!TextUtils.isEmpty(value) && rb.getText().toString().equals(value)) {
                        pf_gender.check(rb.getId());
                        return;
                    }
                }
                break;
        }
        // Prefills the text box for every field that does not return from a radio match.
        pf_value.setText(value);
    }

    @Override
    public void dismiss() {
        InputManager inputManager = InputManager.getInstances(mContext);
        // pf_value is null if dismiss runs before onCreate has injected the views.
        if(pf_value!=null)
            inputManager.hideSoftInput(pf_value);
        super.dismiss();
        MobclickAgent.onPageEnd(TAG);
    }

    @OnClick(R.id.profile_submit)
    public void submitClick(View v){
        switch (field) {
            case NICKNAME:
                this.upParam(field, pf_value.getText().toString());
                break;
            case KIDNAME:
                this.upParam(field, pf_value.getText().toString());
                break;
            case RELATION:
                // The checked button's label is what gets sent, the same text init compares
                // against when preselecting.
                this.upParam(field, ((RadioButton)findViewById(pf_relation.getCheckedRadioButtonId())).getText().toString());
                break;
            case ADDRESS:
                this.upParam(field, pf_value.getText().toString());
                break;
            case GENDER:
                this.upParam(field, ((RadioButton)findViewById(pf_gender.getCheckedRadioButtonId())).getText().toString());
                break;
            default:
                this.upParam(field, pf_value.getText().toString());
                break;
        }
    }

    /**
     * Posts uid, the field's wire name from FIELD.toString and the value as a POST request.
     */
    public void upParam(FIELD field, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", myShared.getValue("uid", ""));
        params.put("field", field.toString());
        params.put("value", value);
        AsyncString async = new AsyncString("POST",params,new NetIntf() {
            @Override
            public void handle(String content) {
                try {
                    JSONObject jo = new JSONObject(content);
                    // A reply without "flag", or with a non-"true" flag and no "error", throws
                    // JSONException and shows the generic JSON error message.
                    if ("true".equals(jo.getString("flag"))) {
                        MobclickAgent.onEvent(mContext, "ProfileEdit");
                        MainActivity.toastShow("恭喜，数据修改成功。");
                        if(refExe!=null){
                            refExe.exec();
                        }
                        CommonUtil.hiddenInput(mContext,softKeyStatus);
                        MobclickAgent.onEvent(mContext, "pProfileEdit");
                        dismiss();
                    } else
                        MainActivity.toastShow(jo.getString("error"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    MainActivity.toastShow(mContext.getString(R.string.error_json));
                }
            }

        });
        async.execute(mContext.getString(R.string.url_userProfile));
    }

    /**
     * Each constant carries the name sent to the server as "field", e.g. NICKNAME is sent as
     * "nickName"; toString returns that name instead of the constant's own name.
     */
    public enum FIELD {
        KIDNAME("kidname")
        ,NICKNAME("nickName")
        ,NAME("name")
        ,RELATION("relation")
        ,ADDRESS("address")
        ,MOBILE("mobile")
        ,BIRTHDAY("birthday")
        ,GENDER("gender");

        private String field;

        FIELD(String field) {
            this.field = field;
        }

        @Override
        public String toString() {
            return this.field;
        }

    }

}
