/*
 * Checks MainActivity's home tab under Robolectric against StubServer data: the dashboard
 * sections, where its buttons lead, the daily sign-in, the update prompt and the share row. home
 * builds the activity, optionally after logging in, and waits until the tips list has rows, which
 * the later assertions treat as the sign that the dashboard has loaded. Tests then click views and
 * check the newest started intent, dialog or toast. Some tests read or change StubServer.state()
 * to see what the app sent or to steer what it gets back.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.activity.MsgActivity;
import com.jaldano.parentTask.activity.ProfileActivity;
import com.jaldano.parentTask.activity.VideoActivity;
import com.jaldano.parentTask.activity.expert.AskExpertActivity;
import com.jaldano.parentTask.dialog.AskDialog;
import com.jaldano.parentTask.dialog.CourseDialog;
import com.jaldano.parentTask.dialog.IntegralRuleDialog;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

/** The home tab (dashboard, buttons, daily sign-in), the update check and sharing the app. */
public class HomeTest extends AppTest {
	/**
	 * Assigned by home; tab, myTab and started all read it, so home must run first.
	 */
	private MainActivity main;

	/** MainActivity as the launcher opens it; the home tab is its first tab. */
	private View home(String uid) {
		// A null uid skips login and leaves the app in guest mode.
		if (uid != null) loginAs(uid);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View root = tab("首页").getView();
		// The tips list serves as the readiness signal; the other sections are asserted without
		// waits of their own.
		waitFor(() -> count(root, R.id.home_tips_ListView) > 0);
		return root;
	}

