/*
 * Robolectric tests for the "my" tab of MainActivity and the screens and dialogs its rows open,
 * checked against the stub server's user, height, weight and medal data. main() logs a user in and
 * stores the avatar URL before building the activity, or leaves a guest when the uid is empty;
 * myTab taps tab 4 and returns that fragment's view. shown() finds the newest dialog of a class
 * that is still showing, so tests can open a dialog by clicking and then grab it. For the height
 * and weight dialog, chart() reads the y values the chart was given, so list and chart order can
 * be compared.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.activity.BuyBookActivity;
import com.jaldano.parentTask.activity.MsgActivity;
import com.jaldano.parentTask.activity.ProfileActivity;
import com.jaldano.parentTask.activity.RewardSurveyActivity;
import com.jaldano.parentTask.activity.VideoActivity;
import com.jaldano.parentTask.activity.wallet.MoneyActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.dialog.CourseDialog;
import com.jaldano.parentTask.dialog.HeightAndWeightDialog;
import com.jaldano.parentTask.dialog.IntegralRuleDialog;
import com.jaldano.parentTask.dialog.MedalDialog;
import com.jaldano.parentTask.dialog.MedalInfoDialog;
import com.jaldano.parentTask.dialog.NotepadDialog;
import com.jaldano.parentTask.dialog.SettingDialog;
import com.jaldano.parentTask.dialog.ShareDialog;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class MyTest extends AppTest {
	/** MainActivity as a logged-in start opens it ("" = guest), with the avatar URL login stores. */
	static ActivityController<MainActivity> main(String uid) {
		// With an empty uid nothing is logged in and headUrl is left untouched.
		if (!uid.isEmpty()) {
			loginAs(uid);
			String url = StubServer.state().get("user", uid).get("url");
			// A user without an avatar gets an empty headUrl; otherwise the server path is joined
			// to StubServer.BASE.
			MySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).setValue("headUrl", url.isEmpty() ? "" : StubServer.BASE + "/" + url);
		}
		// Every preference is written before setup() runs the activity's start sequence.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Taps the "my" tab and returns its view. */
	static View myTab(MainActivity m) {
		tapTab(m, 4);
		settle(0);
		// Found by the tab tag "我的"; its view exists once the tap has settled.
		return m.getSupportFragmentManager().findFragmentByTag("我的").getView();
	}

	/** The last shown dialog of that class; it must be showing. */
	static <T> T shown(Class<T> c) {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--) {
			if (c.isInstance(l.get(i)) && l.get(i).isShowing()) return c.cast(l.get(i));
		}
		// Throws rather than returning null, so a dialog that never opened fails right here.
		throw new AssertionError(c.getSimpleName() + " is not showing");
	}

	@Test
	public void myPageShowsUserAndEachRowOpensItsScreen() {
		MainActivity m = main("1").get();
		final View my = myTab(m);
		waitFor(() -> "明明".equals(text(my, R.id.nickName)));
		assertEquals("北京市海淀区", text(my, R.id.my_address));
		// The age must read as three years and some months.
		assertTrue(text(my, R.id.my_age).matches("3岁\\d+个月"));
		assertEquals(StubServer.BASE + "/img/avatar/u1.png", ((NetworkImageView) my.findViewById(R.id.my_head)).getImageURL());
		// Each row id is paired with the activity it should start or the dialog it should show.
		Object[][] rows = {{R.id.my_expand_data, ProfileActivity.class}, {R.id.my_money, MoneyActivity.class},
				{R.id.my_study_of_gold, IntegralRuleDialog.class}, {R.id.my_order, MedalDialog.class}, {R.id.my_buy_book, BuyBookActivity.class},
				{R.id.my_expand_course, CourseDialog.class}, {R.id.my_expand_video, VideoActivity.class}, {R.id.my_expand_notepad, NotepadDialog.class},
				{R.id.my_expand_HW, HeightAndWeightDialog.class}, {R.id.my_reward_survey, RewardSurveyActivity.class},
				{R.id.my_expand_message, MsgActivity.class}, {R.id.my_expand_share, ShareDialog.class}, {R.id.my_expand_setting, SettingDialog.class}};
		for (Object[] row : rows) {
			my.findViewById((Integer) row[0]).performClick();
			settle(0);
			Class<?> c = (Class<?>) row[1];
			// Taking the started intent clears it, so each row is checked against its own intent.
			if (Activity.class.isAssignableFrom(c)) assertEquals(c.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
			else ((Dialog) shown(c)).dismiss();
		}
	}

	@Test
	public void guestSeesPlaceholdersAndRowsAskForLogin() {
		MainActivity m = main("").get();
		View my = myTab(m);
		assertEquals("--", text(my, R.id.nickName));
		my.findViewById(R.id.my_order).performClick();
		// For a guest the medal row starts the login screen instead of showing the medal dialog.
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof MedalDialog));
	}

	/** The y values the chart was given, in its order. */
	private static List<Double> chart(HeightAndWeightDialog d) {
		ViewGroup box = (ViewGroup) d.findViewById(R.id.edit_hw_chart);
		List<Double> ys = new ArrayList<>();
		// With no chart view yet the list is empty.
		if (box.getChildCount() == 0) return ys;
		try {
			// The chart's data is reached through GraphicalView's private mDataset field; only the
			// first series is read.
			Field f = GraphicalView.class.getDeclaredField("mDataset");
			f.setAccessible(true);
			XYSeries s = ((XYMultipleSeriesDataset) f.get(box.getChildAt(0))).getSeriesAt(0);
			for (int i = 0; i < s.getItemCount(); i++) ys.add(s.getY(i));
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test instead of reading as an empty chart.
			throw new AssertionError(e);
		}
		return ys;
	}

	private static HeightAndWeightDialog heightAndWeight() {
		View my = myTab(main("1").get());
		my.findViewById(R.id.my_expand_HW).performClick();
		final HeightAndWeightDialog d = shown(HeightAndWeightDialog.class);
		final ListView list = (ListView) d.findViewById(R.id.edit_h_listView);
		// User 1 has three stored heights.
		waitFor(() -> list.getAdapter().getCount() == 3);
		return d;
	}

	private static void enter(HeightAndWeightDialog d, String value) {
		((EditText) d.findViewById(R.id.edit_hw_right)).setText(value);
		d.findViewById(R.id.edit_hw_submit).performClick();
	}

	@Test
	public void heightAndWeightKeepTimeOrderChartFollowsAndDeleteAsksFirst() {
		final HeightAndWeightDialog d = heightAndWeight();
		final ListView list = (ListView) d.findViewById(R.id.edit_h_listView);
		assertEquals(Arrays.asList(98.0, 101.0, 104.0), chart(d));
		enter(d, "107.5");
		waitFor(() -> list.getAdapter().getCount() == 4);
		View last = list.getAdapter().getView(3, null, list);
		assertEquals("107.5cm", text(last, R.id.item_hw_value));
		// The new entry is dated today and listed last, after the older entries.
		assertEquals(LocalDate.now().toString(), text(last, R.id.item_hw_time));
		assertEquals(Arrays.asList(98.0, 101.0, 104.0, 107.5), chart(d));

		// The main looper is advanced 100 ms before the long click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View first = list.getChildAt(0);
		first.performLongClick();
		first.findViewById(R.id.item_hw_del).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Height 1, the oldest, is removed, and the chart drops its 98.
		assertNull(StubServer.state().get("height", "1"));
		assertEquals(Arrays.asList(101.0, 104.0, 107.5), chart(d));

		((RadioGroup) d.findViewById(R.id.edit_hw_segmented)).check(R.id.edit_hw_wbutton);
		final ListView wlist = (ListView) d.findViewById(R.id.edit_w_listView);
		// Switching to weight loads the weight list, and the chart now follows weight.
		waitFor(() -> wlist.getAdapter().getCount() == 2 && chart(d).equals(Arrays.asList(15.5, 16.2)));
		assertEquals("kg", text(d.getWindow().getDecorView(), R.id.edit_hw_unit));
		enter(d, "16.8");
		waitFor(() -> wlist.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList(15.5, 16.2, 16.8), chart(d));
		// The new weight is the third stored for child 1.
		assertEquals("16.8", StubServer.state().where("weight", "cid", "1").get(2).get("weight"));

		d.findViewById(R.id.dialog_hw_close).performClick();
		// The row is clicked again and d is used again, so the test relies on the same dialog
		// instance being shown.
		myTab((MainActivity) d.getOwnerActivity()).findViewById(R.id.my_expand_HW).performClick();
		// Reopening returns to height, with its unit.
		assertEquals("cm", text(d.getWindow().getDecorView(), R.id.edit_hw_unit));
		enter(d, "108");
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4);
		assertEquals("108", StubServer.state().where("height", "cid", "1").get(3).get("height"));
		// The 108 went to height, not weight; the weight count stays at 3.
		assertEquals(3, StubServer.state().where("weight", "cid", "1").size());
	}

	@Test
	public void emptyTooLargeOrNonNumericHeightIsRefused() {
		HeightAndWeightDialog d = heightAndWeight();
		enter(d, "");
		// 251 is above the allowed range.
		enter(d, "251");
		assertEquals("您输入的身高超出设定范围，请重新输入！", ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion sees only a toast that "." raised.
		ShadowToast.reset();
		enter(d, ".");
		// Input that isn't a number gets the same range message.
		assertEquals("您输入的身高超出设定范围，请重新输入！", ShadowToast.getTextOfLatestToast());
		settle(300);
		// None of the refused inputs, including the empty one, added a height.
		assertEquals(3, StubServer.state().where("height", "cid", "1").size());
		// A refused input leaves the submit button enabled.
		assertTrue(d.findViewById(R.id.edit_hw_submit).isEnabled());
	}

	@Test
	public void medalsListAndDetailWithShare() {
		MainActivity m = main("1").get();
		myTab(m).findViewById(R.id.my_order).performClick();
		MedalDialog d = shown(MedalDialog.class);
		final GridView grid = (GridView) d.findViewById(R.id.dialog_medal_gridview);
		// The grid lists four medals.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		View second = grid.getAdapter().getView(1, null, grid);
		assertEquals("坚持签到", text(second, R.id.item_medal_title));
		second.findViewById(R.id.item_medal_icon).performClick();
		final MedalInfoDialog info = shown(MedalInfoDialog.class);
		waitFor(() -> "坚持签到".equals(text(info.getWindow().getDecorView(), R.id.dialog_medal_info_detail)));
		View v = info.getWindow().getDecorView();
		assertEquals("未达成", text(v, R.id.dialog_medal_info_status));
		assertEquals("点亮条件：累计签到3次", text(v, R.id.dialog_medal_info_request));
		// An unearned medal shows its condition and hides the share button.
		assertEquals(View.GONE, v.findViewById(R.id.dialog_medal_info_share).getVisibility());

		// Clicking another icon must update the same info dialog, so the wait is on its text.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_medal_icon).performClick();
		waitFor(() -> "初次互动".equals(text(info.getWindow().getDecorView(), R.id.dialog_medal_info_detail)));
		// v was taken before the switch and is still the view that shows the new medal.
		assertEquals("已达成", text(v, R.id.dialog_medal_info_status));
		assertEquals(StubServer.BASE + "/img/medal/m1.png", ((NetworkImageView) v.findViewById(R.id.dialog_medal_icon)).getImageURL());
		v.findViewById(R.id.dialog_medal_info_share).performClick();
		Intent share = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing starts ACTION_SEND with text naming the medal and the task count.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("完成1个亲子任务，点亮了【初次互动】勋章"));
	}
}
