/*
 * Shows the achievement dialog: the user's points, a puzzle picture, a row of medal icons and two
 * lists of completed and uncompleted tasks. Views are looked up once in onCreate, but every show
 * calls init, which clears the icon row and both lists and posts the stored uid to the achievement
 * URL. One JSON response fills every section, drawing the puzzle through PuzzleManager when lit
 * pieces are listed and through ImageLoader otherwise. Clicks open helper dialogs built once in
 * the constructor, and show and dismiss bracket each visit with analytics page events.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.AsyncThumbnail;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.puzzle.PuzzleManager;
import com.jaldano.parentTask.util.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成就部分 Achievement
 * 
 */
@SuppressLint("NewApi")
public class AchievementDialog extends Dialog implements View.OnClickListener {

    private static String LOG_TAG = "AchievementDialog";
    private MySharedPreferences myShared = null;
    private Button imgBtn_dialog;
    private Context mContext;
    private TextView achievementIntegralRule,pointsView, puzzleMore, puzzleRemainder, medalMore;
    private ImageView puzzleImage;
    private LinearLayout iLinearLayout;
    private ListView taskListView, taskListView2;
    private List<Map<String, Object>> listData,listData2;
    private AchievementAdapter listItemAdapter;
    private LayoutInflater mInflater;

    private MedalDialog medalDialog;
    private PuzzleDialog puzzleDialog;
    private MedalInfoDialog medalInfoDialog;
    private IntegralRuleDialog irDialog;

    /**
     * Shared by every plain puzzle-image load; it caches in memory and on disk and decodes as
     * RGB_565 to halve bitmap memory against ARGB_8888.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();

    public AchievementDialog(Context context) {
        super(context, R.style.WinNoTitle);
        // The cast requires an Activity context, and init casts the same context again when it
        // hands it to the request.
        setOwnerActivity((Activity) context);
        this.mContext = context;
        myShared = MySharedPreferences.getInstance(context);
        // The four helper dialogs are created once per achievement dialog and reused on every
        // click instead of being rebuilt.
        medalInfoDialog = new MedalInfoDialog(mContext);
        medalDialog = new MedalDialog(mContext);
        puzzleDialog = new PuzzleDialog(mContext);
        irDialog = new IntegralRuleDialog(mContext);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_achievement);

        imgBtn_dialog = (Button) findViewById(R.id.dialog_achievement_close);
        imgBtn_dialog.setOnClickListener(this);

        puzzleImage = (ImageView) findViewById(R.id.achievement_puzzle_image);

        puzzleMore = (TextView) findViewById(R.id.achievement_puzzle_more);
        puzzleMore.setOnClickListener(this);

        puzzleRemainder = (TextView) findViewById(R.id.achievement_puzzle_remainder);

        medalMore = (TextView) findViewById(R.id.achievement_medal_more);
        medalMore.setOnClickListener(this);

        achievementIntegralRule = (TextView) findViewById(R.id.achievement_integral_rule);
        achievementIntegralRule.setOnClickListener(this);

        pointsView = (TextView) findViewById(R.id.achievement_points);

        mInflater = LayoutInflater.from(mContext);

        // Both lists are created here, so init must not run before onCreate; show calls super.show
        // first, which runs onCreate on the first display.
        taskListView = (ListView) findViewById(R.id.dialog_interactive_listView);
        listData = new ArrayList<Map<String, Object>>();
        taskListView2 = (ListView) findViewById(R.id.dialog_interactive_listView2);
        listData2 = new ArrayList<Map<String, Object>>();
        iLinearLayout = (LinearLayout) findViewById(R.id.achievement_icons);
    }

    public void show() {
        super.show();
        // Runs after super.show so the views exist, and on every show, so the data is reloaded
        // each time the dialog opens.
        init();
        MobclickAgent.onEvent(mContext, "inAchievementPage");
        MobclickAgent.onPageStart(LOG_TAG);
    }

    public void dismiss() {
        super.dismiss();
        MobclickAgent.onPageEnd(LOG_TAG);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_achievement_close:
                CommonUtil.hiddenInput(mContext, false);
                AchievementDialog.this.dismiss();
                break;

            case R.id.achievement_integral_rule:
                irDialog.show();
                break;

            case R.id.achievement_puzzle_more:
                // Passes this dialog to the puzzle dialog, unlike the other helpers, which are
                // shown without arguments.
                puzzleDialog.show(this);
                break;

            case R.id.achievement_medal_more:
                medalDialog.show();
                break;

            default:
                break;
        }
    }

    public void init() {

        // Clearing first stops medal icons and task rows from piling up across repeated shows,
        // because each response appends to these same containers.
        iLinearLayout.removeAllViews();
        listData.clear();
        listData2.clear();
        Map<String, String> params = new HashMap<String, String>();
        // When no uid is stored, the request still goes out with an empty uid.
        params.put("uid", myShared.getValue("uid", ""));
        AsyncString asyc = new AsyncString("POST", params, new NetIntf() {

            @Override
            public void handle(String content) {
                try {
                    JSONObject jo = new JSONObject(content);
                    String flag = jo.getString("flag");
                    // The flag is compared as the string "true", so a missing or other value takes
                    // the error branch and toasts the server's error text.
                    if ("true".equals(flag)) {
                        pointsView.setText(jo.getString("points") + "学币");

                        String imgUrl = jo.getString("url_grey");
                        // An empty url_grey leaves the puzzle image untouched, so it keeps
                        // whatever it showed before.
                        if(!TextUtils.isEmpty(imgUrl)){
                            String urlsForLight = jo.getString("urlsForLight");
                            if(!urlsForLight.isEmpty()){
                                // A comma-separated value such as "a,b" becomes the two entries
                                // "a" and "b" for PuzzleManager.
                                String[] array = urlsForLight.split(",");
                                PuzzleManager puzzleManager = new PuzzleManager(mContext);
                                puzzleManager.setImageUrl(imgUrl);
                                puzzleManager.setPuzzleImgUrls(array);
                                puzzleManager.loadImage(puzzleImage);
                            } else {
                                String mUrl;
                                if(imgUrl.indexOf("http://")>-1){
                                    mUrl = imgUrl;
                                } else {
                                    mUrl = String.format("%s/%s", mContext.getString(R.string.url_server), imgUrl);
                                }
                                ImageLoader.getInstance().displayImage(mUrl, puzzleImage, options);
                            }
                        }

                        // The uncompleted puzzle count is shown exactly as the server sends it,
                        // with no formatting.
                        puzzleRemainder.setText(jo.getString("unCompletedNum"));

                        JSONArray xzja = jo.getJSONArray("xzlist");
                        for (int i = 0; i < xzja.length(); i++) {
                            // Declared final so the click listener below can read this medal's id
                            // when the icon is tapped later.
                            final JSONObject ji = xzja.getJSONObject(i);
                            // Inflated with the row as parent but not attached, so layout params
                            // come from the LinearLayout and the view is added explicitly
                            // afterwards.
                            View view = mInflater.inflate(R.layout.item_achievement_icon, iLinearLayout, false);
                            ImageView icon = (ImageView) view.findViewById(R.id.item_achievement_imageView);
                            // Medal icon URLs are always prefixed with the server address, unlike
                            // the puzzle URL above, which may already be absolute.
                            new AsyncThumbnail(mContext, icon).execute(String.format("%s/%s", mContext.getString(R.string.url_server), ji.getString("url")));
                            icon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Shows medal details by the id in this medal's own JSON;
                                        // a missing id only prints a stack trace, and no dialog
                                        // opens.
                                        medalInfoDialog.show(ji.getString("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            iLinearLayout.addView(view);
                        }

                        JSONArray cwja = jo.getJSONArray("cwlist");
                        for (int i = 0; i < cwja.length(); i++) {
                            JSONObject jtask = cwja.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            // Each task row holds the raw content value and a completion flag; the
                            // adapter later casts these to String and Boolean.
                            map.put("i_content", jtask.get("content"));
                            map.put("i_isComplete", true);
                            listData.add(map);
                        }
                        // The same adapter field is reassigned for the second list, so afterwards
                        // it refers only to the uncompleted-task adapter.
                        listItemAdapter = new AchievementAdapter(mContext, listData);
                        taskListView.setAdapter(listItemAdapter);

                        JSONArray ncwja = jo.getJSONArray("ncwlist");
                        for (int i = 0; i < ncwja.length(); i++) {
                            JSONObject jtask = ncwja.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("i_content", jtask.get("content"));
                            map.put("i_isComplete", false);
                            listData2.add(map);
                        }
                        listItemAdapter = new AchievementAdapter(mContext, listData2);
                        taskListView2.setAdapter(listItemAdapter);
                    } else {
                        MainActivity.toastShow(jo.getString("error"));
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                    MainActivity.toastShow(mContext.getString(R.string.error_net));
                }
            }
        });
        // The request receives the owning Activity.
        asyc.setActivity((Activity) mContext);
        asyc.execute(mContext.getString(R.string.url_achievement));
    }

    /**
     * 自定义ITEM
     */

