/*
 * Two side-by-side spinners pick a province and then a city from fixed parallel arrays, where
 * CITIES[i] lists the cities of PROVINCES[i]. A province selection swaps the city spinner's
 * adapter through showCities. getCity_string reads both selections, and syncs the city list first
 * if it still shows another province.
 */
package com.jaldano.parentTask.city;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * 省市选择：左边选省，右边选该省的城市
 */
public class CityPicker extends LinearLayout {
	private static final String[] PROVINCES = { "北京市", "上海市", "广东省", "浙江省", "江苏省", "四川省" };
	private static final String[][] CITIES = {
			{ "东城区", "西城区", "朝阳区", "海淀区" },
			{ "黄浦区", "徐汇区", "浦东新区" },
			{ "广州市", "深圳市", "珠海市", "佛山市" },
			{ "杭州市", "宁波市", "温州市" },
			{ "南京市", "苏州市", "无锡市" },
			{ "成都市", "绵阳市", "乐山市" } };
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	/**
	 * Starts at 0 because the city spinner begins with CITIES[0].
	 */
	private int shownProvince;

	public CityPicker(Context context) {
		this(context, null);
	}

	public CityPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		provinceSpinner = new Spinner(context);
		citySpinner = new Spinner(context);
		addView(provinceSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(citySpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		provinceSpinner.setAdapter(adapter(PROVINCES));
		citySpinner.setAdapter(adapter(CITIES[0]));
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showCities(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private ArrayAdapter<String> adapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private void showCities(int province) {
		// A repeated selection of the province already shown returns early, so the chosen city is
		// not reset to the first entry.
		if (province == shownProvince) {
			return;
		}
		shownProvince = province;
		citySpinner.setAdapter(adapter(CITIES[province]));
	}

	/**
	 * 所选省市，如“广东省深圳市”
	 */
	public String getCity_string() {
		int province = provinceSpinner.getSelectedItemPosition();
		// A spinner with no selection reports -1, which is treated as the first province.
		if (province < 0) {
			province = 0;
		}
		// Brings the city list in line with the province before reading it, so the city index
		// always refers to CITIES[province].
		showCities(province);
		// -1 from an empty selection becomes 0, the first city.
		int city = Math.max(0, citySpinner.getSelectedItemPosition());
		return PROVINCES[province] + CITIES[province][city];
	}
}
