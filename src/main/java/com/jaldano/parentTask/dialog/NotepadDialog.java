/*
 * Shows the user's notes as a paged pull-to-refresh list under a header with today's date and the
 * baby's age, and lets the user add, view and delete notes. show() calls super.show() first, which
 * runs onCreate on first display, so the views, adapter and edit dialog exist before the header is
 * filled and refreshData(false) runs. Each server response is parsed into maps appended to
 * listData, which NotepadAdapter and its row holders read directly, and the returned page number
 * is kept in pageNo for the next pull-up. Closing the edit dialog reloads from the first page.
 * Long-pressing a row asks for confirmation and then deletes the note.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.jaldano.parentTask.activity.FullScreenViewActivity;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记事本
 *
 */
@SuppressLint({"NewApi", "UseValueOf", "SimpleDateFormat"})
public class NotepadDialog extends BaseDialog {
    // Also used as the page name for the analytics page start and end calls, and as the log tag.
    private String TAG = "NotepadDialog";
    private Context mContext;

    @ViewInject(R.id.dialog_notepad_layout)
    private LinearLayout dialogLayout;
    @ViewInject(R.id.dialog_notepad_close)
    private Button close;

    @ViewInject(R.id.header_notepad_line)
    private View headerLine;
    @ViewInject(R.id.header_notepad_time)
    private TextView time;
    @ViewInject(R.id.header_notepad_day)
    private TextView day;
    @ViewInject(R.id.header_notepad_button)
    private ImageView button;
    @ViewInject(R.id.header_notepad_input)
    private TextView input;

    @ViewInject(R.id.dialog_notepad_listView)
    private PullToRefreshListView listView;
    // Shared list that refreshData writes and the adapter and row holders read. Each map holds
    // string fields copied from one note in the response.
    private List<Map<String, Object>> listData;
    private NotepadAdapter noteAdapter;

    private NotepadEditDialog notepadEditDialog;

    private MySharedPreferences myShared = null;
    // -1 means no page is loaded. Otherwise it holds the last page number the server returned.
    // Pull-up only asks for the next page while this is above 0.
    private int pageNo = -1;

    // The context is cast to Activity here and again in refreshData, so it must be an Activity or
    // the cast throws ClassCastException.
    public NotepadDialog(Context context) {
        super(context, R.style.WinNoTitle);
        setOwnerActivity((Activity) context);
        mContext = context;
        myShared = MySharedPreferences.getInstance(context);
    }

    @OnClick(R.id.dialog_notepad_close)
    public void closeClick(View view) {
        dismiss();
    }

    @OnClick(R.id.header_notepad_input)
    public void inputClick(View view) {
        // Opens the editor with the current header text. Its callback reloads the list from the
        // first page so a saved note appears.
        notepadEditDialog.show(new RefExe() {
            @Override
            public void exec() {
                refreshData(false);
            }
        }, input.getText().toString());
    }

    @OnClick(R.id.header_notepad_button)
    public void buttonClick(View view) {
        notepadEditDialog.show(new RefExe() {
            @Override
            public void exec() {
                refreshData(false);
            }
        }, input.getText().toString());
        // Only the header button records this analytics event, not a tap on the input text.
        MobclickAgent.onEvent(mContext, "NotapadEdit");
    }

    @OnClick(R.id.dialog_notepad_share)
    public void shareClick(View view) {
        String content = "我用育儿有方记录%s的成长瞬间，实在是太强大了！推荐你也试试哟！http://www.app.example";
        // The stored nick name fills the %s. It falls back to an empty string when none is saved.
        content = String.format(content, myShared.getValue("nickName", ""));
        MainActivity.getInstance().shareApp("育儿有方APP", content);
        MobclickAgent.onEvent(mContext, "userShareNotepad");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notepad);
        // Injection must come before initHeader and initBody, because both use the injected
        // listView.
        MyViewUtils.inject(this);

