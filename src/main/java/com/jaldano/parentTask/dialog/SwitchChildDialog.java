/*
 * Lets a parent view, switch, add and delete children. Each show() posts the stored uid to the
 * children-list URL and rebuilds a row of avatars. Tapping an avatar posts that child's id; on
 * success the reply's profile is copied into the read-only fields and into shared preferences, and
 * the caller's refExe runs. The add icon swaps the read-only fields for editable ones and reveals
 * the confirm button, which posts the new child and reloads by calling show() again. Views are
 * injected in onCreate, so init and every click handler need onCreate to have run first.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.control.GenderDialog;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.intf.RefExe3;
import com.jaldano.parentTask.net.asyncTask.AsyncImage;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.BitmapUtil;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchChildDialog extends Dialog {
	
	private String TAG = "SwitchChildDialog";
	private MySharedPreferences myShared = null;
	/**
	 * Callback run after a successful switch, add or delete so the caller can refresh its own
	 * views.
	 */
	private RefExe refExe = null;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Gender picker created once in onCreate and reused for every gender tap.
	 */
	private GenderDialog genderDialog;
	
	//孩子头像列表
	@ViewInject(R.id.dialog_switch_childrenIcons)
	private LinearLayout childrenIconsLayout;

	//只读信息
	@ViewInject(R.id.dialog_switch_addchild_kidname_only)
	private TextView readOnlykidName;		
	@ViewInject(R.id.dialog_switch_addchild_nickname_only)
	private TextView readOnlynickName;			
	@ViewInject(R.id.dialog_switch_addchild_birthday_only)
	private TextView readOnlybirthday;		
	@ViewInject(R.id.dialog_switch_addchild_gender_only)
	private TextView readOnlygender;
	
	//编辑框
	@ViewInject(R.id.dialog_switch_addchild_kidname)
	private EditText kidNameView;		
	/**
	 * Editable counterparts of the read-only fields; only one set is visible at a time, toggled by
	 * addImgClick and by a successful switch.
	 */
	@ViewInject(R.id.dialog_switch_addchild_nickname)
	private EditText nickNameView;			
	@ViewInject(R.id.dialog_switch_addchild_birthday)
	private TextView birthdayView;		
	@ViewInject(R.id.dialog_switch_addchild_gender)
	private TextView genderView;
	
	//删除当前的
	@ViewInject(R.id.dialog_switch_delete)
	private ImageView delImg;
	
	//添加孩子
	@ViewInject(R.id.dialog_switch_addchild)
	private ImageView addImg;
	/**
	 * Confirm is shown only in add mode; show() and a successful switch hide it again.
	 */
	@ViewInject(R.id.dialog_switch_confire)
	private Button btnConfire;

	//关闭窗口
	@ViewInject(R.id.dialog_switch_close)
	private ImageView closeImg;

	public SwitchChildDialog(Context context, RefExe refExe) {
		super(context, R.style.WinNoTitle);
		
		// The context must be an Activity; the cast throws otherwise, and later requests cast it
		// the same way.
		setOwnerActivity((Activity)context);
		
		this.mContext = context;
		this.refExe = refExe;

		this.myShared = MySharedPreferences.getInstance(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_switch_child);
		
		// Injection must follow setContentView so the annotated fields and @OnClick methods bind
		// to views of this layout.
		MyViewUtils.inject(this);
		
		this.mInflater = LayoutInflater.from(mContext);
		this.genderDialog=new GenderDialog(mContext);
	}

	@Override
	public void show() {
		// super.show() comes first because it triggers onCreate on the first call, so the injected
		// views exist before init and the button hide use them.
		super.show();
		
		// init() loads asynchronously, so the avatar row may still be stale or empty when show()
		// returns.
		init();
		
		//隐藏确认按钮
		btnConfire.setVisibility(View.GONE);
		
		//统计友盟
		MobclickAgent.onEvent(mContext, "inSwitchChildPage");
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd(TAG);
	}


	/**
	 * Fetches the children list and rebuilds the avatar row. The reply must be JSON whose flag is
	 * "true" and which has a list array; otherwise the server's error text or the JSON-error
	 * string is toasted.
	 */
	public void init() {
		//显示视图
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", myShared.getValue("uid", ""));
		AsyncString async = new AsyncString("POST", params,
				new NetIntf() {
					// Runs when the reply arrives; the row is cleared first so a repeat call from
					// show() replaces avatars instead of appending duplicates.
					@Override
					public void handle(String result) {
						//先清空
						childrenIconsLayout.removeAllViews();
						
						JSONObject jo;
						try {
							jo = new JSONObject(result);
							if ("true".equals(jo.getString("flag"))) {
								JSONArray ja = jo.getJSONArray("list");
								// The read-only fields are overwritten on each pass, so after the
								// loop they show the last child. With three children, for example,
								// the third is shown. An empty list leaves the row empty and the
								// fields unchanged.
								for (int i = 0; i < ja.length(); i++) {
									final JSONObject ji = ja.getJSONObject(i);
									
									//显示孩子信息
									readOnlykidName.setText(ji.getString("kidName"));
									readOnlynickName.setText(ji.getString("nickName"));
									// Only the part before the first space is kept, dropping any
									// time of day from the birthday.
									readOnlybirthday.setText(ji.getString("birthday").split(" ")[0]);
									readOnlygender.setText(ji.getString("gender"));
									
									// Inflated with attachToRoot false so layout params come from
									// the parent; the view is added explicitly at the end of the
									// loop body.
									View view = mInflater.inflate(R.layout.item_my_child_icon, childrenIconsLayout, false);
									
									//设置相应的数据
									final ImageView icon= (ImageView) view.findViewById(R.id.item_swithch_headimage);
									final TextView  cname= (TextView) view.findViewById(R.id.item_swithch_cname);
									
									cname.setText(ji.getString("nickName"));
									Log.i(TAG, "cname == "+cname +"----"+cname.getText());
									
									// Each avatar loads on its own task. The callback passes the
									// shorter side to createCircleImage, so a 200x300 image gives
									// 200, then asks getBitmap for 150 by 150.
									AsyncImage async = new  AsyncImage(mContext,new RefExe3() {
										@Override
										public void exec(Bitmap image) {
											icon.setImageBitmap(	BitmapUtil.getBitmap(	
													BitmapUtil.createCircleImage(image, (image.getHeight()>image.getWidth()?image.getWidth():image.getHeight())),150, 150));
											
										}
									});
									async.setImageView(icon);
									async.execute(ji.getString("url"));
									
									//赋值
									icon.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											//显示相应的孩子信息
											Map<String, String> params = new HashMap<String, String>();
											try {
												// If the entry has no id, the request is still sent
												// without ucid; the exception is only printed.
												params.put("ucid", ji.getString("id"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											AsyncString async = new AsyncString("POST", params,
													new NetIntf() {
														@Override
														public void handle(String result) {
															try {
																JSONObject jk = new JSONObject(result);
																if ("true".equals(jk.getString("flag"))) {
																	//统计友盟
																	MobclickAgent.onEvent(mContext, "tabSwitchChild");
																	
																	//儿童参数赋值	
																	readOnlykidName.setText(jk.getString("kidName"));
																	readOnlynickName.setText(jk.getString("nickName"));
																	readOnlybirthday.setText(jk.getString("birthday").split(" ")[0]);
																	readOnlygender.setText(jk.getString("gender"));
																	
																	//儿童信息全局对象赋值
																	myShared.setValue("ucid", ji.getString("id"));
																	myShared.setValue("kidName", readOnlykidName.getText().toString());
																	myShared.setValue("nickName", readOnlynickName.getText().toString());
																	myShared.setValue("birthday", readOnlybirthday.getText().toString());
																	myShared.setValue("gender", readOnlygender.getText().toString());
																	
																	//显示只读数据框,隐藏读写数据
																	readOnlykidName.setVisibility(View.VISIBLE);
																	readOnlynickName.setVisibility(View.VISIBLE);
																	readOnlybirthday.setVisibility(View.VISIBLE);
																	readOnlygender.setVisibility(View.VISIBLE);
																	
																	kidNameView.setVisibility(View.GONE);
																	nickNameView.setVisibility(View.GONE);
																	birthdayView.setVisibility(View.GONE);
																	genderView.setVisibility(View.GONE);
																	
																	btnConfire.setVisibility(View.GONE);
																	
																	//其他相关操作
																	refExe.exec();
																	
																	
																	MainActivity.toastShow("孩子切换成功！");
																} else {
																	Toast.makeText(mContext,jk.getString("error"), Toast.LENGTH_SHORT).show();
																}
															} catch (JSONException e) {
																Log.e(TAG,e.getMessage());
																Toast.makeText(mContext, mContext.getString(R.string.error_json),Toast.LENGTH_SHORT).show();
															}
														}
													});
											async.setActivity((Activity)mContext);
											async.execute(mContext.getString(R.string.url_switchchild));
										}
									});
									
									//现在是依次添加
									childrenIconsLayout.addView(view);
								}
							} else {
								Toast.makeText(mContext, jo.getString("error"),Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG,e.getMessage());
							Toast.makeText(mContext, mContext.getString(R.string.error_json),Toast.LENGTH_SHORT).show();
						}
					}
				});
		async.setActivity((Activity)mContext);
		async.execute(mContext.getString(R.string.url_childrenList));
	}
	
	
	//顶部事件========================================
	
	//关闭
	@OnClick(R.id.dialog_switch_close)
	public void closeClick(View v) {
		dismiss();
	}
	
	//删除
	@OnClick(R.id.dialog_switch_delete)
	public void deleteClick(View v) {
		// Runs only after the user confirms. The reply is not inspected; any reply reloads the
		// list through show() and, through refExe, the profile of the child now current.
		CommonUtil.showDialog(mContext, R.string.delChild_confirm_title,R.string.delChild_confirm_content, new RefExe() {
			@Override
			public void exec() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", myShared.getValue("uid", ""));
				AsyncString async = new AsyncString("POST", params,new NetIntf() {
					@Override
					public void handle(String result) {
						//统计友盟
						MobclickAgent.onEvent(mContext, "deleteChild");
						
						CommonUtil.hiddenInput(mContext, false);
						if (refExe != null) {
							refExe.exec();
						}
						show();
					}
				});
				async.execute(((Activity) mContext).getString(R.string.url_delchild));
			}
		});
	}
	
	
	//添加
	@OnClick(R.id.dialog_switch_addchild)
	public void addImgClick(View v) {
		// Enters add mode: confirm appears, and the editable fields replace the read-only ones and
		// are cleared so nothing from an earlier entry remains.
		btnConfire.setVisibility(View.VISIBLE);

		//隐藏只读数据框
		readOnlykidName.setVisibility(View.GONE);
		readOnlynickName.setVisibility(View.GONE);
		readOnlybirthday.setVisibility(View.GONE);
		readOnlygender.setVisibility(View.GONE);
		

		//显示读写数据
		kidNameView.setVisibility(View.VISIBLE);
		nickNameView.setVisibility(View.VISIBLE);
		birthdayView.setVisibility(View.VISIBLE);
		genderView.setVisibility(View.VISIBLE);
		
		//显示空值
		kidNameView.setText("");
		nickNameView.setText("");
		birthdayView.setText("");
		genderView.setText("");
	}
	
	
	//子部件事件====================================
	
	//确认
	@OnClick(R.id.dialog_switch_confire)
	public void btnConfireClick(View v) {
		
		// Checks run in order nickname, birthday, gender, and only the first missing one is
		// reported. kidname may be empty.
		String kidname = kidNameView.getText().toString();
		String nickname = nickNameView.getText().toString();
		String birthday = birthdayView.getText().toString();
		String gender = genderView.getText().toString();
		
		if (nickname.length() == 0) {
			Toast.makeText(mContext, "请输入小名.", Toast.LENGTH_SHORT).show();
		} else if (birthday.length() == 0) {
			Toast.makeText(mContext, "请选择生日." , Toast.LENGTH_SHORT).show();
		} else if(gender.length()  == 0) {
			Toast.makeText(mContext, "请输入性别.", Toast.LENGTH_SHORT).show();
		} else {
			
			String uid = myShared.getValue("uid", "");			
			// Each key is a distinct string literal put once, so the identity map holds exactly
			// five entries.
			Map<String, String> params = new IdentityHashMap<String, String>();
			params.put("uid", uid);
			// The picker's date text gets midnight appended, so the server receives the date
			// followed by 00:00:00.
			params.put("birthday", birthday + " 00:00:00");
			params.put("kidname", kidname);
			params.put("nickname", nickname);
			params.put("gender", gender);
			
			AsyncString async = new AsyncString("POST", params,new NetIntf() {
				@Override
				public void handle(String result) {
					try {
						JSONObject jo = new JSONObject(result);
						if ("true".equals(jo.getString("flag"))) {
							//统计友盟
							MobclickAgent.onEvent(mContext, "submitChild");
							
							if (refExe != null) {
								refExe.exec();
							}
							// Reloading through show() hides confirm but leaves the editable
							// fields visible until the next successful switch.
							show();
						} else {
							Toast.makeText(mContext, jo.getString("error"),Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, mContext.getString(R.string.error_json),Toast.LENGTH_SHORT).show();
					}
				} 
			});
			async.setActivity((Activity)mContext);
			async.setLoadText("数据提交中…");
			async.execute(((Activity)mContext).getString(R.string.url_addchild));
		}
	}
	
	//生日点击
	@OnClick(R.id.dialog_switch_addchild_birthday)
	public void timeClick(View view) {
		// The picker defaults to today. If the field already holds text longer than five
		// characters, it is split on "-" into year, month and day.
		Calendar c = Calendar.getInstance();
		String text= birthdayView.getText().toString();
		if (text.length() > 5) {
			String[] ds = text.split("-");
			c.set(Calendar.YEAR, Integer.valueOf(ds[0]));
			// Calendar months are zero-based, so a stored "6" becomes 5; the listener adds one
			// back.
			c.set(Calendar.MONTH, Integer.valueOf(ds[1])-1);
			c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(ds[2]));
		}
		DatePickerDialog dateDialog=new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Month and day are not zero-padded, so month index 5 is written as 6 rather than
				// 06.
				birthdayView.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dateDialog.show();
	}

	
	//性别点击
	@OnClick(R.id.dialog_switch_addchild_gender)
	public void genderClick(View view) {
		// The current text seeds the picker, and the listener writes the chosen value back into
		// genderView.
		genderDialog.show(genderView.getText().toString(), new GenderDialog.OnGenderListener() {
			@Override
			public void setGender(String gender) {
				genderView.setText(gender);
			}
		});
	}

}
