/*
 * Shows one question's details in a full-screen dialog. show(id, type) records the question id and
 * whether it is a SYSTEM hot question or a USER question, then initData posts the stored uid plus
 * that id to one of two URLs and fills the views from the JSON reply. SYSTEM replies render HTML
 * in a WebView and hide the ask/answer rows; USER replies show the question text, attached images
 * with captions, the child's nickname and head image, and either a waiting notice or the expert's
 * reply. The click handlers close the dialog or hand control to the MainActivity singleton, and
 * infoType also picks the share text.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.control.DateTimePickDialog;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.widget.CustomListView;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AskInfoDialog extends Dialog {

	private static final String TAG = "AskInfoDialog";

	/**
	 * Chooses the request and layout. SYSTEM sends "id" to the hot-question URL and shows HTML
	 * content; USER sends "aid" to the question URL and shows the ask/answer layout.
	 */
	public enum InfoType {
		SYSTEM, USER
	}

	@ViewInject(R.id.dialog_askInfo_close)
	private Button imgBtn_dialog;
	@ViewInject(R.id.dialog_askInfo_share)
	private ImageView shareView;
	@ViewInject(R.id.edit_askInfo_title)
	private TextView titleText;
	@ViewInject(R.id.edit_askInfo_replytime)
	private TextView rTimeText;
	@ViewInject(R.id.edit_askInfo_reply)
	private TextView replyText;
	@ViewInject(R.id.edit_askInfo_content)
	private WebView contentText;
	@ViewInject(R.id.edit_askInfo_attachLayout)
	private LinearLayout attachLayout;
	@ViewInject(R.id.edit_askInfo_ask)
	private TextView askText;
	@ViewInject(R.id.ask_phone)
	private LinearLayout mAsk_phone;
	@ViewInject(R.id.ask_phone_1)
	private TextView mAsk_phone_1;
	@ViewInject(R.id.phone_consult)
	private LinearLayout mPhone_consult;
	@ViewInject(R.id.view_1)
	private View mView1;
	@ViewInject(R.id.view_2)
	private View mView2;
	@ViewInject(R.id.ask_horizontalLine)
	private View horizontalLine;
	@ViewInject(R.id.edit_recommend_Layout)
	private View recommendLayout;
	@ViewInject(R.id.edit_askInfo_listView)
	private CustomListView recommendListView;
	@ViewInject(R.id.da)
	private TextView da;
	@ViewInject(R.id.nickname)
	private TextView mnickname;
	@ViewInject(R.id.ask_create_time)
	private TextView timeText;
	@ViewInject(R.id.ask_children_head)
	private NetworkImageView children_head;
	@ViewInject(R.id.expert_title)
	private TextView mExpert_title;
	@ViewInject(R.id.expert_icon)
	private NetworkImageView expert_icon;
	@ViewInject(R.id.expert_reply_layout)
	private LinearLayout expert_reply_layout;
	@ViewInject(R.id.expert_answer_layout1)
	private LinearLayout expert_answer_layout1;
	@ViewInject(R.id.user_ask_layout)
	private LinearLayout user_ask_layout;
	@ViewInject(R.id.user_ask_layout2)
	private LinearLayout user_ask_layout2;
	@ViewInject(R.id.expert_answer_layout2)
	private LinearLayout expert_answer_layout2;

	@ViewInject(R.id.ask_task_Layout)
	private LinearLayout taskLayout;
	@ViewInject(R.id.ask_topic_Layout)
	private LinearLayout shareLayout;
	@ViewInject(R.id.askhot_recommend)
	private RelativeLayout askhot_recommend;

	/**
	 * Of these, only id is used here: show stores it and initData sends it. initData reads uid
	 * into its own local variable.
	 */
	private String uid, id, eid;

	private ListView askInfoList;
	private MySharedPreferences myShared = null;
	private List<Map<String, Object>> askInfoData = new ArrayList<Map<String, Object>>();
	private DateTimePickDialog dateTimePickDialog;
	private Context mContext;
	// 可重用的对话框
	private InteractionInfoDialog interactionInfoDialog;

	/**
	 * Set by show and read by initData, its response handler and shareClick. It stays null until
	 * the first show, and null takes the USER branch in every test because each test compares
	 * against SYSTEM.
	 */
	private InfoType infoType;

	/**
	 * The context is cast to Activity, so passing any other kind of Context throws
	 * ClassCastException here.
	 */
	public AskInfoDialog(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 创建时间等待选项对象
		dateTimePickDialog = new DateTimePickDialog(mContext);
		// The layout must be set before inject, so the @ViewInject fields and @OnClick handlers
		// bind to views in the inflated layout.
		setContentView(R.layout.dialog_ask_info1);
		MyViewUtils.inject(this);
		// 创建互动详情对话框对象
		interactionInfoDialog = new InteractionInfoDialog(mContext);
	}

	@OnClick(R.id.ask_phone)
	public void phoneCost(View v) {
		myShared.getValue("uid", "");
	}

	// 关闭按钮点击事件
	@OnClick(R.id.dialog_askInfo_close)
	public void closeClick(View v) {
		// Hides the soft keyboard before the window goes, so it does not stay on screen over the
		// activity.
		CommonUtil.hiddenInput(mContext, false);
		dismiss();
	}

	// 活动按钮点击事件
	@OnClick(R.id.ask_task_Layout)
	public void taskClick(View view) {
		// Switches the activity underneath to the interaction screen, then closes this dialog so
		// that screen is visible.
		MainActivity.getInstance().showInteractionFragment();
		dismiss();
	}

	// 话题按钮点击事件
	@OnClick(R.id.ask_topic_Layout)
	public void topicClick(View view) {
		MainActivity.getInstance().showTopicFragment();
		dismiss();
	}

	// 分享按钮点击事件
	@OnClick(R.id.dialog_askInfo_share)
	public void shareClick(View v) {
		String text = null;
		// Formats the title currently shown into the %s slot of the share text, so a title "X"
		// gives "…【X】…". Both branches share with the same app title and log the same analytics
		// event.
		if (InfoType.SYSTEM == infoType) {
			text = "哈哈！我学会了【%s】，推荐你也来下载育儿有方，里面有免费专家问答，育儿从此再无困惑！http://app.example";
			text = String.format(text, titleText.getText().toString());
			MainActivity.getInstance().shareApp("育儿有方APP", text);
		} else {
			text = "哈哈！育儿有方的专家解决了我【%s】的问题，太感谢啦！！！下载育儿有方，有好多专家能解决你的育儿困惑哟！http://app.example";
			text = String.format(text, titleText.getText().toString());
			MainActivity.getInstance().shareApp("育儿有方APP", text);
		}
		MobclickAgent.onEvent(mContext, "userShareAsk");

	}

	/**
	 * 显示指定问答的详情
	 */
	public void show(String id, InfoType type) {
		// The input mode and animation are set before super.show so they apply as the window
		// appears. On the first call super.show also runs onCreate, so the injected views exist
		// before initData's callback writes to them.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 打开活动对话框隐藏键盘
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		super.show();
		// id and type must be assigned before initData, which reads both to build the request
		// parameters and pick the URL.
		this.id = id;
		this.infoType = type;
		// 初始化数据
		initData();
		MobclickAgent.onEvent(mContext, "inAskInfoPage");
		// Paired with onPageEnd in dismiss. The close, task and topic clicks all end the page
		// through that override.
		MobclickAgent.onPageStart("AskInfoDialog");
	}

	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("AskInfoDialog");
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	/**
	 * Builds a POST with the stored uid (empty string if none) and either "id" (SYSTEM) or "aid"
	 * (USER). The same infoType test at execute picks the URL, and the JSON reply is handled in
	 * the callback below.
	 */
	public void initData() {
		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		if (InfoType.SYSTEM == infoType) {
			params.put("id", id);
		} else {
			params.put("aid", id);
		}
		new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				Log.e("AskInfoDialog", "content:" + content);
				try {
					JSONObject jo = new JSONObject(content);
					// The page is filled only when flag is the string "true"; otherwise the
					// server's "error" text is toasted. Any missing key makes getString throw
					// JSONException, which the catch turns into a generic error toast.
					String flag = jo.getString("flag");
					if ("true".equals(flag)) {
						titleText.setText(jo.getString("title"));
						if (InfoType.SYSTEM == infoType) {
							// 热点问题详情处理----隐藏不必要的问答项
							titleText.setVisibility(View.VISIBLE);
							user_ask_layout.setVisibility(View.GONE);
							user_ask_layout2.setVisibility(View.GONE);
							expert_answer_layout1.setVisibility(View.GONE);
							expert_reply_layout.setVisibility(View.GONE);
							expert_answer_layout2.setVisibility(View.GONE);
							rTimeText.setVisibility(View.GONE);
							replyText.setVisibility(View.GONE);
							askText.setVisibility(View.GONE);
							mView1.setVisibility(View.GONE);
							mView2.setVisibility(View.GONE);
							contentText.setVisibility(View.VISIBLE);
							contentText.setBackgroundColor(Color.TRANSPARENT);
							contentText.getSettings().setDefaultTextEncodingName("UTF-8");
							// Loaded as UTF-8 text rather than a data URL, so Chinese text displays
							// correctly and "#" or "%" in the content is kept as it is.
							contentText.loadDataWithBaseURL(null, jo.getString("content"), "text/html", "utf-8", null);
							contentText.reload();

						} else {
							// USER branch: shows the question text and its attachments, and hides
							// the HTML view used by SYSTEM questions.
							timeText.setText(jo.getString("time"));

							titleText.setVisibility(View.GONE);
							user_ask_layout.setVisibility(View.VISIBLE);
							user_ask_layout2.setVisibility(View.VISIBLE);
							expert_answer_layout1.setVisibility(View.VISIBLE);
							mView1.setVisibility(View.VISIBLE);
							replyText.setVisibility(View.VISIBLE);
							da.setVisibility(View.VISIBLE);
							contentText.setVisibility(View.GONE);
							askText.setVisibility(View.VISIBLE);
							askText.setText(jo.getString("content"));
							// Clears attachments from any earlier show, since the same dialog
							// instance and layout can be shown again and would otherwise keep
							// appending.
							attachLayout.removeAllViews();
							String remarks = jo.getString("aRemark");
							String urls = jo.getString("iUrl");
							// iUrl is comma-separated and aRemark is pipe-separated, paired by
							// index. With iUrl "a,b" and aRemark "cap1", image a gets caption
							// "cap1". For image b, rs[1] is out of bounds, so the catch sets an
							// empty caption.
							if (!urls.isEmpty()) {
								String us[] = urls.split(",");
								String rs[] = remarks.split("\\|");
								for (int i = 0; i < us.length; i++) {
									NetworkImageView image = new NetworkImageView(mContext);
									LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									ilp.setMargins(30, 10, 30, 10);
									image.setLayoutParams(ilp);
									image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									image.setAdjustViewBounds(true);
									image.setImageUrl(us[i], MyApplication.getInstance().getImageLoader());
									attachLayout.addView(image);
									// 设置文本
									TextView text = new TextView(mContext);
									LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									tlp.setMargins(20, 5, 20, 5);
									text.setLayoutParams(tlp);
									try {
										text.setText(rs[i]);
									} catch (Exception e) {
										Log.e("AskInfoDialog", e.getLocalizedMessage());
										text.setText("");
									}
									attachLayout.addView(text);
								}
							}
							// 孩子
							String nickname = jo.getString("cNickname");
							mnickname.setText(nickname);
							// 专家
							String rpContent = jo.getString("rpContent");
							// rTime is overwritten by "replyTime", so only that value reaches the
							// view. Both keys must still be present, or getString throws.
							String rTime = jo.getString("time");
							rTime = jo.getString("replyTime");
							String status = jo.getString("status");
							// 设置用户头像
							String hurl = myShared.getValue("headUrl", "");
							children_head.setDefaultImageResId(R.drawable.default_head_256);
							children_head.setErrorImageResId(R.drawable.default_head_256);
							if (!TextUtils.isEmpty(hurl)) {
								children_head.setShowTypeEnum(NetworkImageView.ShowTypeEnum.ROUND);
								children_head.setImageUrl(hurl, MyApplication.getInstance().getImageLoader());
							} else {
								children_head.setImageUrl("helloWorld", MyApplication.getInstance().getImageLoader());
							}
							// Status "0" means no expert reply yet: shows the waiting text and the
							// recommendation area, and hides the answer marker and phone consult.
							// Any other status shows replyTime, rpContent and the price, so
							// expert_cost "5" is shown as "5元/分钟".
							if (status.equals("0")) {
								Log.d("AskInfoDialog", "status =" + status);
								rTimeText.setVisibility(View.VISIBLE);
								expert_reply_layout.setVisibility(View.GONE);
								expert_answer_layout2.setVisibility(View.VISIBLE);
								askhot_recommend.setVisibility(View.VISIBLE);
								da.setVisibility(View.GONE);
								mAsk_phone.setVisibility(View.GONE);
								mView2.setVisibility(View.GONE);
								replyText.setText("小方正在为您寻找合适的专家解答您的问题，这可能需要一段时间，请耐心等待哦~");
							} else {
								rTimeText.setText(rTime);
								rTimeText.setVisibility(View.VISIBLE);
								replyText.setText(rpContent);
								replyText.setVisibility(View.VISIBLE);
								askhot_recommend.setVisibility(View.GONE);
								expert_reply_layout.setVisibility(View.VISIBLE);
								mView2.setVisibility(View.VISIBLE);
								mAsk_phone.setVisibility(View.VISIBLE);
								mAsk_phone_1.setText(jo.getString("expert_cost") + "元/分钟");
							}
						}
						// getJSONArray throws if "list" is missing, and by then the views above
						// have already been updated. Whatever the list holds, the divider and
						// recommendation area end up hidden.
						JSONArray ja = jo.getJSONArray("list");
						if (ja != null && ja.length() > 0) {
							// 解析推荐的任务列表
							for (int i = 0; i < ja.length(); i++) {
								JSONObject rjo = ja.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("recommend_id", rjo.get("id"));
								map.put("recommend_adid", rjo.get("adid"));
								map.put("recommend_ttid", rjo.get("ttid"));
								map.put("recommend_content", rjo.get("content"));
								map.put("recommend_planedTime", rjo.get("planedTime"));
								map.put("recommend_remark", rjo.get("remark"));
								map.put("recommend_tlid", rjo.get("tlid"));
								map.put("recommend_adid", rjo.get("adid"));
								map.put("recommend_label", rjo.get("label"));
							}
							horizontalLine.setVisibility(View.GONE);
							recommendLayout.setVisibility(View.GONE);
						} else {
							horizontalLine.setVisibility(View.GONE);
							recommendLayout.setVisibility(View.GONE);
						}
					} else {
						// Reached for any flag other than "true", including a missing "error" key,
						// which throws into the catch below.
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext.getString(R.string.error_json));
				}
			}
		}).execute(mContext.getString(InfoType.SYSTEM == infoType ? R.string.url_askHotInfo : R.string.url_askInfo));
	}

}
