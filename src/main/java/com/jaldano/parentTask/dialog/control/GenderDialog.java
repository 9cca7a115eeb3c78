/*
 * Full-screen radio-group gender picker. show preselects the option whose label equals the given
 * text. Confirm returns the checked button's label, the same form show accepts, so a stored value
 * round-trips.
 */
package com.jaldano.parentTask.dialog.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class GenderDialog extends Dialog {
    @ViewInject(value = R.id.control_gender_group)
    private RadioGroup genderGroup;
    private OnGenderListener genderListener;

    @OnClick(value = { R.id.control_gender_close })
    public void closeClick(View v) {
        dismiss();
    }

    /**
     * The returned value is the radio button's visible label text, not an id.
     */
    @OnClick(value = { R.id.control_gender_next })
    public void nextClick(View v) {
        if (genderListener != null)
            genderListener.setGender(((RadioButton) findViewById(genderGroup
                    .getCheckedRadioButtonId())).getText().toString());
        dismiss();
    }

    public GenderDialog(Context context) {
        super(context, R.style.DialogFullscreenTransparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_gender_dialog);
        MyViewUtils.inject(this);
    }

    /**
     * super.show() runs onCreate on first display, so genderGroup is injected before the loop
     * reads it.
     */
    public void show(String gender, OnGenderListener genderListener) {
        this.genderListener = genderListener;
        super.show();
        RadioButton rb;
        for (int i = 0; i < genderGroup.getChildCount(); i++) {
            rb = (RadioButton) genderGroup.getChildAt(i);
            // Matching is by exact label text; an empty or unmatched gender leaves the group's
            // current check as it is.
            if (!TextUtils.isEmpty(gender) && rb.getText().toString().equals(gender)) {
                genderGroup.check(rb.getId());
                break;
            }
        }
    }

    public interface OnGenderListener {
        public void setGender(String gender);
    }
}
