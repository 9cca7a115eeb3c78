/*
 * Builds the app's home screen from one server reply: a user header with avatar, nickname, age,
 * height, weight, unread badge and sign-in marker, a puzzle image setup, and five sections
 * (courses, interaction advice, Q&A, parenting tips, videos). refreshData posts the stored uid
 * when the user is logged in. It clears the five shared lists, refills them from the reply's JSON
 * arrays, and then builds new adapters that read those lists directly. Click handlers either open
 * an activity, switch a MainActivity tab, or show a dialog built in init; several of them check
 * MainActivity's login state first and call login() when it is false. Signing in posts to a
 * separate endpoint and shows SignDialog on success.
 */
package com.jaldano.parentTask.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.MsgActivity;
import com.jaldano.parentTask.activity.PlayerActivity;
import com.jaldano.parentTask.activity.ProfileActivity;
import com.jaldano.parentTask.activity.VideoActivity;
import com.jaldano.parentTask.activity.expert.AskExpertActivity;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.AskDialog;
import com.jaldano.parentTask.dialog.AskInfoDialog;
import com.jaldano.parentTask.dialog.CourseColumnDialog;
import com.jaldano.parentTask.dialog.CourseDialog;
import com.jaldano.parentTask.dialog.IntegralRuleDialog;
import com.jaldano.parentTask.dialog.PuzzleDialog;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.puzzle.PuzzleManager;
import com.jaldano.parentTask.widget.CustomGridView;
import com.jaldano.parentTask.widget.CustomListView;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @descript 首页
 */
@SuppressLint("NewApi")
public class HomeFragment extends Fragment {

    /**
     * Used as the log tag and as the page name in the analytics page start and end calls in
     * onResume and onPause.
     */
    private String TAG = "HomeFragment";

    /**
     * Set in onCreateView, which runs before onActivityCreated, so init and every handler after it
     * see a non-null activity for intents, dialogs and network tasks.
     */
    private FragmentActivity mActivity;
    private MySharedPreferences myShared = null;
    /**
     * Read once in init from shared preferences, with an empty-string default. refreshData and
     * signClick post this cached value and do not re-read it.
     */
    private String uid;

    /****************首页*******************/
    /**
     * 用户头像
     */
    @ViewInject(R.id.home_head_imageView)
    private NetworkImageView headImgView;
    /**
     * 用户昵称
     */
    @ViewInject(R.id.home_cname_textView)
    private TextView cnameTxtView;
    /**
     * 年龄
     */
    @ViewInject(R.id.home_dobday_textView)
    private TextView dobDayTxtView;
    /**
     * 身高
     */
    @ViewInject(R.id.home_height_textView)
    private TextView heightTxtView;
    /**
     * 体重
     */
    @ViewInject(R.id.home_weight_textView)
    private TextView weightTxtView;

    /**
     * 消息按钮
     */
    @ViewInject(R.id.home_msg_imageView)
    private ImageView msgImgView;
    /**
     * 消息数量
     */
    @ViewInject(R.id.home_msg_size_Text)
    private TextView msgSizeView;

    /**
     * 今日未签到时显示的标记
     */
    @ViewInject(R.id.home_sign_round)
    private View signRound;
    /**
     * Made visible in refreshData only when the user is logged in; no shown code hides it again.
     */
    @ViewInject(R.id.home_header)
    private RelativeLayout homeHeader;

    /****************下一步任务*************/
    /**
     * 下一步引用按钮
     */
    @ViewInject(R.id.home_next_TextView)
    private TextView nextTextView;
    /**
     * 签到按钮
     */
    @ViewInject(R.id.home_sign_imageView)
    private ImageView signImgView;
    /****************课程学习*************/
    /**
     * 课程替换按钮
     */
    @ViewInject(R.id.home_course_more_textView)
    private TextView courseMoreTxtView;
    /**
     * 课程列表
     */
    @ViewInject(R.id.home_course_GridView)
    private CustomGridView courseGridView;
    /****************互动引导*************/
    /**
     * 互动引用按钮
     */
    @ViewInject(R.id.home_quiz_TextView)
    private TextView quizTextView;

