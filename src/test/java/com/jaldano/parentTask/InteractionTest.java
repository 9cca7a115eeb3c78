/*
 * Robolectric tests drive the interaction tab of MainActivity against the stub server, after
 * editing the server's state (page size, banner flags, category ids, texts) to set up each case.
 * openTab logs in as user "1", builds the activity, shows the interaction fragment and keeps the
 * tab, and shown/await read whichever child fragment sits in the tab's content container. List
 * helpers force a fixed 480x4000 measure and layout so rows exist before their text is searched,
 * and touch helpers feed finger events to the banner pager and the pull-to-refresh list. The
 * fields ctl, main and tab are set only by openTab, so every test calls it first.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.jaldano.parentTask.fragment.InteractionFragment;
import com.jaldano.parentTask.fragment.InteractionInfoFragment;
import com.jaldano.parentTask.fragment.InteractionListFragment;
import com.jaldano.parentTask.fragment.InteractionLotteryFragment;
import com.jaldano.parentTask.fragment.InteractionMainFragment;
import com.jaldano.parentTask.fragment.InteractionTaskFragment1;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import stub.server.StubServer;

public class InteractionTest extends AppTest {
	/**
	 * Kept so a test can pause and resume the same activity; main is its instance.
	 */
	private ActivityController<MainActivity> ctl;
	private MainActivity main;
	/**
	 * The instance InteractionFragment.getInstance() returns after the tab is shown; shown() and
	 * the back-stack checks go through its child fragment manager.
	 */
	private InteractionFragment tab;

	/** Main logged in as mama, on the interaction tab (it opens on the task list). */
	private void openTab() {
		// Login must come before buildActivity, because setup() runs the whole create, start and
		// resume sequence at once.
		loginAs("1");
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		main = ctl.get();
		main.showInteractionFragment();
		settle(0);
		tab = InteractionFragment.getInstance();
	}

	private Fragment shown() {
		// Null until a child fragment has been placed in the container.
		return tab.getChildFragmentManager().findFragmentById(R.id.interaction_tab_content);
	}

	private <T extends Fragment> T await(final Class<T> type) {
		// Both the type and a created view are awaited, since callers use getView() on the result
		// straight away.
		waitFor(() -> type.isInstance(shown()) && shown().getView() != null);
		return type.cast(shown());
	}

	private static ListView list(View root, int id) {
		View v = root.findViewById(id);
		// The id may name the ListView itself or a wrapper that holds the real list under
		// android.R.id.list; either way the ListView is returned.
		return v instanceof ListView ? (ListView) v : (ListView) v.findViewById(android.R.id.list);
	}

	/** Waits for a list to fill, then taps the row showing that text. */
	private static void tapRow(final ListView lv, final String text) {
		waitFor(() -> row(lv, text) >= 0);
		int p = row(lv, text);
		// p is an adapter position that counts header views, so the child view is found by
		// subtracting the first visible position.
		lv.performItemClick(lv.getChildAt(p - lv.getFirstVisiblePosition()), p, lv.getItemIdAtPosition(p));
		settle(0);
	}

	private static int row(ListView lv, String text) {
		// Without a measure and layout the list may have no child views, so nothing could be
		// found; 4000 px tall lets every row that fits be created.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Returns the adapter position, headers included: with first visible 0 and the text in
			// the third child, the result is 2; -1 means no laid-out child holds the text.
			if (has(lv.getChildAt(i), text)) return lv.getFirstVisiblePosition() + i;
		}
		return -1;
	}

	static boolean has(View v, String text) {
		// An exact match on the whole text, checked depth first through every nested ViewGroup.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (has(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** The latest shown dialog holding that view. */
	static Dialog dialogWith(int id) {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		// Scanning from the end prefers the newest dialog, and dismissed ones are skipped even
		// though they stay in the shown list.
		for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).isShowing() && l.get(i).findViewById(id) != null) return l.get(i);
		return null;
	}

	/** In the add-task form: opens the time picker, waits for the server's time in it and takes it. */
	static void pickServerTime(Dialog form) {
		form.findViewById(R.id.dialog_task_custom_time_textView).performClick();
		settle(0);
		final Dialog picker = dialogWith(R.id.control_datetime_next);
		// The picker's title turning GONE is taken as the sign that the server's time has arrived.
		waitFor(() -> picker.findViewById(R.id.control_datetime_title).getVisibility() == View.GONE);
		picker.findViewById(R.id.control_datetime_next).performClick();
		settle(0);
		// An empty time field after the picker closes would mean the time was never taken.
		assertTrue(((TextView) form.findViewById(R.id.dialog_task_custom_time_textView)).length() > 0);
	}

	/** Drags the pull-to-refresh list up past its end, as a finger does to load the next page. */
	private static void pullUp(View ptr, ListView lv) {
		// Called only to lay the list out; its result is ignored.
		row(lv, "");
		ptr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		ptr.layout(0, 0, 480, 4000);
		long t = android.os.SystemClock.uptimeMillis();
		// The finger goes down at y 3000 and moves up in 100 px steps to 1500, a 1500 px drag
		// upward; all events share one timestamp.
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 200, 3000, 0));
		for (int y = 2900; y >= 1500; y -= 100) ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 200, y, 0));
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 200, 1500, 0));
		settle(0);
	}

	private String infoTitle() {
		InteractionInfoFragment f = await(InteractionInfoFragment.class);
		final TextView title = (TextView) f.getView().findViewById(R.id.interaction_info_title);
		// The title is filled in later than the fragment's view is created, so the wait is on
		// non-empty text.
		waitFor(() -> title.getText().length() > 0);
		return title.getText().toString();
	}

	/** The HTML the detail page's WebView shows: loadData's text is read as a data: URL, which ends at '#' and decodes '%' escapes. */
	private String page() {
		ShadowWebView w = shadowOf((WebView) shown().getView().findViewById(R.id.interaction_info_webView));
		// With loadData the text is cut at the first '#' and then percent-decoded, so "a%25b#c"
		// reads as "a%b"; loadDataWithBaseURL text is returned as is.
		return w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data : Uri.decode(w.getLastLoadData().data.split("#")[0]);
	}

	/** A finger drags across the banner from x0 to x1 (a tap when they are equal). */
	private static void swipe(View pager, int x0, int x1) {
		long t = android.os.SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 50, 0));
		// Five moves, 20 ms apart, each covering a fifth of the distance: from 400 to 40 they land
		// at 328, 256, 184, 112 and 40.
		for (int i = 1; i <= 5; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, 50, 0));
		settle(0);
	}

	@Test
	public void browseListWithBannerDetailAndBack() {
		openTab();
		tab.getView().findViewById(R.id.interaction_home_button).performClick();
		settle(0);
		tapRow(list(await(InteractionMainFragment.class).getView(), R.id.interaction_listView), "亲子游戏");
		final ListView lv = list(await(InteractionListFragment.class).getView(), R.id.interaction_list_listView);
		// Three data rows and two headers, one of them the banner pager.
		waitFor(() -> rows(lv) == 3 && lv.getHeaderViewsCount() == 2);
		assertTrue(lv.findViewById(R.id.header_interaction_pager).isShown());
		assertTrue(row(lv, "猜猜我是谁") >= 0 && row(lv, "纸杯电话") >= 0);
		View first = AppTest.row(lv, 0);
		assertTrue(has(first, "一起搭积木"));
		// The position is the header count, which is the adapter position of the first data row.
		lv.performItemClick(first, lv.getHeaderViewsCount(), 0);
		assertEquals("一起搭积木", infoTitle());

		main.onBackPressed();
		settle(0);
		// The list is looked up again after returning rather than reusing lv.
		final ListView back = list(await(InteractionListFragment.class).getView(), R.id.interaction_list_listView);
		waitFor(() -> rows(back) == 3 && back.getHeaderViewsCount() == 2);
		View pager = back.findViewById(R.id.header_interaction_pager);
		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up at the same point 10 ms apart make a tap on the banner, which must open
		// the same item as the row.
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals("一起搭积木", infoTitle());
		main.onBackPressed();
		settle(0);
		await(InteractionListFragment.class);
		main.onBackPressed();
		settle(0);
		await(InteractionMainFragment.class);
		// The last back press at the tab's first screen shows the toast instead of leaving, and
		// the main fragment stays shown.
		main.onBackPressed();
		settle(0);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof InteractionMainFragment);
	}

	@Test
	public void listWithoutBannerOpensTappedRowAndPages() {
		synchronized (StubServer.state()) {
			// With no activity marked best and a page size of 2, the list has no banner and its
			// second row needs a second page.
			for (Map<String, String> a : StubServer.state().all("activity")) a.put("best", "0");
			StubServer.state().all("conf").get(0).put("pageSize", "2");
		}
		openTab();
		tab.showListFragment("1");
		InteractionListFragment f = await(InteractionListFragment.class);
		final ListView lv = list(f.getView(), R.id.interaction_list_listView);
		waitFor(() -> row(lv, "猜猜我是谁") >= 0);
		assertEquals(-1, row(lv, "纸杯电话"));
		// Only one header is left once the banner is absent.
		assertEquals(1, lv.getHeaderViewsCount());
		pullUp(f.getView().findViewById(R.id.interaction_list_listView), lv);
		tapRow(lv, "纸杯电话");
		assertEquals("纸杯电话", infoTitle());
	}

	@Test
	public void bannerTapAfterSwipeAndPauseOpensShownImage() {
		synchronized (StubServer.state()) {
			StubServer.state().get("activity", "2").put("best", "1");
		}
		openTab();
		tab.showListFragment("1");
		final ListView lv = list(await(InteractionListFragment.class).getView(), R.id.interaction_list_listView);
		waitFor(() -> rows(lv) == 3 && lv.getHeaderViewsCount() == 2);
		// Laid out so the pager has a size before it is swiped.
		row(lv, "");
		ViewPager pager = (ViewPager) lv.findViewById(R.id.header_interaction_pager);
		swipe(pager, 400, 40);
		settle(500);
		// A right-to-left drag moves the banner to its second page.
		assertEquals(1, pager.getCurrentItem());
		// The banner must still map a tap to the page shown after the activity is paused and
		// resumed.
		ctl.pause().resume();
		settle(0);
		swipe(pager, 50, 50);
		assertEquals("猜猜我是谁", infoTitle());
	}

	@Test
	public void bannerListPagesAgainAfterAFailedPageWithoutRepeats() {
		synchronized (StubServer.state()) {
			StubServer.state().all("conf").get(0).put("pageSize", "2");
		}
		openTab();
		tab.showListFragment("1");
		InteractionListFragment f = await(InteractionListFragment.class);
		View ptr = f.getView().findViewById(R.id.interaction_list_listView);
		final ListView lv = list(f.getView(), R.id.interaction_list_listView);
		waitFor(() -> rows(lv) == 2 && lv.getHeaderViewsCount() == 2);
		// The category is gone while the next page loads, so that load fails; the one after starts again at page 1.
		Map<String, String> label = StubServer.state().get("label", "1");
		synchronized (StubServer.state()) {
			// Held under the store's lock, as are all edits here, so the change does not
			// interleave with other code synchronizing on the same store.
			label.put("id", "0");
		}
		pullUp(ptr, lv);
		waitFor(() -> "分类不存在".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (StubServer.state()) {
			label.put("id", "1");
			StubServer.state().get("activity", "1").put("content", "搭积木城堡");
		}
		pullUp(ptr, lv);
		// The changed text can appear only if the list was reloaded from the first page.
		waitFor(() -> row(lv, "搭积木城堡") >= 0);
		// Still two rows, so the reloaded page replaced the old rows instead of being appended to
		// them.
		assertEquals(2, rows(lv));
	}

	@Test
	public void recommendedTaskOpensItsDetailOnce() {
		// The remark holds both '#' and '%', the two characters page() has to handle.
		String remark = "<p style=\"color:#4DB6AC\">收集不同形状的树叶，100%好玩。</p>";
		synchronized (StubServer.state()) {
			StubServer.state().get("activity", "4").put("remark", remark);
		}
		openTab();
		InteractionTaskFragment1 t = await(InteractionTaskFragment1.class);
		main.onBackPressed();
		settle(0);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// A back press at the task fragment only shows the toast and leaves it in place.
		assertTrue(shown() instanceof InteractionTaskFragment1);
		int before = tab.getChildFragmentManager().getBackStackEntryCount();
		tapRow(list(t.getView(), R.id.task_recommend_ListView), "公园捡树叶");
		assertEquals("公园捡树叶", infoTitle());
		assertEquals(remark, page());
		// Exactly one back-stack entry per tap, so the detail is not opened twice.
		assertEquals(before + 1, tab.getChildFragmentManager().getBackStackEntryCount());
		tab.getView().findViewById(R.id.interaction_share).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("今天我跟孩子玩了【户外探索】公园捡树叶"));
	}

	@Test
	public void lotteryDrawIsAddedToMyTasks() {
		openTab();
		await(InteractionTaskFragment1.class).getView().findViewById(R.id.interaction_lottery_button).performClick();
		settle(0);
		await(InteractionLotteryFragment.class).getView().findViewById(R.id.interaction_lottery_father).performClick();
		// Ten seconds of main-looper time are let pass so the draw can finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> dialogWith(R.id.dialog_interaction_lottery_confirm_title) != null);
		final Dialog confirm = dialogWith(R.id.dialog_interaction_lottery_confirm_title);
		final TextView title = (TextView) confirm.findViewById(R.id.dialog_interaction_lottery_confirm_title);
		waitFor(() -> title.getText().length() > 0);
		// The drawn entry is found on the server by the title the dialog shows; its role must be
		// "1" after picking the father option.
		Map<String, String> drawn = StubServer.state().first("roulette", "title", title.getText().toString());
		assertEquals("1", drawn.get("role"));
		confirm.findViewById(R.id.dialog_interaction_lottery_confirm_next).performClick();
		settle(0);

		final Dialog form = dialogWith(R.id.dialog_task_custom_add);
		assertTrue(form.isShowing());
		assertEquals(drawn.get("titleForInsert"), ((TextView) form.findViewById(R.id.dialog_task_custom_title_editText)).getText().toString());
		// The add-task form arrives with the drawn title filled in and the reminder switch on.
		assertTrue(((android.widget.CompoundButton) form.findViewById(R.id.dialog_task_custom_remind_Switch)).isChecked());
		pickServerTime(form);
		form.findViewById(R.id.dialog_task_custom_add).performClick();
		waitFor(() -> !form.isShowing());
		// Exactly one task for user 1 points back to the drawn entry through trid, with the drawn
		// title as content and alarm set.
		List<Map<String, String>> added = StubServer.state().where("task", "uid", "1", "trid", drawn.get("id"));
		assertEquals(1, added.size());
		assertEquals(drawn.get("titleForInsert"), added.get(0).get("content"));
		assertEquals("1", added.get(0).get("alarm"));
		await(InteractionTaskFragment1.class);
	}
}
