/*
 * RadioGroup that restyles its RadioButton children once, after inflation. Each button gets a
 * two-state rounded background, no radio mark, centred text and padding. Outer corners are rounded
 * only on the first and last child. Buttons added later in code keep their default look.
 */
package com.jaldano.parentTask.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 分段选择控件：横排的RadioButton画成相连的分段，选中段填充主色
 */
public class SegmentedGroup extends RadioGroup {
	private static final int TINT = Color.parseColor("#FF7F50");
	private float density;

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateBackground();
	}

	private void updateBackground() {
		int count = getChildCount();
		float r = 5 * density;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton)) {
				continue;
			}
			RadioButton button = (RadioButton) child;
			// Positions count every child, so a non-RadioButton at either end leaves the buttons
			// there without rounded outer corners.
			float left = i == 0 ? r : 0;
			float right = i == count - 1 ? r : 0;
			// Pairs of x,y radii, in the order top-left, top-right, bottom-right, bottom-left.
			float[] radii = new float[] { left, left, right, right, right, right, left, left };
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_checked }, segment(radii, TINT));
			background.addState(new int[] {}, segment(radii, Color.WHITE));
			button.setBackgroundDrawable(background);
			// An empty StateListDrawable removes the radio circle.
			button.setButtonDrawable(new StateListDrawable());
			button.setGravity(Gravity.CENTER);
			button.setPadding((int) (16 * density), (int) (6 * density), (int) (16 * density), (int) (6 * density));
			button.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
					new int[] { Color.WHITE, TINT }));
		}
	}

	private GradientDrawable segment(float[] radii, int fill) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadii(radii);
		drawable.setColor(fill);
		// A one-dp outline in TINT. The cast truncates, so density 1.5 gives 1 px.
		drawable.setStroke((int) density, TINT);
		return drawable;
	}
}
