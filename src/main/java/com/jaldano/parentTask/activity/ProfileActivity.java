/*
 * Shows and edits a parent's profile and the linked child's details, and lets the user replace the
 * round head picture. On create, initData posts the stored uid to the user-info URL, fills the
 * text views from the JSON reply, mirrors the values into MySharedPreferences and reloads the head
 * image from the cached headUrl. Each editable row opens a dialog. Its confirm handler updates the
 * view at once, posts the uid, a ProfileEditDialog.FIELD name and the new value to the profile
 * URL, and calls initData again when the flag is "true", so the screen and cache follow the
 * server. An avatar change runs gallery or camera, then crop, then an upload whose returned url
 * becomes the new headUrl.
 */
package com.jaldano.parentTask.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.city.CityPicker;
import com.jaldano.parentTask.dialog.ProfileEditDialog;
import com.jaldano.parentTask.dialog.SwitchChildDialog;
import com.jaldano.parentTask.dialog.control.GenderDialog;
import com.jaldano.parentTask.dialog.control.InputDialog;
import com.jaldano.parentTask.dialog.control.RelationDialog;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.AsyncClient;
import com.jaldano.parentTask.net.asyncTask.FileBean;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.BitmapUtil;
import com.jaldano.parentTask.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") 
public class ProfileActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Also serves as the page name passed to MobclickAgent in onResume and onPause, so renaming it
	 * changes the reported page statistics.
	 */
	private static String LOG_TAG = "ProfileActivity";
	
	/**
	 * Built in onCreate with a callback that reruns initData, so the fields reload after the
	 * dialog reports a change.
	 */
	private SwitchChildDialog switchChildDialog ;
	
	
	private ImageView switchChild;
	
	private TextView kidName;
	
	private TextView nickName;
	
	private TextView birthday;
	
	private TextView gender;
	
	private TextView user_name;
	
	private TextView relation;
	
	private TextView address;
	
	private TextView mobile;
	
	/**
	 * Filled from the reply's nickName, the same value shown in nickName, not from kidName.
	 */
	private TextView childName;
	
	/**
	 * The row layouts are the click targets. Their ids choose the branch taken in onClick.
	 */
	private LinearLayout childNameLayout;

	private LinearLayout nickNameLayout;
	
	private LinearLayout birthdayLayout;
	
	private LinearLayout genderLayout;
	
	private LinearLayout parentNameLayout;
	
	private LinearLayout relationLayout;
	
	private LinearLayout addressLayout;
	
	private LinearLayout mobileLayout;
	
	/**
	 * Built once in onCreate around cityLayout. Each press of its positive button shows and posts
	 * the city string picked in pf_city.
	 */
	private AlertDialog addressDialog;
	
	/**
	 * Item 0 starts gallery() and item 1 starts camera(), matching the order of the items array
	 * built in onCreate.
	 */
	private AlertDialog selectDialog;
	
	/**
	 * Lives inside cityLayout, not in the activity's own layout, so it is reached through that
	 * inflated view.
	 */
	private CityPicker pf_city;
	
	private LinearLayout cityLayout;
	
	/**
	 * Shared by the child name, nickname, parent name and mobile rows. Each show call passes its
	 * own title, current text and listener.
	 */
	private InputDialog inputDialog;
	
	private GenderDialog genderDialog;
	
	private RelationDialog relationDialog;
	
	/* 关闭个人中心页面 */
	private TextView closeView;

	/* 用来标识请求照相功能的activity */
	private static final int PHOTO_REQUEST_CAMERA = 7;
	
	/* 用来标识请求gallery的activity */
	private static final int PHOTO_REQUEST_GALLERY = 8;
	
	/* 用来标识请求裁剪图片后的activity */
	private static final int PHOTO_REQUEST_CUT = 3;
	
	/* 拍照缓存图片名 */
	private static final String PHOTO_FILE_NAME = "temp_head_photo.jpg";
	
	/**
	 * Set only when a camera photo comes back. It is deleted after the cropped image's upload has
	 * been started.
	 */
	private File tempFile;

	/**
	 * Supplies the uid sent with every request and caches the profile fields that initData writes.
	 */
	private MySharedPreferences myShared = null;
	
	private NetworkImageView imageView;
	
	/**
	 * Holds this activity for use inside anonymous listeners, where `this` would refer to the
	 * listener.
	 */
	private Activity mActivity;
	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		mActivity = this;
		
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		myShared = MySharedPreferences.getInstance(this);
		
		// Inflated with a null root so it can be given to addressDialog as its custom view.
		// pf_city therefore has to be found through cityLayout, because the activity's
		// findViewById would not see it.
		cityLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.common_city, null);
		pf_city = (CityPicker) cityLayout.findViewById(R.id.cityPicker);
		
		switchChild = (ImageView)findViewById(R.id.profile_switchChild);
		switchChild.setOnClickListener(this);
		
		imageView = (NetworkImageView)findViewById(R.id.profile_face);
		imageView.setOnClickListener(this);
		closeView = (TextView) findViewById(R.id.profile_close);
		closeView.setOnClickListener(this);
		kidName = (TextView)findViewById(R.id.kidName);
		nickName = (TextView)findViewById(R.id.nickName);
		birthday = (TextView)findViewById(R.id.birthday);
		gender = (TextView)findViewById(R.id.gender);
		user_name = (TextView)findViewById(R.id.name);
		relation = (TextView)findViewById(R.id.relation);
		address = (TextView)findViewById(R.id.address);
		mobile = (TextView)findViewById(R.id.mobile);
		childName = (TextView)findViewById(R.id.childName);
		
		childNameLayout = (LinearLayout)findViewById(R.id.profile_childName);
		nickNameLayout = (LinearLayout)findViewById(R.id.profile_nickname);
		birthdayLayout = (LinearLayout)findViewById(R.id.profile_birthday);
		genderLayout = (LinearLayout)findViewById(R.id.profile_gender);
		parentNameLayout = (LinearLayout)findViewById(R.id.profile_parentName);
		relationLayout = (LinearLayout)findViewById(R.id.profile_relationship);
		addressLayout = (LinearLayout)findViewById(R.id.profile_address);
		mobileLayout = (LinearLayout)findViewById(R.id.profile_mobile);
		
		childNameLayout.setOnClickListener(this);
		nickNameLayout.setOnClickListener(this);
		birthdayLayout.setOnClickListener(this);
		genderLayout.setOnClickListener(this);
		parentNameLayout.setOnClickListener(this);
		relationLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		mobileLayout.setOnClickListener(this);
		childName.setOnClickListener(this);
		
		
		// loadingHead shows whatever headUrl is already cached while the initData request is
		// pending. initData calls loadingHead again once it has cached the server's url.
		initData();
		loadingHead();
		
		switchChildDialog = new SwitchChildDialog(mActivity, new RefExe(){

			@Override
			public void exec() {
				initData();
			}
			
		});
		
		addressDialog = new AlertDialog.Builder(mActivity)
				.setTitle("选择所在地")
				.setView(cityLayout)
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The city text is shown before the server answers, so a rejected
								// save leaves it visible until the next successful initData.
								address.setText(pf_city.getCity_string());
								Map<String,String> params = new HashMap<String,String>();
								params.put("uid", myShared.getValue("uid", ""));
								params.put("field", ProfileEditDialog.FIELD.ADDRESS.toString());
								params.put("value", pf_city.getCity_string());
								new AsyncString("POST",params,new NetIntf(){
									@Override
									public void handle(String content) {
										JSONObject jo;
										try {
											jo = new JSONObject(content);
											// Only the exact string "true" counts as success. Any
											// other flag shows the server's error text, and a
											// reply that is not JSON or lacks the key lands in the
											// catch.
											if ("true".equals(jo.getString("flag"))) {
												initData();
											} else {
												MainActivity.toastShow(jo
														.getString("error"));
											}
										} catch (JSONException e) {
											Log.e(LOG_TAG, e.getMessage());
											MainActivity.toastShow(mActivity.getString(R.string.error_json));
										}
									}
								}).execute(mActivity.getString(R.string.url_userProfile));
							}
						})
				.setNegativeButton(
						"取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
		genderDialog = new GenderDialog(mActivity);
		relationDialog = new RelationDialog(mActivity);
		
		inputDialog = new InputDialog(mActivity);
		

		// The index passed to the listener below follows this array's order.
		CharSequence[] items = { "手机相册", "手机拍照" };
		selectDialog = new AlertDialog.Builder(mActivity)
		    .setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		                case 0:
		                    gallery();
		                    break;
		                case 1:
		                    camera();
		                    break;
		                default:
		                    break;
		            }
		        }
		    }).create();
		// Logs one analytics event each time the page is created.
		MobclickAgent.onEvent(this, "inProfilePage");  
	}
	
	@Override
	public void onClick(View v) {
		// Branches on the clicked view's id. Ids without a case fall to default and do nothing.
		switch (v.getId()) {
		// 关闭个人中心页面
		case R.id.profile_close:
			finish();
			break;
			
		case R.id.profile_face:
			selectDialog.show();
			break;
		case R.id.profile_switchChild:
			switchChildDialog.show();
			break;
		case R.id.profile_childName:
			// Any text is accepted here, empty included, unlike the nickname branch below.
			inputDialog.show("孩子姓名", kidName.getText().toString(), new InputDialog.OnTextListener(){
				@Override
				public void setText(String text) {
					kidName.setText(text);
					Map<String,String> params = new HashMap<String,String>();
					params.put("uid", myShared.getValue("uid", ""));
					params.put("field", ProfileEditDialog.FIELD.KIDNAME.toString());
					params.put("value", text);
					new AsyncString("POST",params,new NetIntf(){
						@Override
						public void handle(String content) {
							JSONObject jo;
							try {
								jo = new JSONObject(content);
								if ("true".equals(jo.getString("flag"))) {
									initData();
								} else {
									MainActivity.toastShow(jo
											.getString("error"));
								}
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.getMessage());
								MainActivity.toastShow(mActivity.getString(R.string.error_json));
							}
						}
					}).execute(mActivity.getString(R.string.url_userProfile));
				}
			});
			break;
		case R.id.profile_nickname:
			inputDialog.show("孩子小名", nickName.getText().toString(), new InputDialog.OnTextListener(){
				@Override
				public void setText(String text) {
					// Blank or whitespace-only input is refused with a toast and nothing is sent.
					// Other text is sent as typed, without trimming.
					if (text == null || TextUtils.isEmpty(text.trim())) {
						Toast.makeText(mActivity, "请输入孩子小名！",
								Toast.LENGTH_SHORT).show();
					} else {
						nickName.setText(text);
						
						Map<String,String> params = new HashMap<String,String>();
						params.put("uid", myShared.getValue("uid", ""));
						params.put("field", ProfileEditDialog.FIELD.NICKNAME.toString());
						params.put("value", text);
						new AsyncString("POST",params,new NetIntf(){
							@Override
							public void handle(String content) {
								JSONObject jo;
								try {
									jo = new JSONObject(content);
									if ("true".equals(jo.getString("flag"))) {
										initData();
									} else {
										MainActivity.toastShow(jo
                                                .getString("error"));
									}
								} catch (JSONException e) {
									Log.e(LOG_TAG, e.getMessage());
									MainActivity.toastShow(mActivity.getString(R.string.error_json));
								}
							}
						}).execute(mActivity.getString(R.string.url_userProfile));
					}
				}
			});
			break;
		case R.id.profile_birthday:
			// The picker opens at today's date, not at the stored birthday.
			Calendar cal = Calendar.getInstance();
			// No OnDateSetListener is given. The chosen date is read from the picker in the
			// positive button handler instead.
			final DatePickerDialog mDialog = new DatePickerDialog(mActivity, null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		            DatePicker datePicker = mDialog.getDatePicker();  
		            int year = datePicker.getYear();  
		            int month = datePicker.getMonth();  
		            int dayOfMonth = datePicker.getDayOfMonth();  
		            // DatePicker months are zero-based, hence the +1, and no zero padding is
		            // added. For example, 5 March 2012 gives month 2 and the text "2012-3-5".
		            birthday.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
		            
		            Map<String,String> params = new HashMap<String,String>();
					params.put("uid", myShared.getValue("uid", ""));
					params.put("field", ProfileEditDialog.FIELD.BIRTHDAY.toString());
					// Sends, for example, "2012-3-5 00:00:00". initData later cuts the server's
					// birthday at the first space to display only the date part.
					params.put("value", birthday.getText().toString() + " 00:00:00");
					new AsyncString("POST",params,new NetIntf(){
						@Override
						public void handle(String content) {
							JSONObject jo;
							try {
								jo = new JSONObject(content);
								if ("true".equals(jo.getString("flag"))) {
									initData();
								} else {
									MainActivity.toastShow(jo
                                            .getString("error"));
								}
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.getMessage());
								MainActivity.toastShow(mActivity.getString(R.string.error_json));
							}
						}
					}).execute(mActivity.getString(R.string.url_userProfile));
		        }  
		    });  
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					
				}  
			});  
			mDialog.show();
			break;
		case R.id.profile_gender:
			// The current gender text is passed in with the listener. The chosen value is shown
			// and posted under FIELD.GENDER.
			genderDialog.show(gender.getText().toString(), new GenderDialog.OnGenderListener(){

				@Override
				public void setGender(String genderValue) {
					gender.setText(genderValue);
					Map<String,String> params = new HashMap<String,String>();
					params.put("uid", myShared.getValue("uid", ""));
					params.put("field", ProfileEditDialog.FIELD.GENDER.toString());
					params.put("value", genderValue);
					new AsyncString("POST",params,new NetIntf(){
						@Override
						public void handle(String content) {
							JSONObject jo;
							try {
								jo = new JSONObject(content);
								if ("true".equals(jo.getString("flag"))) {
									initData();
								} else {
									MainActivity.toastShow(jo
                                            .getString("error"));
								}
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.getMessage());
								MainActivity.toastShow(mActivity.getString(R.string.error_json));
							}
						}
					}).execute(mActivity.getString(R.string.url_userProfile));
				}
				
			});
			break;
			
		case R.id.profile_parentName:
			// Saved under FIELD.NAME. initData reads the same value back from the reply's uName
			// key.
			inputDialog.show("您的姓名", user_name.getText().toString(), new InputDialog.OnTextListener(){
				
				@Override
				public void setText(String text) {
					user_name.setText(text);
					
					Map<String,String> params = new HashMap<String,String>();
					params.put("uid", myShared.getValue("uid", ""));
					params.put("field", ProfileEditDialog.FIELD.NAME.toString());
					params.put("value", text);
					new AsyncString("POST",params,new NetIntf(){
						@Override
						public void handle(String content) {
							JSONObject jo;
							try {
								jo = new JSONObject(content);
								if ("true".equals(jo.getString("flag"))) {
									initData();
								} else {
									MainActivity.toastShow(jo
											.getString("error"));
								}
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.getMessage());
								MainActivity.toastShow(mActivity.getString(R.string.error_json));
							}
						}
					}).execute(mActivity.getString(R.string.url_userProfile));
				}
				
			});
			break;
			
		case R.id.profile_relationship:
			
			
			// The chosen relation is shown at once and posted under FIELD.RELATION. A successful
			// save triggers a full reload through initData.
			relationDialog.show(relation.getText().toString(), new RelationDialog.OnRelationListener(){

				@Override
				public void setRelation(String relationValue) {
					relation.setText(relationValue);
					Map<String,String> params = new HashMap<String,String>();
					params.put("uid", myShared.getValue("uid", ""));
					params.put("field", ProfileEditDialog.FIELD.RELATION.toString());
					params.put("value", relationValue);
					new AsyncString("POST",params,new NetIntf(){
						@Override
						public void handle(String content) {
							JSONObject jo;
							try {
								jo = new JSONObject(content);
								if ("true".equals(jo.getString("flag"))) {
									initData();
								} else {
									MainActivity.toastShow(jo
											.getString("error"));
								}
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.getMessage());
								MainActivity.toastShow(mActivity.getString(R.string.error_json));
							}
						}
					}).execute(mActivity.getString(R.string.url_userProfile));
				}
				
			});
			break;
		case R.id.profile_address:
			addressDialog.show();
			break;
		case R.id.profile_mobile:
			// The mobile text is sent exactly as entered, and no format check is made here.
			inputDialog.show("编辑手机", mobile.getText().toString(), new InputDialog.OnTextListener(){

				@Override
				public void setText(String text) {
					mobile.setText(text);
					Map<String,String> params = new HashMap<String,String>();
					params.put("uid", myShared.getValue("uid", ""));
					params.put("field", ProfileEditDialog.FIELD.MOBILE.toString());
					params.put("value", text);
					new AsyncString("POST",params,new NetIntf(){
						@Override
						public void handle(String content) {
							JSONObject jo;
							try {
								jo = new JSONObject(content);
								if ("true".equals(jo.getString("flag"))) {
									initData();
								} else {
									MainActivity.toastShow(jo
											.getString("error"));
								}
							} catch (JSONException e) {
								Log.e(LOG_TAG, e.getMessage());
								MainActivity.toastShow(mActivity.getString(R.string.error_json));
							}
						}
					}).execute(mActivity.getString(R.string.url_userProfile));
				}
				
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the stored uid (an empty string if none is cached) to the user-info URL. On a "true"
	 * flag it copies each field into both the views and MySharedPreferences, then refreshes the
	 * head image. Edit handlers call it after every successful save.
	 */
	public void initData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", myShared.getValue("uid", ""));
		AsyncString asyc = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				try {
					JSONObject result = new JSONObject(content);
					String flag = result.getString("flag");
					if ("true".equals(flag)) {
						kidName.setText(result.getString("kidName"));
						nickName.setText(result.getString("nickName"));
						// Keeps only the part before the first space, so "2012-03-05 00:00:00"
						// becomes "2012-03-05". A value without spaces is kept whole.
						birthday.setText(result.getString("birthday").split(" ")[0]);
						gender.setText(result.getString("gender"));
						user_name.setText(result.getString("uName"));
						relation.setText(result.getString("relation"));
						address.setText(result.getString("address"));
						mobile.setText(result.getString("mobile"));
						childName.setText(result.getString("nickName"));
						
						// The cache is written from the views' text right after they were set, so
						// both hold the same strings.
						myShared.setValue("nickName", nickName.getText().toString());
						myShared.setValue("uName", user_name.getText().toString());
						myShared.setValue("relation", relation.getText().toString());
						myShared.setValue("address", address.getText().toString());
						myShared.setValue("gender", gender.getText().toString());
						myShared.setValue("mobile", mobile.getText().toString());
						myShared.setValue("birthday", birthday.getText().toString());
						// These values are cached for other screens. This activity does not
						// display them.
						myShared.setValue("age", result.getString("age"));
						myShared.setValue("height", result.getString("height"));
						myShared.setValue("weight", result.getString("weight"));
						myShared.setValue("slUrl", result.getString("slUrl"));
						myShared.setValue("url", result.getString("url"));
						myShared.setValue("fileName", result.getString("fileName"));
						// headUrl is overwritten with the server's url, including any url cached
						// by a recent upload, before loadingHead reads it.
						myShared.setValue("headUrl", result.getString("url"));
						loadingHead();
					} else {
						MainActivity.toastShow(result.getString("error"));
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage());
					MainActivity.toastShow(getString(R.string.error_net));
				}
			}
		});
		asyc.setActivity(this);
		asyc.execute(getString(R.string.url_userInfo));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause, so each visit is counted between resume
		// and pause.
		MobclickAgent.onPageStart(LOG_TAG); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The gallery branch crops whatever Uri came back in the Intent. When no Intent returns,
		// nothing further happens.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				Uri uri = data.getData();
				crop(uri);
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			// With EXTRA_OUTPUT set, the camera returns no data, so the photo is read back from
			// the same fixed path that camera() gave it. A cancelled camera starts no crop.
			if (hasSdcard()) {
				tempFile = new File(
						Environment.getExternalStorageDirectory(),
						PHOTO_FILE_NAME);
				crop(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(mActivity, "未找到存储卡，无法存储照片！",
						Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == PHOTO_REQUEST_CUT) {
			// With return-data set in crop, the cropped bitmap arrives in the "data" extra. A
			// missing Intent or bitmap, for example after the crop is abandoned, ends the branch
			// early.
			try {
				if (data == null) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
				
				Bitmap bitmap = data.getParcelableExtra("data");
				if (bitmap == null) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
				
				// The upload below rebuilds the full path as CommonUtil.getSDCardPath() +
				// "/YuErYouFang" + picPath. This relative path and that prefix must stay in step
				// with where BitmapUtil.saveImg writes.
				String picPath = "/cache/tmp_head.png";
				BitmapUtil.saveImg(bitmap, picPath);
				
				Map<String,String> params = new HashMap<String,String>();
				params.put("uid", myShared.getValue("uid", ""));
				FileBean files = new FileBean();
				files.put("fileName", new File(CommonUtil.getSDCardPath() + "/YuErYouFang" + picPath));
				// Sends the saved file under the key fileName, together with the uid. A non-empty
				// url in the reply becomes headUrl and is shown at once. A reply without a url key
				// shows the network error toast.
				AsyncClient async = new AsyncClient(params, files, new NetIntf(){
					@Override
					public void handle(String content) {
						try {
							String url = new JSONObject(content).getString("url");
							if(url != null && !"".equals(url)){
								myShared.setValue("headUrl", url);
								loadingHead();
							}
						} catch (JSONException e) {
							MainActivity.toastShow(getString(R.string.error_net));
						}
					}
				});
				async.setActivity(this);
				async.setLoadText("上传中…");
				async.execute(getString(R.string.url_updateUserAvatar));
				
				// Removes the camera photo file once the crop result has been handled. The
				// deletion result is only printed.
				if (tempFile != null) {
					boolean delete = tempFile.delete();
					System.out.println("delete = " + delete);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads headUrl from the cache and hands it to the NetworkImageView with the application-wide
	 * ImageLoader. The view is set to round display and shows default_head_256 both as its default
	 * and as its error image.
	 */
	public void loadingHead(){
		String url = myShared.getValue("headUrl", "");
		imageView.setShowTypeEnum(NetworkImageView.ShowTypeEnum.ROUND);
		imageView.setDefaultImageResId(R.drawable.default_head_256);
		imageView.setErrorImageResId(R.drawable.default_head_256);
		imageView.setImageUrl(url, MyApplication.getInstance().getImageLoader());
	}
	
	/**
	 * Lets the user pick any image. The result comes back to onActivityResult under
	 * PHOTO_REQUEST_GALLERY.
	 */
	private void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}
	
	private void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
		// With storage mounted, the photo is written to PHOTO_FILE_NAME at the storage root, which
		// is the path onActivityResult reads back. Without it, no output path is set and the
		// result branch shows a toast instead of cropping.
		if (hasSdcard()) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(new File(Environment
							.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
		}
		
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}
	
	private void crop(Uri uri) {
		// Asks the crop activity for a 1:1 crop scaled to 320 by 320 pixels. The result is
		// returned inline as a bitmap through return-data rather than written to a file, because
		// the PHOTO_REQUEST_CUT branch reads it from the "data" extra.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // aspectX,aspectY是裁剪的宽高的比例
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);

		// PNG output matches the .png name the crop result is saved under before upload.
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	
	/**
	 * Returns true only when the state is exactly MEDIA_MOUNTED, so a read-only or missing card
	 * counts as absent.
	 */
	private boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

}
