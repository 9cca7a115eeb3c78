/*
 * Static helpers shared across the app: four mutable global flags, MD5 hex digests, URL encoding,
 * suffix extraction, storage root lookup, lenient date parsing, soft keyboard control and a
 * confirm dialog. The flags are plain public static fields, so any code may change them, and
 * nothing synchronizes access.
 */
package com.jaldano.parentTask.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jaldano.parentTask.app.MyApplication;
import com.jaldano.parentTask.intf.RefExe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 公共工具：全局状态标记、MD5、文件后缀、SD卡路径、日期解析、软键盘和确认对话框
 */
public class CommonUtil {
	/** 是否已登录 */
	public static boolean LOGIN_STATUS = false;
	/** 消息提醒开关（setting_msg） */
	public static boolean MSGSTATUS = true;
	/** 任务提醒开关（setting_task） */
	public static boolean TASKSTATUS = true;
	/** 自动检查更新开关（setting_auto_update） */
	public static boolean AUTOUPSTATUS = true;

	/**
	 * Order matters. parse reads only a leading match, so if "yyyy-MM-dd" came first a full
	 * timestamp would also pass it and lose its time.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public static String md5(String str) {
		byte[] bytes;
		try {
			// Every Java platform must provide MD5 and UTF-8, so these checked exceptions are
			// rethrown unchecked.
			bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xf undoes sign extension. Byte 0xFF is -1, -1 >> 4 is still -1, and &
			// 0xf turns it into 15, written 'f'. The result is 32 lowercase hex digits.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	// 对查询参数进行URL编码
	public static String urlEncode(String value) {
		if (value == null) {
			return value;
		}
		try {
			// Form encoding: spaces become '+' and non-ASCII characters become percent-escaped
			// UTF-8 bytes.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * 取url或文件名的后缀（不含点），如 http://host/a/b.png?x=1 得到 png；没有后缀时返回空串
	 */
	public static String getSuffix(String url) {
		String name = url;
		int cut = name.indexOf('?');
		if (cut >= 0)
			name = name.substring(0, cut);
		cut = name.indexOf('#');
		if (cut >= 0)
			name = name.substring(0, cut);
		// The path is cut down to its last segment before the dot is searched for, so a dot in a
		// folder name is ignored. "dir.v2/file" gives "", and "a.tar.gz" gives "gz".
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * SD卡根目录；没有挂载SD卡时用应用自己的文件目录
	 */
	public static String getSDCardPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// Requires MyApplication's instance to exist when there is no mounted external storage.
		return MyApplication.getInstance().getFilesDir().getAbsolutePath();
	}

	/**
	 * 解析 yyyy-MM-dd HH:mm:ss（也接受不带秒或只有日期的写法）；无法解析时返回当前时间
	 */
	public static Date getDate(String dateStr) {
		if (dateStr != null) {
			for (String pattern : DATE_PATTERNS) {
				try {
					// A new formatter is made for each attempt because SimpleDateFormat keeps
					// mutable state. Null, or text matching no pattern, returns now, so callers
					// can't tell a bad value from the current time.
					return new SimpleDateFormat(pattern, Locale.CHINA).parse(dateStr.trim());
				} catch (ParseException e) {
					// try the next pattern
				}
			}
		}
		return new Date();
	}

	/**
	 * show为true时弹出软键盘，为false时收起当前页面的软键盘
	 */
	public static void hiddenInput(Context context, boolean show) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null)
			return;
		if (show) {
			// toggleSoftInput flips the keyboard, so calling this while it is already shown may
			// hide it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else if (context instanceof Activity) {
			Activity activity = (Activity) context;
			View focus = activity.getCurrentFocus();
			if (focus == null)
				focus = activity.getWindow().getDecorView();
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void showDialog(Context context, int titleId, int contentId, RefExe refExe) {
		showDialog(context, context.getString(titleId), context.getString(contentId), refExe);
	}

	/**
	 * 确认对话框，点“确定”后才执行refExe
	 */
	public static void showDialog(Context context, String title, String content, final RefExe refExe) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes before refExe runs, and a null refExe just closes it.
						// The context must be able to show a window, such as an Activity.
						dialog.dismiss();
						if (refExe != null)
							refExe.exec();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
}
