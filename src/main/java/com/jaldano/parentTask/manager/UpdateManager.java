/*
 * Asks the server for the latest version and compares it with the installed versionCode.
 * checkUpdate sends the request through AsyncString. Its callback parses the JSON answer and
 * either shows a toast or calls showNoticeDialog, which offers to open the download link. When the
 * context is an Activity, the request also carries a loading text.
 */
package com.jaldano.parentTask.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查软件更新：向服务器询问最新版本号（url_sysUpdate），比当前versionCode新时提示下载
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		AsyncString async = new AsyncString(new NetIntf() {

			@Override
			public void handle(String content) {
				try {
					JSONObject js = new JSONObject(content);
					// "version" is read as a string and parsed, so a missing key and non-numeric
					// text both end in the error toast below.
					int serviceCode = Integer.valueOf(js.getString("version"));
					if (serviceCode > getVersionCode()) {
						showNoticeDialog(js.optString("url"), js.optString("content"));
					} else {
						Toast.makeText(mContext, "当前版本已是最新，无需更新！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e(TAG, "检查更新出错，" + e.getMessage());
					Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				} catch (NumberFormatException e) {
					Log.e(TAG, "检查更新出错，" + e.getMessage());
					Toast.makeText(mContext, mContext.getString(R.string.error_json), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Only an Activity is handed to the request, so the loading text is set only then.
		if (mContext instanceof Activity) {
			async.setActivity((Activity) mContext);
			async.setLoadText("正在检查更新…");
		}
		async.execute(mContext.getString(R.string.url_sysUpdate));
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
			// Returning 0 makes any positive server version count as newer.
			return 0;
		}
	}

	/**
	 * 有新版本时提示，确认后用浏览器打开下载地址（服务器没给地址时打开服务器首页）
	 */
	private void showNoticeDialog(String url, String content) {
		// Skips the prompt when the Activity is closing, since a dialog cannot be shown on a
		// finishing window.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		// An empty or missing "url" falls back to the server address.
		final String downloadUrl = TextUtils.isEmpty(url) ? mContext.getString(R.string.url_server) : url;
		new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage(TextUtils.isEmpty(content) ? "发现新版本，是否立即下载更新？" : content)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
						// Starting an Activity from a non-Activity context needs a new task.
						if (!(mContext instanceof Activity)) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						mContext.startActivity(intent);
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
}
