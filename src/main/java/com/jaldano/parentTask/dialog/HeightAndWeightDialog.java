/*
 * Shows a dialog where the user views, adds and deletes height or weight records, held on a server
 * and fetched by POST requests keyed by the stored uid. show() loads the height list, and the
 * segmented control swaps between the height and weight lists, setting mode, which decides what
 * the submit button saves. Each list callback rebuilds hlistData or wlistData, which the matching
 * adapter reads directly, and redraws one line chart in hwChartLayout, a layout both modes share.
 * A successful add, update or delete triggers the matching refresh, so the list and chart always
 * come from the server's latest reply.
 */
package com.jaldano.parentTask.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.widget.SegmentedGroup;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own click listener, so the close and submit buttons share one handler that
 * branches on view id.
 */
@SuppressLint("NewApi")
public class HeightAndWeightDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "HeightAndWeightDialog";
	/**
	 * Must be an Activity: the constructor and both refresh methods cast it, and a plain Context
	 * throws ClassCastException.
	 */
	private Context mContext;
	/**
	 * Gives the uid sent with list, add and update requests; a missing uid is sent as an empty
	 * string.
	 */
	private MySharedPreferences myShared = null;
	private Button imgBtn_dialog;
	private ImageView addIcon;
	private EditText inputText;
	private Button submit;
	/**
	 * Assigned only through this annotation, so it stays null until the inject call in onCreate
	 * has run.
	 */
	@ViewInject(R.id.edit_hw_segmented)
	private SegmentedGroup hwSegmentedGroup;
	private int b = -1;
	private LinearLayout hwChartLayout;
	private TextView hw_prompt;
	private ListView hlistView;
	/**
	 * Shared by HeightAdapter, the height chart and refreshHeightData; each refresh clears and
	 * refills it in place, so the adapter keeps the same list object.
	 */
	private List<Map<String, Object>> hlistData;
	private HeightAdapter hlistItemAdapter;
	private ListView wlistView;
	private List<Map<String, Object>> wlistData;
	private WeightAdapter wlistItemAdapter;
	/**
	 * Shows the unit of the value being typed, cm or kg, switched with the segmented control.
	 */
	private TextView unitView;

	/**
	 * The cast below means the dialog can only be built from an Activity.
	 */
	public HeightAndWeightDialog(Context context) {
		super(context, R.style.WinNoTitle);
		setOwnerActivity((Activity) context);
		this.mContext = context;
		myShared = MySharedPreferences.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_height_weight);
		// Runs after setContentView, since the segmented group it fills in and the checked-change
		// handler belong to that layout.
		MyViewUtils.inject(this);
		imgBtn_dialog = (Button) findViewById(R.id.dialog_hw_close);
		imgBtn_dialog.setOnClickListener(this);
		addIcon = (ImageView) findViewById(R.id.edit_hw_addIcon);
		inputText = (EditText) findViewById(R.id.edit_hw_right);
		unitView = (TextView) findViewById(R.id.edit_hw_unit);
		submit = (Button) findViewById(R.id.edit_hw_submit);
		submit.setOnClickListener(this);

		hwChartLayout = (LinearLayout) findViewById(R.id.edit_hw_chart);

		hlistView = (ListView) findViewById(R.id.edit_h_listView);
		wlistView = (ListView) findViewById(R.id.edit_w_listView);
		// Built before the adapters are attached, because each adapter's getCount reads these
		// lists.
		hlistData = new ArrayList<Map<String, Object>>();
		wlistData = new ArrayList<Map<String, Object>>();

		hw_prompt = (TextView) findViewById(R.id.edit_hw_prompt);

		hlistItemAdapter = new HeightAdapter(mContext);
		hlistView.setAdapter(hlistItemAdapter);

		wlistItemAdapter = new WeightAdapter(mContext);
		wlistView.setAdapter(wlistItemAdapter);

	}

	// 0 = height mode, 1 = weight mode
	int mode = 0;

	/**
	 * Clears the input on each switch so a value typed for one unit is not submitted as the other.
	 * mode is set after the refresh starts; the refresh callbacks never read it.
	 */
	@OnRadioGroupCheckedChange(R.id.edit_hw_segmented)
	public void segmentedClick(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.edit_hw_hbutton:
			wlistView.setVisibility(View.GONE);
			hlistView.setVisibility(View.VISIBLE);
			unitView.setText("cm");
			inputText.setText("");
			refreshHeightData();
			mode = 0;
			break;
		case R.id.edit_hw_wbutton:
			hlistView.setVisibility(View.GONE);
			wlistView.setVisibility(View.VISIBLE);
			unitView.setText("kg");
			inputText.setText("");
			refreshWeightData();
			mode = 1;
			break;
		}
	}

	@Override
	public void show() {
		// Keeps the keyboard hidden when the dialog opens, before the window is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setWindowAnimations(R.style.dialogLeftAnimation);
		// On the first call, Dialog.show runs onCreate, so the views and lists used by the refresh
		// below exist only after this line.
		super.show();
		// Every show starts with the height list, whatever mode the dialog was last left in. Left in
		// weight mode, checking the height button switches back and loads the list.
		if (mode == 1) {
			hwSegmentedGroup.check(R.id.edit_hw_hbutton);
		} else {
			refreshHeightData();
		}
		// Paired with onPageEnd in dismiss, which times the visit under TAG.
		MobclickAgent.onEvent(mContext, "inHeightAndWeightPage");
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void dismiss() {
		// The keyboard is hidden from the input field while the dialog is still showing; then the
		// window closes and the page timing ends.
		InputManager inputManager = InputManager.getInstances(mContext);
		inputManager.hideSoftInput(inputText);
		super.dismiss();
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * Both save calls read the field text before it is cleared, so clearing it right after is safe
	 * even while the request is pending; the field is cleared whether validation passed or not.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_hw_close:
			dismiss();
			break;
		case R.id.edit_hw_submit:
			if (mode == 1) {
				// A null id makes the save an add rather than an update.
				saveWeight(inputText, null);
				inputText.setText("");
			} else {
				saveHeight(inputText, null);
				inputText.setText("");
			}
			break;
		}
	}

	/**
	 * 刷新身高列表
	 */
	public void refreshHeightData() {
		// Sets the prompt first, so it already reads for height while the request is in flight.
		hw_prompt.setText(mContext.getString(R.string.my_edit_height_content));
		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		AsyncString async = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				System.out.println(content);
				try {
					// Cleared before parsing, so a false flag leaves an empty list, and a JSON
					// error partway through leaves only the entries parsed so far.
					hlistData.clear();
					JSONObject jo = new JSONObject(content);
					String flag = jo.getString("flag");
					if ("true".equals(flag)) {
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jtask = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							// Values are stored as whatever JSON type arrives; the adapter and
							// chart cast them to String, so the server must send id, height and
							// time as JSON strings.
							map.put("h_id", jtask.get("id"));
							map.put("h_value", jtask.get("height"));
							map.put("h_time", jtask.get("time"));
							hlistData.add(map);
						}
					} else {
						Toast.makeText(mContext, jo.getString("error"), Toast.LENGTH_SHORT).show();
					}
					// The chart is removed on every reply and drawn again only when there is at
					// least one record, so an empty list shows no chart.
					hwChartLayout.removeAllViews();
					if (hlistData.size() > 0) {
						// HeightChart reverses the list it is given in place, so a reversed clone
						// is handed over. For a reply [A, B, C], the clone becomes [C, B, A], and
						// the constructor turns it back into [A, B, C], while hlistData, which the
						// adapter shows, is never touched.
						List<Map<String, Object>> list2 = (List<Map<String, Object>>) ((ArrayList<Map<String, Object>>) hlistData).clone();
						Collections.reverse(list2);
						HeightChart chart = new HeightChart(mContext, list2);
						View view = chart.getView();
						hwChartLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				}
				// Outside the try, so the list view is redrawn even after a JSON error, showing
				// the cleared or partly filled list.
				hlistItemAdapter.notifyDataSetChanged();
			}
		});
		async.setActivity((Activity) mContext);
		async.execute(mContext.getString(R.string.url_heightList));
	}

	/**
	 * 刷新体重列表
	 */
	public void refreshWeightData() {
		hw_prompt.setText(mContext.getString(R.string.my_edit_weight_content));
		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		AsyncString async = new AsyncString("POST", params, new NetIntf() {
			@Override
			public void handle(String content) {
				System.out.println(content);
				try {
					wlistData.clear();
					JSONObject jo = new JSONObject(content);
					String flag = jo.getString("flag");
					if ("true".equals(flag)) {
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jtask = ja.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("w_id", jtask.get("id"));
							map.put("w_value", jtask.get("weight"));
							map.put("w_time", jtask.get("time"));
							wlistData.add(map);
						}
					} else {
						Toast.makeText(mContext, jo.getString("error"), Toast.LENGTH_SHORT).show();
					}
					hwChartLayout.removeAllViews();
					if (wlistData.size() > 0) {
						List<Map<String, Object>> list2 = (List<Map<String, Object>>) ((ArrayList<Map<String, Object>>) wlistData).clone();
						Collections.reverse(list2);
						WeightChart chart = new WeightChart(mContext, list2);
						View view = chart.getView();
						hwChartLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				}
				wlistItemAdapter.notifyDataSetChanged();
			}
		});
		async.setActivity((Activity) mContext);
		async.execute(mContext.getString(R.string.url_weightList));
	}

	/**
	 * 保存身高
	 */
	public boolean saveHeight(final EditText text, String id) {
		// Posts a new height, or updates the record with the given id, and refreshes the list once
		// the server accepts it. The result is reported only through toasts and the refresh; the
		// method returns false on every path.
		String height = text.getText().toString();

		if (!height.isEmpty()) {
			// Non-numeric input (such as a lone ".") is refused like an out-of-range one. Only the
			// upper limit is checked; 250 itself is accepted. Empty input sends nothing.
			if (!height.matches("[0-9]+(\\.[0-9]+)?") || Double.parseDouble(height) > 250) {
				Toast.makeText(mContext, "您输入的身高超出设定范围，请重新输入！", Toast.LENGTH_SHORT).show();
			} else {
				// Disabled until the reply is handled, so a second tap cannot send a duplicate
				// record while the first request is pending.
				submit.setEnabled(false);
				Map<String, String> params = new HashMap<String, String>();
				String uid = myShared.getValue("uid", "");
				params.put("uid", uid);
				// A non-empty id adds an id parameter and selects the update URL below; null or
				// empty adds a new record.
				if (id != null && !id.isEmpty()) {
					params.put("id", id);
				}
				params.put("height", height);

				NetIntf netIntf = new NetIntf() {
					@Override
					public void handle(String content) {
						try {
							JSONObject jo = new JSONObject(content);
							String flag = jo.getString("flag");
							if ("true".equals(flag)) {
								refreshHeightData();
								MobclickAgent.onEvent(mContext, "addHeight");
							} else {
								Toast.makeText(mContext, jo.getString("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
						} finally {
							// Re-enabled in finally, so a false flag or malformed JSON still frees
							// the button.
							submit.setEnabled(true);
						}
					}
				};

				AsyncString async = new AsyncString("POST", params, netIntf);
				async.execute(mContext.getString((id != null && !id.isEmpty()) ? R.string.url_updateHeight : R.string.url_addHeight));
			}
		}

		return false;
	}

	/**
	 * 保存体重
	 */
	public boolean saveWeight(final EditText text, String id) {
		// Same flow as saveHeight, with a limit of 300 and the weight URLs; the regex blocks input
		// such as "1e3" or "-5" before parseDouble is reached.
		String weight = text.getText().toString();

		if (!weight.isEmpty()) {
			// Non-numeric input is refused like an out-of-range one. Only the upper limit is
			// checked; 300 itself is accepted.
			if (!weight.matches("[0-9]+(\\.[0-9]+)?") || Double.parseDouble(weight) > 300) {
				Toast.makeText(mContext, "您输入的体重超出设定范围，请重新输入！", Toast.LENGTH_SHORT).show();
			} else {
				submit.setEnabled(false);
				Map<String, String> params = new HashMap<String, String>();
				String uid = myShared.getValue("uid", "");
				params.put("uid", uid);
				if (id != null && !id.isEmpty()) {
					params.put("id", id);
				}
				params.put("weight", weight);

				NetIntf netIntf = new NetIntf() {
					@Override
					public void handle(String content) {
						try {
							JSONObject jo = new JSONObject(content);
							String flag = jo.getString("flag");
							if ("true".equals(flag)) {
								refreshWeightData();
								MobclickAgent.onEvent(mContext, "addWeight");
							} else {
								Toast.makeText(mContext, jo.getString("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
						} finally {
							submit.setEnabled(true);
						}
					}
				};

				AsyncString async = new AsyncString("POST", params, netIntf);
				async.execute(((Activity) mContext).getString((id != null && !id.isEmpty()) ? R.string.url_updateWeight : R.string.url_addWeight));
			}
		}

		return false;
	}

	/**
	 * 体重ListView
	 * 
	 */
	class WeightAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public WeightAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Reads wlistData directly, so after a refresh has refilled it, notifyDataSetChanged is
		 * enough to update the rows.
		 */
		public int getCount() {
			return wlistData.size();
		}

		/**
		 * Joins every record id with commas. For ids 3, 7 and 9 the loop builds ",3,7,9", and
		 * substring(1) drops the leading comma to give "3,7,9"; an empty list returns null, not an
		 * empty string.
		 */
		public String getIds() {
			String ids = "";
			String s = null;
			if (wlistData.size() > 0) {
				String h_ids = "";
				for (Map<String, Object> task : wlistData) {
					h_ids += "," + task.get("w_id");
				}
				ids = h_ids;
				s = ids.substring(1);
			}

			return s;
		}

		@Override
		public Object getItem(int position) {
			return wlistData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; the position stands in for it.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each row's
			// listeners are bound afresh to the current position.
			convertView = mInflater.inflate(R.layout.item_height_weight, null);
			TextView h_value = (TextView) convertView.findViewById(R.id.item_hw_value);
			h_value.setText((String) wlistData.get(position).get("w_value") + "kg");
			TextView h_time = (TextView) convertView.findViewById(R.id.item_hw_time);
			String time = (String) wlistData.get(position).get("w_time");
			// The length expression always works out to 10, so only the first ten characters are
			// shown (the yyyy-MM-dd part); a time string shorter than 10 characters throws
			// StringIndexOutOfBoundsException.
			h_time.setText(time.subSequence(0, (time.length() - (time.length() - 10))));
			final ImageView delButton = (ImageView) convertView.findViewById(R.id.item_hw_del);
			delButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing is deleted until the user confirms; exec runs only from the
					// confirmation dialog.
					CommonUtil.showDialog(mContext, R.string.weight_dialog_confirm_title, R.string.weight_dialog_confirm_content, new RefExe() {
						@Override
						public void exec() {
							// The id is read at confirm time from whatever record then sits at
							// this position, not captured when the row was drawn.
							String id = (String) wlistData.get(position).get("w_id");
							Map<String, String> params = new HashMap<String, String>();
							// Only the record id is posted, with no uid; on success the weight
							// list and chart are fetched again.
							params.put("id", id);
							AsyncString async = new AsyncString("POST", params, new NetIntf() {
								@Override
								public void handle(String content) {
									try {
										JSONObject jo = new JSONObject(content);
										String flag = jo.getString("flag");
										if ("true".equals(flag)) {
											refreshWeightData();
										} else {
											Toast.makeText(mContext, jo.getString("error"), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										Log.e(TAG, e.getMessage());
										Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
									}
								}
							});
							async.execute(mContext.getString(R.string.url_deleteWeight));
						}
					});
				}
			});
			// Long-pressing a row shows its delete button; returning false reports the long click
			// as not consumed.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					delButton.setVisibility(View.VISIBLE);
					return false;
				}
			});
			return convertView;
		}
	}

	/**
	 * 身高ListView
	 * 
	 */
	class HeightAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public HeightAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return hlistData.size();
		}

		/**
		 * Same as WeightAdapter.getIds, joining the h_id values.
		 */
		public String getIds() {
			String ids = "";
			String s = null;
			if (hlistData.size() > 0) {
				String h_ids = "";
				for (Map<String, Object> task : hlistData) {
					h_ids += "," + task.get("h_id");
				}
				ids = h_ids;
				s = ids.substring(1);
			}

			return s;
		}

		@Override
		public Object getItem(int position) {

			return hlistData.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.item_height_weight, null);

			TextView h_value = (TextView) convertView.findViewById(R.id.item_hw_value);
			h_value.setText((String) hlistData.get(position).get("h_value") + "cm");

			TextView h_time = (TextView) convertView.findViewById(R.id.item_hw_time);
			String time = (String) hlistData.get(position).get("h_time");
			// Shows the first ten characters of the time; a shorter string throws, as in the
			// weight row.
			h_time.setText(time.subSequence(0, (time.length() - (time.length() - 10))));

			final ImageView delButton = (ImageView) convertView.findViewById(R.id.item_hw_del);
			delButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtil.showDialog(mContext, R.string.height_dialog_confirm_title, R.string.height_dialog_confirm_content, new RefExe() {
						@Override
						public void exec() {
							// Reads the id at confirm time from the current entry at this
							// position, as in the weight adapter.
							String id = (String) hlistData.get(position).get("h_id");
							Map<String, String> params = new HashMap<String, String>();
							params.put("id", id);
							AsyncString async = new AsyncString("POST", params, new NetIntf() {
								@Override
								public void handle(String content) {
									try {
										JSONObject jo = new JSONObject(content);
										String flag = jo.getString("flag");
										if ("true".equals(flag)) {
											refreshHeightData();
										} else {
											Toast.makeText(mContext, jo.getString("error"), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										Log.e(TAG, e.getMessage());
										Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
									}
								}
							});
							async.execute(mContext.getString(R.string.url_deleteHeight));
						}
					});
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					delButton.setVisibility(View.VISIBLE);
					return false;
				}
			});
			return convertView;
		}

	}

	/**
	 * 体重折线图
	 * 
	 */
	class WeightChart {
		Context context;
		List<Map<String, Object>> listData;

		public WeightChart(Context context, List<Map<String, Object>> data) {
			this.context = context;
			Collections.reverse(data);
			this.listData = data;
		}

		public GraphicalView getView() {
			// Built as a plain line chart, unlike HeightChart's time chart, so no date format is
			// applied to the x labels.
			return ChartFactory.getLineChartView(context, getBarDataset(), getBarRenderer());
		}

		private XYMultipleSeriesDataset getBarDataset() {
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			// The series has an empty title; the legend is turned off in setChartSettings.
			TimeSeries series = new TimeSeries("");
			for (int i = 0; i < listData.size(); i++) {
				Map<String, Object> map = listData.get(i);
				String time = (String) map.get("w_time");
				Log.i(TAG, "time" + i + "=" + time + ", data=" + map.get("w_value"));
				// Each point's x value is the record's day; a time that will not parse falls back
				// to the current moment (see getDate).
				Date date = getDate(time);
				series.add(date, Double.parseDouble((String) map.get("w_value")));
			}
			dataset.addSeries(series);
			return dataset;
		}

		public XYMultipleSeriesRenderer getBarRenderer() {
			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			setChartSettings(renderer);
			return renderer;
		}

		/**
		 * Several setters run more than once and the last call wins: point size ends at 7f, chart
		 * title text size at 15, and both label axes are right-aligned.
		 */
		private void setChartSettings(XYMultipleSeriesRenderer renderer) {
			renderer.setAxisTitleTextSize(16);
			renderer.setChartTitleTextSize(20);
			renderer.setLabelsTextSize(15);
			renderer.setLegendTextSize(15);
			renderer.setPointSize(5f);
			renderer.setShowLegend(false);
			renderer.setXLabels(0);
			renderer.setYLabels(0);
			Paint.Align align = renderer.getYAxisAlign(0);
			renderer.setYLabelsAlign(align);
			renderer.setYLabelsColor(0, Color.BLACK);
			renderer.setAxesColor(Color.parseColor("#E7E7E7"));
			renderer.setXLabelsColor(Color.BLACK);
			renderer.setYLabelsAlign(Paint.Align.RIGHT);
			renderer.setShowGrid(true);
			renderer.setShowGridX(false);
			renderer.setShowGridY(false);
			renderer.setGridColor(Color.parseColor("#E7E7E7"));
			renderer.setPointSize(4f);
			renderer.setBackgroundColor(Color.TRANSPARENT);
			renderer.setApplyBackgroundColor(true);
			renderer.setMarginsColor(Color.parseColor("#efefef"));
			renderer.setPanEnabled(false, false);
			renderer.setXLabelsAlign(Paint.Align.RIGHT);
			renderer.setYLabelsAlign(Paint.Align.RIGHT);
			renderer.setZoomButtonsVisible(false);
			renderer.setAxisTitleTextSize(16);
			renderer.setChartTitleTextSize(15);
			renderer.setLabelsTextSize(15);
			renderer.setLegendTextSize(15);
			renderer.setPointSize(7f);
			// Zero margins on all four sides let the plot fill the layout it is added to.
			renderer.setMargins(new int[] { 0, 0, 0, 0 });
			// One series renderer matches the single series in the dataset; the fill below the
			// line is white.
			XYSeriesRenderer r = new XYSeriesRenderer();

			r.setColor(Color.parseColor("#EF719C"));
			r.setChartValuesTextSize(15);
			r.setChartValuesSpacing(1);
			r.setPointStyle(PointStyle.CIRCLE);
			r.setFillBelowLine(true);
			r.setFillBelowLineColor(Color.WHITE);
			r.setFillPoints(true);
			renderer.addSeriesRenderer(r);
		}
	}

	/**
	 * 身高折线图
	 * 
	 */
	class HeightChart {
		Context context;
		List<Map<String, Object>> listData;

		public HeightChart(Context context, List<Map<String, Object>> data) {
			super();
			this.context = context;
			Collections.reverse(data);
			this.listData = data;
			Log.i(TAG, "Init height data, size:" + data.size());
		}

		public GraphicalView getView() {
			// Drawn as a time chart whose x labels use the "M/d" pattern, month and day without
			// leading zeros.
			return ChartFactory.getTimeChartView(context, getBarDataset(), getBarRenderer(), "M/d");
		}

		private XYMultipleSeriesDataset getBarDataset() {
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			TimeSeries series = new TimeSeries("");
			for (int i = 0; i < listData.size(); i++) {
				Map<String, Object> map = listData.get(i);
				String time = (String) map.get("h_time");
				Log.i(TAG, "time" + i + "=" + time + ", data=" + map.get("h_value"));
				Date date = getDate(time);
				series.add(date, Double.parseDouble((String) map.get("h_value")));
			}
			dataset.addSeries(series);
			return dataset;
		}

		public XYMultipleSeriesRenderer getBarRenderer() {
			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			setChartSettings(renderer);

			return renderer;
		}

		private void setChartSettings(XYMultipleSeriesRenderer renderer) {

			renderer.setAxisTitleTextSize(16);
			renderer.setChartTitleTextSize(20);
			renderer.setLabelsTextSize(15);
			renderer.setLegendTextSize(15);
			renderer.setPointSize(5f);
			renderer.setShowLegend(false);
			renderer.setXLabels(0);
			renderer.setYLabels(0);
			Paint.Align align = renderer.getYAxisAlign(0);
			renderer.setYLabelsAlign(align);
			renderer.setYLabelsColor(0, Color.BLACK);
			renderer.setAxesColor(Color.parseColor("#E7E7E7"));
			renderer.setXLabelsColor(Color.BLACK);
			renderer.setYLabelsAlign(Paint.Align.RIGHT);
			renderer.setShowGrid(true);
			renderer.setShowGridX(false);
			renderer.setShowGridY(false);
			renderer.setGridColor(Color.parseColor("#E7E7E7"));
			renderer.setPointSize(4f);
			renderer.setBackgroundColor(Color.TRANSPARENT);
			renderer.setApplyBackgroundColor(true);
			renderer.setMarginsColor(Color.parseColor("#efefef"));
			renderer.setPanEnabled(false, false);
			renderer.setXLabelsAlign(Paint.Align.RIGHT);
			renderer.setYLabelsAlign(Paint.Align.RIGHT);
			renderer.setZoomButtonsVisible(false);
			renderer.setAxisTitleTextSize(16);
			renderer.setChartTitleTextSize(15);
			renderer.setLabelsTextSize(15);
			renderer.setLegendTextSize(15);
			renderer.setPointSize(7f);
			renderer.setMargins(new int[] { 0, 0, 0, 0 });
			XYSeriesRenderer r = new XYSeriesRenderer();

			r.setColor(Color.parseColor("#EF719C"));
			r.setChartValuesTextSize(15);
			r.setChartValuesSpacing(1);
			r.setPointStyle(PointStyle.CIRCLE);
			r.setFillBelowLine(true);
			r.setFillBelowLineColor(Color.WHITE);
			r.setFillPoints(true);
			renderer.addSeriesRenderer(r);
		}
	}

	/**
	 * Turns a record time into a Date for the chart's x axis, keeping only the day part.
	 */
	public Date getDate(String str) {
		// The fallback result: any failure below, including a null string, leaves the current
		// time.
		Date date = new Date(System.currentTimeMillis());
		try {
			// Cuts off anything after the first ten characters, so the time of day is dropped and
			// same-day records share one x value.
			if (str != null && str.length() > 10) {
				str = str.substring(0, 10);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// A string not matching yyyy-MM-dd throws ParseException; the catch logs it and keeps
			// the current-time default.
			date = sdf.parse(str);
		} catch (Exception e) {
			Log.e(TAG, "Get date error, string" + str + ", message:" + e.getLocalizedMessage());
		}
		return date;
	}
}
