// Stand-in for the app's modified Volley: StringRequest of Volley 1.0.19 plus setParams(Map), the form body that getParams() sends.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class StringRequest extends Request<String> {
	private Listener<String> mListener;
	private Map<String, String> mParams;

	public StringRequest(int method, String url, Listener<String> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	public StringRequest(String url, Listener<String> listener, ErrorListener errorListener) {
		this(Method.GET, url, listener, errorListener);
	}

	public void setParams(Map<String, String> params) {
		mParams = params;
	}

	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	/** A GET carries its params in the query string. */
	@Override
	public String getUrl() {
		// Unlike public Volley, whose getUrl returns the URL unchanged and which sends getParams
		// only as a POST or PUT body, this stub appends a GET's params as UTF-8 encoded query
		// pairs, joined with '&' if the URL already has '?'.
		String url = super.getUrl();
		if (getMethod() != Method.GET || mParams == null || mParams.isEmpty()) return url;
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		mListener = null;
	}

	@Override
	protected void deliverResponse(String response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
