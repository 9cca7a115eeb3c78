/*
 * Spins a dial image after the user picks a role, then shows a dialog that requests a task for
 * that role and lets a logged-in user pass it on to TaskCustomDialog. Each role button stores its
 * code in statusID and calls rotation. When the animation ends, the dialog is shown, and its show
 * method sends the request with the stored uid and statusID. startDegree accumulates across spins,
 * so each spin starts where the last one stopped.
 */
package com.jaldano.parentTask.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.TaskCustomDialog;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractionLotteryFragment extends Fragment {
	/**
	 * Page name for the analytics start and end calls.
	 */
	private String TAG = "InteractionLotteryFragment";
	private Activity mActivity;
	private MySharedPreferences myShared = null;

	@ViewInject(R.id.interaction_lottery_dial)//下方圆形转盘
	private ImageView dial;

	private LotteryConfirmDialog lotteryConfirmDialog;
	private TaskCustomDialog taskCustomDialog;
	/**
	 * Only ever increased, by each spin's total turn.
	 */
	private int startDegree = 0;//转盘当前的起始角度
	/**
	 * One of these lap counts is picked at random per spin.
	 */
	private int[] laps = {5,7,10,15};//转盘默认情况下转动圈数
	/**
	 * Eight possible stopping angles, 45 degrees apart.
	 */
	private int[] angles = {0,45,90,135,180,225,270,315};//结束角度
	/**
	 * Milliseconds of animation per full lap.
	 */
	private final static long ONE_WHEEL_TIME = 500;//每圈增加动画时间

	/**
	 * Empty until a role button is pressed; sent as "role" in the dialog's request.
	 */
	private String statusID = "";//选择的角色
	@ViewInject(R.id.interaction_lottery_point)
	private ImageView point;
	@ViewInject(R.id.interaction_lottery_mother)
	private ImageView mMother;//母亲按钮
	@ViewInject(R.id.interaction_lottery_father)
	private ImageView mFather;//父亲按钮
	@ViewInject(R.id.interaction_lottery_baby)
	private ImageView mBaby;//宝宝按钮

	@OnClick(R.id.interaction_lottery_father)
	public void fatherClick(View v){
		statusID = "1";
		rotation();
	}
	@OnClick(R.id.interaction_lottery_mother)
	public void motherClick(View v) {
		statusID = "2";
		rotation();
	}
	@OnClick(R.id.interaction_lottery_baby)
	public void babyClick(View v) {
		statusID = "3";
		rotation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_interaction_lottery,
				container, false);
		ViewUtils.inject(this, view);
		mActivity = getActivity();
		myShared = MySharedPreferences.getInstance(mActivity);
		// Both dialogs are created once per view and reused for every spin.
		lotteryConfirmDialog = new LotteryConfirmDialog(mActivity);
		taskCustomDialog = new TaskCustomDialog(mActivity);
		MobclickAgent.onEvent(getActivity(), "inInteractionLotteryPage");
		return view;
	}

	public void rotation() {
		//随机角度旋转
		int lap = laps[(int) (Math.random()*4)];//随机产生圈数
		int angle = angles[(int) (Math.random()*8)];//随机产生结束角度
		// For example, lap 7 and angle 90 give 7*360+90 = 2610 degrees.
		int increaseDegree = lap*360 + angle;
		// Pivots around the dial's center (0.5 of its own width and height).
		final RotateAnimation rotateAnimation = new RotateAnimation(
				startDegree, startDegree+increaseDegree, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		// 为了下一次旋转基于当前角度旋转，需要记下这一次旋转后的初始角度
		startDegree += increaseDegree;
		// angle/360 is integer division and gives 0 for every listed angle, so the duration is
		// lap*500; lap 7 gives 3500 ms.
		long time = (angle/360 + lap)*ONE_WHEEL_TIME;
		rotateAnimation.setDuration(time);// 动画时间

		// Keeps the dial at its end angle, which the next spin uses as its start because
		// startDegree was already advanced.
		rotateAnimation.setFillAfter(true);
		// 这里使用一个先加速后减速的插入器。
		rotateAnimation.setInterpolator(mActivity,
				android.R.anim.accelerate_decelerate_interpolator);
		// 旋转动画执行完后调用的动画结束动作
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {//旋转完成之后，弹出
				// Showing the dialog also starts its network request through show() and init().
				lotteryConfirmDialog.show();
			}
		});
		// 开始动画
		dial.startAnimation(rotateAnimation);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	/**
	 * An inner class, so it reads the fragment's statusID, mActivity and taskCustomDialog.
	 */
	private class LotteryConfirmDialog extends Dialog {
		@ViewInject(R.id.dialog_interaction_lottery_confirm_title)//本次结果的标题
		private TextView title;
		@ViewInject(R.id.dialog_interaction_lottery_confirm_content) //本次结果的内容
		private TextView content;
		@ViewInject(R.id.dialog_interaction_lottery_confirm_close)//关闭按钮
		private TextView close;
		@ViewInject(R.id.dialog_interaction_lottery_confirm_next)//跳转按钮
		private TextView next;
		private String id = null;//加入任务简要所需要的id key值
		private String titleForInsert = "";//新增任务简要的标题
		public LotteryConfirmDialog(Context context) {
			super(context, R.style.NoTitleDialog);
			// Assigns the fragment's myShared field, which init reads.
			myShared = MySharedPreferences.getInstance(context);
		}

		@OnClick(R.id.dialog_interaction_lottery_confirm_close)
		public void closeClick(View View) {
			this.dismiss();
		}

		@OnClick(R.id.dialog_interaction_lottery_confirm_next)
		public void nextClick(View View) {
			// Only when logged in and a result id has arrived: closes and opens the add-task form
			// for the drawn task. A logged-out user is sent to login and the dialog stays open.
			if(MainActivity.getInstance().getUserLoginStatus()){
				if(id!=null){
					this.dismiss();
					taskCustomDialog.show(id, titleForInsert, content.getText().toString());
				}
			}else{
				MainActivity.getInstance().login();
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.dialog_interaction_lottery_confirm);
			// Binds the annotated views and click handlers from the content view just set, so it
			// must follow setContentView.
			MyViewUtils.inject(this);
			// Outside taps don't close the dialog; it closes through the close button, the next
			// button, or a failed request.
			this.setCanceledOnTouchOutside(false);
		}

		@Override
		public void show() {
			// super.show() comes first so that onCreate has injected the views before init's
			// callback writes to them.
			super.show();
			init();
		}

		/**
		 * 请求网络获取，任务的相关内容，填充进本dialog中，并将相关内容存入相应的参数中
		 */
		public void init(){
			//传入参数,以实现返回的json数据
			Map<String, String> params = new HashMap<String, String>();
			// The stored uid, or an empty string when none is saved.
			params.put("uid", myShared.getValue("uid", ""));//使用本地sp保存的
			params.put("role", statusID);
			AsyncString async = new AsyncString("POST", params, new NetIntf() {
				@Override
				public void handle(String result) {
					try {
						JSONObject jo = new JSONObject(result);
						if ("true".equals(jo.getString("flag"))) {
							// Kept for nextClick together with titleForInsert; the content text is
							// read back from the TextView there.
							id = jo.getString("id");
							title.setText(jo.getString("title"));
							content.setText(jo.getString("content"));
							titleForInsert = jo.getString("titleForInsert");
						} else {
							// A failed draw closes the dialog and shows the server's error.
							LotteryConfirmDialog.this.dismiss();
							MainActivity.toastShow(jo
									.getString("error"));
						}
					} catch (JSONException e) {
						LotteryConfirmDialog.this.dismiss();
						MainActivity.toastShow(mActivity
								.getString(R.string.error_json));
					}
				}
			});
			async.setActivity(mActivity);
			async.setLoadText("加载中…");
			async.execute(mActivity.getString(R.string.url_taskRoulette));
		}
	}

}
