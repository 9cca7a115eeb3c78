/*
 * Shows one topic post in a full-screen dialog: a header with the post's details and attachments,
 * a paged list of replies (each with nested follow-up replies) and a reply box. show(id, refExe)
 * stores the post id, resets the reply box and starts two independent requests:
 * HeaderView.refreshHeader fills the header views, and refreshData rebuilds listData. Row 0 of
 * listData is an empty placeholder that the adapter renders as the header. Tapping a reply row
 * sets toReplyStatus and rid so the next post from replyClick targets that reply, and tapping the
 * header clears them. Long presses let the author delete the post, or their own reply, after a
 * confirmation dialog.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.control.ExpressionDialog;
import com.jaldano.parentTask.expression.FaceConversionUtil;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnLongClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class TopicPostDialog extends Dialog {

	private static final String TAG = "TopicPostDialog";
	
	/**
	 * Built once in onCreate; its inflated layout is what the adapter returns for list row 0.
	 */
	private HeaderView headerView;
	@ViewInject(R.id.dialog_topic_post_close) private Button closeButton;
	@ViewInject(R.id.dialog_topic_post_share) private Button shareButton;
	@ViewInject(R.id.dialog_topic_post_label) private TextView labelText;
	@ViewInject(R.id.header_topic_post_listView) private PullToRefreshListView rListView;
	@ViewInject(R.id.topic_post_expression) private ImageView expression;
	@ViewInject(R.id.topic_post_replyImage) private ImageView subImageView;
	@ViewInject(R.id.topic_post_replyText) private EditText replyText;
	/**
	 * Created in onCreate and bound to replyText, so chosen emoticons are inserted into the reply
	 * box.
	 */
	private ExpressionDialog expressionDialog;
	
	private MySharedPreferences myShared = null;
	
	private TopicPostAdapter listItemAdapter;
	
	/**
	 * Topic id set by show; refreshData and refreshHeader send nothing while it is null.
	 */
	private String pid;
	/**
	 * Assigned from preferences in refreshHeader and read by both delete long-press handlers to
	 * check ownership.
	 */
	private String uid;
	/**
	 * "1" means the current user has praised the post; it drives the praise icon and is flipped in
	 * praiseClick.
	 */
	private String sign;
	/**
	 * Id of the reply being answered; it is sent only while toReplyStatus is true, otherwise "0"
	 * is sent to reply to the post itself.
	 */
	private String rid="0";
	private boolean toReplyStatus=false;
	
	/**
	 * Backing rows for the adapter: index 0 is the header placeholder, later rows are reply maps
	 * keyed i_id, i_uid, i_uname, i_rheadUrl, i_createtime, i_content and i_list.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	
	/**
	 * Last page number returned by the server; -1 means nothing is loaded, so the next pull-up
	 * reloads from the first page.
	 */
	private int pageNo=-1;
	private Context mContext;
	private RefExe refExe;
	
	public TopicPostDialog(Context context) {
		super(context, R.style.WinNoTitle);
		// The context is cast to Activity, so the dialog must be constructed with an Activity or
		// this throws ClassCastException.
		setOwnerActivity((Activity) context);
		mContext=context;
		myShared = MySharedPreferences.getInstance(context);
	}
	
	@OnClick(R.id.dialog_topic_post_share)
	public void shareClick(View v){
		String text = "我分享了一个话题【%s】，你也下载育儿有方来一起讨论吧！http://parenting-app.example";
		// The header's current title text fills the %s placeholder, so sharing before the header
		// has loaded uses whatever the title view shows.
		text=String.format(text, headerView.titleText.getText());
		MainActivity.getInstance().shareApp("育儿有方APP", text);
	}
	
	@OnClick(R.id.dialog_topic_post_close)
	public void closeClick(View v){
		dismiss();
	}

	@OnClick(R.id.topic_post_expression)
	public void expressionClick(View v){
		expressionDialog.show();
	}
	
	@OnClick(R.id.topic_post_replyImage)
	public void replyClick(View v){
		// Users who are not logged in are sent to login, and nothing is posted.
		if(MainActivity.getInstance().getUserLoginStatus()){
			String uid = myShared.getValue("uid", "");
			Map<String, String> params = new HashMap<String, String>();
			String replytxt = replyText.getText().toString();
			if(TextUtils.isEmpty(replytxt)){
				MainActivity.toastShow("请输入回复内容！");
			}else{
				// Disabling the send button blocks duplicate posts; it is the same view as
				// subImageView, which the callback's finally re-enables whether parsing succeeds
				// or fails.
				v.setEnabled(false);
				params.put("uid",uid);
				params.put("tid",pid);
				params.put("rcontent",replytxt);
				params.put("rid", toReplyStatus?rid:"0");
				AsyncString asyc = new AsyncString("POST", params, new NetIntf(){
					@Override
					public void handle(String content) {
						try {
							JSONObject jo = new JSONObject(content);
							if("true".equals(jo.getString("flag"))){
								MobclickAgent.onEvent(mContext, "replyTopicPost"); 
								// After a successful post the target resets to the post itself and
								// the list reloads from page one, so the new reply appears.
								toReplyStatus=false;
								replyText.setHint("回复楼主");
								replyText.setText("");
								refreshData(false);
							}else{
								MainActivity.toastShow(jo.getString("error"));
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							MainActivity.toastShow(mContext.getString(R.string.error_json));
						}finally{
							subImageView.setEnabled(true);							
						}
					}});
				asyc.setLoadText("回复中…"); 
				asyc.setActivity((Activity) mContext);
				asyc.execute(mContext.getString(R.string.url_topicAddReply));
			}
		}else{
			MainActivity.getInstance().login();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_topic_post);
		// Binds the annotated fields and click handlers of this dialog to views in
		// dialog_topic_post.
		MyViewUtils.inject(this);
		// The HeaderView constructor inflates and injects the header layout, so it must exist
		// before initBody creates the adapter that asks for it.
		if(headerView==null) headerView=new HeaderView();
		initBody();
		expressionDialog = new ExpressionDialog(mContext, replyText);
	}

	@SuppressLint("NewApi") public void initBody(){
		if(listData==null) listData = new ArrayList<Map<String, Object>>();
		listItemAdapter = new TopicPostAdapter(mContext);
		// The adapter reads listData directly, so any change to listData needs
		// notifyDataSetChanged to show.
		rListView.setAdapter(listItemAdapter);
		
        // BOTH enables pull-down (reload from page one) and pull-up (append the next page).
        rListView.setMode(PullToRefreshBase.Mode.BOTH);
        rListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
	
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData(false);      
			}
	
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData(true);				
			}
        	
        });
	}
	
	public void show(String id,RefExe refExe) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		// super.show() runs onCreate on first display, so replyText and headerView exist only
		// after this call; the steps below depend on that order.
		super.show();
		this.pid = id;
		this.refExe=refExe;
		toReplyStatus=false;
		replyText.setHint("回复楼主");
		replyText.setText("");
		// Header and reply requests run independently, so their responses may arrive in either
		// order.
		headerView.refreshHeader();
		refreshData(false);
		MobclickAgent.onEvent(mContext, "inTopicPostPage"); 
        MobclickAgent.onPageStart("TopicPostDialog");
	}
	
	private void refreshData(boolean isPullUp){
		if(pid!=null){
			Map<String,String> params = new HashMap<String, String>();
			params.put("id", pid);
			String uid = myShared.getValue("uid", "");
			if(!TextUtils.isEmpty(uid)) params.put("uid", uid);
			
			// Only a pull-up after a page has loaded appends: with pageNo 2 it requests page 3 and
			// keeps existing rows. Any other case, including a pull-up while pageNo is -1 or 0,
			// clears the list and reloads from the start.
			if(isPullUp&&pageNo>0){
				params.put("pageNo", ""+(pageNo+1));
			}else{
				pageNo=-1;
				listData.clear();
				// first row is reserved for the header view
				listData.add(new HashMap<String, Object>());
				// Notifying right away shows just the header row while the request is pending.
				listItemAdapter.notifyDataSetChanged();
			}
			AsyncString async = new AsyncString("POST", params, new NetIntf(){
				@Override
				public void handle(String content) {
					Log.e(TAG, "b content："+content);
					try {
						Log.e(TAG, content);
						JSONObject jso = new JSONObject(content);
						
						if("true".equals(jso.getString("flag"))){
							JSONArray ja =jso.getJSONArray("list");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jtask =ja.getJSONObject(i);
								// Each server reply is converted to a map with the i_ keys that
								// TopicPostItemHolder.loadData and the delete handler read, with
								// its listAgain entries stored as a nested list under i_list.
								Map<String, Object> map =new HashMap<String, Object>();
								map.put("i_id", jtask.get("id"));
								map.put("i_uid", jtask.get("rUid"));
								map.put("i_uname", jtask.get("rName"));
								map.put("i_rheadUrl", jtask.get("rheadUrl"));
								map.put("i_createtime", jtask.get("rCreatetime"));
								map.put("i_content", jtask.get("rContent"));
								List<Map<String, Object>> aglist = new ArrayList<Map<String, Object>>();
								JSONArray jlist =jtask.getJSONArray("listAgain");
								Log.e(TAG, "jlist:"+jlist);
								for (int j = 0; j < jlist.length(); j++) {
									Map<String, Object> agmap =new HashMap<String, Object>();
									JSONObject agjo=jlist.getJSONObject(j);
									agmap.put("ag_name", agjo.getString("ag_name"));
									agmap.put("ag_content", agjo.getString("ag_content"));
									agmap.put("ag_createtime", agjo.getString("ag_createtime"));
									aglist.add(agmap);
								}
								map.put("i_list", aglist);
								listData.add(map);
							}
							
							// The server's page number is kept, so the next pull-up asks for the
							// page after it.
							pageNo=jso.getInt("pageNo");
						}else{
							// On a failed response no rows are added and paging restarts from the
							// first page.
							pageNo=-1;
							Log.e(TAG, jso.getString("error"));
						}
					} catch (JSONException e) {
						pageNo=-1;
						Log.e(TAG, e.getMessage());
						MainActivity.toastShow(mContext.getString(R.string.error_net));
					}
					// Runs on success, failure and parse errors alike, so the pull indicator
					// always stops.
					listItemAdapter.notifyDataSetChanged();
					rListView.onRefreshComplete();
				}});
			async.setActivity((Activity) mContext);
			async.execute(mContext.getString(R.string.url_topicReply));
		}
	}

	@Override
	public void dismiss() {
		InputManager inputManager = InputManager.getInstances(mContext);
		// Hides the keyboard and clears the draft, so reopening the dialog starts with an empty
		// box.
		inputManager.hideSoftInput(replyText);
		replyText.setText("");
		super.dismiss();
		MobclickAgent.onPageEnd("TopicPostDialog");
	}

	/**
	 * Holds the views of the header layout, which are injected against the inflated mHeader rather
	 * than the dialog's content view.
	 */
	public class HeaderView{
		@ViewInject(R.id.header_topic_post_title) public TextView titleText;
		@ViewInject(R.id.header_topic_post_uname) private TextView unameText;
		@ViewInject(R.id.header_topic_post_headImg) private NetworkImageView headImage;
		@ViewInject(R.id.header_topic_post_createtime) private TextView createtimeText;
		@ViewInject(R.id.header_topic_post_content) private TextView contentText;
		@ViewInject(R.id.header_topic_post_browse) private TextView browseNumText;
		@ViewInject(R.id.header_topic_post_flower) private TextView flowerNumText;
		@ViewInject(R.id.header_topic_post_reply) private TextView replyNumText;
		@ViewInject(R.id.header_topic_post_attachLayout) private LinearLayout attachLayout;
		@ViewInject(R.id.header_topic_post_praise) private ImageView praiseImageView;
		@ViewInject(R.id.header_topic_post_LinearLayout) private LinearLayout headLinearLayout;
		private View mHeader;
		private String puid;
		
		public HeaderView(){
			initHeader();
		}
		
		public void initHeader(){
			mHeader = LayoutInflater.from(mContext).inflate(R.layout.header_topic_post, null);
			MyViewUtils.inject(HeaderView.this, mHeader);
		}
		
		public View getHeader(){
			if(mHeader==null){
				initHeader();
				refreshHeader();
			}
			return mHeader;
		}
		
		/**
		 * Fetches the post details and fills the header. It also refreshes the dialog's uid and
		 * sign and this header's puid, which the praise and delete handlers rely on.
		 */
		private void refreshHeader(){
			if(pid!=null){
				Map<String,String> params = new HashMap<String, String>();
				params.put("id", pid);
				uid = myShared.getValue("uid", "");
				if(!TextUtils.isEmpty(uid)) params.put("uid", uid);
				AsyncString asyc = new AsyncString("POST", params, new NetIntf(){
					@Override
					public void handle(String content) {
						Log.e(TAG, "h content："+content);
						try {
							JSONObject jo = new JSONObject(content);
							if("true".equals(jo.getString("flag"))){
								// The author's uid, compared with the current uid in
								// deletePostLongClick.
								puid=jo.getString("uid");
								unameText.setText(jo.getString("uName"));
								createtimeText.setText(jo.getString("createtime"));
								titleText.setText(jo.getString("title"));
								labelText.setText(jo.getString("label"));
								SpannableString spannableString =FaceConversionUtil.getInstace().getExpressionString(mContext, jo.getString("content"));  
								contentText.setText(spannableString);
								browseNumText.setText(jo.getString("browseNumber"));
								flowerNumText.setText(jo.getString("count"));
								replyNumText.setText(jo.getString("replyNumber"));
								
								sign=jo.getString("sign");
								if("1".equals(sign)){
									praiseImageView.setImageResource(R.drawable.good_gray_red);
								}else{
									praiseImageView.setImageResource(R.drawable.good_gray);
								}
								
								headImage.setShowTypeEnum(NetworkImageView.ShowTypeEnum.ROUND);
								headImage.setDefaultImageResId(R.drawable.default_head_180);
								headImage.setErrorImageResId(R.drawable.default_head_180);
								headImage.setImageUrl(jo.getString("uheadUrl"), MyApplication.getInstance().getImageLoader());
								
								String remarks = jo.getString("remark");
								String urls = jo.getString("url");
								// Clearing first keeps attachments from repeating when the header
								// is refreshed again.
								attachLayout.removeAllViews();
								
								// URLs are comma-separated and captions pipe-separated, and they
								// are paired by index. The pipe is escaped because split takes a
								// regex.
								if(!urls.isEmpty()){
									String[] us =urls.split(",");
									String[] rs =remarks.split("\\|");
									
									for (int i = 0; i < us.length; i++) {
										NetworkImageView image=new NetworkImageView(mContext);
										LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										ilp.setMargins(30, 10, 30, 10);
										image.setLayoutParams(ilp);
										image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
										image.setAdjustViewBounds(true);
										image.setImageUrl(us[i], MyApplication.getInstance().getImageLoader());
										attachLayout.addView(image);
										TextView text = new TextView(mContext);
										LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										tlp.setMargins(20, 5, 20, 5);
										text.setLayoutParams(tlp);
										// A missing caption gives an empty label: for urls "a,b"
										// and remark "x", rs[1] throws ArrayIndexOutOfBounds,
										// which is caught here.
										try{
											text.setText(rs[i]);
										}catch(Exception e){
											Log.e(TAG, e.getLocalizedMessage());
											text.setText("");
										}
										attachLayout.addView(text);
									}
								}
								
							}else{
								MainActivity.toastShow(jo.getString("error"));
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							MainActivity.toastShow(mContext.getString(R.string.error_json));
						}
					}});
				asyc.setActivity((Activity) mContext);
				asyc.execute(mContext.getString(R.string.url_topicPost));
			}
		}
		
		@OnClick(R.id.header_topic_post_LinearLayout)
		public void replyClick(View v){
			// Tapping the header switches the reply target back to the post.
			toReplyStatus=false;
			replyText.setHint("回复楼主");
		}
		
		@OnClick(R.id.header_topic_post_praise)
		public void praiseClick(View v){
			// Stays disabled until the response arrives, so a second tap cannot flip sign again
			// mid-request.
			praiseImageView.setEnabled(false);
			String uid = myShared.getValue("uid", "");
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid",uid);
			params.put("tid",pid);
			// sign is flipped before the request, so "0" becomes "1" and asks to praise. The
			// failure and parse-error branches flip it back.
			sign="1".equals(sign)?"0":"1";
			params.put("praise",sign);
			AsyncString asyc = new AsyncString("POST", params, new NetIntf(){
				@Override
				public void handle(String content) {
					try {
						JSONObject jo = new JSONObject(content);
						if("true".equals(jo.getString("flag"))){
							// The shown count is adjusted by one rather than refetched: praising
							// at 7 shows 8, and unpraising shows 6.
							int size = Integer.parseInt(flowerNumText.getText().toString());
							if("1".equals(sign)){
								praiseImageView.setImageResource(R.drawable.good_gray_red);
								flowerNumText.setText(""+(size+1));
								MainActivity.toastShow("点赞成功！");
							}else{
								praiseImageView.setImageResource(R.drawable.good_gray);
								flowerNumText.setText(""+(size-1));
								MainActivity.toastShow("已取消点赞");
							}
						}else{
							sign="1".equals(sign)?"0":"1";
							MainActivity.toastShow(jo.getString("error"));
						}
					} catch (JSONException e) {
						sign="1".equals(sign)?"0":"1";
						Log.e(TAG, e.getMessage());
						MainActivity.toastShow(mContext.getString(R.string.error_json));
					}finally{
						praiseImageView.setEnabled(true);
					}
				}});
			asyc.execute(mContext.getString(R.string.url_topicPraise));
		}
		
		@SuppressWarnings("deprecation")
		@OnLongClick(R.id.header_topic_post_LinearLayout)
		public boolean deletePostLongClick(View v){
			// Only offers deletion when the uid loaded by the last refreshHeader equals the post
			// author's uid. Returning false leaves the long press unconsumed.
			if(!TextUtils.isEmpty(uid)&&uid.equals(puid)){
				CommonUtil.showDialog(mContext, R.string.post_confirm_title, R.string.post_confirm_content, new RefExe(){
					@Override
					public void exec() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("uid",uid);
						params.put("tid",pid);
						AsyncString asyc = new AsyncString("POST", params, new NetIntf(){
							@Override
							public void handle(String content) {
								try {
									JSONObject jo = new JSONObject(content);
									if("true".equals(jo.getString("flag"))){
										MobclickAgent.onEvent(mContext, "deleteTopicPost"); 
										MainActivity.toastShow("删除成功！");
										// Lets the caller refresh its own view of topics before
										// the dialog closes.
										if(refExe!=null) refExe.exec();
										dismiss();
									}else{
										MainActivity.toastShow(jo.getString("error"));
									}
								} catch (JSONException e) {
									Log.e(TAG, e.getMessage());
									MainActivity.toastShow(mContext.getString(R.string.error_json));
								}
							}});
						asyc.execute(mContext.getString(R.string.url_topicPostDelete));
					}});
			}
			return false;
		}
	}
	
	/**
	 *  帖子ListView数据适配器
	 *
	 */
	class TopicPostAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public TopicPostAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listData.size();
		}

		/**
		 * Joins the i_id value of every row in order with commas. For example, ids 3 and 5 give
		 * ",3,5" before substring(1) removes the leading comma. An empty list gives null.
		 */
		public String getIds(){
			String s = null;
			if(listData.size()>0){
				String ids="";
				for(Map<String, Object> task:listData) ids+=","+task.get("i_id");
				s = ids.substring(1);
			}
			return s;
		}
		
		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row 0 always gets the header view, whatever convertView is offered.
			if(position==0){
				convertView = headerView.getHeader();
			}else{
				TopicPostItemHolder holder;
				if(convertView == null) {
					convertView = mInflater.inflate(R.layout.item_topic_post, null);
					holder = new TopicPostItemHolder();
					ViewUtils.inject(holder, convertView);
					convertView.setTag(holder);
				} else {
					holder = (TopicPostItemHolder) convertView.getTag();
					// A recycled view without a holder tag (such as the header) cannot be rebound,
					// so a fresh item layout is inflated.
					if(holder==null){
						convertView = mInflater.inflate(R.layout.item_topic_post, null);
						holder = new TopicPostItemHolder();
						ViewUtils.inject(holder, convertView);
						convertView.setTag(holder);
					}
				}
				holder.loadData(position);
			}
			return convertView;
		}
	}

	/**
	 * Binds one reply row. position is refreshed on every bind so the click handlers act on the
	 * row currently shown.
	 */
	private class TopicPostItemHolder{
		@ViewInject(R.id.topic_reply_uname) private TextView uname;
		@ViewInject(R.id.topic_reply_createtime) private TextView createtime;
		@ViewInject(R.id.topic_reply_content) private TextView content;
		@ViewInject(R.id.topic_reply_headImg) private NetworkImageView img;
		@ViewInject(R.id.topic_reply_LinearLayout) private LinearLayout reply;
		@ViewInject(R.id.topic_reply_toReply_LinearLayout) private LinearLayout replyLinearLayout;
		private int position;
		
		@SuppressWarnings("deprecation")
		@OnLongClick(R.id.topic_reply_LinearLayout)
		public boolean replyLongClick(View v){
			// The map is captured now, so deletion removes that exact reply even if rows shift
			// before the server answers.
			final Map<String, Object> item = listData.get(position);
			// Only the reply's own author gets the delete confirmation.
			if(!TextUtils.isEmpty(uid)&&uid.equals((String) listData.get(position).get("i_uid"))){
				CommonUtil.showDialog(mContext, R.string.reply_confirm_title, R.string.reply_confirm_content, new RefExe(){
					@Override
					public void exec() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("uid",uid);
						params.put("rid",(String) item.get("i_id"));
						AsyncString asyc = new AsyncString("POST", params, new NetIntf(){
							@Override
							public void handle(String content) {
								try {
									JSONObject jo = new JSONObject(content);
									if("true".equals(jo.getString("flag"))){
										MobclickAgent.onEvent(mContext, "deleteReplyTopicPost"); 
										MainActivity.toastShow("删除成功！");
										// Removes the reply that was long-pressed, wherever its row is now.
										listData.remove(item);
										listItemAdapter.notifyDataSetChanged();
									}else{
										MainActivity.toastShow(jo.getString("error"));
									}
								} catch (JSONException e) {
									Log.e(TAG, e.getMessage());
									MainActivity.toastShow(mContext.getString(R.string.error_json));
								}
							}});
						asyc.execute(mContext.getString(R.string.url_topicReplyDelete));
					}});
			}

			return false;
		}
		
		@OnClick(R.id.topic_reply_LinearLayout)
		public void replyClick(View v){
			// The next post from replyClick will address this reply, and the hint shows whose
			// reply is being answered.
			toReplyStatus=true;
			rid=(String) listData.get(position).get("i_id");
			replyText.setHint("回复"+(String) listData.get(position).get("i_uname"));
		}
		
		@SuppressLint("InflateParams") private void loadData(int position) {
			// Stored for the click and long-click handlers, which look the row up by this index.
			this.position=new Integer(position);
			uname.setText((String) listData.get(this.position).get("i_uname"));
			createtime.setText((String) listData.get(this.position).get("i_createtime"));
			SpannableString spannableString =FaceConversionUtil.getInstace().getExpressionString(mContext, (String) listData.get(this.position).get("i_content"));  
			content.setText(spannableString);
			
			img.setShowTypeEnum(NetworkImageView.ShowTypeEnum.ROUND);
			img.setDefaultImageResId(R.drawable.default_head_180);
			img.setErrorImageResId(R.drawable.default_head_180);
			img.setImageUrl((String) listData.get(this.position).get("i_rheadUrl"), MyApplication.getInstance().getImageLoader());
			
			// Recycled rows keep their old nested replies unless cleared here.
			replyLinearLayout.removeAllViews();
			Map<String, String> params = new HashMap<String, String>();
			params.put("rid",(String) listData.get(position).get("i_id"));
			List<Map<String, Object>> aglist =(List<Map<String, Object>>) listData.get(this.position).get("i_list");
			// Each follow-up reply is shown as name, a full-width colon and content, with emoticon
			// codes converted to images.
			for (int i = 0; i < aglist.size(); i++) {
				Map<String, Object> jso=aglist.get(i);
				
				View rView = LayoutInflater.from(mContext).inflate(R.layout.item_topic_reply, null);
				SpannableString spannableString2 =FaceConversionUtil.getInstace().getExpressionString(mContext, jso.get("ag_name")+"："+jso.get("ag_content"));
				((TextView) rView.findViewById(R.id.topic_toReply_content)).setText(spannableString2);
				((TextView) rView.findViewById(R.id.topic_toReply_createtime)).setText(jso.get("ag_createtime").toString());
				replyLinearLayout.addView(rView);
			}
		}
	}
}
