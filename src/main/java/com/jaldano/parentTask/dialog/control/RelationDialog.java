/*
 * Full-screen radio-group relation picker, built like the gender dialog. show preselects the
 * button whose label equals the given relation, and confirm hands the checked button's label to
 * OnRelationListener. Close just dismisses.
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

public class RelationDialog extends Dialog {
    @ViewInject(value = R.id.control_relation_group)
    private RadioGroup relationGroup;
    private OnRelationListener relationListener;

    @OnClick(value = { R.id.control_relation_close })
    public void closeClick(View v) {
        dismiss();
    }

    /**
     * The value returned is the button's label text, matching what show compares against.
     */
    @OnClick(value = { R.id.control_relation_next })
    public void nextClick(View v) {
        if (relationListener != null)
            relationListener.setRelation(((RadioButton) findViewById(relationGroup
                    .getCheckedRadioButtonId())).getText().toString());
        dismiss();
    }

    public RelationDialog(Context context) {
        super(context, R.style.DialogFullscreenTransparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_relation_dialog);
        MyViewUtils.inject(this);
    }

    /**
     * The listener is stored before showing, and super.show() runs onCreate first, so
     * relationGroup is ready for the loop.
     */
    public void show(String relation, OnRelationListener relationListener) {
        this.relationListener = relationListener;
        super.show();
        RadioButton rb;
        for (int i = 0; i < relationGroup.getChildCount(); i++) {
            rb = (RadioButton) relationGroup.getChildAt(i);
            // Only an exact label match is checked; an empty or unknown relation leaves the
            // current selection untouched.
            if (!TextUtils.isEmpty(relation) && rb.getText().toString().equals(relation)) {
                relationGroup.check(rb.getId());
                break;
            }
        }
    }

    public interface OnRelationListener {
        public void setRelation(String relation);
    }
}