    /**
     * 互动建议替换按钮
     */
    @ViewInject(R.id.home_recommend_more_textView)
    private TextView recommendMoreTxtView;
    /**
     * 互动建议列表
     */
    @ViewInject(R.id.home_recommend_ListView)
    private CustomListView recommendListView;
    /****************问答咨询*************/
    /**
     * 问答咨询替换按钮
     */
    @ViewInject(R.id.home_ask_more_textView)
    private TextView askMoreTxtView;
    /**
     * 问答咨询列表
     */
    @ViewInject(R.id.home_ask_ListView)
    private CustomListView askListView;

    /**
     * Its text is passed as the search keyword by askSearchClick and is cleared in onPause.
     */
    @ViewInject(R.id.home_ask_keyword_EditText)
    private EditText askKeywordEdtText;
    @ViewInject(R.id.home_ask_search_button)
    private RelativeLayout askSearchButton;

    /****************育儿智慧*************/
    /**
     * 育儿智慧列表
     */
    @ViewInject(R.id.home_tips_ListView)
    private CustomListView tipsListView;
    /**育儿视频*/
    @ViewInject(R.id.home_video_GridView)
    private CustomGridView videoGridView;
    @ViewInject(R.id.home_video_more_textView)
    private TextView videoMoreTxtView;

    /**
     * Image options that cache in memory and on disk and decode as RGB_565, which uses 2 bytes per
     * pixel and no alpha channel.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * These five lists are the backing store that the matching adapters read directly, and the
     * item click handlers index them by position. Keys are prefixed per section (c_, r_, a_, t_,
     * v_) so that copied server fields cannot collide.
     */
    private List<Map<String, Object>> courseData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> recommendData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> askData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> videoData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> tipsData = new ArrayList<Map<String, Object>>();

    /********************Dialog**********************/
    private PuzzleDialog puzzleDialog;
    /**
     * The dialogs are created in init, so they are null until onActivityCreated has run.
     */
    private AskInfoDialog askInfoDialog;
    private AskDialog askDialog;
    private CourseColumnDialog courseColumnDialog;
    private CourseDialog courseDialog;
    /**
     * Inner class below; it is shown only after a successful sign-in response.
     */
    private SignDialog signDialog;
    private IntegralRuleDialog irDialog;

    /**
     * Opens the profile screen for a logged-in user; otherwise it starts MainActivity's login
     * flow.
     */
    @OnClick(R.id.home_head_imageView)
    public void headClick(View v) {
        if (MainActivity.getInstance().getUserLoginStatus()) {
            Intent intent = new Intent(mActivity, ProfileActivity.class);
            startActivity(intent);
        } else {
            MainActivity.getInstance().login();
        }
    }

    @OnClick(R.id.home_msg_imageView)
    public void msgClick(View view) {
        if (MainActivity.getInstance().getUserLoginStatus()) {
            // Hides the badge at once when the message list opens. The next refreshData shows it
            // again if the server still reports a non-zero count.
            msgSizeView.setVisibility(View.GONE);
            Intent intent = new Intent(mActivity, MsgActivity.class);
            startActivity(intent);
        } else {
            MainActivity.getInstance().login();
        }
    }

    @OnClick(R.id.home_sign_imageView)
    public void signClick(View view) {
        if (MainActivity.getInstance().getUserLoginStatus()) {
            Map<String, String> params = new HashMap<String, String>();
            // The cached uid may be an empty string if the preference was never stored.
            params.put("uid", uid);
            AsyncString asyc = new AsyncString("POST", params,
                    new NetIntf() {
                        @Override
                        public void handle(String content) {
                            try {
                                JSONObject jo = new JSONObject(content);
                                // Only the exact string "true" counts as success; any other flag
                                // shows the server's "error" text.
                                if ("true".equals(jo.getString("flag"))) {
                                    // Hides the not-signed-today marker so the header matches the
                                    // new sign-in state without a full refresh.
                                    signRound.setVisibility(View.GONE);
                                    signDialog.show();
                                } else {
                                    MainActivity.toastShow(jo.getString("error"));
                                }
                            } catch (JSONException e) {
                                // A malformed reply, or one missing "flag" or "error", ends here
                                // with a generic JSON error toast.
                                MainActivity.toastShow(getString(R.string.error_json));
                                e.printStackTrace();
                            }
                        }
                    });
            // AsyncString gets the host activity and the loading text "签到中…" before the request is
            // sent to url_indexCoin.
            asyc.setActivity(mActivity);
            asyc.setLoadText("签到中…");
            asyc.execute(getString(R.string.url_indexCoin));
        } else {
            MainActivity.getInstance().login();
        }
    }

