/*
 * Shows one week as a strip of seven day cells, each with its date and a CalendarUtil label, and
 * under it the task list that a server returns for the selected day. onCreateView calls init,
 * which sets the shared `time` field to today as "yyyy-MM-dd", binds the views, highlights today,
 * fills the strip through initWeek and starts the first refreshData. A day click copies that
 * cell's date tag into `time` and calls refreshData. The reply refills listData, which
 * TaskListAdapter and InteractionTaskItemHolder read by position. Deleting a task through the
 * context menu reloads the list, while toggling a task's status patches only that row's map and
 * views.
 */
package com.jaldano.parentTask.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.calendar.util.CalendarUtil;
import com.jaldano.parentTask.dialog.PuzzlePopupDialog;
import com.jaldano.parentTask.dialog.TaskCustomDialog;
import com.jaldano.parentTask.dialog.TaskInfoDialog;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionTaskFragment extends Fragment implements View.OnClickListener {

    /**
     * Used both as the Log tag and as the page name passed to MobclickAgent.onPageStart and
     * onPageEnd, so the two calls pair up under the same name.
     */
    private static final String LOG_TAG = "InteractionTaskFragment";
    /**
     * Root of the inflated layout, kept after onCreateView returns it.
     */
    private View view;

    /**
     * Taken from getActivity() in onCreateView before init runs, because init uses it for the
     * preferences instance and the three dialogs.
     */
    private Activity mActivity;

    /**
     * Assigned in init. refreshData reads "uid" from it and stores or removes each day's task
     * array under the key "taskjson_" plus the day string.
     */
    private MySharedPreferences myShared = null;

    /*************
     * view start
     ************/
    // 日历
    private TextView yearText;
    /**
     * yearText and monthText are written twice: initWeek sets them to plain numbers (month + 1,
     * e.g. "3"), and every selectedWeek(int) call resets them from the parts of `time` (e.g.
     * "03").
     */
    private TextView monthText;
    /**
     * The numbered cells run Monday (1) through Saturday (6), and index 0 is Sunday, shown last.
     * Each dayTextN holds its date string as its view tag, and the matching cdayTextN shows
     * CalendarUtil's text for that date.
     */
    private TextView dayText1;
    private TextView cdayText1;
    private TextView dayText2;
    private TextView cdayText2;
    private TextView dayText3;
    private TextView cdayText3;
    private TextView dayText4;
    private TextView cdayText4;
    private TextView dayText5;
    private TextView cdayText5;
    private TextView dayText6;
    private TextView cdayText6;
    private TextView dayText0;
    private TextView cdayText0;
    //列表
    private ListView listView;
    /**
     * Rebuilt on every refreshData reply, so it stays null until the first reply is parsed.
     */
    private TaskListAdapter listItemAdapter;
    /**
     * Rows of the list, one map per task, with the keys task_id, task_type, task_label, task_time,
     * task_tag, task_content and task_status. The adapter, the row holder, the item click and the
     * context menu all index into this same list by position.
     */
    private List<Map<String, Object>> listData;


    /**
     * Three summary lines under the list. refreshData fills them from the reply, or sets each to a
     * single space when those fields can't be read.
     */
    private TextView content1;
    private TextView content2;
    private TextView content3;

    /**
     * Opens taskCustomDialog when the user is logged in.
     */
    private ImageView button;
    /**
     * Created at the end of init, after the first refreshData request has been started. Item
     * clicks that use it only happen later.
     */
    private TaskInfoDialog taskInfoDialog;
    private PuzzlePopupDialog puzzlePopupDialog;

    /*************
     * view end
     ************/

    private TaskCustomDialog taskCustomDialog;
    /**
     * Index of today, 0 for Sunday through 6 for Saturday. It stays -1 until
     * selectedWeek(Calendar) sets it, and selectedWeek(int) uses it to decide which cell gets the
     * highlight colour.
     */
    private int weekNum = -1;

    /**
     * The selected day as "yyyy-MM-dd". It is sent as the request parameter, used as the suffix of
     * the cache key, split for the year and month labels, and compared in refreshData's callback
     * to drop stale replies.
     */
    private String time;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the root's layout_ attributes are not applied
        // against a container. The fragment returns the view, and the framework attaches it.
        view = inflater.inflate(R.layout.fragment_interaction_task, null);
        mActivity = getActivity();
        this.init(view);
        // 统计日志
        MobclickAgent.onEvent(mActivity, "inTaskPage");
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page timing that onResume started under the same LOG_TAG name.
        MobclickAgent.onPageEnd(LOG_TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(LOG_TAG);
    }

    /**
     * 星期点击事件
     */
    private View.OnClickListener dayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // `time` must be set from the clicked cell's tag before selectedWeek runs, because
            // selectedWeek(int) splits `time` for the year and month labels. refreshData then
            // requests that same day. For an unmatched id, `time` stays as it was, but the list is
            // still reloaded.
            switch (view.getId()) {
                case R.id.task_week_1_layout:
                    time = (String) dayText1.getTag();
                    selectedWeek(1);
                    break;
                case R.id.task_week_2_layout:
                    time = (String) dayText2.getTag();
                    selectedWeek(2);
                    break;
                case R.id.task_week_3_layout:
                    time = (String) dayText3.getTag();
                    selectedWeek(3);
                    break;
                case R.id.task_week_4_layout:
                    time = (String) dayText4.getTag();
                    selectedWeek(4);
                    break;
                case R.id.task_week_5_layout:
                    time = (String) dayText5.getTag();
                    selectedWeek(5);
                    break;
                case R.id.task_week_6_layout:
                    time = (String) dayText6.getTag();
                    selectedWeek(6);
                    break;
                case R.id.task_week_0_layout:
                    time = (String) dayText0.getTag();
                    selectedWeek(0);
                    break;
            }
            refreshData();
        }
    };

    /**
     * 初始化参数
     * @param view
     */
    public void init(View view) {
        // Order matters here. `time` and the day views must exist before selectedWeek(Calendar)
        // runs. selectedWeek must see today's calendar before initWeek moves it. listData and the
        // content views must exist before refreshData, whose callback writes to them.
        myShared = MySharedPreferences.getInstance(mActivity);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        //时间默认为天
        time = String.format("%s-%02d-%02d", year, (month + 1), day);
        // Calendar.MONTH is zero-based, so month index 2 with day 5 formats as "<year>-03-05".
        // initWeek uses the same pattern for each cell's tag, so a click on today's cell sets
        // `time` to the same string.
        yearText = (TextView) view.findViewById(R.id.task_year);
        monthText = (TextView) view.findViewById(R.id.task_month);

        dayText1 = (TextView) view.findViewById(R.id.task_week_1_day);
        dayText2 = (TextView) view.findViewById(R.id.task_week_2_day);
        dayText3 = (TextView) view.findViewById(R.id.task_week_3_day);
        dayText4 = (TextView) view.findViewById(R.id.task_week_4_day);
        dayText5 = (TextView) view.findViewById(R.id.task_week_5_day);
        dayText6 = (TextView) view.findViewById(R.id.task_week_6_day);
        dayText0 = (TextView) view.findViewById(R.id.task_week_0_day);

        // All seven cell layouts share one listener, which tells them apart by view id.
        view.findViewById(R.id.task_week_1_layout).setOnClickListener(dayOnClickListener);
        view.findViewById(R.id.task_week_2_layout).setOnClickListener(dayOnClickListener);
        view.findViewById(R.id.task_week_3_layout).setOnClickListener(dayOnClickListener);
        view.findViewById(R.id.task_week_4_layout).setOnClickListener(dayOnClickListener);
        view.findViewById(R.id.task_week_5_layout).setOnClickListener(dayOnClickListener);
        view.findViewById(R.id.task_week_6_layout).setOnClickListener(dayOnClickListener);
        view.findViewById(R.id.task_week_0_layout).setOnClickListener(dayOnClickListener);

        cdayText1 = (TextView) view.findViewById(R.id.task_week_1_cDay);
        cdayText2 = (TextView) view.findViewById(R.id.task_week_2_cDay);
        cdayText3 = (TextView) view.findViewById(R.id.task_week_3_cDay);
        cdayText4 = (TextView) view.findViewById(R.id.task_week_4_cDay);
        cdayText5 = (TextView) view.findViewById(R.id.task_week_5_cDay);
        cdayText6 = (TextView) view.findViewById(R.id.task_week_6_cDay);
        cdayText0 = (TextView) view.findViewById(R.id.task_week_0_cDay);

        // 默认显示当前星期
        this.selectedWeek(calendar);
        // initWeek moves the calendar back to Monday and then forward day by day, leaving it on
        // Sunday, so it has to run after selectedWeek has read today's DAY_OF_WEEK. It also
        // replaces the year and month labels that selectedWeek just set.
        initWeek(calendar);

        listView = (ListView) view.findViewById(R.id.task_listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows whose task_tag is "1" open taskInfoDialog with the task id and reload the
                // list through the callback. Any other tag hands the id, label and content to
                // InteractionFragment's info view, with the flag set to true.
                if ("1".equals(listData.get(i).get("task_tag"))) {
                    taskInfoDialog.show("" + listData.get(i).get("task_id"), new RefExe() {
                        @Override
                        public void exec() {
                            refreshData();
                        }
                    });
                } else {
                    InteractionFragment.getInstance().showInfoFragment((String) listData.get(i).get("task_id"), true,
                            (String) listData.get(i).get("task_label"), (String) listData.get(i).get("task_content"));
                }
            }
        });

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The menu's group id is set to the row position, and the item id 82 is the value
                // that onContextItemSelected checks for delete. The header shows the task's
                // content text.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
                String title = (String) listData.get(info.position).get("task_content");
                contextMenu.setHeaderTitle(title);
                //添加删除菜单项
                contextMenu.add(info.position, 82, 0, "删除");
            }
        });

        // Created after the listeners are set up but before refreshData. The listeners only read
        // it when an event fires.
        listData = new ArrayList<>();

        content1 = (TextView) view.findViewById(R.id.task_text_content1);
        content2 = (TextView) view.findViewById(R.id.task_text_content2);
        content3 = (TextView) view.findViewById(R.id.task_text_content3);

        // The request is asynchronous. This call only starts it, and the callback later fills
        // listData and the content views found above.
        refreshData();

        button = (ImageView) view.findViewById(R.id.task_button);
        button.setOnClickListener(this);
        // All three dialogs are built once per view creation and reused on every open.
        taskInfoDialog = new TaskInfoDialog(mActivity);
        taskCustomDialog = new TaskCustomDialog(mActivity);
        puzzlePopupDialog = new PuzzlePopupDialog(mActivity);


    }

    /**
     * Maps DAY_OF_WEEK (Sunday 1 through Saturday 7) to the cell index DAY_OF_WEEK - 1, so Sunday
     * is 0 and Wednesday (4) is 3. selectedWeek(int) is called before weekNum is assigned, so on
     * the first call weekNum is still -1 and the highlight colour goes to dayIndex, which is
     * today.
     */
    public void selectedWeek(Calendar calendar) {
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            this.selectedWeek(0);
            weekNum = 0;
        } else {
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                this.selectedWeek(1);
                weekNum = 1;
            }
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                this.selectedWeek(2);
                weekNum = 2;
            }
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                this.selectedWeek(3);
                weekNum = 3;
            }
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                this.selectedWeek(4);
                weekNum = 4;
            }
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                this.selectedWeek(5);
                weekNum = 5;
            }
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                this.selectedWeek(6);
                weekNum = 6;
            }
        }
    }

    /**
     * 选中当前星期
     *
     * @param dayIndex
     */
    public void selectedWeek(int dayIndex) {
        // setCompoundDrawables draws a drawable with the bounds it already has, so the bounds must
        // be set first or the arrow does not show.
        Drawable todayDraw = getResources().getDrawable(R.drawable.day_arrow);
        todayDraw.setBounds(0, 0, todayDraw.getMinimumWidth(), todayDraw.getMinimumHeight());

        Drawable unselectedDraw = getResources().getDrawable(R.drawable.day_arrow_un);
        // The unselected arrow takes its size from the selected one, so both arrows have the same
        // size and switching between them doesn't move the text.
        unselectedDraw.setBounds(0, 0, todayDraw.getMinimumWidth(), todayDraw.getMinimumHeight());

        // Every cell is reset to the unselected arrow and the default colours, and then a single
        // cell is highlighted below. This way the previous selection is cleared without having to
        // track it.
        dayText1.setCompoundDrawables(null, unselectedDraw, null, null);
        dayText2.setCompoundDrawables(null, unselectedDraw, null, null);
        dayText3.setCompoundDrawables(null, unselectedDraw, null, null);
        dayText4.setCompoundDrawables(null, unselectedDraw, null, null);
        dayText5.setCompoundDrawables(null, unselectedDraw, null, null);
        dayText6.setCompoundDrawables(null, unselectedDraw, null, null);
        dayText0.setCompoundDrawables(null, unselectedDraw, null, null);

        dayText1.setTextColor(getResources().getColor(R.color.black));
        cdayText1.setTextColor(getResources().getColor(R.color.C666));
        dayText2.setTextColor(getResources().getColor(R.color.black));
        cdayText2.setTextColor(getResources().getColor(R.color.C666));
        dayText3.setTextColor(getResources().getColor(R.color.black));
        cdayText3.setTextColor(getResources().getColor(R.color.C666));
        dayText4.setTextColor(getResources().getColor(R.color.black));
        cdayText4.setTextColor(getResources().getColor(R.color.C666));
        dayText5.setTextColor(getResources().getColor(R.color.black));
        cdayText5.setTextColor(getResources().getColor(R.color.C666));
        dayText6.setTextColor(getResources().getColor(R.color.black));
        cdayText6.setTextColor(getResources().getColor(R.color.C666));
        dayText0.setTextColor(getResources().getColor(R.color.black));
        cdayText0.setTextColor(getResources().getColor(R.color.C666));

        // Requires `time` to have at least two '-' separated parts, or ts[1] throws. From
        // "<year>-03-05", the month label becomes "03", with the leading zero kept.
        String[] ts = time.split("-");
        yearText.setText(ts[0]);
        monthText.setText(ts[1]);
        // A dayIndex outside 0 to 6 leaves every cell showing the unselected arrow.
        switch (dayIndex) {
            case 0:
                dayText0.setCompoundDrawables(null, todayDraw, null, null);
                break;
            case 1:
                dayText1.setCompoundDrawables(null, todayDraw, null, null);
                break;
            case 2:
                dayText2.setCompoundDrawables(null, todayDraw, null, null);
                break;
            case 3:
                dayText3.setCompoundDrawables(null, todayDraw, null, null);
                break;
            case 4:
                dayText4.setCompoundDrawables(null, todayDraw, null, null);
                break;
            case 5:
                dayText5.setCompoundDrawables(null, todayDraw, null, null);
                break;
            case 6:
                dayText6.setCompoundDrawables(null, todayDraw, null, null);
                break;
        }
        // Once selectedWeek(Calendar) has set weekNum to today's index, the text colour stays on
        // today whichever day is clicked. Only the arrow drawable above follows dayIndex. Before
        // weekNum is set, dayIndex is used for both.
        switch (weekNum != -1 ? weekNum : dayIndex) {
            case 0:
                dayText0.setTextColor(getResources().getColor(R.color.main_bg_color));
                cdayText0.setTextColor(getResources().getColor(R.color.main_bg_color));
                break;
            case 1:
                dayText1.setTextColor(getResources().getColor(R.color.main_bg_color));
                cdayText1.setTextColor(getResources().getColor(R.color.main_bg_color));
                break;
            case 2:
                dayText2.setTextColor(getResources().getColor(R.color.main_bg_color));
                cdayText2.setTextColor(getResources().getColor(R.color.main_bg_color));
                break;
            case 3:
                dayText3.setTextColor(getResources().getColor(R.color.main_bg_color));
                cdayText3.setTextColor(getResources().getColor(R.color.main_bg_color));
                break;
            case 4:
                dayText4.setTextColor(getResources().getColor(R.color.main_bg_color));
                cdayText4.setTextColor(getResources().getColor(R.color.main_bg_color));
                break;
            case 5:
                dayText5.setTextColor(getResources().getColor(R.color.main_bg_color));
                cdayText5.setTextColor(getResources().getColor(R.color.main_bg_color));
                break;
            case 6:
                dayText6.setTextColor(getResources().getColor(R.color.main_bg_color));
                cdayText6.setTextColor(getResources().getColor(R.color.main_bg_color));
                break;
        }
    }

    /**
     * Fills the seven cells with the dates of the Monday-to-Sunday week that contains the
     * calendar's day, and moves the passed calendar in place as it goes.
     */
    public void initWeek(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        yearText.setText("" + year);
        monthText.setText("" + (month + 1));
        int iDay = 0;
        // Fixed to MONDAY, so only the first of the two branches below takes effect.
        int iStartDay = Calendar.MONDAY;

        // 获得当前日期是一个星期的第几天
        if (iStartDay == Calendar.MONDAY) {
            // Gives the number of days back to Monday. For Wednesday, DAY_OF_WEEK 4 gives 2. For
            // Sunday, DAY_OF_WEEK 1 gives -1, which becomes 6, so Sunday belongs to the week that
            // started six days earlier.
            iDay = calendar.get(Calendar.DAY_OF_WEEK) - 2;
            if (iDay < 0) {
                iDay = 6;
            }
        }
        if (iStartDay == Calendar.SUNDAY) {
            iDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (iDay < 0) {
                iDay = 6;
            }
        }
        // add on DAY_OF_MONTH rolls over month and year boundaries. A Monday that falls in the
        // previous month or year gets that month and year here.
        calendar.add(Calendar.DAY_OF_MONTH, -iDay);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayText1.setText("" + day);
        // The tag uses the same zero-padded pattern as `time`, because the day click listener
        // copies this tag straight into `time`.
        dayText1.setTag(String.format("%s-%02d-%02d", year, (month + 1), day));
        cdayText1.setText(new CalendarUtil(calendar).toString());

        // Each following cell moves the calendar forward one day, so when the method returns the
        // calendar sits on that week's Sunday.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayText2.setText("" + day);
        dayText2.setTag(String.format("%s-%02d-%02d", year, (month + 1), day));
        cdayText2.setText(new CalendarUtil(calendar).toString());

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayText3.setText("" + day);
        dayText3.setTag(String.format("%s-%02d-%02d", year, (month + 1), day));
        cdayText3.setText(new CalendarUtil(calendar).toString());

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayText4.setText("" + day);
        dayText4.setTag(String.format("%s-%02d-%02d", year, (month + 1), day));
        cdayText4.setText(new CalendarUtil(calendar).toString());

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayText5.setText("" + day);
        dayText5.setTag(String.format("%s-%02d-%02d", year, (month + 1), day));
        cdayText5.setText(new CalendarUtil(calendar).toString());

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayText6.setText("" + day);
        dayText6.setTag(String.format("%s-%02d-%02d", year, (month + 1), day));
        cdayText6.setText(new CalendarUtil(calendar).toString());

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayText0.setText("" + day);
        dayText0.setTag(String.format("%s-%02d-%02d", year, (month + 1), day));
        // The Sunday cell is filled last, matching the Monday-first order of the strip.
        cdayText0.setText(new CalendarUtil(calendar).toString());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // info.id is the row position, because TaskListAdapter.getItemId returns the position.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            // Item id 81 only shows a toast with the row id.
            case 81:
                MainActivity.toastShow("修改" + info.id);
                break;
            case 82:
                // The delete request is sent only after the user confirms in the dialog. The
                // RefExe callback runs the request.
                CommonUtil.showDialog(mActivity, R.string.task_dialog_delete_title, R.string.task_dialog_delete_content, new RefExe() {
                    @Override
                    public void exec() {
                        Map<String, String> params = new HashMap<String, String>();
                        // Converts info.id back to an int position, looks up that row's map and
                        // sends its task_id as "id".
                        params.put("id", (String) ((Map<?, ?>) listItemAdapter.getItem(Long.valueOf(info.id).intValue())).get("task_id"));
                        AsyncString req = new AsyncString("POST", params, new NetIntf() {
                            @Override
                            public void handle(String content) {
                                try {
                                    JSONObject jo = new JSONObject(content);
                                    // A "true" flag reloads the list for the current day, so the
                                    // deleted row disappears. Any other flag shows the server's
                                    // "error" text.
                                    if ("true".equals(jo.getString("flag"))) {
                                        InteractionTaskFragment.this.refreshData();
                                        MainActivity.toastShow("删除成功");
                                    } else {
                                        MainActivity.toastShow(jo.getString("error"));
                                    }
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                    MainActivity.toastShow(InteractionTaskFragment.this.getString(R.string.error_json));
                                }
                            }
                        });
                        req.execute(InteractionTaskFragment.this.getString(R.string.url_deleteTask));
                    }
                });
                break;
            default:
                break;
        }
        // The superclass result is returned whichever item was chosen.
        return super.onContextItemSelected(item);
    }

    /**
     * 刷新数据
     */
    public void refreshData() {
        // Defaults to an empty string when no uid is stored.
        String uid = myShared.getValue("uid", "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("time", this.time);
        // A logged-in user's uid is added to the request. Otherwise login() is started, but the
        // request below is still sent, without a uid.
        if (MainActivity.getInstance().getUserLoginStatus()) {
            params.put("uid", uid);
        } else {
            MainActivity.getInstance().login();
        }
        // Captures the requested day so the callback can compare it with `time` as it is when the
        // reply arrives.
        final String day = this.time;
        AsyncString asyc = new AsyncString("POST", params, new NetIntf() {
            @Override
            public void handle(String content) {
                Log.i(LOG_TAG, content);
                // A reply for a day that is no longer selected is dropped.
                if (!day.equals(time)) {
                    return;
                }
                try {
                    // The list is cleared and the adapter notified before parsing. If parsing then
                    // throws, the list stays empty rather than showing the previous day's tasks.
                    listData.clear();
                    if (listItemAdapter != null) listItemAdapter.notifyDataSetChanged();
                    JSONObject jo = new JSONObject(content);
                    if ("true".equals(jo.getString("flag"))) {
                        // Each element of "list" becomes one row map, and the server field names
                        // are copied under the task_ keys that the adapter and the click handlers
                        // read.
                        JSONArray ja = jo.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jtask = ja.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("task_id", jtask.get("id"));
                            map.put("task_type", jtask.get("typeName"));
                            map.put("task_label", jtask.get("label"));
                            map.put("task_time", jtask.get("time"));
                            map.put("task_tag", jtask.get("tag"));
                            map.put("task_content", jtask.get("content"));
                            map.put("task_status", jtask.get("status"));
                            listData.add(map);
                        }
                        // Missing or non-string summary fields throw here. Only the three summary
                        // lines fall back to blanks, and the parsed rows are kept.
                        try {
                            String percentage = (String) jo.get("percentage");
                            String completed = (String) jo.get("completed");
                            String s = (String) jo.get("info");
                            content1.setText("本月孩子给您点亮了" + completed + "朵小红花");
                            // An empty percentage or "0%" shows the encouragement line instead of
                            // the comparison. For example, "35%" shows the comparison text with
                            // 35%.
                            if (!TextUtils.isEmpty(percentage) && !"0%".equals(percentage)) {
                                content2.setText("超过全国" + percentage + "的家长！");
                            } else {
                                content2.setText("多和孩子互动，还能点亮勋章哦！");
                            }
                            content3.setText("陪伴是最好的教育。");
                        } catch (Exception e) {
                            content1.setText(" ");
                            content2.setText(" ");
                            content3.setText(" ");
                        }
                        // Stores the raw task array for this day. A failed reply removes that
                        // day's entry instead.
                        myShared.setValue("taskjson_" + time, ja.toString());
                    } else {
                        myShared.remove("taskjson_" + time);
                        try {
                            String percentage = (String) jo.get("percentage");
                            String completed = (String) jo.get("completed");
                            content1.setText("本月孩子给您点亮了" + completed + "朵小红花");
                            content2.setText("多和孩子互动，还能点亮勋章哦！");
                            content3.setText("陪伴是最好的教育。");
                        } catch (Exception e) {
                            content1.setText(" ");
                            content2.setText(" ");
                            content3.setText(" ");
                        }
                        MainActivity.toastShow(jo.getString("error"));
                    }
                    // A new adapter is set on every handled reply, including a "false" flag, after
                    // listData has been filled.
                    listItemAdapter = new TaskListAdapter(mActivity);
                    listView.setAdapter(listItemAdapter);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    MainActivity.toastShow(InteractionTaskFragment.this.getString(R.string.error_json));
                }
            }
        });
        asyc.setActivity(mActivity);
        asyc.execute(getString(R.string.url_taskDetail));
    }

    @Override
    public void onClick(View view) {
        // Adding a task needs a logged-in user. After a successful add, the dialog's callback
        // reloads the current day.
        switch (view.getId()) {
            case R.id.task_button:
                if (MainActivity.getInstance().getUserLoginStatus()) {
                    taskCustomDialog.show(new RefExe() {
                        @Override
                        public void exec() {
                            refreshData();
                        }
                    });
                } else {
                    MainActivity.getInstance().login();
                }


                break;
        }
    }

    /**
     * Reads the fragment's listData directly instead of keeping its own copy, so a change to
     * listData shows up once the adapter is notified or replaced.
     */
    class TaskListAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Map<Integer, Boolean> state = new HashMap<Integer, Boolean>();

        public TaskListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        /**
         * Joins every row's task_id with commas, and returns null for an empty list. With ids 3
         * and 7, the joined string ",3,7" loses its first comma and becomes "3,7".
         */
        public String getIds() {
            String retn = null;
            if (listData.size() > 0) {
                String stemp = "";
                for (Map<String, Object> mp : listData) {
                    stemp += "," + mp.get("task_id");
                }
                retn = stemp.substring(1);
            }
            return retn;
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position itself. onContextItemSelected depends on this when it turns
            // info.id back into a list index.
            return position;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // A new row is inflated and its holder injected only when there is no view to reuse. A
            // reused row takes its holder from the tag, and loadData then rebinds it to the new
            // position.
            InteractionTaskItemHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_task, null);
                holder = new InteractionTaskItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (InteractionTaskItemHolder) convertView.getTag();
            }
            holder.loadData(position);
            return convertView;
        }
    }

    private class InteractionTaskItemHolder {

        @ViewInject(R.id.task_item_status)
        private TextView status;
        @ViewInject(R.id.task_item_id)
        private TextView taskID;
        @ViewInject(R.id.task_item_checkIcon)
        private ImageView checkIcon;
        @ViewInject(R.id.task_item_type)
        private TextView type;
        @ViewInject(R.id.task_item_time)
        private TextView time;
        @ViewInject(R.id.task_item_content)
        private TextView content;

        /**
         * Updated on every bind. The status callback compares it with the position that was
         * clicked to tell whether the row still shows the same task.
         */
        private int position;

        private String task_id;

        /**
         * Status "1" is drawn as done, with C666 text and the coloured flower. Any other value,
         * including null, is drawn as not done, with C999 text and the gray flower.
         */
        private void loadData(int position) {
            this.position = new Integer(position);
            final String task_status = (String) listData.get(this.position).get("task_status");
            task_id = (String) listData.get(this.position).get("task_id");
            taskID.setText(task_id);
            type.setText((String) listData.get(this.position).get("task_type"));
            time.setText((String) listData.get(this.position).get("task_time"));
            time.setTextColor(content.getResources().getColor("1".equals(task_status) ? R.color.C666
                    : R.color.C999));
            content.setText(String.format("【%s】%s", (String) listData.get(this.position).get("task_label"),
                    (String) listData.get(this.position).get("task_content")));
            content.setTextColor(content.getResources().getColor(
                    "1".equals(task_status) ? R.color.C666 : R.color.C999));
            checkIcon.setImageResource("1".equals(task_status) ? R.drawable.interaction_flower
                    : R.drawable.interaction_flower_gray);
            // A new click listener replaces the old one on each bind, so a reused row acts on its
            // current position.
            checkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 使用列表中的最新状态，连续点击时也能正确切换
                    final int pos = InteractionTaskItemHolder.this.position;
                    final Map<String, Object> item = listData.get(pos);
                    final String currentStatus = (String) item.get("task_status");
                    Map<String, String> params = new HashMap<String, String>();
                    // The id is read from the holder when the click happens, so it belongs to the
                    // task the row is showing at that moment.
                    params.put("id", "" + task_id);
                    // Sends the opposite of the current status. "1" sends "0", and any other value
                    // sends "1".
                    if ("1".equals(currentStatus)) {
                        params.put("status", "0");
                    } else {
                        params.put("status", "1");
                    }
                    AsyncString req = new AsyncString("POST", params, new NetIntf() {
                        @Override
                        public void handle(String cnt) {
                            try {
                                JSONObject jo = new JSONObject(cnt);
                                if ("true".equals(jo.getString("flag"))) {
                                    // When the server succeeds, only this task's map, and the row's
                                    // views while the row still shows it, are updated, without
                                    // calling refreshData. A task going to done also shows the
                                    // puzzle popup.
                                    boolean shown = InteractionTaskItemHolder.this.position == pos;
                                    // The branch depends on the status captured at click time.
                                    // Only a change from "0" shows the puzzle popup and logs
                                    // completeTask. The other branch logs cancelTask and shows a
                                    // toast.
                                    if ("0".equals(currentStatus)) {
                                        item.put("task_status", "1");
                                        if (shown) {
                                            time.setTextColor(content.getResources().getColor(R.color.C666));
                                            content.setTextColor(content.getResources().getColor(
                                                    R.color.C666));
                                            checkIcon.setImageResource(R.drawable.interaction_flower);
                                        }
                                        MobclickAgent.onEvent(mActivity, "completeTask");
                                        puzzlePopupDialog.show();
                                    } else {
                                        item.put("task_status", "0");
                                        if (shown) {
                                            time.setTextColor(content.getResources().getColor(R.color.C999));
                                            content.setTextColor(content.getResources().getColor(
                                                    R.color.C999));
                                            checkIcon.setImageResource(R.drawable.interaction_flower_gray);
                                        }
                                        MainActivity.toastShow("已撤销一块拼图！");
                                        MobclickAgent.onEvent(mActivity, "cancelTask");

                                    }
                                } else {
                                    // On a failed update, only the server's error text is shown,
                                    // and the row's map and views keep their previous status.
                                    MainActivity.toastShow(jo.getString("error"));
                                }
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, e.getMessage());
                                MainActivity.toastShow(InteractionTaskFragment.this.getString(R.string.error_json));
                            }
                        }
                    });
                    req.execute(InteractionTaskFragment.this.getString(R.string.url_updateTaskStatus));
                }
            });
        }
    }

    public enum MoveOrClickDirection {
        MOVE, CLICK
    }

}
