/*
 * Collects a custom task as title, reminder time, memo and alarm flag, then posts it. It opens in
 * one of two modes. show(RefExe) gives a plain task with a refresh callback. show(trid, title,
 * content) pre-fills the form, sends trid, and posts to the roulette URL. The picked time is kept
 * raw in time while the field shows text from TimeUtils.getCNDate. dismiss() clears both along
 * with the inputs, so every close resets the form.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.control.DateTimePickDialog;
import com.jaldano.parentTask.fragment.InteractionFragment;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.TimeUtils;
import com.jaldano.parentTask.widget.Switch;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.umeng.analytics.MobclickAgent;

import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TaskCustomDialog extends Dialog{
	
	protected static final String TAG = "TaskCustomDialog";
	
	private Context mContext;
	/**
	 * Raw picker value without seconds; ":00" is appended when posting, and dismiss() resets it to
	 * empty.
	 */
	private String time;
	private String title2 = "";
	private String content = "";
	/**
	 * Alarm flag sent as "1" or "0". It follows the switch and is reset to true only by
	 * show(RefExe).
	 */
	private boolean remind = true;
	/**
	 * When non-null, selects the roulette endpoint, is sent as trid, and triggers the
	 * InteractionFragment refresh after success.
	 */
	private String trid = null;
	private RefExe refExe;
	private InputManager inputManager;
	private MySharedPreferences myShared = null;
	private DateTimePickDialog dateTimePickDialog;
	
	
	@ViewInject(R.id.dialog_task_custom_layout)
	private LinearLayout dialogLayout;
	@ViewInject(R.id.dialog_task_custom_title_editText)
	private EditText titleText;
	@ViewInject(R.id.dialog_task_custom_time_textView)
	private TextView timeView;
	@ViewInject(R.id.dialog_task_custom_close)
	private Button closeBtn;
	@ViewInject(R.id.dialog_task_custom_add)
	private Button addBtn;
	@ViewInject(R.id.dialog_task_custom_memo_editText)
	private EditText memoText;
	@ViewInject(R.id.dialog_task_custom_remind_Switch)
	private Switch remindSwitch;
	
	public TaskCustomDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The context must be an Activity; the cast throws otherwise.
		setOwnerActivity((Activity)context);
		this.mContext = context;
		this.myShared = MySharedPreferences.getInstance(mContext);
	}
	
	@OnClick(R.id.dialog_task_custom_close)
	public void closeClick(View view){
		dismiss();
	}
	
	@OnCompoundButtonCheckedChange(R.id.dialog_task_custom_remind_Switch)
	public void remindClickChange(CompoundButton buttonView, boolean isChecked) {
	   remind = isChecked;
	}
	
	@OnClick(R.id.dialog_task_custom_add)
	public void addClick(final View view){
		// Validation reads the displayed time text, while the request sends the raw time field.
		String title = titleText.getText().toString();
		String dtime = timeView.getText().toString();
		String memo = memoText.getText().toString();
		if(title.isEmpty()){
			MainActivity.toastShow("请输入标题.");
		}else if(dtime.isEmpty()){
			MainActivity.toastShow("请输入提醒时间.");
		}else{
			// The tapped view is addBtn, so disabling it blocks double submits until the finally
			// block re-enables it on any reply.
			view.setEnabled(false);
			String uid = myShared.getValue("uid", "");
			Map<String,String> params = new IdentityHashMap<String, String>();
			params.put("uid", uid);
			params.put("title", title);
			params.put("remark", memo);
			// A picker value ending in 09:30 is sent ending in 09:30:00.
			params.put("remindtime", time+":00");
			params.put("alarm", remind?"1":"0");
			if(trid != null){
				params.put("trid", trid);
			}
			AsyncString async = new AsyncString("POST", params, new NetIntf() {
				@Override
				public void handle(String result) {
					try {
						JSONObject jo = new JSONObject(result);
						if("true".equals(jo.getString("flag"))){
							//统计友盟
							MobclickAgent.onEvent(mContext, "submitTaskCustom");
							
							titleText.setText("");
							timeView.setText("");
							memoText.setText("");
							if(refExe != null){
								refExe.exec();
							}
							if(trid != null){
								//如果是从礼坊毫转盘过来的，就刷新当前的界面
								InteractionFragment.getInstance().taskClick(null);
							}
							dismiss();
						}else{
							MainActivity.toastShow(jo.getString("error"));
						}
					} catch (JSONException e) {
						MainActivity.toastShow(mContext.getString(R.string.error_json));
					} finally {
						addBtn.setEnabled(true);
					}
				}
			});
			async.setActivity((Activity) mContext);
			async.setLoadText("互动提交中…");
			async.execute(((Activity) mContext).getString(trid==null?R.string.url_taskCustomAdd:R.string.url_taskRouletteAdd));
		}
	}
	
	@OnClick(R.id.dialog_task_custom_time_textView)
	public void timeClick(View view) {
		Log.e(TAG, "time:"+time);
		// The raw time seeds the picker; it is empty after any dismiss.
		dateTimePickDialog.show(time, new DateTimePickDialog.OnDateTimeListener() {
			@Override
			public void setDateTime(String datatime) {
				TaskCustomDialog.this.time = datatime;
				Log.e(TAG, "datatime:"+datatime);
				// An empty pick still overwrites time but leaves the displayed text as it was.
				if (!TextUtils.isEmpty(datatime)) {
					timeView.setText(TimeUtils.getCNDate(datatime+":00"));
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_task_custom);
		MyViewUtils.inject(this);
		inputManager = InputManager.getInstances(mContext);
		dateTimePickDialog = new DateTimePickDialog(mContext);
	}
	
	public void show(RefExe refExe){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		
		super.show();
		
		// trid is cleared so a plain open never reuses the roulette endpoint from an earlier
		// pre-filled open.
		trid = null;
		this.refExe = refExe;
		remind = true;
		remindSwitch.setChecked(remind);
		
		MobclickAgent.onEvent(mContext, "inTaskCustomPage");
		MobclickAgent.onPageStart(TAG);
	}

	public void show(String trid, String title2, String content) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		
		super.show();
		
		this.trid = trid;
		this.title2 = title2;
		this.content = content;
		// refExe is nulled so an earlier caller's callback is not run after this submit. remind is
		// not reset here, so it keeps its last state.
		refExe = null;
		titleText.setText(this.title2);
		memoText.setText(this.content);
		//统计友盟
		MobclickAgent.onEvent(mContext, "inTaskCustomPage");
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void dismiss() {

		// The keyboard is hidden before the fields are cleared and the window is removed.
		inputManager.hideSoftInput(titleText);
		inputManager.hideSoftInput(memoText);
		
		titleText.setText("");
		timeView.setText("");
		
		time = "";
		memoText.setText("");
		
		super.dismiss();
		
		MobclickAgent.onPageEnd(TAG);
	}
}
