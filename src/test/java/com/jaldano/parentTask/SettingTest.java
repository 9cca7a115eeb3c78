/*
 * Covers the settings dialog reached from the my tab and the older SettingActivity. Each action is
 * checked against shared preferences, the static CommonUtil flags and the StubServer tables. tap()
 * clicks a view and insists that the newest shown dialog has the expected class, so pwdDialog()
 * can walk settings, account safety and password in order. The update and message tests flip a
 * switch and then rebuild MainActivity or start MsgService, proving the stored setting is read at
 * start-up or while polling. MsgService.MSG_SLEEP_TIME is a mutable static and is restored in
 * finally, so later tests keep the normal interval.
 */
package com.jaldano.parentTask;

import static com.jaldano.parentTask.WalletTest.click;
import static com.jaldano.parentTask.WalletTest.myTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.jaldano.parentTask.activity.AboutActivity;
import com.jaldano.parentTask.activity.SettingActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.AccountSafeDialog;
import com.jaldano.parentTask.dialog.FeedbackDialog;
import com.jaldano.parentTask.dialog.FeedbackDialog1;
import com.jaldano.parentTask.dialog.PwdDialog;
import com.jaldano.parentTask.dialog.SettingDialog;
import com.jaldano.parentTask.service.MsgService;
import com.jaldano.parentTask.util.CommonUtil;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class SettingTest extends AppTest {
	/**
	 * The dialog's three switches, each of which starts checked for user 1; the first test toggles
	 * them all.
	 */
	private static final int[] SWITCHES = { R.id.dialog_setting_msg_Switch, R.id.dialog_setting_task_Switch, R.id.dialog_setting_wifi_Switch };

	private static MySharedPreferences prefs() {
		return MySharedPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The settings dialog as the "my" tab opens it. */
	private static Dialog settings() {
		myTab("1").findViewById(R.id.my_expand_setting).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof SettingDialog && d.isShowing());
		return d;
	}

	/**
	 * Fails unless the click opened a showing dialog of class opens. It returns that dialog so
	 * calls can be chained.
	 */
	private static Dialog tap(Dialog d, int id, Class<? extends Dialog> opens) {
		d.findViewById(id).performClick();
		Dialog next = ShadowDialog.getLatestDialog();
		assertTrue(opens.isInstance(next) && next.isShowing());
		return next;
	}

	private static Dialog pwdDialog() {
		return tap(tap(settings(), R.id.dialog_setting_pwd_Layout, AccountSafeDialog.class), R.id.dialog_password, PwdDialog.class);
	}

	/**
	 * Fills old, new and repeat in that order, then saves. Callers check the toast that follows.
	 */
	private static void change(Dialog d, String old, String pw, String again) {
		((EditText) d.findViewById(R.id.profile_srcPwd)).setText(old);
		((EditText) d.findViewById(R.id.profile_newPwd)).setText(pw);
		((EditText) d.findViewById(R.id.profile_againPwd)).setText(again);
		d.findViewById(R.id.profile_pwd_save).performClick();
	}

	/** The dialog UpdateManager shows for a newer version, or null. */
	private static AlertDialog updateOffer() {
		// Scans every dialog shown so far, not just the latest, and matches the offer by its
		// title. An offer shown earlier in the same test would also be found.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && "软件更新".contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		}
		return null;
	}

	@Test
	public void switchesPersistAndAutoUpdateHonoursThem() {
		Dialog d = settings();
		for (int id : SWITCHES) {
			CompoundButton s = (CompoundButton) d.findViewById(id);
			assertTrue(s.isChecked());
			s.performClick();
		}
		// After the toggles, every stored key and every CommonUtil flag must be false.
		assertFalse(prefs().getValue("setting_msg", true) || prefs().getValue("setting_task", true) || prefs().getValue("setting_auto_update", true));
		assertFalse(CommonUtil.MSGSTATUS || CommonUtil.TASKSTATUS || CommonUtil.AUTOUPSTATUS);
		// A new SettingDialog must read the stored values back as unchecked.
		SettingDialog again = new SettingDialog(MainActivity.getInstance());
		again.show();
		for (int id : SWITCHES) assertFalse(((CompoundButton) again.findViewById(id)).isChecked());

		// Server version 9 is newer. With auto-update off, a fresh start must show no offer even
		// after fifty settle rounds.
		StubServer.state().get("conf", "1").put("version", "9");
		Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 50; i++) settle(20);
		assertNull(updateOffer());
		// Turning the wifi switch back on makes the next start show the offer, so that switch
		// gates the automatic check.
		again.findViewById(R.id.dialog_setting_wifi_Switch).performClick();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> updateOffer() != null);
	}

	@Test
	public void messageSwitchGatesTheMessagePolling() {
		CompoundButton msg = (CompoundButton) settings().findViewById(R.id.dialog_setting_msg_Switch);
		// Message notifications are switched off before the service starts.
		msg.performClick();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		long sleep = MsgService.MSG_SLEEP_TIME;
		// Shortens the polling interval so that many rounds run within the test.
		MsgService.MSG_SLEEP_TIME = 20;
		ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
		try {
			for (int i = 0; i < 25; i++) settle(20);
			// While the switch is off, no notification with id 1 appears. Once it is on again, one
			// is posted and msg_size is stored as 2.
			assertNull(shadowOf(nm).getNotification(1));
			msg.performClick();
			waitFor(() -> shadowOf(nm).getNotification(1) != null);
			assertEquals(2, prefs().getValue("msg_size", 0));
		} finally {
			MsgService.MSG_SLEEP_TIME = sleep;
			service.destroy();
		}
	}

	@Test
	public void passwordChangeIsKeptForTheNextLogin() {
		final Dialog d = pwdDialog();
		// 123456 is the seeded password, as the refusal test confirms.
		change(d, "123456", "abc123", "abc123");
		waitFor(() -> !d.isShowing());
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		// The new password is saved both on the server and in preferences, so the next login uses
		// it.
		assertEquals("abc123", StubServer.state().get("user", "1").get("password"));
		assertEquals("abc123", prefs().getValue("password", ""));
	}

	@Test
	public void passwordChangeRefusesEmptyMismatchAndWrongOldPassword() {
		Dialog d = pwdDialog();
		// The three local checks (empty old, empty new, mismatch) answer at once with a toast.
		// Only the wrong old password reaches the server, hence the wait.
		change(d, "", "abc123", "abc123");
		assertEquals("请输入原密码！", ShadowToast.getTextOfLatestToast());
		change(d, "123456", "", "");
		assertEquals("请输入新密码！", ShadowToast.getTextOfLatestToast());
		change(d, "123456", "abc123", "abc124");
		assertEquals("新密码与再次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		change(d, "000000", "abc123", "abc123");
		waitFor(() -> "修改失败：原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		assertEquals("123456", StubServer.state().get("user", "1").get("password"));
	}

	@Test
	public void feedbackOpensItsPage() {
		settings().findViewById(R.id.dialog_setting_feedback_Layout).performClick();
		// The feedback row starts FeedbackDialog1 as an activity. It must load some URL into its
		// WebView and finish when closed.
		Intent next = shadowOf(MainActivity.getInstance()).getNextStartedActivity();
		assertEquals(FeedbackDialog1.class.getName(), next.getComponent().getClassName());
		FeedbackDialog1 f = Robolectric.buildActivity(FeedbackDialog1.class, next).setup().get();
		assertNotNull(shadowOf((WebView) f.findViewById(R.id.webView_feedback)).getLastLoadedUrl());
		f.findViewById(R.id.feed_close).performClick();
		assertTrue(f.isFinishing());
	}

	@Test
	public void logoutClearsTheUserAndOpensLogin() {
		Dialog d = settings();
		// Logout dismisses the dialog, clears uid and starts LoginActivity.
		d.findViewById(R.id.dialog_setting_logout).performClick();
		assertFalse(d.isShowing());
		assertEquals("", prefs().getValue("uid", ""));
		Intent next = shadowOf(MainActivity.getInstance()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The older settings screen (nothing opens it), started over the running app. */
	private static SettingActivity settingActivity() {
		loginAs("1");
		Robolectric.buildActivity(MainActivity.class).setup();
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void olderSettingScreenSwitchesAboutAndLogout() {
		SettingActivity a = settingActivity();
		CompoundButton msg = (CompoundButton) a.findViewById(R.id.setting_switch_msg);
		assertTrue(msg.isChecked());
		// The switch's label is the first child of the switch's parent.
		assertEquals("接收消息通知", ((TextView) ((ViewGroup) msg.getParent()).getChildAt(0)).getText().toString());
		msg.performClick();
		assertFalse(prefs().getValue("setting_msg", true));
		assertFalse(CommonUtil.MSGSTATUS);
		click(a, a.findViewById(R.id.about_button), AboutActivity.class);
		a.findViewById(R.id.logout_button).performClick();
		assertEquals("", prefs().getValue("uid", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateCheckSaysLatestOrOffersTheNewVersion() {
		SettingActivity a = settingActivity();
		a.findViewById(R.id.setting_check_button).performClick();
		// With the stub's version unchanged, the check reports that the app is up to date and
		// shows no offer.
		waitFor(() -> "当前版本已是最新，无需更新！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(updateOffer());
		// Version 2 is already enough to count as newer.
		StubServer.state().get("conf", "1").put("version", "2");
		AboutActivity about = click(a, a.findViewById(R.id.about_button), AboutActivity.class);
		about.findViewById(R.id.about_check_button).performClick();
		waitFor(() -> updateOffer() != null);
		updateOffer().getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle(0);
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download intent's path, minus its leading slash, must equal the apk value in the
		// conf row.
		assertEquals(StubServer.state().get("conf", "1").get("apk"), view.getData().getPath().substring(1));
	}

	@Test
	public void olderFeedbackFormIsKeptAndEmptyIsRefused() {
		SettingActivity a = settingActivity();
		a.findViewById(R.id.setting_feedback_button).performClick();
		final Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof FeedbackDialog && d.isShowing());
		final View submit = d.findViewById(R.id.feedback_submit);
		submit.performClick();
		// The wait until submit is enabled again marks the empty submission as handled. The dialog
		// stays open and nothing is stored.
		waitFor(() -> submit.isEnabled());
		assertTrue(d.isShowing());
		assertTrue(StubServer.state().all("feedback").isEmpty());
		((EditText) d.findViewById(R.id.feedback_content)).setText("希望增加更多课程");
		submit.performClick();
		waitFor(() -> !d.isShowing());
		// The stored feedback row carries the user id and the typed text.
		Map<String, String> kept = StubServer.state().all("feedback").get(0);
		assertEquals("1", kept.get("uid"));
		assertEquals("希望增加更多课程", kept.get("content"));
	}
}