    /**
     * Needs login because the course dialog belongs to the user.
     */
    @OnClick(R.id.home_course_more_textView)
    public void courseMoreClick(View view) {
        if (MainActivity.getInstance().getUserLoginStatus()) {
            courseDialog.show();
        } else {
            MainActivity.getInstance().login();
        }
    }

    /**
     * Switches to the interaction tab without a login check.
     */
    @OnClick(R.id.home_recommend_more_textView)
    public void recommendReplaceClick(View view) {
        MainActivity.getInstance().showInteractionFragment();
    }

    @OnClick(R.id.home_ask_more_textView)
    public void askReplaceClick(View view) {
        if (MainActivity.getInstance().getUserLoginStatus()) {
            MainActivity.getInstance().showAskFragment();
        } else {
            MainActivity.getInstance().login();
        }
    }

    /**
     * Switches to the ask tab, then opens the question dialog. The callback passed to show runs
     * the refresh described below.
     */
    @OnClick(R.id.home_next_TextView)
    public void askTextviewClick(View view) {
        if (MainActivity.getInstance().getUserLoginStatus()) {
            MainActivity.getInstance().showAskFragment();
            askDialog.show(new RefExe() {
                public void exec() {
                    // My questions (loaded before the question was sent) is reloaded to show it.
                    for (Fragment f : getFragmentManager().findFragmentByTag("问答").getChildFragmentManager().getFragments()) {
                        if (f instanceof AskMainFragment) ((AskMainFragment) f).refreshData();
                    }
                }
            });
        } else {
            MainActivity.getInstance().login();
        }
    }

    /**
     * Opens the expert question screen with no login check.
     */
    @OnClick(R.id.home_quiz_TextView)
    public void askNextviewClick(View view) {
        Intent intent = new Intent(mActivity, AskExpertActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.home_video_more_textView)
    public void videoMoreClick(View view) {
        startActivity(new Intent(mActivity, VideoActivity.class));
    }

    /**
     * Passes the current keyword, possibly empty, to MainActivity's hot-question tab.
     */
    @OnClick(R.id.home_ask_search_button)
    public void askSearchClick(View view) {
        MainActivity.getInstance().showAskHotFragment(askKeywordEdtText.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Binds every @ViewInject field and every @OnClick or @OnItemClick method to views in this
        // layout. Any field access before this line would find null views.
        ViewUtils.inject(this, view);
        mActivity = getActivity();
        // Records an analytics event each time the view is created, including re-creation after
        // the fragment returns from the back stack.
        MobclickAgent.onEvent(mActivity, "inHomePage");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs init here so that mActivity, set in onCreateView, is available.
        init();
    }

    public void init() {
        myShared = MySharedPreferences.getInstance(mActivity);
        uid = myShared.getValue("uid", "");
        // refreshData is started before the dialogs below are created; the dialogs are used only
        // by click handlers and the sign-in callback.
        refreshData();
        puzzleDialog = new PuzzleDialog(mActivity);
        askInfoDialog = new AskInfoDialog(mActivity);
        courseDialog = new CourseDialog(mActivity);
        askDialog = new AskDialog(mActivity);
        courseColumnDialog = new CourseColumnDialog(mActivity);
        signDialog = new SignDialog(mActivity);
        irDialog = new IntegralRuleDialog(mActivity);
    }

    // 社会课程项
    @OnItemClick(R.id.home_course_GridView)
    public void courseItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes courseData directly because the course adapter's getCount is
        // courseData.size().
        if (MainActivity.getInstance().getUserLoginStatus()) {
            Map<String, Object> map = courseData.get(position);
            // ji.get keeps the JSON type, so columnId must arrive as a JSON string for this cast
            // to succeed.
            courseColumnDialog.show((String) map.get("c_columnId"));
        } else {
            MainActivity.getInstance().login();
        }
    }

    // 育儿智慧项
    @OnItemClick(R.id.home_tips_ListView)
    public void tipsItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the tapped tip's map by position; nothing else happens on this tap.
        Map<String, Object> map = tipsData.get(position);
    }

