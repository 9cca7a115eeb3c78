/*
 * Sends one string request through the application's shared Volley queue and passes the response
 * body to a NetIntf callback. It can also show a loading dialog over an activity. The constructor
 * fixes the HTTP method and optional form params; setActivity and setLoadText only matter if
 * called before execute. The subStatus flag is cleared when a request is queued and reset by both
 * the success and error listener, so each instance has at most one request pending. Both listeners
 * also dismiss the dialog.
 */
package com.jaldano.parentTask.net.volley;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.dialog.LoadingDialog;
import com.jaldano.parentTask.net.asyncTask.NetIntf;

import java.util.Map;

@SuppressLint("NewApi")
public class AsyncString {
    private final String TAG = "AsyncString";

    private String method;
    private String loadText = "加载中…";
    /**
     * Starts true so that the first execute call sends its request.
     */
    private boolean subStatus = true;
    /**
     * Used here only to label the logged URL.
     */
    int requestId = 1;

    private Map<String, String> params;
    private Activity activity;
    private NetIntf netIntf;
    private LoadingDialog mLoadingDialog;

    public final static String GET = "GET";
    public final static String POST = "POST";

    /**
     * With no method given, the request is a GET.
     */
    public AsyncString(Map<String, String> params, NetIntf netIntf) {
        method = GET;
        this.params = params;
        this.netIntf = netIntf;
    }

    /**
     * Only the exact string POST selects a POST; any other value, such as "post", falls through to
     * GET.
     */
    public AsyncString(String method, Map<String, String> params, NetIntf netIntf) {
        this.method = method;
        this.params = params;
        this.netIntf = netIntf;
    }

    public AsyncString(NetIntf netIntf) {
        method = GET;
        this.netIntf = netIntf;
    }

    public AsyncString(String method, NetIntf netIntf) {
        this.method = method;
        this.netIntf = netIntf;
    }

    /**
     * Without an activity, execute shows no dialog and a failed request shows no toast.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setLoadText(String loadText) {
        this.loadText = loadText;
    }

    public AsyncString execute(String url) {
        Log.v(TAG, "url " + requestId + ":" + url);

        // The dialog appears only when no request is pending; the load text also serves as the
        // fragment tag.
        if (activity != null && subStatus) {
            mLoadingDialog = new LoadingDialog();
            mLoadingDialog.setMsg(loadText);
            mLoadingDialog.show(activity.getFragmentManager(), loadText);
        }

        // subStatus is cleared while a request is in flight, so execute calls made before a
        // listener sets it back to true send nothing and show no dialog.
        if (subStatus) {
            subStatus = false;
            StringRequest request =
                    new StringRequest(POST.equals(method) ? com.android.volley.Request.Method.POST
                            : com.android.volley.Request.Method.GET,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The callback runs before the dialog is dismissed and before
                                    // subStatus is reset.
                                    netIntf.handle(response);
                                    if (mLoadingDialog != null) {
                                        mLoadingDialog.dismiss();
                                    }
                                    subStatus = true;
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The error path never calls netIntf, so the caller gets no
                                    // callback on failure; the only signal is the toast.
                                    if (activity != null) {
                                        Toast.makeText(activity, activity.getString(R.string.error_net), Toast.LENGTH_SHORT).show();
                                    }
                                    if (mLoadingDialog != null) {
                                        mLoadingDialog.dismiss();
                                    }
                                    subStatus = true;
                                }
                            }
                    );
            // An empty map is treated like null, and no params are set on the request.
            if (params != null && params.size() > 0) {
                request.setParams(params);
            }
            // The request is queued here, and both listeners fire later, after execute has
            // returned.
            MyApplication.getInstance().addToRequestQueue(request);
        }
        return null;
    }
}