	private Fragment tab(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private View myTab() {
		tapTab(main, 4);
		settle(0);
		return tab("我的").getView();
	}

	private static int count(View root, int id) {
		AdapterView<?> v = (AdapterView<?>) root.findViewById(id);
		// A list with no adapter yet counts as empty instead of throwing.
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	private Intent started() {
		// Each call consumes one queued intent, so calls must match clicks one for one and in
		// order.
		return shadowOf(main).getNextStartedActivity();
	}

	private static Map<String, String> mama() {
		// The server-side record for user 1, read to check what sign-in changed.
		return StubServer.state().get("user", "1");
	}

	@Test
	public void dashboardShowsTheServersSections() {
		View root = home("1");
		assertEquals(View.VISIBLE, root.findViewById(R.id.home_header).getVisibility());
		assertEquals("明明", text(root, R.id.home_cname_textView));
		assertEquals("104CM", text(root, R.id.home_height_textView));
		assertEquals("2", text(root, R.id.home_msg_size_Text));
		assertEquals(View.VISIBLE, root.findViewById(R.id.home_sign_round).getVisibility());
		// Counts are adapter sizes, not the number of visible child views.
		assertEquals(2, count(root, R.id.home_course_GridView));
		assertEquals(3, count(root, R.id.home_recommend_ListView));
		assertEquals(3, count(root, R.id.home_ask_ListView));
		assertEquals(3, count(root, R.id.home_tips_ListView));
		assertEquals(3, count(root, R.id.home_video_GridView));
		// each video cell asks the video-info host (a setting pointing at the stand-in) for its cover and plays
		final View cell = ((AdapterView<?>) root.findViewById(R.id.home_video_GridView)).getChildAt(1);
		// The play count is bound after the grid lays out, so the test waits for it before reading
		// the cell.
		waitFor(() -> text(cell, R.id.item_home_video_count_textView).length() > 0);
		assertEquals("儿歌：小星星", text(cell, R.id.item_home_video_title_textView));
		assertEquals("播放：8800次", text(cell, R.id.item_home_video_count_textView));
		assertEquals(StubServer.BASE + "/img/video/XMTI0NTU2MDk3.png",
				((NetworkImageView) cell.findViewById(R.id.item_home_video_cover_imageView)).getImageURL());
	}

	@Test
	public void homeButtonsOpenWhatTheyName() {
		View root = home("1");
		root.findViewById(R.id.home_head_imageView).performClick();
		// Each click is followed by started(), which takes that click's intent before the next
		// button is pressed.
		assertEquals(ProfileActivity.class.getName(), started().getComponent().getClassName());
		root.findViewById(R.id.home_msg_imageView).performClick();
		assertEquals(MsgActivity.class.getName(), started().getComponent().getClassName());
		// Opening messages hides the unread-count badge that showed 2 on the dashboard.
		assertEquals(View.GONE, root.findViewById(R.id.home_msg_size_Text).getVisibility());
		root.findViewById(R.id.home_quiz_TextView).performClick();
		assertEquals(AskExpertActivity.class.getName(), started().getComponent().getClassName());
		root.findViewById(R.id.home_video_more_textView).performClick();
		assertEquals(VideoActivity.class.getName(), started().getComponent().getClassName());
		root.findViewById(R.id.home_course_more_textView).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CourseDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		root.findViewById(R.id.home_next_TextView).performClick();
		// The next-question button both shows AskDialog and switches the tab host to the 问答 tab.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AskDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("问答", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void guestSeesTheListsButButtonsAskForLogin() {
		View root = home(null);
		// As a guest the header stays hidden but the public lists still load; protected buttons
		// lead to LoginActivity instead.
		assertEquals(View.GONE, root.findViewById(R.id.home_header).getVisibility());
		assertEquals(3, count(root, R.id.home_recommend_ListView));
		root.findViewById(R.id.home_sign_imageView).performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		root.findViewById(R.id.home_msg_imageView).performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void signInOncePerDayGrowsThePointsAndShowsTheRules() {
		final View root = home("1");
		root.findViewById(R.id.home_sign_imageView).performClick();
		// The sign dialog class is matched by its simple name because it is not imported; the wait
		// ends once it is the newest dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("SignDialog"));
		Dialog sign = ShadowDialog.getLatestDialog();
		assertTrue(sign.isShowing());
		// A successful sign-in hides the sign badge, and the server stores today's date, which the
		// second attempt below is checked against.
		assertEquals(View.GONE, root.findViewById(R.id.home_sign_round).getVisibility());
		assertEquals("25", mama().get("points"));
		assertEquals(java.time.LocalDate.now().toString(), mama().get("signDate"));
		sign.findViewById(R.id.dialog_home_sign_rule).performClick();
		// The rule link closes the sign dialog before opening IntegralRuleDialog, whose text must
		// have three lines.
		assertFalse(sign.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof IntegralRuleDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, text(ShadowDialog.getLatestDialog(), R.id.integral_rule_content).split("\n").length);
		ShadowDialog.getLatestDialog().dismiss();
		// the same day again: the stand-in refuses, the points stay
		root.findViewById(R.id.home_sign_imageView).performClick();
		waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
		// Points stay at 25, so the refused request awards nothing.
		assertEquals("25", mama().get("points"));
	}

	private static AlertDialog notice() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the alert only when it is showing and titled 软件更新, so other alerts and dismissed
		// ones read as null.
		return d != null && d.isShowing() && "软件更新".equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
	}

	@Test
	public void startOffersANewerVersion() {
		// Raising the server's version to "2" makes the start-up check find a newer release and
		// offer it.
		StubServer.state().all("conf").get(0).put("version", "2");
		home("1");
		waitFor(() -> notice() != null);
		AlertDialog d = notice();
		assertEquals(StubServer.state().conf("info"), String.valueOf(shadowOf(d).getMessage()));
		// Accepting opens the download link as an ACTION_VIEW intent pointing at
		// BASE/upload/parentTask.apk.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(0);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(StubServer.BASE + "/upload/parentTask.apk", view.getDataString());
	}

	@Test
	public void settingsUpdateRowSaysTheVersionIsCurrent() {
		home("1");
		myTab().findViewById(R.id.my_expand_setting).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		// With the server's version left unchanged, the manual check from settings only shows a
		// toast, and notice() confirms that no update alert appeared.
		settings.findViewById(R.id.dialog_setting_update_Layout).performClick();
		waitFor(() -> "当前版本已是最新，无需更新！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(notice());
	}

	@Test
	public void shareRowSendsTheAppsText() {
		home("1");
		myTab().findViewById(R.id.my_expand_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		// The share button sends plain text that mentions the app name.
		share.findViewById(R.id.share_button).performClick();
		Intent send = started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("育儿有方"));
	}
}
