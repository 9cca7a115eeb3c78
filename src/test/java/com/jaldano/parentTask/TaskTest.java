/*
 * Robolectric tests of the parent task screens: the weekly task list hosted in the interaction
 * tab, the achievement dialog with its puzzles, and the two job activities. Most tests log in as
 * uid 1, open MainActivity, click views, then poll with waitFor until the asynchronous result
 * shows, checking both the views and the records in StubServer's state. Rows are found by their
 * text only after the ListView has been forced to measure and lay out. Puzzle progress is observed
 * through the PNG files PuzzleManager writes under its cache path, named by puzzle id and lit
 * piece count.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.jaldano.parentTask.activity.interationJob.JobTaskActivity;
import com.jaldano.parentTask.activity.interationJob.JobTreeActivity;
import com.jaldano.parentTask.dialog.AchievementDialog;
import com.jaldano.parentTask.fragment.InteractionFragment;
import com.jaldano.parentTask.fragment.InteractionInfoFragment;
import com.jaldano.parentTask.fragment.InteractionTaskFragment;
import com.jaldano.parentTask.puzzle.PuzzleManager;
import java.io.File;
import java.time.LocalDate;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class TaskTest extends AppTest {
	/**
	 * Set by openMain. puzzle() reads it, so puzzle paths are only valid after openMain has run.
	 */
	private MainActivity main;
	/**
	 * Set by openWeek. Later steps query its child fragment manager to see which screen the tab is
	 * showing.
	 */
	private InteractionFragment tab;

	/** Decoding a missing file gives null, as on a device (PuzzleManager's cache checks rest on it). */
	@Before
	public void realDecoding() {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	private MainActivity openMain() {
		loginAs("1");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}

	/** The weekly task screen, hosted by the interaction tab the way it hosts its sub-screens. */
	private View openWeek() {
		openMain().showInteractionFragment();
		settle(0);
		tab = InteractionFragment.getInstance();
		// The week screen is swapped in through the tab's replaceFragment, so it sits in the tab's
		// child fragments, where the test at the end of the first test looks for the
		// InteractionInfoFragment.
		final InteractionTaskFragment week = new InteractionTaskFragment();
		tab.replaceFragment(week);
		// The view alone is not enough: the list must also have its adapter before callers count
		// or search rows.
		waitFor(() -> week.getView() != null && ((ListView) week.getView().findViewById(R.id.task_listView)).getAdapter() != null);
		return week.getView();
	}

	private static View rowWith(final ListView lv, final String text) {
		waitFor(() -> {
			// Lays the list out at an exact 480 by 4000 pixels so that it creates child views for
			// the rows. Without this, getChildCount stays 0 and find never matches. This runs
			// inside the poll because rows can arrive or change between attempts, and each change
			// needs a new layout.
			lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 480, 4000);
			return find(lv, text) != null;
		});
		return find(lv, text);
	}

	private static View find(ListView lv, String text) {
		// Only looks at attached children, so a row outside the laid-out 4000 pixel window is not
		// found, even though the adapter holds it.
		for (int i = 0; i < lv.getChildCount(); i++) if (InteractionTest.has(lv.getChildAt(i), text)) return lv.getChildAt(i);
		return null;
	}

	private static void tap(ListView lv, View row) {
		// The position is taken from the row view itself. If the row is no longer a child,
		// getPositionForView gives INVALID_POSITION (-1).
		int p = lv.getPositionForView(row);
		lv.performItemClick(row, p, lv.getItemIdAtPosition(p));
		settle(0);
	}

	/** The picture PuzzleManager composes for puzzle pid with that many pieces lit. */
	private File puzzle(int pid, int lit) {
		// For example, pid 2 with 2 pieces lit gives getCachePath() + "p2_final_2.png". No
		// separator is added, so the cache path's own ending decides the directory.
		return new File(PuzzleManager.getInstances(main).getCachePath() + "p" + pid + "_final_" + lit + ".png");
	}

	@Test
	public void weekListMarksDoneLightsPuzzleAndOpensTasks() {
		View week = openWeek();
		ListView lv = (ListView) week.findViewById(R.id.task_listView);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("本月孩子给您点亮了1朵小红花", text(week, R.id.task_text_content1));
		assertFalse(text(week, R.id.task_week_1_cDay).isEmpty());
		// The strip is the parent of the first day's layout. Children 0 to 6 are taken as day
		// cells, each holding its day-of-month TextView at child index 1.
		ViewGroup strip = (ViewGroup) week.findViewById(R.id.task_week_1_layout).getParent();
		// Each day must be the previous day plus one, or 1 when the week crosses into a new month.
		// So 29, 30, 31, 1, 2, 3, 4 passes, but a repeat or a gap fails.
		for (int i = 1; i < 7; i++) {
			int day = Integer.parseInt(((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(1)).getText().toString());
			int before = Integer.parseInt(((TextView) ((ViewGroup) strip.getChildAt(i - 1)).getChildAt(1)).getText().toString());
			assertTrue("week strip out of date order", day == before + 1 || day == 1);
		}

		View row = rowWith(lv, "【动手】一起搭积木");
		// Ticking the check icon marks the task done on the server (status "1") and pops the
		// puzzle dialog. puzzle(2, 2) appearing afterwards shows that a second piece was lit.
		row.findViewById(R.id.task_item_checkIcon).performClick();
		waitFor(() -> InteractionTest.dialogWith(R.id.dialog_puzzle_popup_image) != null);
		assertEquals("1", StubServer.state().get("task", "1").get("status"));
		Dialog popup = InteractionTest.dialogWith(R.id.dialog_puzzle_popup_image);
		final TextView title = (TextView) popup.findViewById(R.id.dialog_puzzle_popup_title);
		waitFor(() -> title.getText().length() > 0);
		assertEquals("恭喜妈妈！", title.getText().toString());
		final ImageView image = (ImageView) popup.findViewById(R.id.dialog_puzzle_popup_image);
		waitFor(() -> image.getDrawable() != null && puzzle(2, 2).exists());
		popup.findViewById(R.id.dialog_puzzle_popup_close).performClick();

		// A second tick on the same row takes the task back: status returns to "0" and a toast
		// reports that a piece was undone.
		row.findViewById(R.id.task_item_checkIcon).performClick();
		waitFor(() -> "0".equals(StubServer.state().get("task", "1").get("status")));
		settle(100);
		assertEquals("已撤销一块拼图！", ShadowToast.getTextOfLatestToast());

		// Tapping the row body of this 动手 task opens a detail dialog. The 阅读 task below instead
		// replaces the tab's content with an InteractionInfoFragment.
		tap(lv, row);
		waitFor(() -> InteractionTest.dialogWith(R.id.dialog_task_info_remark) != null);
		Dialog info = InteractionTest.dialogWith(R.id.dialog_task_info_remark);
		waitFor(() -> text(info.getWindow().getDecorView(), R.id.dialog_task_info_title).length() > 0);
		assertEquals("一起搭积木", text(info.getWindow().getDecorView(), R.id.dialog_task_info_title));
		assertEquals("动手", text(info.getWindow().getDecorView(), R.id.dialog_task_info_button2));
		info.dismiss();

		tap(lv, rowWith(lv, "【阅读】睡前读绘本"));
		waitFor(() -> tab.getChildFragmentManager().findFragmentById(R.id.interaction_tab_content) instanceof InteractionInfoFragment);
		final View page = tab.getChildFragmentManager().findFragmentById(R.id.interaction_tab_content).getView();
		waitFor(() -> page != null && text(page, R.id.interaction_info_title).length() > 0);
		assertEquals("睡前读绘本", text(page, R.id.interaction_info_title));
	}

	@Test
	public void doneTaskKeepsItsFlowerAfterItsRowScrollsAway() {
		synchronized (StubServer.state()) {
			// Adds twelve tasks (i from 10 to 21) timed 22:10 to 22:21 today. This makes the list
			// longer than the screen, so rows scroll off and are reused. The state's monitor is
			// held while editing, as everywhere else in these tests.
			for (int i = 10; i < 22; i++) {
				StubServer.state().add("task", "uid", "1", "content", "整理书包" + i, "typeName", "自定义", "label", "整理", "remark", "", "time",
						LocalDate.now() + " 22:" + i + ":00", "tag", "0", "status", "0", "alarm", "0", "url", "", "count", "0", "trid", "");
			}
		}
		View week = openWeek();
		final ListView lv = (ListView) week.findViewById(R.id.task_listView);
		settle(0);
		assertTrue(InteractionTest.has(lv.getChildAt(0), "【自然】公园捡树叶"));
		// The first task is ticked and its row scrolls away (and is reused) before the server answers.
		lv.getChildAt(0).findViewById(R.id.task_item_checkIcon).performClick();
		pull(lv, true);
		pull(lv, true);
		waitFor(() -> InteractionTest.dialogWith(R.id.dialog_puzzle_popup_image) != null);
		InteractionTest.dialogWith(R.id.dialog_puzzle_popup_image).dismiss();
		pull(lv, false);
		pull(lv, false);
		TextView first = (TextView) rowWith(lv, "【自然】公园捡树叶").findViewById(R.id.task_item_content);
		// After the first row is scrolled away and back, its content must still use R.color.C666.
		// This shows the done state survived the row's reuse while the server answer was pending.
		assertEquals(main.getResources().getColor(R.color.C666), first.getCurrentTextColor());
	}

	@Test
	public void anotherDayListsThatDaysTasks() {
		View week = openWeek();
		final ListView lv = (ListView) week.findViewById(R.id.task_listView);
		int[][] days = {{R.id.task_week_1_layout, R.id.task_week_1_day}, {R.id.task_week_2_layout, R.id.task_week_2_day}};
		// Day cells' tags hold dates in the form LocalDate.toString gives. The first cell is used
		// unless it is today, in which case the second is used, so the chosen day always differs
		// from the default list.
		int[] day = LocalDate.now().toString().equals(week.findViewById(days[0][1]).getTag()) ? days[1] : days[0];
		String date = (String) week.findViewById(day[1]).getTag();
		synchronized (StubServer.state()) {
			StubServer.state().add("task", "uid", "1", "content", "包饺子", "typeName", "自定义", "label", "动手", "remark", "", "time", date + " 18:00:00",
					"tag", "0", "status", "0", "alarm", "0", "url", "", "count", "0", "trid", "");
		}
		week.findViewById(day[0]).performClick();
		// After switching days, only the task added for that day should be listed, which gives a
		// count of 1.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertNotNull(rowWith(lv, "【动手】包饺子"));
	}

	@Test
	public void customTaskWithReminderIsAddedThenDeleted() {
		View week = openWeek();
		final ListView lv = (ListView) week.findViewById(R.id.task_listView);
		week.findViewById(R.id.task_button).performClick();
		settle(0);
		final Dialog form = InteractionTest.dialogWith(R.id.dialog_task_custom_add);
		((TextView) form.findViewById(R.id.dialog_task_custom_title_editText)).setText("一起去游泳");
		// The first add has no reminder time, so it is refused with a toast. After pickServerTime
		// the same add goes through, and the count becomes 4 (the 3 seeded tasks plus this one).
		form.findViewById(R.id.dialog_task_custom_add).performClick();
		settle(0);
		assertEquals("请输入提醒时间.", ShadowToast.getTextOfLatestToast());
		InteractionTest.pickServerTime(form);
		form.findViewById(R.id.dialog_task_custom_add).performClick();
		waitFor(() -> !form.isShowing() && lv.getAdapter().getCount() == 4);
		Map<String, String> added = StubServer.state().first("task", "content", "一起去游泳");
		assertEquals("1", added.get("alarm"));
		assertEquals("1", added.get("uid"));

		// The label is empty for this custom task, so its row reads 【】 followed by the content.
		View row = rowWith(lv, "【】一起去游泳");
		assertTrue(lv.showContextMenuForChild(row));
		settle(0);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		// Menu item 0 is taken as delete. The confirmation's positive button then removes the
		// record, which is checked by its id.
		items.performItemClick(null, 0, 0);
		settle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertNull(StubServer.state().get("task", added.get("id")));
	}

	@Test
	public void achievementPuzzleLightsAsTasksAreDone() {
		openMain();
		// On the first show the dialog reports 20 points and 2 pieces remaining. After task 3 is
		// marked done directly in the state, dismissing and showing again reloads the data: 1
		// piece remains and puzzle(2, 2) is written.
		AchievementDialog d = new AchievementDialog(main);
		d.show();
		final TextView points = (TextView) d.findViewById(R.id.achievement_points);
		waitFor(() -> points.getText().length() > 0 && puzzle(2, 1).exists());
		final ViewGroup medals = (ViewGroup) d.findViewById(R.id.achievement_icons);
		waitFor(() -> medals.getChildCount() > 0 && ((ImageView) medals.getChildAt(0)).getDrawable() != null);
		assertEquals("20学币", points.getText().toString());
		assertEquals("2", ((TextView) d.findViewById(R.id.achievement_puzzle_remainder)).getText().toString());
		assertEquals(1, ((ListView) d.findViewById(R.id.dialog_interactive_listView)).getAdapter().getCount());
		synchronized (StubServer.state()) {
			StubServer.state().get("task", "3").put("status", "1");
		}
		d.dismiss();
		d.show();
		waitFor(() -> puzzle(2, 2).exists());
		assertEquals("1", ((TextView) d.findViewById(R.id.achievement_puzzle_remainder)).getText().toString());

		d.findViewById(R.id.achievement_puzzle_more).performClick();
		settle(0);
		final Dialog gallery = InteractionTest.dialogWith(R.id.dialog_puzzle_listView);
		final ListView lv = (ListView) gallery.findViewById(R.id.dialog_puzzle_listView);
		// The gallery lists both puzzles. rowWith forces layout and waits for the first one, so
		// find can then see the second without waiting.
		rowWith(lv, "小鹿拼图");
		assertNotNull(find(lv, "小熊拼图"));
		waitFor(() -> puzzle(1, 2).exists());
	}

	@Test
	public void jobScreensOpenAndClose() {
		JobTaskActivity task = Robolectric.buildActivity(JobTaskActivity.class).setup().get();
		task.findViewById(R.id.dialog_jobtask_close).performClick();
		assertTrue(task.isFinishing());
		JobTreeActivity tree = Robolectric.buildActivity(JobTreeActivity.class).setup().get();
		// Share must leave the tree screen open, while each screen's close button finishes its
		// activity.
		tree.findViewById(R.id.tree_share).performClick();
		assertFalse(tree.isFinishing());
		tree.findViewById(R.id.dialog_jobtree_close).performClick();
		assertTrue(tree.isFinishing());
	}
}
