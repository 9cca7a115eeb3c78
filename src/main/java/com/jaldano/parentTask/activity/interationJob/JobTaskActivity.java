/*
 * Shows the dialog_job_task layout as a screen and finishes when its close button is tapped;
 * xUtils binds the button field and click handler.
 */
package com.jaldano.parentTask.activity.interationJob;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaldano.parentTask.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class JobTaskActivity extends Activity {
    private static String TAG = "JobTaskActivity";
    @ViewInject(R.id.dialog_jobtask_close)
    private Button  btn_jobtask_close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewUtils.inject, which looks up the annotated ids in it.
        setContentView(R.layout.dialog_job_task);
        //绑定控件
        ViewUtils.inject(this);
    }
    @OnClick(R.id.dialog_jobtask_close)
    public void closeClick(View view){
        finish();
    }


}
