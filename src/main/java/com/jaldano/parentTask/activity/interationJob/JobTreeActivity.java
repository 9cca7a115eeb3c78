/*
 * Shows the dialog_job_tree layout and binds its share and close buttons through xUtils
 * annotations; tapping close finishes the activity.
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

public class JobTreeActivity extends Activity {
    private static String TAG = "JobTreeActivity";
    @ViewInject(R.id.tree_share)
    private Button btn_tree_share;
    @ViewInject(R.id.dialog_jobtree_close)
    private Button btn_jobtree_close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before ViewUtils.inject so that both annotated ids, tree_share and
        // dialog_jobtree_close, resolve within this layout.
        setContentView(R.layout.dialog_job_tree);
        //绑定控件
        ViewUtils.inject(this);
    }
    /**
     * Calling finish() ends this activity.
     */
    @OnClick(R.id.dialog_jobtree_close)
    public void closeClick(View view){
        finish();
    }

    @OnClick(R.id.tree_share)
    public void treeShare(){

    }
}
