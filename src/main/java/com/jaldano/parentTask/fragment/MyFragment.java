/*
 * Shows the user's "my" page: avatar, nickname, address, age and gender icon, plus a set of
 * entries that open activities or dialogs. onCreateView inflates the layout, lets xUtils fill the
 * annotated fields and the my_money click handler, then init binds the other entries to onClick
 * and builds the dialogs. Each onResume reloads the avatar from shared preferences and posts the
 * stored uid to the user-info URL, filling the text views from the JSON reply. Every entry first
 * asks MainActivity whether the user is logged in and calls its login otherwise. A static instance
 * lets other code open the medal dialogs.
 */
package com.jaldano.parentTask.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.BuyBookActivity;
import com.jaldano.parentTask.activity.MsgActivity;
import com.jaldano.parentTask.activity.PlayerActivity;
import com.jaldano.parentTask.activity.ProfileActivity;
import com.jaldano.parentTask.activity.RewardSurveyActivity;
import com.jaldano.parentTask.activity.VideoActivity;
import com.jaldano.parentTask.activity.wallet.MoneyActivity;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.AchievementDialog;
import com.jaldano.parentTask.dialog.AskDialog;
import com.jaldano.parentTask.dialog.CourseDialog;
import com.jaldano.parentTask.dialog.HeightAndWeightDialog;
import com.jaldano.parentTask.dialog.IntegralRuleDialog;
import com.jaldano.parentTask.dialog.MedalDialog;
import com.jaldano.parentTask.dialog.MedalInfoDialog;
import com.jaldano.parentTask.dialog.NotepadDialog;
import com.jaldano.parentTask.dialog.SettingDialog;
import com.jaldano.parentTask.dialog.ShareDialog;
import com.jaldano.parentTask.dialog.VideoListDialog;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag for the Log.e call made when the user-info reply cannot be handled.
     */
    private static final String LOG_TAG = "MyFragment";

    /**
     * Static, so it is shared across the process; read through getInstance and written only in
     * onCreateView.
     */
    private static MyFragment myFragment ;
    private Activity mActivity;
    private Context mContext;

    private View view;

    @ViewInject(R.id.nickName)
    private TextView nickname;
    @ViewInject(R.id.my_address)
    private TextView address;
    @ViewInject(R.id.my_age)
    private TextView age;
    @ViewInject(R.id.my_gender)
    private ImageView gender;
    @ViewInject(R.id.my_head)
    private NetworkImageView my_head;
    @ViewInject(R.id.my_buy_book)
    private LinearLayout mMyBuyBook;

    private NetworkImageView imageView;

    private TextView childName;
    private TextView relation;
    private TextView mobile;
    private TextView kidName ;
    private TextView user_name ;


    @ViewInject(R.id.my_reward_survey)
    private LinearLayout rewardsurvey;

    private RelativeLayout expandDataLayout;
    private LinearLayout studyOfGoldLayout;
    private LinearLayout medalLayout;
    private LinearLayout tab03;
    private LinearLayout expandCourseLayout;
    private LinearLayout expandVideoLayout;
    private LinearLayout expandNotepadLayout;
    private LinearLayout expandHWLayout;
    private LinearLayout expandMessageLayout;
    private LinearLayout expandShareLayout;
    private LinearLayout expandSettingLayout;
    private LinearLayout buyBookLayout;
    private LinearLayout rewardSurveyLayout;
    private LinearLayout my_money ;


    private CourseDialog courseDialog;
    private HeightAndWeightDialog hwDialog;
    private ShareDialog shareDialog;
    private VideoListDialog videolistDialog;
    private SettingDialog settingDialog;
    private NotepadDialog notepadDialog;
    private IntegralRuleDialog integralRuleDialog ;
    private MedalDialog medalDialog;
    private MedalInfoDialog medalInfoDialog ;
    private AchievementDialog achievementDialog ;
    private AskDialog askDialog ;

    private String uid;

    private ArrayList<HashMap<String, Object>> lstImageItem;

    /**
     * Returns the fragment whose view was created last, or null if no view has been created yet.
     */
    public static synchronized MyFragment getInstance() {
        return myFragment ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container, false);
        // Must follow inflate, because injection looks each annotated id up inside view; it also
        // binds moneyClick to my_money.
        ViewUtils.inject(this, view);
        mActivity = getActivity();

        // init must run before LoadHead and LoadOther (in onResume) because it assigns myShared,
        // which both read. It also needs mActivity from the line above, because every dialog is
        // built with it.
        init(view);
        // Published only after init has run, so getInstance() returns null until the first view
        // is created. Each newly created view replaces the previous instance.
        myFragment = this ;
        // Counts one analytics event each time the view is created, not each time the page is
        // shown.
        MobclickAgent.onEvent(mActivity , "inMyPage");
        return view;
    }

    /**
     * Null until init assigns it, so LoadHead and LoadOther would throw if they ran before init.
     */
    private MySharedPreferences myShared = null;


    /**
     * 加载其他设置
     */
    private void LoadOther() {
        // The request body carries only the uid key.
        Map<String, String> params = new HashMap<String, String>();
        String uid = myShared.getValue("uid", "");
        // An empty stored uid is treated as logged out: placeholders are shown and no request is
        // made.
        if (uid.equals("")) {
            nickname.setText("--");
            address.setText("--");
            age.setText("--");
            gender.setImageResource(R.drawable.switch_simple_btn_slipper);
        } else {
            params.put("uid", uid);
            // The callback receives the raw response body; its view updates depend on the text
            // views injected earlier.
            AsyncString asyc = new AsyncString("POST", params, new NetIntf() {

                @Override
                public void handle(String content) {
                    // 解析返回数据
                    try {
                        JSONObject result = new JSONObject(content);
                        String flag = result.getString("flag");
                        // Gender is read from local preferences, while nickname, address and age
                        // come from the reply.
                        String sex = myShared.getValue("gender", "");
                        // 成功
                        if ("true".equals(flag)) {

                            nickname.setText(result.getString("nickName"));
                            address.setText(result.getString("address"));
                            age.setText(result.getString("age"));
                            // Only the two stored values pick an icon; an empty or other value
                            // leaves the gender image unchanged.
                            if (sex.equals("男")) {
                                gender.setImageResource(R.drawable.boy);
                            } else if (sex.equals("女")) {
                                gender.setImageResource(R.drawable.girl);
                            }

                        // 返回错误
                        } else {
                            MainActivity.toastShow(result.getString("error"));
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                        MainActivity.toastShow(getString(R.string.error_net));
                    }
                }
            });
            asyc.setActivity(mActivity);
            // The endpoint comes from a string resource; execute starts the POST.
            asyc.execute(getString(R.string.url_userInfo));
        }
    }

    /**
     * 加载头像
     */
    private void LoadHead() {
        // Reads the avatar URL saved in preferences; an empty default is passed through unchanged.
        String url = myShared.getValue("headUrl", "");
        my_head.setShowTypeEnum(NetworkImageView.ShowTypeEnum.ROUND);
        // Default and error images are set before setImageUrl so that they already apply while the
        // image loads or if loading fails.
        my_head.setDefaultImageResId(R.drawable.default_head_256);
        my_head.setErrorImageResId(R.drawable.default_head_256);
        my_head.setImageUrl(url,
                MyApplication.getInstance().getImageLoader());
    }

    public void init(View view) {


        // Must run first in init, because LoadHead and LoadOther read from this object.
        myShared = MySharedPreferences.getInstance(view.getContext());


        //绑定事件
        expandDataLayout = (RelativeLayout) view.findViewById(R.id.my_expand_data);
        // rewardSurveyLayout and buyBookLayout reuse the ids already injected into rewardsurvey and
        // mMyBuyBook, so both fields refer to the same views.
        expandDataLayout.setOnClickListener(this);
        // Each entry sends its clicks to onClick, which tells them apart by view id.
        studyOfGoldLayout = (LinearLayout) view.findViewById(R.id.my_study_of_gold);
        studyOfGoldLayout.setOnClickListener(this);
        medalLayout = (LinearLayout)view.findViewById(R.id.my_order);
        medalLayout.setOnClickListener(this);
        expandCourseLayout = (LinearLayout) view.findViewById(R.id.my_expand_course);
        expandCourseLayout.setOnClickListener(this);
        expandVideoLayout = (LinearLayout) view.findViewById(R.id.my_expand_video);
        expandVideoLayout.setOnClickListener(this);
        expandNotepadLayout = (LinearLayout) view.findViewById(R.id.my_expand_notepad);
        expandNotepadLayout.setOnClickListener(this);
        expandHWLayout = (LinearLayout) view.findViewById(R.id.my_expand_HW);
        expandHWLayout.setOnClickListener(this);
        expandMessageLayout = (LinearLayout) view.findViewById(R.id.my_expand_message);
        expandMessageLayout.setOnClickListener(this);
        expandShareLayout = (LinearLayout) view.findViewById(R.id.my_expand_share);
        expandShareLayout.setOnClickListener(this);
        expandSettingLayout = (LinearLayout) view.findViewById(R.id.my_expand_setting);
        expandSettingLayout.setOnClickListener(this);
        rewardSurveyLayout = (LinearLayout) view.findViewById(R.id.my_reward_survey);
        rewardSurveyLayout.setOnClickListener(this);
        buyBookLayout = (LinearLayout) view.findViewById(R.id.my_buy_book);
        buyBookLayout.setOnClickListener(this);

        //绑定对话框
        courseDialog = new CourseDialog(mActivity);
        hwDialog = new HeightAndWeightDialog(mActivity);
        shareDialog = new ShareDialog(mActivity);
        videolistDialog = new VideoListDialog(mActivity);
        integralRuleDialog = new IntegralRuleDialog(mActivity);
        medalDialog = new MedalDialog(mActivity);
        medalInfoDialog = new MedalInfoDialog(mActivity);
        settingDialog = new SettingDialog(mActivity);
        notepadDialog = new NotepadDialog(mActivity);
        askDialog = new AskDialog(mActivity);
    }

    /**
     * Meant for callers reaching the fragment through getInstance; it needs init to have run,
     * otherwise medalDialog is null.
     */
    public void showMedal(){
        medalDialog.show();

    }

    /**
     * Passes the medal id straight to the dialog, which shows details for that id.
     */
    public void showMedalInfo(String id){
        medalInfoDialog.show(id);
    }

    /**
     * my_money is bound by annotation rather than in init, which is why onClick has no case for
     * it; it follows the same login check.
     */
    @OnClick(R.id.my_money)
    public void moneyClick(View v) {
        if(MainActivity.getInstance().getUserLoginStatus()) {
            Intent to_my_money = new Intent(getActivity(), MoneyActivity.class);
            startActivity(to_my_money);
        }
        else
            MainActivity.getInstance().login();
    }
    @Override
    public void onClick(View v) {
        // The login check comes before the switch, so while logged out any entry, including the
        // profile, asks for login instead of doing its action.
        if(MainActivity.getInstance().getUserLoginStatus()) {
            switch (v.getId()) {
                // intent is declared in this first case and reused by the later cases, since all
                // cases share one switch scope.
                case R.id.my_expand_data://个人信息
                    Intent intent = new Intent(mActivity, ProfileActivity.class);
                    startActivity(intent);
                    break;
                case R.id.my_study_of_gold://积分规则
                    integralRuleDialog.show();
                    break;
                case R.id.my_order://勋章
                    medalDialog.show();
                    break;
                // Same id as the injected mMyBuyBook field, so clicks on that view reach this
                // case.
                case R.id.my_buy_book://我要购书
                    intent = new Intent(mActivity, BuyBookActivity.class);
                    startActivity(intent);
                    break;
                case R.id.my_expand_course://我的课程
                    courseDialog.show();
                    break;
                case R.id.my_expand_video://录播视频
                    intent = new Intent(mActivity, VideoActivity.class);
                    startActivity(intent);
                    break;
                case R.id.my_expand_notepad://好习惯记事本
                    notepadDialog.show();
                    break;
                case R.id.my_expand_HW://身高体重测量
                    hwDialog.show();
                    break;

                // Same id as the injected rewardsurvey field.
                case R.id.my_reward_survey://调查问卷
                    intent = new Intent(mActivity, RewardSurveyActivity.class);
                    startActivity(intent);
                    break;

                case R.id.my_expand_message://咨询小鹿
                    intent = new Intent(mActivity, MsgActivity.class);
                    startActivity(intent);
                    break;

                case R.id.my_expand_share://推荐给好友
                    shareDialog.show();
                    break;
                case R.id.my_expand_setting://设置
                    settingDialog.show();
                    break;

                // Ids not listed above are ignored.
                default:
                    break;
            }
        }else{
            MainActivity.getInstance().login();
        }
    }

    /**
     * Starts the player with a fixed value under the "vid" extra.
     */
    private void go2Player(){
        Intent intent = new Intent(mActivity, PlayerActivity.class);
        intent.putExtra("vid", "XNzYxODY5OTI4");
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume so the analytics service can time the page visit.
        MobclickAgent.onPageEnd("MyFragment");
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MyFragment");
        // Reloaded on every return, so an edit made in the profile shows here.
        LoadHead();
        // Runs a network request on every resume, and the gender icon follows whatever is stored
        // in preferences at that moment.
        LoadOther();
    }

}
