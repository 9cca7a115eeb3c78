/*
 * Sends form fields and files as one multipart/form-data POST on a background thread and gives the
 * response text to NetIntf on the UI thread. With an Activity set, a LoadingDialog is shown in
 * onPreExecute and closed in onPostExecute. A failure or non-200 answer yields null, which shows a
 * network-error toast instead of calling the handler.
 */
package com.jaldano.parentTask.net.asyncTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.dialog.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * 以multipart/form-data方式提交参数和文件，结果在UI线程交给NetIntf处理
 */
@SuppressLint("NewApi")
public class AsyncClient extends AsyncTask<String, Integer, String> {
	private static final String TAG = "AsyncClient";
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";

	private Map<String, String> params;
	private FileBean files;
	private NetIntf netIntf;
	private Activity activity;
	private String loadText = "加载中…";
	private LoadingDialog mLoadingDialog;

	public AsyncClient(Map<String, String> params, FileBean files, NetIntf netIntf) {
		this.params = params;
		this.files = files;
		this.netIntf = netIntf;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setLoadText(String loadText) {
		this.loadText = loadText;
	}

	@Override
	protected void onPreExecute() {
		if (activity != null) {
			mLoadingDialog = new LoadingDialog();
			mLoadingDialog.setMsg(loadText);
			// The load text also serves as the fragment tag.
			mLoadingDialog.show(activity.getFragmentManager(), loadText);
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... urls) {
		// The timestamp makes the boundary differ between requests. The Content-Type header and
		// every part delimiter must use this same string.
		String boundary = "----AsyncClient" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			Log.v(TAG, "url:" + urls[0]);
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					// For the field uid=7 this writes "--boundary", a Content-Disposition line
					// with name="uid", the text/plain type line, an empty line, then "7" and CRLF.
					// A null value is sent as an empty body.
					sb.append(TWO_HYPHENS).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END).append(LINE_END);
					sb.append(entry.getValue() == null ? "" : entry.getValue()).append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (FileBean.FileEntity entity : files.getFiles()) {
					File file = entity.getValue();
					// The MIME type is guessed from the file extension, with
					// application/octet-stream when none is known.
					String type = URLConnection.guessContentTypeFromName(file.getName());
					StringBuilder sb = new StringBuilder();
					sb.append(TWO_HYPHENS).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entity.getKey())
							.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
					sb.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(LINE_END).append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					in.close();
					// Each file body ends with CRLF before the next "--boundary" line.
					out.write(LINE_END.getBytes("UTF-8"));
				}
			}
			// The boundary with a trailing "--" closes the multipart body. The server reads the
			// fields only after it arrives.
			out.write((TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			// A non-200 answer is treated like an exception: null goes to onPostExecute and the
			// body is not read.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "upload answered HTTP " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			// The whole response is buffered and decoded as UTF-8.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "upload error: " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The handler runs only with a response; without an Activity, a failure passes silently.
		if (result != null) {
			netIntf.handle(result);
		} else if (activity != null) {
			Toast.makeText(activity, activity.getString(R.string.error_net), Toast.LENGTH_SHORT).show();
		}
		if (mLoadingDialog != null) {
			// The dismiss override closes the dialog even after the page has saved its state.
			mLoadingDialog.dismiss();
		}
		super.onPostExecute(result);
	}
}
