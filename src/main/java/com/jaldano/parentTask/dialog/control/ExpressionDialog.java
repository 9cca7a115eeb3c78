/*
 * Full-screen grid of emoji images that appends the tapped emoji, as a span, to the EditText given
 * at construction and then closes. initFaceGridView builds one adapter row per entry of the emoji
 * list, in the same order. gridViewItemClick can therefore use the clicked position as an index
 * into that same list.
 */
package com.jaldano.parentTask.dialog.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.expression.ChatEmoji;
import com.jaldano.parentTask.expression.FaceConversionUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionDialog extends Dialog {
    private Context mContext;
    private EditText inputText;
    private List<ChatEmoji> emojis;

    @ViewInject(value = R.id.control_expression_gridView)
    private GridView expressionGridView;

    @ViewInject(value = R.id.control_expression_close)
    private TextView closeView;

    @OnClick(value = R.id.control_expression_close)
    public void closeClick(View v) {
        dismiss();
    }

    @OnItemClick(value = R.id.control_expression_gridView)
    public void gridViewItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The position indexes emojis directly because the adapter rows were built from this list
        // in the same order.
        ChatEmoji emoji = emojis.get(position);
        // Entries with an empty character insert nothing, but the tap still closes the dialog.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            SpannableString spannableString = FaceConversionUtil.getInstace()
                    .addFace(getContext(), emoji.getId(),
                            emoji.getCharacter());
            // append adds at the end of the existing text, not at the cursor.
            inputText.append(spannableString);
        }
        dismiss();
    }

    public ExpressionDialog(Context context, EditText inputText) {
        super(context, R.style.DialogFullscreenTransparent);
        mContext = context;
        this.inputText = inputText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_expression_dialog);
        MyViewUtils.inject(this);
        initFaceGridView();
    }

    /**
     * Runs once, from onCreate, and fills the emojis field that gridViewItemClick reads.
     */
    private void initFaceGridView() {
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        emojis = FaceConversionUtil.getInstace().getEmojis();// 取得表情资源
        for (ChatEmoji cej : emojis) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            // The "image" key binds this id to the R.id.image view of each item_expression row.
            listItem.put("image", cej.getId());
            listItems.add(listItem);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, listItems,
                R.layout.item_expression, new String[] { "image" },
                new int[] { R.id.image });
        expressionGridView.setAdapter(simpleAdapter);
    }
}