        initHeader();
        initBody();
        notepadEditDialog = new NotepadEditDialog(mContext);
    }

    public void initHeader() {
        View mHeader = LayoutInflater.from(mContext).inflate(R.layout.header_notepad, null);
        // The header layout is not part of the content view, so its fields (time, day, button,
        // input, headerLine) are injected from the inflated header instead.
        MyViewUtils.inject(this, mHeader);
        // The header is added before initBody sets the adapter.
        listView.getRefreshableView().addHeaderView(mHeader);
    }

    public void initBody() {
        if (listData == null) {
            listData = new ArrayList<Map<String, Object>>();
        }
        noteAdapter = new NotepadAdapter();
        listView.setAdapter(noteAdapter);
        // BOTH enables pull-down to reload and pull-up to load the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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

    @Override
    public void show() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.show();
        // Shows the age saved in preferences until a response supplies ageInfo.
        day.setText("宝宝" + myShared.getValue("age", "") + "了");
        Calendar c = Calendar.getInstance();
        // Formats the current date as year-month-day with the character 日 appended.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd日");
        time.setText(f.format(c.getTime()));
        this.refreshData(false);
        MobclickAgent.onEvent(mContext, "inNotepadPage");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        MobclickAgent.onPageEnd(TAG);
    }

    // Passing false, or calling with no page loaded yet (pageNo -1 or 0), clears the list at once
    // and reloads from the start; the adapter is notified of the clear and again on the response.
    public void refreshData(boolean isPullUp) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", myShared.getValue("uid", ""));
        // Pull-up after page 3 was loaded sends pageNo "4". In every other case no pageNo is sent,
        // and the list is cleared before the request goes out.
        if (isPullUp && pageNo > 0) {
            map.put("pageNo", (pageNo + 1) + "");
        } else {
            pageNo = -1;
            listData.clear();
            noteAdapter.notifyDataSetChanged();
        }
        AsyncString asyc = new AsyncString("POST", map, new NetIntf() {
            @Override
            public void handle(String content) {
                try {
                    JSONObject result = new JSONObject(content);
                    // getString throws if ageInfo is absent. The catch block then resets pageNo
                    // and shows the network error, so the list in that response is not read.
                    String bbday = result.getString("ageInfo");
                    if (!TextUtils.isEmpty(bbday)) {
                        day.setText("宝宝" + bbday + "了");
                    }
                    // The flag is compared as the string "true".
                    if ("true".equals(result.getString("flag"))) {
                        JSONArray jsonArray = result.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", jsonObject.getString("id"));
                            map.put("title", jsonObject.getString("title"));
                            map.put("content", jsonObject.getString("content"));
                            map.put("urls", jsonObject.getString("urls"));
                            map.put("slUrls", jsonObject.getString("slUrls"));
                            map.put("year", jsonObject.getString("year"));
                            map.put("month", jsonObject.getString("month"));
                            map.put("date", jsonObject.getString("date"));
                            map.put("age", jsonObject.getString("age"));
                            // Rows are appended, not replaced, so successive pull-ups build up all
                            // loaded pages in order.
                            listData.add(map);
                        }
                        // Stores the page the server says it returned. The next pull-up requests
                        // this plus one.
                        pageNo = result.getInt("pageNo");
                    } else {
                        // Resetting makes the next pull-up take the else branch above and reload
                        // from the start.
                        pageNo = -1;
                        MainActivity.toastShow(result.getString("error"));
                    }
                } catch (Exception e) {
                    pageNo = -1;
                    Log.e(TAG, e.getMessage());
                    MainActivity.toastShow(mContext.getString(R.string.error_net));
                }
                // Runs on success, server error and exception alike, so the list always redraws
                // and the refresh indicator always stops.
                noteAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        });
        asyc.setActivity((Activity) mContext);
        asyc.execute(mContext.getString(R.string.url_notepadList2));
    }

    // Reads listData directly, so callers must call notifyDataSetChanged after each change to the
    // list. Item ids are just positions.
    class NotepadAdapter extends BaseAdapter {
        LayoutInflater mInflater = LayoutInflater.from(mContext);

        public NotepadAdapter() {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row keeps its holder in the view tag, so injection only happens when a
            // new row is inflated.
            NotepadItemHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_notepad, null);
                holder = new NotepadItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (NotepadItemHolder) convertView.getTag();
            }
            holder.loadData(position);
            return convertView;
        }
    }

    private class NotepadItemHolder {

        @ViewInject(R.id.item_notepad_layout)
        private RelativeLayout layout;
        @ViewInject(R.id.item_notepad_year)
        private TextView year;
        @ViewInject(R.id.item_notepad_month)
        private TextView month;
        @ViewInject(R.id.item_notepad_day)
        private TextView day;
        @ViewInject(R.id.item_notepad_days)
        private TextView days;
        @ViewInject(R.id.item_notepad_image_layout)
        private LinearLayout imageLayout;
        @ViewInject(R.id.item_notepad_content)
        private TextView content;

        @ViewInject(R.id.item_notepad_line)
        private View line;

        private int mPosition;
        /**
         * urls is passed whole to the full-screen viewer, while slUrls is split into the
         * thumbnails shown in the row.
         */
        private String urls;
        private String slUrls;

        /**
         * mPosition is rebound whenever the view is recycled. The long-click handler reads it at
         * event time, so it acts on the item currently shown, and keeps that item for the delete.
         */
        private void loadData(int position) {
            mPosition = new Integer(position);

            year.setText((String) listData.get(mPosition).get("year"));
            month.setText((String) listData.get(mPosition).get("month") + "月");
            day.setText((String) listData.get(mPosition).get("date"));
            days.setText("宝宝" + (String) listData.get(mPosition).get("age") + "天");
            content.setText((String) listData.get(mPosition).get("content"));

            urls = (String) listData.get(mPosition).get("urls");
            slUrls = (String) listData.get(mPosition).get("slUrls");

            //内容生成图片
            imageLayout.removeAllViews();
            // Strings of five characters or fewer show no images. Otherwise the comma-separated
            // thumbnail URLs are laid out in rows of columnNum.
            if (slUrls != null && slUrls.length() > 5) {
                String[] uls = slUrls.split(",");
                int columnNum = 3;
                int urlNum = uls.length;
                LinearLayout imgLayout = null;
                boolean firstRowFull = false;
                LinearLayout.LayoutParams imgParams = null;
                imgParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);
                imgParams.setMargins(1, 1, 1, 1);
                for (int i = 0; i < urlNum; i++) {
                    // A new row starts at every index divisible by 3. With 5 URLs, rows start at
                    // i=0 and i=3. Row one is added at i=2 because (2+1)%3==0, and row two at i=4
                    // because 5 equals urlNum, giving rows of 3 and 2.
                    if (i % columnNum == 0) {
                        imgLayout = new LinearLayout(mContext);
                        imgLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                        imgLayout.setOrientation(LinearLayout.HORIZONTAL);
                    }
                    NetworkImageView netImg = new NetworkImageView(mContext);

                    // Images in the first row share the width equally through weight 1. After a
                    // full row exists, each later image gets a fixed width instead. With
                    // headerLine measured at 900 px that is 900/3-2 = 298 px, and the 2 subtracted
                    // matches the 1 px left and right margins. A shorter last row therefore keeps
                    // the first row's image size rather than stretching. Two images with no full
                    // row each take half the width.
                    if (firstRowFull) {
                        imgParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0);
                        imgParams.setMargins(1, 1, 1, 1);
                        imgParams.width = headerLine.getMeasuredWidth() / columnNum - 2;
                    }
                    else {
                        imgParams.width = 0;
                        imgParams.weight = 1 ;
                    }
                    Log.e(TAG, "id:" + mPosition + ",imgParams.width:" + imgParams.width);
                    netImg.setLayoutParams(imgParams);
                    netImg.setAdjustViewBounds(true);
                    netImg.setDefaultImageResId(R.drawable.aio_image_default);
                    netImg.setErrorImageResId(R.drawable.aio_image_fail);
                    // The tag carries this image's index and the full urls string, so a tap opens
                    // the viewer at the matching image.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("position", i);
                    map.put("urls", urls);
                    netImg.setTag(map);
                    netImg.setShowTypeEnum(NetworkImageView.ShowTypeEnum.SQUARE);
                    netImg.setImageUrl(uls[i], MyApplication.getInstance().getImageLoader());
                    netImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> map = (Map<String, Object>) v.getTag();
                            Intent intent = new Intent(mContext, FullScreenViewActivity.class);
                            intent.putExtra("position", (Integer) map.get("position"));
                            intent.putExtra("imagePaths", (String) map.get("urls"));
                            mContext.startActivity(intent);
                        }
                    });
                    imgLayout.addView(netImg);
                    // Sets the row background to white.
                    imgLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                    if ((i + 1) % columnNum == 0 || (i + 1) == urlNum) {
                        imageLayout.addView(imgLayout);
                        if ((i + 1) % columnNum == 0) {
                            firstRowFull = true;
                        }
                    }
                }
            }

            //点击事件
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The note is taken from the row's current mPosition at press time and held
                    // for the whole confirm-and-delete sequence.
                    final Map<String, Object> item = listData.get(mPosition);
                    CommonUtil.showDialog(mContext, "确认删除", (String) item.get("content") + " 您确定删除该条记录？", new RefExe() {
                        @Override
                        public void exec() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", (String) item.get("id"));
                            // Deletion is requested by the note's server id. The list changes only
                            // after the server reports success.
                            new AsyncString("POST", params, new NetIntf() {
                                @Override
                                public void handle(String content) {
                                    try {
                                        JSONObject jo = new JSONObject(content);
                                        if ("true".equals(jo.getString("flag"))) {
                                            // The note long-pressed is removed, even if the row
                                            // shows another one by now.
                                            listData.remove(item);
                                            noteAdapter.notifyDataSetChanged();
                                            MainActivity.toastShow("删除成功");
                                            MobclickAgent.onEvent(mContext, "deleteNotepad");
                                        } else {
                                            // The server's error text is shown and the list is
                                            // left as it is.
                                            MainActivity.toastShow(jo.getString("error"));
                                        }

                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage());
                                        MainActivity.toastShow(mContext.getString(R.string.error_json));
                                    }
                                }
                            }).execute(NotepadDialog.this.mContext.getString(R.string.url_deleteNotepad));
                        }
                    });

                    // Returning false leaves the long click unconsumed by this listener.
                    return false;
                }
            });
        }
    }
}
