/*
 * Runs as a started Android service whose two background threads poll a server for a count of
 * unfinished tasks and a count of unread messages, and raise a status-bar notification when a
 * count goes up. Each thread sleeps, then checks its CommonUtil switch and the stored "uid", and
 * posts that uid through AsyncString. The callback reads the JSON reply and hands the count to
 * taskNotification or msgNotification. Each of these compares the count with the last one kept in
 * MySharedPreferences and then stores the new one. onDestroy clears the loop flags, and
 * refTaskData separately caches a task list per time key.
 */
package com.jaldano.parentTask.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jaldano.parentTask.MainActivity;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.activity.MsgActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.net.asyncTask.NetIntf;
import com.jaldano.parentTask.net.volley.AsyncString;
import com.jaldano.parentTask.util.CommonUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MsgService extends Service
{
	/**
	 * Set in onCreate and then read by both threads, their callbacks and refTaskData, so onCreate
	 * must run before any of them.
	 */
	private MySharedPreferences myShared = null;
	private static final String TAG = "MsgService";
	private MsgThread msgThread;
	private TaskThread taskThread;
	private NotificationManager manager; // 通知栏上的消息管理类
	private Notification taskNotification; // 用来显示通知栏上的消息
	private PendingIntent taskPi; // 和Notification关联的PendingIntent
	/**
	 * Request code for the task PendingIntent.
	 */
	public static final int SHOW_TASK_CODE = 51; // 唯一标识通知栏
	private Notification msgNotification; // 用来显示通知栏上的消息
	private PendingIntent msgPi; // 和Notification关联的PendingIntent

	public static long REMINDER_TIME = 1000 * 30 * 60;// 半小时
	/**
	 * 1000 * 150 = 150,000 ms, so the task thread polls every two and a half minutes.
	 */
	public static long TASK_SLEEP_TIME = 1000 * 150;// 任务线程运行间隔时间
	/**
	 * 1000 * 50 = 50,000 ms between message polls.
	 */
	public static long MSG_SLEEP_TIME = 1000 * 50;// 消息线程运行间隔时间
	public static String CURRENT_TIME = "";
	public static long PRE_ALERT_TIME = 30 * 1000;// 30秒

	// 线程开关
	private boolean taskFlag = true;
	/**
	 * The loops test these flags only at the top of each pass, so a thread stops after its current
	 * sleep and request, not at once.
	 */
	private boolean msgFlag = true;

	@Override
	public void onCreate()
	{

		taskFlag = true;
		msgFlag = true;
		// 获取SP实例
		myShared = MySharedPreferences.getInstance(this);
		// Writes back the stored count, or 0 if none, so the last count survives a restart and an
		// unchanged server count does not notify again.
		myShared.setValue("task_size", myShared.getValue("task_size", 0));// 初始化任务的通知数量
		myShared.setValue("msg_size", myShared.getValue("msg_size", 0));// 初始化消息通知数量

		taskThread = new TaskThread();
		// Both threads sleep before their first poll, so the first requests go out 150 s and 50 s
		// after creation.
		taskThread.start();

		msgThread = new MsgThread();
		msgThread.start();

		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		taskFlag = false;
		msgFlag = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only ever started.
		return null;
	}

	// 通知栏展示
	private void taskNotification(Integer size)
	{
		// 获取上次的消息数量
		int lastSize = myShared.getValue("task_size", 0);
		// Notifies only when the count rises. For example, stored 2 and reply 3 notifies; reply 3
		// again does not; reply 1 stores 1, so a later 2 notifies.
		if (size != null)
		{
			if (lastSize < size) // 判断上次消息和本次消息，如果一致不进行通知
			{
				manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				taskNotification = new Notification(R.drawable.ic_launcher, "育儿有方消息", System.currentTimeMillis());
				taskNotification.defaults = Notification.DEFAULT_ALL;
				taskNotification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				taskPi = PendingIntent.getActivity(getApplicationContext(), SHOW_TASK_CODE, intent,
						Intent.FLAG_ACTIVITY_NEW_TASK);

				taskNotification.setLatestEventInfo(getApplicationContext(),
						"育儿有方",
						"您有 " + size + " 个任务需要和您的孩子进行互动 。",
						taskPi);
				// Id 0 replaces any earlier task notification, while messages use id 1, so one of
				// each can show at the same time.
				manager.notify(0, taskNotification);
			}
		}
		// 重新设置消息数量
		myShared.setValue("task_size", size.intValue());
	}

	private void msgNotification(Integer size)
	{
		// 获取上次的消息数量
		int lastSize = myShared.getValue("msg_size", 0);
		// Same rise-only rule as taskNotification, kept under the "msg_size" key.
		if (size != null && size > lastSize) // 判断上次消息和本次消息，如果一致不进行通知
		{
			manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("育儿有方消息").setContentText("您有 " + size + " 条消息未读！");

			Intent intent = new Intent(getApplicationContext(), MsgActivity.class);

			// PendingIntent最后一个参数
			// One of FLAG_ONE_SHOT, FLAG_NO_CREATE, FLAG_CANCEL_CURRENT,
			// FLAG_UPDATE_CURRENT, or any of the flags as supported by
			// Intent.fillIn() to control which unspecified parts of the
			// intent that can be supplied when the actual send happens.
			msgPi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

			// Tapping opens MsgActivity.
			mBuilder.setContentIntent(msgPi);
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
			msgNotification = mBuilder.build();
			// Assigning replaces any flags the builder set, so the notification is removed when
			// tapped.
			msgNotification.flags = Notification.FLAG_AUTO_CANCEL;

			manager.notify(1, msgNotification);
		}
		// 重新设置消息数量
		myShared.setValue("msg_size", size.intValue());
	}

	private class MsgThread extends Thread
	{
		public void run()
		{
			while (msgFlag)
			{
				try
				{
					sleep(MSG_SLEEP_TIME);
				}
				catch (InterruptedException e1)
				{
					// An interrupt is only logged, and the loop goes on with the next check.
					Log.e(TAG, e1.getMessage());
				}
				// While CommonUtil.MSGSTATUS is false the thread keeps sleeping and sends no
				// request.
				if (CommonUtil.MSGSTATUS)
				{
					String uid = myShared.getValue("uid", "");
					// Without a stored uid, no request is sent on this pass.
					if (uid == null || uid.isEmpty())
						;
					else
					{
						Map<String, String> map = new HashMap<>();
						map.put("uid", uid);
						NetIntf netif = new NetIntf()
						{
							@Override
							public void handle(String content)
							{
								try
								{
									// Expects a reply such as {"flag":"true","number":"4"}; any
									// other flag is ignored, an empty number skips the
									// notification, and bad JSON or a non-numeric number is
									// logged.
									JSONObject result = new JSONObject(content);
									String flag = result.getString("flag");
									if ("true".equals(flag))
									{
										String size = result.getString("number");
										if (size != null && !size.isEmpty())
											msgNotification(Integer.parseInt(size));
									}
								}
								catch (JSONException | NumberFormatException e)
								{
									Log.e(TAG, e.getMessage());
								}
							}
						};
						// The request runs asynchronously, so the loop sleeps again without
						// waiting for the reply.
						new AsyncString("POST", map, netif).execute(getString(R.string.url_msgSize));
					}
				}
			}
		}
	}

	private class TaskThread extends Thread
	{
		public void run()
		{
			while (taskFlag)
			{
				try
				{
					sleep(TASK_SLEEP_TIME);
				}
				catch (InterruptedException e1)
				{
					Log.e(TAG, e1.getMessage());
				}
				// Same pattern as MsgThread, gated by CommonUtil.TASKSTATUS.
				if (CommonUtil.TASKSTATUS)
				{
					Calendar calendar = Calendar.getInstance();
					Integer year = Integer.valueOf(calendar.get(Calendar.YEAR));
					Integer month = Integer.valueOf(calendar.get(Calendar.MONTH));
					Integer day = Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
					String.format("%s-%02d-%02d", new Object[] { year, Integer.valueOf(month.intValue() + 1), day });
					String uid = myShared.getValue("uid", "");
					if (uid == null || uid.isEmpty())
						;
					else
					{
						Map<String, String> map = new HashMap<>();
						map.put("uid", uid);
						NetIntf netif = new NetIntf()
						{
							@Override
							public void handle(String content)
							{
								try
								{
									JSONObject result = new JSONObject(content);
									String flag = result.getString("flag");
									if ("true".equals(flag))
									{
										String size = result.getString("number");
										// The value is discarded, but getString throws when "time"
										// is missing, so such a reply is logged and no
										// notification follows.
										result.getString("time");
										// Unlike the message path, an empty number reaches
										// parseInt, and the NumberFormatException is logged.
										taskNotification(Integer.parseInt(size));
									}
								}
								catch (JSONException | NumberFormatException e)
								{
									Log.e(TAG, e.getMessage());
								}
							}
						};
						new AsyncString("POST", map, netif).execute(getString(R.string.url_taskNotCompletedSize));
					}
				}
			}
		}
	}

	public void refTaskData(final String time)
	{
		// Resetting to 0 makes the next poll notify for any positive task count.
		myShared.setValue("task_size", 0);

		String uid = myShared.getValue("uid", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		// The same time value is the request parameter and the suffix of the cache key.
		params.put("time", time);
		NetIntf intf = new NetIntf()
		{
			@Override
			public void handle(String content)
			{
				System.out.println(content);
				try
				{
					JSONObject jo = new JSONObject(content);
					if ("true".equals(jo.getString("flag")))
					{
						JSONArray ja = jo.getJSONArray("list");
						// A "true" reply stores the list as JSON text under "taskjson_" plus time.
						// Any other flag removes that key, and a JSON error leaves it unchanged.
						myShared.setValue("taskjson_" + time, ja.toString());
					}
					else
					{
						// 清除时间之前的数据
						myShared.remove("taskjson_" + time);
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, e.getMessage());
				}
			}
		};
		new AsyncString("POST", params, intf).execute(getString(R.string.url_taskDetail));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then starts fresh threads.
		return Service.START_STICKY;
	}
}