    class AchievementAdapter extends BaseAdapter {
        /**
         * Renders one task row per map; each completed row gets the selected icon and darker text,
         * and each uncompleted row gets the normal icon and lighter text.
         */
        Context context;
        List<Map<String, Object>> listData;

        public AchievementAdapter(Context context, List<Map<String, Object>> listData) {
            System.out.println(":listData:" + listData);
            this.context = context;
            this.listData = listData;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, because rows carry no identifier of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is never reused.
            View view = LayoutInflater.from(context).inflate(R.layout.item_achievement_task, null);

            TextView i_content = (TextView) view.findViewById(R.id.item_interactive_content);

            i_content.setText((String) listData.get(position).get("i_content"));


            // The cast expects a Boolean under i_isComplete, which init always sets; a map without
            // it would throw NullPointerException during unboxing.
            if ((Boolean) listData.get(position).get("i_isComplete")) {
                Drawable tcd= context.getResources().getDrawable(R.drawable.my_icon_achievement_sel);
                // setCompoundDrawables draws only within the drawable's bounds, so without this
                // 40×40 pixel box the icon would not appear.
                tcd.setBounds(0, 0, 40, 40);
                i_content.setCompoundDrawables(tcd, null, null, null);
                // Colors come from the outer dialog's context, while the icon comes from the
                // adapter's own context; both are the same object passed in init.
                i_content.setTextColor(mContext.getResources().getColor(R.color.C666));
            } else {
                Drawable tcd= context.getResources().getDrawable(R.drawable.my_icon_achievement_nor);
                tcd.setBounds(0, 0, 40, 40);
                i_content.setCompoundDrawables(tcd, null, null, null);
                i_content.setTextColor(mContext.getResources().getColor(R.color.C888));
            }

            return view;
        }
    }
}
