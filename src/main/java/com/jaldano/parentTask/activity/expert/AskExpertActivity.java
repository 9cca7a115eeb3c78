/*
 * Shows a list of experts fetched from the server and opens a detail dialog for the one tapped.
 * onCreate injects the views, builds one shared ExpertInfoDialog and calls refreshData.
 * refreshData downloads the list, turns each JSON entry into a map with e_-prefixed keys in
 * expertData, and binds a fresh ExpertAdapter over that same list. Row taps read expertData at the
 * tapped position, so the list and the adapter must stay in step. A close button finishes the
 * activity and a register button starts ExpertRegisterActivity.
 */
package com.jaldano.parentTask.activity.expert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.ExpertInfoDialog;
import com.jaldano.parentTask.intf.RefExe3;
import com.jaldano.parentTask.net.asyncTask.AsyncImage;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.BitmapUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskExpertActivity extends Activity  {
    private ExpertAdapter expertAdapter;
    private MySharedPreferences myShared = null;
    private Activity mActivity;

    @ViewInject(R.id.dialog_expert_listView)
    private ListView expertListView;
    /**
     * Filled only by refreshData's response handler. The adapter holds this same list object, so a
     * row's position here matches its position in the ListView.
     */
    List<Map<String, Object>> expertData =  new ArrayList<Map<String, Object>>();
    @ViewInject(R.id.btn_expert_register)
    private LinearLayout btn_expert_register;
    @ViewInject(R.id.dialog_expert_close)
    private Button imgBtn_expert_close;
    private static String TAG ="AskExpertActivity";
    /**
     * Created once in onCreate and reused for every row tap; show is given the tapped expert's id.
     */
    private ExpertInfoDialog expertInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ask_expert);
        // Injection must run after setContentView so the annotated fields and click handlers bind
        // to the inflated layout. refreshData below relies on expertListView being set by it.
        ViewUtils.inject(this);
        mActivity =  this;
        myShared = MySharedPreferences.getInstance(this);
        expertInfoDialog = new ExpertInfoDialog(mActivity);
        refreshData(false);
    }


    @OnClick(R.id.dialog_expert_close)
    public void closeClick(View v){
        finish();
    }

    @OnClick(R.id.btn_expert_register)
    public void expertRegisterClick(View v){
        Intent to_expert_register = new Intent(this, ExpertRegisterActivity.class);
        startActivity(to_expert_register);
    }


    @OnItemClick(R.id.dialog_expert_listView)
    public void expertItemClick(AdapterView<?> parent, View view, int position, long id){
        // position indexes expertData directly because the adapter wraps that list, so the dialog
        // receives the e_id that refreshData stored.
        Map<String, Object> expert =  expertData.get(position);
        expertInfoDialog.show((String)expert.get("e_id"));
    }

    /**
     * Binds expert maps to item_expert rows. Each getView reads the keys e_url, e_name,
     * e_description, e_point and e_career that refreshData writes.
     */
    class ExpertAdapter extends BaseAdapter {
        Context context;
        List<Map<String, Object>> listData;

        public ExpertAdapter(Activity mActivity) {
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        /**
         * Prefixes every e_id with a comma and then drops the first character. For example, ids 3
         * and 7 build ",3,7", which becomes "3,7". Returns null, not an empty string, when the
         * list is empty.
         */
        public String getIds() {
            String s = null;
            if( listData.size()>0 ){
                String ids="";
                for( Map<String,Object> task : listData ){
                    ids += ","+task.get("e_id");
                }
                s = ids.substring(1);
            }
            return s;
        }

        public ExpertAdapter(Context context, List<Map<String, Object>> listData) {
            super();
            this.context = context;
            this.listData = listData;
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so each call also starts
            // its own image download.
            View view = LayoutInflater.from(context).inflate(
                    R.layout.item_expert, null);
            final ImageView expert_icon = (ImageView) view
                    .findViewById(R.id.expert_icon);
            // Loads the avatar asynchronously from the server base URL joined to e_url with a
            // slash. The callback keeps a final reference to this row's ImageView.
            new AsyncImage(context, new RefExe3() {
                @Override
                public void exec(Bitmap bitmap) {
                    // The downloaded bitmap's own height is passed as the size argument for the
                    // circular image.
                    expert_icon.setImageBitmap( BitmapUtil.createCircleImage(bitmap,bitmap.getHeight()) );
                }
            }).execute( String.format( "%s/%s", context.getString(R.string.url_server), (String) listData
                    .get(position).get("e_url")) );
            TextView expert_title = (TextView) view
                    .findViewById(R.id.expert_title);
            expert_title.setText((String) listData.get(position).get("e_name"));
            TextView expertInfo_info = (TextView) view
                    .findViewById(R.id.expertInfo_info);
            expertInfo_info.setText((String) listData.get(position).get(
                    "e_description"));
            TextView expert_point = (TextView) view
                    .findViewById(R.id.expert_point);
            expert_point.setText((String) listData.get(position).get("e_point"));
            TextView expert_career = (TextView) view
                    .findViewById(R.id.expert_career);
            expert_career.setText((String) listData.get(position).get(
                    "e_career"));
            return view;
        }
    }

    /**
     * Fetches the expert list URL through AsyncString with this activity attached; handle then
     * runs with the response body.
     */
    public void refreshData(boolean isPull) {
        final AsyncString asyc = new AsyncString(new NetIntf() {
            @Override
            public void handle(String content) {
                try {
                    // Cleared before parsing, so a reply whose flag is not "true" ends with an
                    // empty list, because the adapter is still rebound below.
                    expertData.clear();
                    final JSONObject jo = new JSONObject(content);
                    // Only the exact string "true" counts as success; any other value shows the
                    // server's error text.
                    if ("true".equals(jo.getString("flag"))) {
                        JSONArray ja = jo.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jtask = ja.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            // Server field names are mapped to the e_-prefixed keys that the
                            // adapter and the item click handler read.
                            map.put("e_id", jtask.get("id"));
                            map.put("e_name", jtask.get("name"));
                            map.put("e_url", jtask.get("url"));
                            map.put("e_description", jtask.get("description"));
                            map.put("e_point", jtask.get("expert_point"));
                            map.put("e_career", jtask.get("career"));
                            expertData.add(map);
                        }
                    } else {
                        MainActivity.toastShow(jo.getString("error"));
                    }
                    // A new adapter is set after every parsed reply, success or server error,
                    // which redraws the ListView from expertData.
                    expertAdapter = new ExpertAdapter(mActivity, expertData);
                    expertListView.setAdapter(expertAdapter);
                } catch (JSONException e) {
                    // Any JSON problem lands here with a generic toast, including a missing flag,
                    // list or field, since getString and get throw for absent keys.
                    Log.e(TAG, e.getMessage());
                    MainActivity.toastShow(getString(R.string.error_json));
                }
            }
        });
        asyc.setActivity(mActivity);
        asyc.execute(getString(R.string.url_expertList));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume to mark this screen's page span in the analytics SDK under TAG.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }
}
