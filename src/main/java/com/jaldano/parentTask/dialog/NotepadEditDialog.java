/*
 * Shows a dialog where the user writes a note, attaches pictures and uploads both in one request.
 * onCreate builds imageItem, whose index 0 is always the add-picture placeholder; later entries
 * come from ImageBucketDialog's callback, and the GridView's SimpleAdapter draws each entry's
 * itemImage, whether it is a Bitmap or a file path. Callers use show(RefExe, String) rather than
 * plain show, so initData resets the text and trims the list back to the placeholder. A successful
 * upload runs refExe.exec() and closes the dialog. The static helpers check whether a file exists
 * and write thumbnails into a cache folder under the SD card path.
 */
package com.jaldano.parentTask.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.intf.RefExe;
import com.jaldano.parentTask.manager.InputManager;
import com.jaldano.parentTask.net.asyncTask.AsyncClient;
import com.jaldano.parentTask.net.asyncTask.FileBean;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.util.BitmapUtil;
import com.jaldano.parentTask.util.BitmapUtils;
import com.jaldano.parentTask.util.CommonUtil;
import com.jaldano.parentTask.xutils.MyViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotepadEditDialog extends BaseDialog{
    private static String TAG="NotepadEditDialog";

    /**
     * Supplies the "uid" sent with every note.
     */
    private MySharedPreferences myShared = null;
    @ViewInject(R.id.dialog_notepad_edit_close)
    private Button imgBtn_dialog;
    @ViewInject(R.id.dialog_notepad_edit_images)
    private GridView images;
    @ViewInject(R.id.dialog_notepad_edit_submit)
    private Button addButton;
    @ViewInject(R.id.dialog_notepad_edit_content)
    private EditText contentText;
    private Context mContext;
    /**
     * Backing list of the GridView adapter: index 0 holds only "itemImage" (the placeholder
     * bitmap), and each later entry holds "pathImage" (the picture to upload) and "itemImage" (the
     * path shown as its preview).
     */
    private List<Map<String, Object>> imageItem;
    private Bitmap bmp;
    private SimpleAdapter imageSimpleAdapter;
    private ImageBucketDialog imageBucketDialog;
    /**
     * Initial note text passed to show and written into the editor by initData.
     */
    private String content="";
    /**
     * Set by show before any submit can happen; it is run once the server confirms the note.
     */
    private RefExe refExe;

    /**
     * The context is cast to Activity both here and in submitClick, so the dialog must be created
     * with an Activity.
     */
    public NotepadEditDialog(Context context) {
        super(context, R.style.WinNoTitle);
        this.setOwnerActivity((Activity) context);
        this.mContext = context;
        myShared = MySharedPreferences.getInstance(context);
    }

    @OnClick(R.id.dialog_notepad_edit_close)
    public void closeClick(View v){
        dismiss();
    }

    @OnClick(R.id.dialog_notepad_edit_submit)
    public void submitClick(View v){
        // Validation runs in order: empty text stops first, then a missing picture, so a note is
        // never sent without at least one image.
        String content = contentText.getText().toString();
        if(TextUtils.isEmpty(content)){
            MainActivity.toastShow("内容还没填写，唠叨几句呗！");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", myShared.getValue("uid", ""));
        params.put("content", content);
        Iterator it = imageItem.iterator();
        // the first item is the "add picture" placeholder
        it.next();
        // Only the placeholder remains, meaning no picture has been chosen.
        if(!it.hasNext()){
            MainActivity.toastShow("请选下照片，留下精彩时刻。");
            return;
        }
        // The button stays disabled until the response arrives; the finally block below re-enables
        // it whatever the outcome.
        setSubEnabled(false);
        FileBean files=new FileBean();
        while (it.hasNext()) {
            Map images = (Map)it.next();
            String fn=images.get("pathImage").toString();
            Log.d(TAG,"img path:"+fn);
            // Every picture is put under the same key "fileName".
            files.put("fileName",new File(fn));
        }
        AsyncClient async = new AsyncClient(params, files, new NetIntf() {
            @Override
            public void handle(String content) {
                System.out.println("image update:" + content);
                try {
                    JSONObject jo = new JSONObject(content);
                    String flag = jo.getString("flag");
                    // Any flag other than "true" leaves the dialog open with the button re-enabled
                    // and shows no message.
                    if ("true".equals(flag)) {
                        MainActivity.toastShow("成功提交！");
                        MobclickAgent.onEvent(mContext, "addNotepad");
                        refExe.exec();
                        dismiss();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    MainActivity.toastShow(mContext.getString(R.string.error_json));
                }finally {
                    setSubEnabled(true);
                }
            }

        });
        async.setActivity((Activity)mContext);
        async.setLoadText("提交中…");
        // The attachment URL is used when the FileBean reports at least one file; otherwise the
        // plain note URL.
        async.execute(new String[]{mContext.getString(files.getFiles().size()>0?R.string.url_addNotepad2AndAttach : R.string.url_addNotepad2)});
    }

    @OnItemClick(R.id.dialog_notepad_edit_images)
    public void imageItemClick(AdapterView<?> parent, View view,int position, long id){
        // Position 0 is the placeholder; a size of 8 means the placeholder plus seven pictures, so
        // the picker is not opened again.
        if (position == 0) {
            if (imageItem.size() == 8) {
                MainActivity.toastShow("图片数7张已满");
            } else {
                imageBucketDialog.show();
                MobclickAgent.onEvent(mContext, "inImageBucketPage");
            }
        }else{
            // Any real picture asks for confirmation before it is removed.
            dialog(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notepad_edit);
        MyViewUtils.inject(this);
        bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_addpic_unfocused);
        imageItem = new ArrayList<Map<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("itemImage", bmp);
        imageItem.add(map);
        imageSimpleAdapter = new SimpleAdapter(mContext, imageItem, R.layout.item_notepad_edit_image, new String[] { "itemImage" }, new int[] { R.id.item_imageView });
        // A Bitmap (the placeholder) is set directly, a String is treated as a file path and
        // decoded through BitmapUtil.revitionImageSize, and returning false for anything else
        // hands the binding back to SimpleAdapter's default handling.
        imageSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean res=true;

                if( (view instanceof ImageView) && (data instanceof Bitmap) ){
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap((Bitmap) data);
                }else if( (view instanceof ImageView) && (data instanceof String)){
                    Log.i(TAG, "data:" + data);
                    ImageView imageView = (ImageView)view;
                    imageView.setImageBitmap(BitmapUtil.revitionImageSize((String)data));
                }else{
                    res=false;
                }
                return res;
            }
        });
        images.setAdapter(imageSimpleAdapter);
        imageBucketDialog = new ImageBucketDialog(mContext);
        imageBucketDialog.setImgMapCallback(new ImageBucketDialog.ImgMapCallback() {
            @Override
            public void onListen(Map<String, String> imgMap) {
                Log.i(TAG, "Got image map:" + imgMap);
                for(Map.Entry<String,String> entry : imgMap.entrySet()){
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    String path=entry.getKey();
                    String value = entry.getValue();
                    value = NotepadEditDialog.exists(value) ? value : NotepadEditDialog.createThumbnails(path);
                    map.put("pathImage", path);
                    map.put("itemImage", value );
                    imageItem.add(map);
                }
                imageSimpleAdapter.notifyDataSetChanged();
            }
        });
    }

    public void initData(){
        contentText.setText(content);
        // Removes from the end down to index 1 so the placeholder survives and the indices still
        // to be removed do not shift; with size 4 it removes 3, 2, then 1.
        if(imageItem.size()>1){
            for(int i=imageItem.size()-1;i>0;i--)
                imageItem.remove(i);
        }
        //清空已选择
        imageBucketDialog.clearSelected(true);
        imageSimpleAdapter.notifyDataSetChanged();
    }

    public void show(RefExe refExe,String content){
        // super.show runs first so that, on the first display, onCreate has injected the views and
        // built imageItem before initData uses them.
        super.show();
        this.refExe=refExe;
        this.content=content;
        initData();
        MobclickAgent.onEvent(mContext, "inNotepadEditPage");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void dismiss() {
        // Hides the keyboard and clears the editor so the next show starts from the content passed
        // to it.
        InputManager.getInstances(mContext).hideSoftInput(contentText);
        contentText.setText("");
        super.dismiss();
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * Swaps the background along with the enabled state so the disabled button looks grey.
     */
    public void setSubEnabled(boolean enable){
        addButton.setEnabled(enable);
        addButton.setBackgroundResource(enable?R.drawable.expert_info_button:R.drawable.gray_button);
    }

    /**
     * The position is the adapter position, which equals the index in imageItem because that list
     * backs the adapter.
     */
    protected void dialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确认移除已添加图片吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                imageItem.remove(position);
                imageSimpleAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Any exception from building or checking the File, such as a null path, is reported as false.
     */
    static public boolean exists(String path){
        File file=null;
        boolean res;
        try {
            file = new File(path);
            res = file.exists();
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Decodes the picture at a reduced sample size aimed at about 100x100 and writes it as a PNG
     * named "thumbnail_" plus the file's name in the cache folder; the returned string is the
     * input path whether or not the write succeeds.
     */
    static public String createThumbnails(String path){
        String res=path;
        String thumnailName=getCachePath()+"thumbnail_"+getName(path);
        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, 100,100);
        try (BufferedOutputStream outStr = new BufferedOutputStream(new FileOutputStream(thumnailName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStr);
            outStr.flush();
            outStr.close();
            Log.i(TAG, "Save thumbnails succeed! file:" + thumnailName);
        } catch (Exception e) {
            Log.e(TAG, "Save thumbnails file:" + path + " error, message:" + e.getLocalizedMessage());
            res = path;
        }
        return res;
    }

    /**
     * Creates the cache directories on each call and ignores whether mkdirs succeeded; the
     * returned path ends with a slash, so a file name can be appended directly.
     */
    static public String getCachePath(){
        String path= CommonUtil.getSDCardPath()+"/YuErYouFang/cache/";
        File fileDir=new File(path);
        fileDir.mkdirs();
        return path;
    }

    /**
     * Returns the text after the last slash, e.g. "/a/b/c.jpg" gives "c.jpg"; a string with no
     * slash yields "png".
     */
    static public String getName(String url){
        int pos = url.lastIndexOf("/");
        return pos!=-1?url.substring(pos+1):"png";
    }
}
