/*
 * Shows a grid of the current user's medals in a dialog. Each time the dialog is shown, init sends
 * the stored uid to the medal-list URL. Each entry in the reply's list becomes a map in medalList,
 * and a new MedalAdapter is then set on the grid. MedalAdapter and MedalItemHolder read medalList
 * directly by position, so the list has to be filled before the adapter is attached. Tapping a
 * medal icon asks the MyFragment instance, when one exists, to show that medal's details by id.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.fragment.MyFragment;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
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

public class MedalDialog extends Dialog implements View.OnClickListener {

    private static String LOG_TAG = "MedalDialog";
    private Button imgBtn_dialog;
    private MedalAdapter medalAdapter;
    // 每项的键为： {"icon": xxxx, "name": xxxx, "id": xxxx}
    private List<Map<String, Object>> medalList;
    private GridView gridview;
    private MySharedPreferences myShared = null;
    private Context context;

    /**
     * The context must be an Activity: it is cast here for setOwnerActivity and again when init
     * binds the request to it, so any other Context throws ClassCastException.
     */
    public MedalDialog(Context context) {
        super(context, R.style.WinNoTitle);
        this.setOwnerActivity((Activity) context);
        this.context = context;
        myShared = MySharedPreferences.getInstance(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medal);

        imgBtn_dialog = (Button) findViewById(R.id.dialog_medal_close);
        imgBtn_dialog.setOnClickListener(this);

        gridview = (GridView) findViewById(R.id.dialog_medal_gridview);
        // The list is created once and reused. init clears it on each reply instead of replacing
        // it, so the adapter and the holders always read this same list object.
        medalList = new ArrayList<Map<String, Object>>();
    }

    /**
     * super.show runs first because it triggers onCreate on the first show, which creates gridview
     * and medalList before init's reply uses them. Every show refetches the list and records an
     * analytics page start.
     */
    public void show() {
        super.show();
        init();
        MobclickAgent.onEvent(context, "inMedalPage");
        MobclickAgent.onPageStart(LOG_TAG);
    }

    /**
     * Ends the analytics page that show started.
     */
    public void dismiss() {
        super.dismiss();
        MobclickAgent.onPageEnd(LOG_TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_medal_close:
                CommonUtil.hiddenInput(context, false);
                dismiss();
                break;
        }
    }

    /**
     * One options object is shared by every holder. Images are cached in memory and on disk and
     * decoded as RGB_565, which uses two bytes per pixel instead of four.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    public void init() {
        // A missing uid is sent as an empty string rather than left out.
        String uid = myShared.getValue("uid", "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        AsyncString async = new AsyncString(params, new NetIntf() {
            @Override
            public void handle(String content) {
                try {
                    // Clearing first drops the previous entries even when the flag is not "true",
                    // so an error reply leads to an empty grid.
                    medalList.clear();
                    JSONObject jo = new JSONObject(content);
                    if ("true".equals(jo.getString("flag"))) {
                        JSONArray ja = jo.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jtask = ja.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            String url = (String) jtask.get("url");
                            Log.e(LOG_TAG, url);
                            // Icon paths in the reply are relative, so the server base string and
                            // a slash go in front. For example, url "img/a.png" becomes
                            // "<server>/img/a.png".
                            map.put("icon", String.format(
                                    "%s/%s",
                                    context.getString(R.string.url_server),
                                    url));
                            // name and id are stored via toString, so a numeric JSON id works as
                            // well; the holder later casts both back to String.
                            map.put("name", jtask.get("name").toString());
                            map.put("id", jtask.get("id").toString());
                            medalList.add(map);
                        }
                    } else {
                        Toast.makeText(context, jo.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                    //生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
                    medalAdapter = new MedalAdapter(context);
                    // A fresh adapter is attached on every parsed reply, including an error flag,
                    // where it shows the now empty list.
                    gridview.setAdapter(medalAdapter);
                } catch (JSONException e) {
                    // A missing key or malformed JSON ends up here and shows a generic JSON error
                    // toast instead of the list.
                    Log.e(LOG_TAG, e.getMessage());
                    Toast.makeText(context, context.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This cast is the second reason the constructor's context must be an Activity.
        async.setActivity((Activity) context);
        async.execute(context.getString(R.string.url_medal_list));
    }

    /**
     * Counts and items come from medalList at call time, and each item's id is simply its
     * position.
     */
    class MedalAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MedalAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return medalList.size();
        }

        public Object getItem(int position) {
            return medalList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled. The first inflation injects the annotated views into a new holder and
         * stores it as the tag; later calls reuse that holder and only rebind the data.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MedalItemHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_medal_icon, null);
                holder = new MedalItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (MedalItemHolder) convertView.getTag();
            }
            holder.loadData(position);
            return convertView;
        }
    }

    /**
     * The position is kept in a field because the click listener runs later. Reading the field at
     * click time gives the row's latest bound position after recycling.
     */
    private class MedalItemHolder {
        @ViewInject(R.id.item_medal_title)
        private TextView title;
        @ViewInject(R.id.item_medal_icon)
        private ImageView icon;
        private int position;

        private void loadData(int position) {
            this.position = new Integer(position);
            title.setText(
                    (String) medalList.get(this.position).get("name"));
            // A new listener replaces the old one on every bind, so a recycled view opens the
            // medal of its current row, not its earlier one.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyFragment mf = MyFragment.getInstance();
                    // Tapping does nothing when MyFragment has no instance.
                    if (mf != null) {
                        MyFragment.getInstance().showMedalInfo(
                                (String) medalList.get(MedalItemHolder.this.position).get("id"));
                    }
                }
            });
            // Loads the prefixed icon URL with the shared cache options.
            ImageLoader.getInstance().displayImage(
                    (String) medalList.get(this.position).get("icon"), icon, options);
        }
    }
}
