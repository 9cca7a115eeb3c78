/*
 * Robolectric tests for the message inbox, its detail dialog and the MsgService reminders, checked
 * against the stub server's msg and task rows. The inbox is a PullToRefreshListView whose inner
 * ListView is read row by row through the message text view, and pull() feeds drag gestures to it
 * to load the next page or reload. startReminders takes the alarm MainActivity schedules, starts
 * MsgService from its intent with both static sleep times shortened, and returns the
 * NotificationManager the tests watch. The @After method destroys that service and restores the
 * static fields, which would otherwise carry into later tests.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaldano.parentTask.activity.MsgActivity;
import com.jaldano.parentTask.service.MsgService;
import java.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stub.server.Store;
import stub.server.StubServer;

/** The inbox (MsgActivity, MsgContentDialog) and the background reminders (MsgService). */
public class MsgTest extends AppTest {
	/**
	 * Set only by startReminders, so tests that don't use reminders leave it null.
	 */
	private ServiceController<MsgService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
			settle(300);
		}
		// Back to 50 s and 150 s, since startReminders shortens both static fields.
		MsgService.MSG_SLEEP_TIME = 1000 * 50;
		MsgService.TASK_SLEEP_TIME = 1000 * 150;
	}

	private MsgActivity inbox() {
		loginAs("1");
		MsgActivity a = Robolectric.buildActivity(MsgActivity.class, new Intent(RuntimeEnvironment.getApplication(), MsgActivity.class)).setup().get();
		// Children without a message text are skipped by rows(), so more than two children are
		// awaited before the rows are read.
		waitFor(() -> list(a).getChildCount() > 2);
		return a;
	}

	private static ListView list(MsgActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.msg_listView)).getRefreshableView();
	}

	/** The rows' texts, top to bottom (the pull indicators are left out). */
	private static String rows(MsgActivity a) {
		StringBuilder sb = new StringBuilder();
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(R.id.textView_msg_content);
			// Every row ends with '|', so split("\\|").length equals the row count: "a|b|" gives
			// 2, because Java's split drops trailing empty parts; an empty string gives 1.
			if (t != null) sb.append(t.getText()).append('|');
		}
		return sb.toString();
	}

	private static View row(MsgActivity a, String prefix) {
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(R.id.textView_msg_content);
			if (t != null && t.getText().toString().startsWith(prefix)) return l.getChildAt(i);
		}
		// The failure lists the rows that were there.
		throw new AssertionError("no row " + prefix + " in " + rows(a));
	}

	/** A finger drag over the list: dy < 0 pulls up (next page), dy > 0 pulls down (reload). */
	private static void pull(MsgActivity a, float dy) {
		View v = a.findViewById(R.id.msg_listView);
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// With a height of 1000 and dy -600 the finger goes 500, 440, -100, then lifts at -100.
		float[] ys = {y, y + dy / 10, y + dy, y + dy};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], 50, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static long unread() {
		// Counted on the server, so it shows whether reading was reported.
		return StubServer.state().where("msg", "uid", "1", "status", "0").size();
	}

	@Test
	public void inboxPagesUpAndReloadsDown() {
		StubServer.state().all("conf").get(0).put("pageSize", "2");
		final MsgActivity a = inbox();
		// Page size 2: the two newest messages, shown cut short.
		assertEquals("本周的育儿课堂已更新，快…|专家已经回答了您的问题“…|", rows(a));
		assertEquals(View.VISIBLE, row(a, "本周").findViewById(R.id.textView_msg_status).getVisibility());
		pull(a, -600);
		waitFor(() -> rows(a).split("\\|").length == 3);
		// The third row, loaded by pulling up, is an already-read message without the status mark.
		assertTrue(rows(a).split("\\|")[2].startsWith("欢迎使用"));
		assertEquals(View.GONE, row(a, "欢迎").findViewById(R.id.textView_msg_status).getVisibility());
		// A far-future send time is used, and the new message is expected at the top of the list.
		StubServer.state().add("msg", "uid", "1", "uName", "育儿有方", "sendtime", "2099-01-01 08:00:00", "content", "新消息", "status", "0");
		synchronized (StubServer.state()) {
			// until the reload's reply arrives the list shows no rows it no longer holds
			pull(a, 600);
			settle(100);
			assertEquals("", rows(a));
		}
		// The reload starts at the first page, so it gives two rows with the new one first.
		waitFor(() -> rows(a).startsWith("新消息|"));
		assertEquals(2, rows(a).split("\\|").length);
	}

	@Test
	public void readingMarksReadAndDeletingRemoves() {
		final MsgActivity a = inbox();
		assertEquals(2, unread());
		row(a, "本周").findViewById(R.id.item_message).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("本周的育儿课堂已更新，快去看看吧。", ((TextView) d.findViewById(R.id.edit_msg_content)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.edit_msg_title)).getText().toString().startsWith("育儿有方"));
		// Opening a message clears its unread mark in the list and on the server.
		assertEquals(View.GONE, row(a, "本周").findViewById(R.id.textView_msg_status).getVisibility());
		assertEquals(1, unread());
		d.findViewById(R.id.edit_msg_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(a).split("\\|").length == 2 && !rows(a).contains("本周"));
		assertFalse(d.isShowing());
		// Message 3 is the one that was opened, and it is deleted from the server.
		assertNull(StubServer.state().get("msg", "3"));
	}

	/** The alarm MainActivity sets for a logged-in user starts MsgService, polling fast here. */
	private NotificationManager startReminders() {
		loginAs("1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// The alarm's PendingIntent holds the intent that starts the service.
		Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MsgService.class.getName(), intent.getComponent().getClassName());
		// Set before the service is created, so its polling loops use 100 ms.
		MsgService.MSG_SLEEP_TIME = 100;
		MsgService.TASK_SLEEP_TIME = 100;
		service = Robolectric.buildService(MsgService.class, intent).create().startCommand(0, 1);
		return (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String text(Notification n) {
		return n == null ? null : String.valueOf(shadowOf(n).getContentText());
	}

	@Test
	public void remindersNotifyUnreadMessagesAndOpenTasks() {
		final NotificationManager nm = startReminders();
		// Notification id 0 reports open tasks and id 1 reports unread messages.
		waitFor(() -> shadowOf(nm).getNotification(0) != null && shadowOf(nm).getNotification(1) != null);
		assertEquals("您有 2 条消息未读！", text(shadowOf(nm).getNotification(1)));
		assertEquals("您有 2 个任务需要和您的孩子进行互动 。", text(shadowOf(nm).getNotification(0)));
		// an unchanged count is not told again; a rise is
		nm.cancelAll();
		Store s = StubServer.state();
		synchronized (s) {
			// A task for today, still open, raises the task count from 2 to 3.
			s.add("task", "uid", "1", "content", "x", "time", LocalDate.now() + " 21:00:00", "status", "0");
		}
		waitFor(() -> shadowOf(nm).getNotification(0) != null);
		assertEquals("您有 3 个任务需要和您的孩子进行互动 。", text(shadowOf(nm).getNotification(0)));
		// The message count did not change, so no message notification is posted again.
		assertNull(shadowOf(nm).getNotification(1));
		synchronized (s) {
			s.add("msg", "uid", "1", "uName", "育儿有方", "sendtime", "2099-01-01 08:00:00", "content", "x", "status", "0");
		}
		waitFor(() -> shadowOf(nm).getNotification(1) != null);
		assertEquals("您有 3 条消息未读！", text(shadowOf(nm).getNotification(1)));
	}
}
