/*
 * Full-screen single-field text dialog. show fills the field and an optional hint, and confirm
 * passes the field's text to OnTextListener. Close dismisses without calling it.
 */
package com.jaldano.parentTask.dialog.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class InputDialog extends Dialog {
    @ViewInject(value = R.id.control_input_text)
    private EditText text;
    private OnTextListener textListener;

    @OnClick(value = { R.id.control_input_close })
    public void closeClick(View v) {
        dismiss();
    }

    @OnClick(value = { R.id.control_input_next })
    public void nextClick(View v) {
        if (textListener != null)
            textListener.setText(text.getText().toString());
        dismiss();
    }

    public InputDialog(Context context) {
        super(context, R.style.DialogFullscreenTransparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_input_dialog);
        MyViewUtils.inject(this);
    }

    public void show(String hint, String text, OnTextListener textListener) {
        this.textListener = textListener;
        super.show();
        // This runs after super.show() because the field is injected in onCreate.
        this.text.setText(text);
        // An empty hint keeps whichever hint the field already has, from the layout or a previous
        // show.
        if(!TextUtils.isEmpty(hint))
            this.text.setHint(hint);
    }

    public void show(String text, OnTextListener textListener) {
        show(null, text, textListener);
    }

    public interface OnTextListener {
        public void setText(String text);
    }
}