    // 问答咨询项
    @OnItemClick(R.id.home_ask_ListView)
    public void askItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The shared askData entry is changed in place, so it holds both the a_ keys and the plain
        // keys until the next refresh clears the list.
        Map<String, Object> map = askData.get(position);
        map.put("id", map.get("a_id"));
        map.put("title", map.get("a_title"));
        map.put("content", map.get("a_content"));
        map.put("url", map.get("a_url"));
        // Only the id goes to the dialog, which is opened in its SYSTEM info mode.
        askInfoDialog.show((String) map.get("a_id"), AskInfoDialog.InfoType.SYSTEM);
    }

    // 互动引导
    @OnItemClick(R.id.home_recommend_ListView)
    public void recommendItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adds type INFO plus the plain tlid and id keys to the shared recommendData map and
        // passes the whole map to the interaction tab. The entry keeps these keys until the next
        // refresh.
        Map<String, Object> map = recommendData.get(position);
        map.put("type", InteractionFragment.BackEnum.INFO);
        map.put("tlid", map.get("r_tlid"));
        map.put("id", map.get("r_id"));
        MainActivity.getInstance().showInteractionFragment(map);
    }

    // 育儿视频
    @OnItemClick(R.id.home_video_GridView)
    public void videoItemClick(AdapterView<?> parent, View view,
                               int position, long id) {
        Map<String, Object> map = videoData.get(position);
        Intent i = new Intent(mActivity, PlayerActivity.class);
        // The link is trimmed before it is passed as the "vid" extra, so surrounding spaces such
        // as " abc " become "abc".
        i.putExtra("vid", ((String) map.get("v_videoLink")).trim());
        startActivity(i);

    }

    /**
     * Loads every home section in one POST to url_indexlist and rebuilds all five adapters when
     * the reply parses.
     */
    public void refreshData() {
        Log.e(TAG, "uid:" + uid);
        Map<String, String> params = new HashMap<String, String>();
        // A logged-out request sends no parameters at all, not even an empty uid.
        if (MainActivity.getInstance().getUserLoginStatus()) {
            params.put("uid", uid);
        }
        AsyncString asyc = new AsyncString("POST", params,
                new NetIntf() {
                    @Override
                    public void handle(String content) {
                        try {
                            // The lists are cleared before parsing. A reply with a false flag
                            // therefore leaves all five sections empty once the adapters below are
                            // rebuilt.
                            courseData.clear();
                            recommendData.clear();
                            askData.clear();
                            videoData.clear();
                            tipsData.clear();
                            JSONObject jo = new JSONObject(content);
                            if ("true".equals(jo.getString("flag"))) {
                                // The avatar URL comes from shared preferences, not from this
                                // reply.
                                String hurl = myShared.getValue("headUrl", "");
                                // The default and error images are set before any URL, so a failed
                                // or empty load shows the stock head.
                                headImgView.setDefaultImageResId(
                                        R.drawable.default_head_256);
                                headImgView.setErrorImageResId(
                                        R.drawable.default_head_256);
                                if (!TextUtils.isEmpty(hurl)) {
                                    // The round display mode is set only in the branch that has a
                                    // stored URL.
                                    headImgView.setShowTypeEnum(
                                            NetworkImageView.ShowTypeEnum.ROUND);
                                    headImgView.setImageUrl(hurl,
                                            MyApplication.getInstance()
                                                    .getImageLoader());
                                } else {
                                    headImgView.setImageUrl("helloWorld",
                                            MyApplication.getInstance()
                                                    .getImageLoader());
                                }
                                // Header fields are filled only for a logged-in user. A logged-out
                                // reply skips them, including nickName, age, newMsgCount and sign.
                                if (MainActivity.getInstance().getUserLoginStatus()) {
                                    homeHeader.setVisibility(View.VISIBLE);
                                    cnameTxtView.setText(jo.getString("nickName"));
                                    // Whatever type the server sends is appended to a unit suffix;
                                    // for example 170 becomes "170CM" and 25.5 in the weight line
                                    // becomes "25.5KG".
                                    Object hg = jo.get("height");
                                    if (hg != null) {
                                        heightTxtView.setText(hg + "CM");
                                    }
                                    Object wg = jo.get("weight");
                                    if (wg != null) {
                                        weightTxtView.setText(wg + "KG");
                                    }
                                    dobDayTxtView.setText(jo.getString("age"));
                                    String newMsgCount = jo.getString("newMsgCount");
                                    // An empty count or "0" hides the badge; "3" shows 3.
                                    if (!TextUtils.isEmpty(newMsgCount) && !"0".equals(newMsgCount)) {
                                        msgSizeView.setText(newMsgCount);
                                        msgSizeView.setVisibility(View.VISIBLE);
                                    } else {
                                        msgSizeView.setVisibility(View.GONE);
                                    }
                                    // A sign value of "1" means the user has already signed in
                                    // today, so the marker is hidden; any other value shows it.
                                    if ("1".equals(jo.getString("sign"))) {
                                        signRound.setVisibility(View.GONE);
                                    } else {
                                        signRound.setVisibility(View.VISIBLE);
                                    }
                                }
                                // 拼图
                                String imgUrl = jo.getString("url_grey");
                                // The puzzle is set up only when url_grey is non-empty.
                                // urlsForLight is split on commas, so "a.png,b.png" gives two URLs
                                // handed to the shared PuzzleManager with the grey base image.
                                if (!TextUtils.isEmpty(imgUrl)) {
                                    String urlsForLight = jo.getString("urlsForLight");
                                    Log.e(TAG, "urlsForLight=" + urlsForLight);
                                    if (!urlsForLight.isEmpty()) {
                                        String[] array = urlsForLight.split(",");
                                        PuzzleManager puzzleManager = PuzzleManager.getInstances(mActivity);
                                        puzzleManager.setImageUrl(imgUrl);
                                        puzzleManager.setPuzzleImgUrls(array);
                                    } else {
                                        if (imgUrl.indexOf("http://") > -1) {
                                        } else {
                                            String url = String.format("%s/%s", getResources().getString(R.string.url_server), imgUrl);
                                        }
                                    }
                                }
                                // 社会课程项
                                JSONArray cja = jo.getJSONArray("courseList");
                                // Copies each course's fields into a c_-keyed map. The adapter
                                // later reads c_column, c_detail, c_columnUrl and c_colorValue,
                                // and the click handler reads c_columnId.
                                for (int i = 0; i < cja.length(); i++) {
                                    JSONObject ji = cja.getJSONObject(i);
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("c_columnId", ji.get("columnId"));
                                    map.put("c_column", ji.get("column"));
                                    map.put("c_detail", ji.get("detail"));
                                    map.put("c_columnUrl", ji.get("columnUrl"));
                                    map.put("c_colorValue", ji.get("colorValue"));
                                    courseData.add(map);
                                }
                                // 互动引导
                                JSONArray rja = jo.getJSONArray("adviseList");
                                // taskId is stored as r_id and taskUrl as r_url; the item click
                                // handler later copies r_id and r_tlid into the map under plain
                                // keys.
                                for (int i = 0; i < rja.length(); i++) {
                                    JSONObject ji = rja.getJSONObject(i);
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("r_id", ji.get("taskId"));
                                    map.put("r_tlid", ji.get("tlid"));
                                    map.put("r_title", ji.get("title"));
                                    map.put("r_count", ji.get("count"));
                                    map.put("r_label", ji.get("label"));
                                    map.put("r_url", ji.get("taskUrl"));
                                    recommendData.add(map);
                                }
                                // 问答咨询列表
                                JSONArray askja = jo.getJSONArray("askList");
                                // Each ask entry keeps id, title, content and url under a_ keys
                                // for the list rows and the detail dialog.
                                for (int i = 0; i < askja.length(); i++) {
                                    JSONObject ji = askja.getJSONObject(i);
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("a_id", ji.get("id"));
                                    map.put("a_title", ji.get("title"));
                                    map.put("a_content", ji.get("content"));
                                    map.put("a_url", ji.get("url"));
                                    askData.add(map);
                                }
                                // 育儿智慧列表
                                JSONArray tipsja = jo.getJSONArray("tipsList");
                                // Tips keep only their id and text.
                                for (int i = 0; i < tipsja.length(); i++) {
                                    JSONObject ji = tipsja.getJSONObject(i);
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("t_id", ji.get("id"));
                                    map.put("t_content", ji.get("content"));
                                    tipsData.add(map);
                                }

                                // 育儿视频
                                JSONArray vja = jo.getJSONArray("videoList");
                                // Each video keeps its link, used as the id for both the metadata
                                // request and the player, and a remark shown as its title.
                                for (int i = 0; i < vja.length(); i++) {
                                    JSONObject ji = vja.getJSONObject(i);
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("v_videoLink", ji.get("videoLink"));
                                    map.put("v_remark", ji.get("remark"));
                                    videoData.add(map);
                                }
                            } else {
                                // With a false flag only the server's error is shown. The cleared
                                // lists still reach the new adapters below.
                                MainActivity.toastShow(jo.getString("error"));
                            }
                            // 社会课程项
                            courseGridAdapter = new CourseGridAdapter(mActivity);
                            // New adapters are built on every refresh rather than notified of
                            // changes; each one reads the refilled shared list. This block is
                            // skipped when parsing throws.
                            courseGridView.setAdapter(courseGridAdapter);
                            // 互动引导
                            recommendListAdapter = new RecommendListAdapter(mActivity);
                            recommendListView.setAdapter(recommendListAdapter);
                            // 问答咨询列表
                            askListAdapter = new AskListAdapter(mActivity);
                            askListView.setAdapter(askListAdapter);
                            // 育儿智慧列表
                            tipsListAdapter = new TipsListAdapter(mActivity);
                            tipsListView.setAdapter(tipsListAdapter);
                            // 育儿视频
                            videoGridAdapter = new VideoGridAdapter(mActivity);
                            videoGridView.setAdapter(videoGridAdapter);
                        } catch (JSONException e) {
                            // A parse failure skips the adapter rebuild, so the old adapters keep
                            // pointing at lists that may be partly cleared or filled.
                            MainActivity.toastShow(getString(R.string.error_json));
                            e.printStackTrace();
                        }
                    }
                });
        // The host activity is handed to AsyncString before the request runs.
        asyc.setActivity(mActivity);
        asyc.execute(getString(R.string.url_indexlist));
    }

    /**
     * Inflates a new cell on every getView call without reusing convertView; each cell shows the
     * column title in its own color, the detail text and a network icon.
     */
    class CourseGridAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public CourseGridAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return courseData.size();
        }

        @Override
        public Object getItem(int position) {
            return courseData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_home_course, null);
            TextView i_title = (TextView) view.findViewById(R.id.item_home_course_column_textView);
            i_title.setText((String) courseData.get(position).get("c_column"));
            // c_colorValue must be a string that Color.parseColor accepts, such as "#FF8800";
            // otherwise parseColor throws IllegalArgumentException while the row is drawn.
            i_title.setTextColor(Color.parseColor((String) courseData.get(position).get("c_colorValue")));
            TextView i_content = (TextView) view.findViewById(R.id.item_home_course_detail_textView);
            i_content.setText((String) courseData.get(position).get("c_detail"));
            NetworkImageView i_icon = (NetworkImageView) view.findViewById(R.id.item_home_course_icon_imageView);
            i_icon.setImageUrl((String) courseData.get(position).get("c_columnUrl"), MyApplication.getInstance()
                    .getImageLoader());
            return view;
        }
    }

    private CourseGridAdapter courseGridAdapter;

    /**
     * Uses a view holder stored in the view's tag, so recycled rows skip inflation and lookups.
     */
    class RecommendListAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public RecommendListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return recommendData.size();
        }

        @Override
        public Object getItem(int position) {
            return recommendData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecommendListItemHolder holder;
            if (convertView == null) {
                // 对convertView实例化
                convertView = mInflater.inflate(R.layout.item_home_recommend, null);
                holder = new RecommendListItemHolder();
                // Binds the holder's @ViewInject fields to views inside this row, not the fragment
                // layout.
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (RecommendListItemHolder) convertView.getTag();
            }
            holder.type.setText((String) recommendData.get(position).get("r_label"));
            holder.title.setText((String) recommendData.get(position).get("r_title"));
            holder.count.setText((String) recommendData.get(position).get("r_count"));
            // The URL field may list several images separated by commas; only the first one,
            // trimmed, is shown, so "a.jpg, b.jpg" gives "a.jpg". An empty or null value leaves
            // the icon as it was, which on a recycled row is the previous item's image.
            String slUrl = (String) recommendData.get(position).get("r_url");
            if (slUrl != null && !slUrl.isEmpty()) {
                holder.icon.setImageUrl(slUrl.split(",")[0].trim(),
                        MyApplication.getInstance().getImageLoader());
            }
            return convertView;
        }
    }

    /**
     * Field holder for one interaction row, filled by ViewUtils.inject.
     */
    private class RecommendListItemHolder {
        @ViewInject(R.id.item_home_recommend_type_textView)
        private TextView type;
        @ViewInject(R.id.item_home_recommend_title_textView)
        private TextView title;
        @ViewInject(R.id.item_home_recommend_count_textView)
        private TextView count;
        @ViewInject(R.id.item_home_recommend_icon_imageView)
        private NetworkImageView icon;
    }


    private RecommendListAdapter recommendListAdapter;

    /**
     * Same holder-based recycling as the interaction list, bound to askData.
     */
    class AskListAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public AskListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return askData.size();
        }

        @Override
        public Object getItem(int position) {
            return askData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AskListItemHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_home_ask, null);
                holder = new AskListItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (AskListItemHolder) convertView.getTag();
            }
            holder.title.setText((String) askData.get(position).get("a_title"));
            holder.content.setText((String) askData.get(position).get("a_content"));
            String slUrl = (String) askData.get(position).get("a_url");
            // Same first-of-comma-list rule as the interaction rows; an empty URL leaves a
            // recycled row's old image.
            if (slUrl != null && !slUrl.isEmpty()) {
                holder.icon.setImageUrl(slUrl.split(",")[0].trim(),
                        MyApplication.getInstance().getImageLoader());
            }
            return convertView;
        }
    }

    /**
     * title is bound to the view with id item_home_ask_content_textView, and content to
     * home_ask_item_dialogue.
     */
    private class AskListItemHolder {
        @ViewInject(R.id.item_home_ask_content_textView)
        private TextView title;
        @ViewInject(R.id.home_ask_item_dialogue)
        private TextView content;
        @ViewInject(R.id.home_ask_item_image)
        private NetworkImageView icon;
    }

    private AskListAdapter askListAdapter;

    /**
     * Inflates a new row on every call and shows only t_content.
     */
    class TipsListAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public TipsListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tipsData.size();
        }

        @Override
        public Object getItem(int position) {
            return tipsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_home_tips, null);
            TextView i_content = (TextView) view.findViewById(R.id.item_home_tips_content_textView);
            i_content.setText((String) tipsData.get(position).get("t_content"));
            return view;
        }
    }

    private TipsListAdapter tipsListAdapter;

    /**
     * Each getView call starts its own network request for the video's thumbnail and view count,
     * so rows drawn again fetch again.
     */
    class VideoGridAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public VideoGridAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return videoData.size();
        }

        @Override
        public Object getItem(int position) {
            return videoData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            VideoGridItemHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_home_video, null);
                holder = new VideoGridItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (VideoGridItemHolder) convertView.getTag();
            }
            // Records which row this cell shows now. The request callback compares it with its
            // captured position, so a reply for a cell that has been recycled is ignored.
            holder.position = position;
            holder.remark.setText((String) videoData.get(position).get("v_remark"));
            // The metadata URL is the url_videoInfoHost resource plus a fixed path, with the video
            // link as video_id and a client id filled in by format.
            String url = String.format(getString(R.string.url_videoInfoHost) + "/v2/videos/show_basic.json?video_id=%s&client_id=%s",
                    videoData.get(position).get("v_videoLink"), "YOUR_YOUKU_CLIENT_ID");
            // A final copy lets the anonymous callback reach the holder that was current when the
            // request started.
            final VideoGridItemHolder holder1 = holder;
            new AsyncString(
                    new NetIntf() {
                        @Override
                        public void handle(String content) {
                            try {
                                JSONObject jo = new JSONObject(content);
                                // org.json's get throws JSONException for a missing key rather
                                // than returning null. A reply without "thumbnail" ends in the
                                // catch, and the cover and count are left unset.
                                // A cell since rebound to another video keeps that video's reply.
                                if (jo.get("thumbnail") != null && holder1.position == position) {
                                    holder1.img.setImageUrl(jo.getString("thumbnail"), MyApplication.getInstance().getImageLoader());
                                    // The play count is shown as "播放：" + count + "次", so a
                                    // view_count of 12 reads "播放：12次".
                                    holder1.count.setText("播放：" + jo.getString("view_count") + "次");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .execute(url);
            return convertView;
        }
    }

    /**
     * Field holder for one video cell, including the row position used to drop replies that arrive
     * after the cell is recycled.
     */
    private class VideoGridItemHolder {
        @ViewInject(R.id.item_home_video_title_textView)
        private TextView remark;
        @ViewInject(R.id.item_home_video_count_textView)
        private TextView count;
        @ViewInject(R.id.item_home_video_cover_imageView)
        private NetworkImageView img;
        /**
         * Updated on every bind and compared in the metadata callback.
         */
        private int position;
    }

    private VideoGridAdapter videoGridAdapter;

    // 签到dialog------------------------------------------------
    private class SignDialog extends Dialog {

        /**
         * Tapping this opens the points-rule dialog.
         */
        @ViewInject(R.id.dialog_home_sign_rule)
        private TextView rule;
        @ViewInject(R.id.dialog_home_sign_next)
        private TextView next;

        /**
         * Shows the rule dialog before dismissing this one; both are owned by the fragment.
         */
        @OnClick(R.id.dialog_home_sign_rule)
        public void ruleClick(View v) {
            irDialog.show();
            dismiss();
        }

        @OnClick(R.id.dialog_home_sign_next)
        public void nextClick(View v) {
            dismiss();
        }

        /**
         * Uses the full-screen transparent dialog style and also assigns the enclosing fragment's
         * myShared field from this context.
         */
        public SignDialog(Context context) {
            super(context, R.style.DialogFullscreenTransparent);
            myShared = MySharedPreferences.getInstance(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_home_sign);
            // Injection runs after setContentView, because the @ViewInject views and @OnClick
            // targets exist only once the layout is set.
            MyViewUtils.inject(this);
        }
    }

    @Override
    public void onPause() {
        // Clears the search keyword whenever the page leaves the foreground, so returning shows an
        // empty box.
        askKeywordEdtText.setText("");
        super.onPause();
        // Ends the analytics page named by TAG, paired with onPageStart in onResume.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics page timing on every resume, matching the end call in onPause.
        MobclickAgent.onPageStart(TAG);
    }

}
