/*
 * Shows a full-screen dialog with the details of one question and, once it is answered, the list
 * of expert replies to it. show(id, type) stores the question id and type and calls initData,
 * which posts the user id and question id to the question-detail URL and fills the title, text,
 * time, nickname, attached images and avatar. When the returned status is not "0", initData2 posts
 * the same parameters to the reply URL, turns each reply into a map in askInfoData and binds that
 * list to the ListView through AskInfoAdapter. Footer clicks switch MainActivity fragments or open
 * a phone-consult cost dialog, and show/dismiss bracket analytics page tracking.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AskInfoDialog1 extends Dialog {

	private static final String TAG = "AskInfoDialog1";

	/**
	 * Picks both the request key used for the question id and whether sharing is offered: SYSTEM
	 * sends "id" and cannot share, USER sends "aid" and can.
	 */
	public enum InfoType {
		SYSTEM, USER
	}

	// 上下文
	private Context mContext;

	// 话题详细布局
	@ViewInject(R.id.edit_askInfo_title)
	private TextView titleText;
	@ViewInject(R.id.ask_create_time)
	private TextView timeText;
	@ViewInject(R.id.edit_askInfo_ask)
	private TextView askText;
	@ViewInject(R.id.edit_askInfo_attachLayout)
	private LinearLayout attachLayout;

	// 本地缓存
	private MySharedPreferences myShared = null;

	@ViewInject(R.id.dialog_askInfo_close)
	private Button imgBtn_dialog;

	// 互动布局
	@ViewInject(R.id.ask_task_Layout)
	private LinearLayout taskLayout;
	@ViewInject(R.id.ask_topic_Layout)
	private LinearLayout shareLayout;
	@ViewInject(R.id.dialog_askInfo_share)
	private ImageView shareView;

	// 控制子弹窗
	private DateTimePickDialog dateTimePickDialog;
	private InteractionInfoDialog interactionInfoDialog;

	// 分享标志
	private InfoType infoType;

	// 列表
	private List<Map<String, Object>> askInfoData = new ArrayList<Map<String, Object>>();

	private AskInfoAdapter listAdatper;

	/**
	 * After initData2's loop these hold the expert id and phone of the last reply row only; each
	 * row's own values stay in its map.
	 */
	private String eid;

	private String ephone = null;

	@ViewInject(R.id.ex_reply)
	private TextView mExReply;
	@ViewInject(R.id.askinfo_txt_title)
	private TextView mAskTitle;
	@ViewInject(R.id.nickname)
	private TextView mNickname;
	@ViewInject(R.id.reply_listView)
	private ListView mReply_listView;
	@ViewInject(R.id.askhot_recommend)
	private RelativeLayout askhot_recommend;
	private Activity mActivity;
	@ViewInject(R.id.askinfo_children_head)
	private NetworkImageView children_head;

	// 行为变量
	private String id;
	private String uid;

	/**
	 * The context must be an Activity, because it is cast for setOwnerActivity; any other context
	 * throws ClassCastException here.
	 */
	public AskInfoDialog1(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		this.mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The @ViewInject fields stay null until MyViewUtils.inject runs below, which needs this
		// layout set first.
		setContentView(R.layout.dialog_ask_info2);

		// 初始化控件注解
		MyViewUtils.inject(this);

		interactionInfoDialog = new InteractionInfoDialog(mContext);

	}

	/**
	 * Hides the soft keyboard before closing so it does not stay open over the screen beneath.
	 */
	@OnClick(R.id.dialog_askInfo_close)
	public void closeClick(View v) {

		// 需要关闭软键盘
		CommonUtil.hiddenInput(mContext, false);
		dismiss();
	}

	@OnClick(R.id.ask_task_Layout)
	public void taskClick(View view) {
		MainActivity.getInstance().showInteractionFragment();
		dismiss();
	}

	@OnClick(R.id.ask_topic_Layout)
	public void topicClick(View view) {
		MainActivity.getInstance().showTopicFragment();
		dismiss();
	}

	/**
	 * Only USER questions build a share text, putting the shown title into the %s slot; the
	 * analytics event is logged for both types.
	 */
	@OnClick(R.id.dialog_askInfo_share)
	public void shareClick(View v) {
		if (InfoType.USER == infoType) {

			String format = "哈哈！育儿有方的专家解决了我【%s】的问题，太感谢啦！！！下载育儿有方，有好多专家能解决你的育儿困惑哟！http://www.app.example";
			String shareMsg = String.format(format, titleText.getText()
					.toString());

			MainActivity.getInstance().shareApp("育儿有方APP", shareMsg);
		}
		
		MobclickAgent.onEvent(mContext, "userShareAsk");
	}

	/**
	 * The window mode and animation are set before super.show so they apply to this showing.
	 * super.show runs first because it triggers onCreate on the first call, which injects the
	 * views initData writes to.
	 */
	public void show(String id, InfoType infoType) {
		// 设置软键盘模式
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// 添加动画
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		super.show();
		this.id = id;
		this.infoType = infoType;
		initData();

		MobclickAgent.onEvent(mContext, "inAskInfoPage");
		MobclickAgent.onPageStart("AskInfoDialog1");
	}

	/**
	 * Ends the analytics page started in show, so every showing is paired with one page end.
	 */
	public void dismiss() {
		super.dismiss();

		MobclickAgent.onPageEnd("AskInfoDialog1");
	}

	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	/**
	 * 查询话题详细信息
	 */
	public void initData() {

		// 获取UID
		String uid = myShared.getValue("uid", "");

		// 赋值
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		if (InfoType.SYSTEM == infoType) {
			params.put("id", id);
		} else {
			params.put("aid", id);
		}

		Log.e(TAG, "uid=====>" + uid);
		Log.e(TAG, "aid=====>" + id);

		// 启动异步查询
		AsyncString async = new AsyncString("POST", params, new NetIntf() {

			public void handle(String content) {

				Log.e(TAG, "content:" +content);

				try {
					// 获取数据
					JSONObject jo = new JSONObject(content);

					// 判断获取数据是否成功
					if ("true".equals(jo.getString("flag"))) {

						// 显示问题标题
						titleText.setText(jo.getString("title"));

						Log.e(TAG,"用户名:"+jo.getString("cNickname"));
						Log.e(TAG,"回复状态:"+jo.getString("status"));
						Log.e(TAG,"提问内容:"+jo.getString("content"));
						Log.e(TAG,"提问时间："+jo.getString("time"));
						mNickname.setText(jo.getString("cNickname"));

						// 显示问题内容
						askText.setText(jo.getString("content"));

						// 显示时间
						timeText.setText(jo.getString("time"));
						mAskTitle.setText(jo.getString("title"));

						// 显示附件内容(图片及相关内容)
						attachLayout.removeAllViews();
						String remarks = jo.getString("aRemark");
						String urls = jo.getString("iUrl");
						if (!urls.isEmpty()) {

							// Image URLs are comma-separated while captions are separated by "|",
							// escaped because split takes a regex. Captions pair with URLs by
							// index.
							String[] us = urls.split(",");
							String[] rs = remarks.split("\\|");

							for (int i = 0; i < us.length; i++) {

								// 展示图片
								NetworkImageView image = new NetworkImageView(
										mContext);
								LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								ilp.setMargins(30, 10, 30, 10);
								image.setLayoutParams(ilp);
								image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								image.setAdjustViewBounds(true);
								image.setImageUrl(us[i], MyApplication
										.getInstance().getImageLoader());
								attachLayout.addView(image);

								// 展示文字
								TextView text = new TextView(mContext);
								LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								tlp.setMargins(20, 5, 20, 5);
								text.setLayoutParams(tlp);
								// With fewer captions than URLs, rs[i] throws; for example iUrl
								// "a.jpg,b.jpg" with aRemark "first" gives the second image an
								// empty caption instead of failing the whole load.
								try {
									text.setText(rs[i]);
								} catch (Exception e) {
									Log.e(TAG, e.getLocalizedMessage());
									text.setText("");
								}

								attachLayout.addView(text);
							}
						}
						// 初始化头像
						String hurl = myShared.getValue("headUrl", "");
						children_head
						.setDefaultImageResId(R.drawable.default_head_256);
						children_head
						.setErrorImageResId(R.drawable.default_head_256);
						if (!TextUtils.isEmpty(hurl)) {

							// 圆形头像
							children_head
							.setShowTypeEnum(NetworkImageView.ShowTypeEnum.ROUND);
							children_head.setImageUrl(hurl, MyApplication
									.getInstance().getImageLoader());
						} else {
							children_head.setImageUrl("helloWorld", MyApplication.getInstance().getImageLoader());
						}
						// Status "0" means no reply yet: the placeholder text and recommendation
						// area show and the reply list hides. Any other value shows the list and
						// fetches it through initData2.
						String status = jo.getString("status");

						// 根据状态判断是否有回复
						if (status.equals("0")) {
							Log.e(TAG, "status =====================>" + status);
							mExReply.setVisibility(View.VISIBLE);
							askhot_recommend.setVisibility(View.VISIBLE);
							mReply_listView.setVisibility(View.GONE);
						} else {
							mExReply.setVisibility(View.GONE);
							askhot_recommend.setVisibility(View.GONE);
							mReply_listView.setVisibility(View.VISIBLE);
							initData2();
						}
					} else {
						MainActivity.toastShow(jo.getString("error"));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext
							.getString(R.string.error_json));

				}

			}
		});
		async.execute(mContext.getString(R.string.url_askInfo));

	}

	/**
	 * Sends the same uid and id/aid parameters as initData, but to the reply URL, and rebuilds
	 * askInfoData from the "list" array.
	 */
	private void initData2() {

		// 获取UID
		String uid = myShared.getValue("uid", "");

		// 赋值
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		if (InfoType.SYSTEM == infoType) {
			params.put("id", id);
		} else {
			params.put("aid", id);
		}

		Log.e(TAG, "initData2的uid====>" + uid);
		Log.e(TAG, "initData2的aid======>" + id);

		// 启动异步查询
		AsyncString async = new AsyncString("POST", params, new NetIntf() {

			public void handle(String content) {

				Log.e(TAG, "initData2()的content=====>"+content);
				try {

					// Cleared before parsing, so a failed or false-flag response leaves an empty
					// list rather than stale replies.
					askInfoData.clear();

					// 获取数据
					JSONObject jo = new JSONObject(content);

					// 判断获取数据是否成功
					if ("true".equals(jo.getString("flag"))) {

						JSONArray ja = jo.getJSONArray("list");

						for (int i = 0; i < ja.length(); i++) {
							JSONObject jtask = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();

                            Log.e(TAG,"专家名为=========>"+jtask);

							if (!jtask.getString("ename").equals(null)
									&& jtask.getString("ename").equals("")) {
							}
							map.put("ename", jtask.getString("ename"));
							map.put("e_url", jtask.getString("e_url"));
							// The cost is stored already formatted with its per-minute unit, so
							// the adapter shows it as is.
							map.put("expert_cost", jtask.getString("expert_cost")+"元/分钟");
							map.put("replyTime", jtask.getString("replyTime"));
							map.put("rpContent", jtask.getString("rpContent"));
							map.put("askreply_aid",jtask.getString("askreply_aid"));
							eid = jtask.getString("expert_eid");
							map.put("expert_eid", jtask.getString("expert_eid"));
							map.put("ephone", jtask.getString("ephone"));
							ephone = jtask.getString("ephone");
							askInfoData.add(map);

							Log.e(TAG,"askreply_aid为："+jtask.getString("askreply_aid"));

							Log.e(TAG,"专家"+jtask.getString("ename")+"电话为：===========>"+jtask.getString("ephone"));
						}
					} else {
						MainActivity.toastShow(jo.getString("error"));
					}

					// A new adapter is set even when flag is not "true", so the list then shows no
					// rows.
					listAdatper =new AskInfoAdapter(mActivity, askInfoData);
					mReply_listView.setAdapter(listAdatper);

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					MainActivity.toastShow(mContext
							.getString(R.string.error_json));

				}

			}
		});
		async.execute(mContext.getString(R.string.url_askreply));
	}

	/**
	 * 回复列表适配器
	 * 
	 */
	class AskInfoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Context context;
		List<Map<String, Object>> listData;

		public AskInfoAdapter(Context context,
				List<Map<String, Object>> listData) {
			this.context = context;
			this.listData = listData;
		}

		public int getCount() {
			return listData.size();
		}

		/**
		 * Joins every row's askreply_aid with commas by prefixing each with "," and cutting the
		 * first character: aids "5" and "9" give ",5,9" then "5,9". An empty list returns null,
		 * not "".
		 */
		public String getIds() {

			String ids = null;

			if (listData.size() > 0) {
				ids = "";
				for (Map<String, Object> task : listData) {
					ids += "," + task.get("askreply_aid");
				}
				ids = ids.substring(1);
			}

			return ids;

		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row view is inflated from the dialog's context on every call; convertView is
			// not reused.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.item_askinfo, null);

			// 设置ID --隐藏
			TextView askreply_aid = (TextView) view
					.findViewById(R.id.askinfo_item_id);
			askreply_aid.setText((String) listData.get(position).get(
					"askreply_aid"));
			

			// 专家姓名
			TextView mExpert_name = (TextView) view
					.findViewById(R.id.expert_name);
			mExpert_name.setText((String) listData.get(position).get("ename"));

			// 专家头像
			final ImageView expert_icon = (ImageView) view
					.findViewById(R.id.expert_icon);
			// Each getView call starts its own async download of the expert icon from the server
			// base URL joined to e_url with "/", then crops it to a circle sized by the bitmap's
			// height.
			AsyncImage askimage = new AsyncImage(mContext, new RefExe3() {

				public void exec(Bitmap bitmap) {
					expert_icon.setImageBitmap(BitmapUtil.createCircleImage(
							bitmap, bitmap.getHeight()));
				}
			});
			askimage.execute(String.format("%s/%s",
					mContext.getString(R.string.url_server),
					(String) listData.get(position).get("e_url")));

			// 回复时间
			TextView mEdit_askInfo_replytime = (TextView) view
					.findViewById(R.id.askInfo_replytime);
			mEdit_askInfo_replytime.setText((String) listData.get(position)
					.get("replyTime"));

			// 回复内容
			TextView mEdit_askInfo_reply = (TextView) view
					.findViewById(R.id.askInfo_reply);
			mEdit_askInfo_reply.setText((String) listData.get(position).get(
					"rpContent"));

			// 电话收费
			TextView mAsk_phone_1 = (TextView) view.findViewById(R.id.ask_phone_1);
			mAsk_phone_1.setText((String) listData.get(position).get("expert_cost"));
			
			//控制点击事件
			LinearLayout mPhone_consult = (LinearLayout) view.findViewById(R.id.phone_consult);
			TextView mEx_phone = (TextView) view.findViewById(R.id.ex_phone);
			mEx_phone.setText((String)listData.get(position).get("ephone"));
		
			// position is final so the click handler opens the cost dialog for this row's own
			// expert_eid, not the shared eid field.
			mPhone_consult.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					Log.e(TAG,"点击按钮eid为："+eid);
					myShared.getValue("uid","");
					AskPhoneCostDialog askPhoneCostDialog = new AskPhoneCostDialog(
							mContext);
					askPhoneCostDialog.show((String)listData.get(position).get("expert_eid"));

					Log.e(TAG,"点击按钮的eid:========>"+(String)listData.get(position).get("expert_eid"));
					Log.e(TAG,"点击按钮的aid:========>"+(String)listData.get(position).get("expert_aid"));
					Log.e(TAG,"position=============>"+position);
				}

			});

			return view;

		}

	}

}
