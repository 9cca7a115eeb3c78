/*
 * Full-screen dialog for picking a date and a 24-hour time, handing the result back as "yyyy-MM-dd
 * HH:mm" text. Every show overload ends in show(title, dateStr, listener). That method displays
 * the dialog, then calls setData either at once or, with no date given, from the server-time
 * callback. setData seeds the pickers through setTime, and each later picker change rebuilds
 * dateStr from both pickers in onDateChanged. Confirm passes dateStr to OnDateTimeListener; close
 * fires OnCancelTimeSetListener instead.
 */
package com.jaldano.parentTask.dialog.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日期时间选择控件
 */

public class DateTimePickDialog extends Dialog implements
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private final String TAG = "DateTimePickDialog";
    private Context mContext;
    @ViewInject(value = R.id.control_datetime_datepicker)
    private DatePicker datePicker;
    @ViewInject(value = R.id.control_datetime_timepicker)
    private TimePicker timePicker;
    @ViewInject(value = R.id.control_datetime_title)
    private TextView title;
    /**
     * Current selection. It holds the seconds-suffixed seed from setData until setTime's closing
     * rebuild, and stays null until setData has run once.
     */
    private String dateStr;
    private OnDateTimeListener onDateTimeListener;
    /**
     * Only the four-argument show overloads assign this, so a three-argument show keeps whatever
     * an earlier call set.
     */
    private OnCancelTimeSetListener onCancelTimeSetListener;

    @OnClick(value = { R.id.control_datetime_close })
    public void closeClick(View v) {
        if (onCancelTimeSetListener != null)
            onCancelTimeSetListener.exe();
        dismiss();

    }

    @OnClick(value = { R.id.control_datetime_next })
    public void nextClick(View v) {
        // An empty or null dateStr, as when the server fetch has not succeeded yet, just closes
        // without calling the listener.
        if (!TextUtils.isEmpty(dateStr) && onDateTimeListener != null)
            onDateTimeListener.setDateTime(dateStr);
        dismiss();
    }

    public DateTimePickDialog(Context context) {
        super(context, R.style.DialogFullscreenTransparent2);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_datetime_pick_dialog);
        MyViewUtils.inject(this);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);
    }

    /**
     * 显示对话框
     */
    public void show(String dateStr,
            OnDateTimeListener onDateTimeListener) {
        show(null, dateStr, onDateTimeListener);
    }

    public void show(final String title, String dateStr,
            final OnDateTimeListener onDateTimeListener) {
        // super.show() runs first so onCreate has inflated and injected the views before setData
        // touches the title and pickers.
        super.show();
        // Seed strings arrive without seconds, so ":00" is appended before parsing; for example
        // "... 08:30" becomes "... 08:30:00".
        if (!TextUtils.isEmpty(dateStr))
            setData(title, dateStr + ":00", onDateTimeListener);
        else
            new AsyncString(new NetIntf() {

                @Override
                public void handle(String content) {
                    try {
                        JSONObject jo = new JSONObject(content);
                        // The reply must carry flag "true" and a CurrentTime field; otherwise its
                        // error text is logged and the pickers keep their previous values.
                        if ("true".equals(jo.getString("flag")))
                            setData(title, jo.getString("CurrentTime") + ":00",
                                    onDateTimeListener);
                        else
                            Log.e(TAG, jo.getString("error"));
                    } catch (JSONException e) {
                        // A missing key or malformed reply ends up here, leaving dateStr
                        // unchanged.
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }

            }).execute(mContext.getString(R.string.url_serverTime));
    }

    /**
     * 显示对话框
     */
    public void show(String dateStr,
            OnDateTimeListener onDateTimeListener,
            OnCancelTimeSetListener onCancelTimeSetListener) {
        show(null, dateStr, onDateTimeListener, onCancelTimeSetListener);
    }

    public void show(String title, String dateStr,
            OnDateTimeListener onDateTimeListener,
            OnCancelTimeSetListener onCancelTimeSetListener) {
        show(title, dateStr, onDateTimeListener);
        this.onCancelTimeSetListener = onCancelTimeSetListener;
    }

    public void setData(String title, String dateStr,
            OnDateTimeListener onDateTimeListener) {
        if (!TextUtils.isEmpty(title)) {
            this.title.setText(title);
            this.title.setVisibility(View.VISIBLE);
        } else
            this.title.setVisibility(View.GONE);
        this.dateStr = dateStr;
        this.onDateTimeListener = onDateTimeListener;
        setTime(this.dateStr);
    }

    /**
     * 设置时间
     * 
     * @param dateStr
     */
    private void setTime(String dateStr) {
        Calendar calendar = Calendar.getInstance();
        Date date = CommonUtil.getDate(this.dateStr);
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, like DatePicker's month, so it passes through unchanged;
        // init also registers this dialog as the date listener.
        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        // Setting the hour can fire onTimeChanged before the minute is set; the rebuild at the end
        // corrects that intermediate value.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // dateStr goes back to the caller in the pickers' own form, without seconds.
        onDateChanged(null, 0, 0, 0);
    }

    @Override
    public void onTimeChanged(TimePicker t, int hour, int minute) {
        onDateChanged(null, 0, 0, 0);

    }

    /**
     * The arguments are ignored and both pickers are read directly, which is why setTime and
     * onTimeChanged can call this with null and zeros.
     */
    @Override
    public void onDateChanged(DatePicker dp, int year, int monthOfYear,
            int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(),
                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                timePicker.getCurrentMinute());
        // Seconds and milliseconds left from getInstance() are dropped by this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateStr = sdf.format(calendar.getTime());
    }

    @Override
    public void dismiss() {
        // Clearing the title keeps an old one from showing on a later show without a title.
        this.title.setText("");
        this.title.setVisibility(View.GONE);
        super.dismiss();
    }

    public interface OnDateTimeListener {
        public void setDateTime(String dateTimeStr);
    }

    public interface OnCancelTimeSetListener {
        public void exe();
    }
}
