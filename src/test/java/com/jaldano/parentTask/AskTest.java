/*
 * Robolectric tests of the question-and-answer features, run against StubServer's seeded data.
 * They cover asking with and without photos, form checks, the user's questions with expert
 * replies, paged hot articles, searches from the home and hot screens, the expert directory and
 * registration, and phone call requests. Each test drives the real activities, fragments and
 * dialogs through clicks and touch events. It waits for server answers with waitFor, then checks
 * both the screen and the rows the server stored.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.jaldano.parentTask.activity.expert.AskExpertActivity;
import com.jaldano.parentTask.activity.expert.ExpertRegisterActivity;
import com.jaldano.parentTask.activity.wallet.MoneyActivity;
import com.jaldano.parentTask.dialog.AskDialog;
import com.jaldano.parentTask.dialog.AskHotInfoDialog;
import com.jaldano.parentTask.dialog.AskInfoDialog;
import com.jaldano.parentTask.dialog.AskInfoDialog1;
import com.jaldano.parentTask.dialog.AskPhoneCostDialog;
import com.jaldano.parentTask.dialog.ExpertInfoDialog;
import com.jaldano.parentTask.dialog.ExpertPhoneCostDialog;
import com.jaldano.parentTask.dialog.ImageBucketDialog;
import com.jaldano.parentTask.dialog.WaitCallDialog;
import com.jaldano.parentTask.fragment.AskSearchFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class AskTest extends AppTest {
	private static MainActivity main(String uid) {
		// loginAs runs before the activity is built, so the activity starts as that user.
		loginAs(uid);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted during setup, since the looper is paused.
		settle(0);
		return a;
	}

	private static Fragment tab(MainActivity a, String tag) {
		// Tab fragments are found by tag; these tests use the home tag 首页 and the ask tag 问答.
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The ask tab's visible sub-screen (My questions unless the hot button was pressed). */
	private static View askTab(MainActivity a) {
		// The ask tab hosts a child fragment in ask_tab_content. Which one appears depends on the
		// last sub-button pressed.
		a.showAskFragment();
		settle(0);
		Fragment f = tab(a, "问答").getChildFragmentManager().findFragmentById(R.id.ask_tab_content);
		return f.getView();
	}

	private static ListView myQuestions(View ask) {
		final ListView lv = (ListView) ask.findViewById(R.id.ask_listView);
		// Waits until the list has an adapter, which is set asynchronously.
		waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	@SuppressWarnings("unchecked")
	private static Object field(AdapterView<?> v, int pos, String key) {
		// Adapter items are string-keyed maps, and the unchecked cast relies on that.
		return ((Map<String, Object>) v.getAdapter().getItem(pos)).get(key);
	}

	private static Dialog latest() {
		// A click that opens a dialog makes it the latest, so tests fetch each dialog right after
		// its click.
		return ShadowDialog.getLatestDialog();
	}

	private static void fill(Dialog d, String title, String content, int type) {
		((EditText) d.findViewById(R.id.dialog_ask_title)).setText(title);
		((EditText) d.findViewById(R.id.dialog_ask_content)).setText(content);
		// type 0 leaves the question type unchosen, which askRefusesMissingTitleContentOrType
		// relies on.
		if (type != 0) d.findViewById(type).performClick();
	}

	private static List<Map<String, String>> rows(String table) {
		// Locks on the state object so this read doesn't overlap other code holding that monitor.
		synchronized (StubServer.state()) {
			return StubServer.state().all(table);
		}
	}

	@Test
	public void askWithPhotoShowsInMyQuestions() throws Exception {
		MainActivity a = main("1");
		// These bytes are never decoded, only compared at the end. The test checks that exactly
		// what went into the gallery reaches the server's file store.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		addToGallery(a, "DCIM/Camera/", "baby.png", png);

		View ask = askTab(a);
		final ListView lv = myQuestions(ask);
		ask.findViewById(R.id.ask_main_button).performClick();
		final Dialog d = latest();
		assertTrue(d instanceof AskDialog);
		fill(d, "宝宝湿疹怎么护理", "脸上起了红疹", R.id.btn_shengli);
		d.findViewById(R.id.dialog_ask_add_imageView).performClick();
		Dialog picker = latest();
		assertTrue(picker instanceof ImageBucketDialog);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.image_bucket_grid);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 0, 0);
		picker.findViewById(R.id.image_bucket_done).performClick();
		// Done closes the picker but keeps the ask dialog open.
		assertFalse(picker.isShowing());
		((EditText) ((ListView) d.findViewById(R.id.dialog_ask_attach_listView)).getAdapter()
				.getView(0, null, null).findViewById(R.id.item_topic_post_editText)).setText("右脸");

		// Submitting sends the title, the content, the chosen type, the first attachment's note
		// and the photo.
		d.findViewById(R.id.dialog_ask_add).performClick();
		waitFor(() -> !d.isShowing());
		Map<String, String> q = StubServer.state().first("ask", "title", "宝宝湿疹怎么护理");
		// btn_shengli is sent as selectid 2; btn_xinli gives 1 in homeAskButtonOpensWorkingDialog.
		assertEquals("2", q.get("selectid"));
		assertEquals("右脸", q.get("remark"));
		// iUrl names the stored upload, and its bytes must equal those of the gallery file.
		assertArrayEquals(png, StubServer.state().files.get(q.get("iUrl")));
		// The two seeded questions plus the new one, which is listed first.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("宝宝湿疹怎么护理", field(lv, 0, "ask_title"));
	}

	@Test
	public void albumPickerShowsGalleryPhoto() throws Exception {
		MainActivity a = main("1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 40x30 PNG, which native graphics mode can encode.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		addToGallery(a, "DCIM/Camera/", "baby.png", png.toByteArray());
		askTab(a).findViewById(R.id.ask_main_button).performClick();
		latest().findViewById(R.id.dialog_ask_add_imageView).performClick();
		final GridView grid = (GridView) latest().findViewById(R.id.image_bucket_grid);
		// Waits for a single cell whose image has loaded, since thumbnails load asynchronously.
		waitFor(() -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0).findViewById(R.id.item_image_bucket_image)).getDrawable() != null);
		assertEquals(40, ((ImageView) grid.getChildAt(0).findViewById(R.id.item_image_bucket_image)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void homeAskButtonOpensWorkingDialog() {
		MainActivity a = main("1");
		// The home screen's ask button must open the same AskDialog that the ask tab uses.
		tab(a, "首页").getView().findViewById(R.id.home_next_TextView).performClick();
		final Dialog d = latest();
		assertTrue(d instanceof AskDialog);
		d.findViewById(R.id.dialog_ask_add_imageView).performClick();
		Dialog picker = latest();
		assertTrue(picker instanceof ImageBucketDialog && picker.isShowing());
		// Back closes the picker without adding a photo, so the question goes out with an empty
		// iUrl.
		picker.findViewById(R.id.image_bucket_back).performClick();
		fill(d, "孩子怕黑", "晚上不敢一个人睡", R.id.btn_xinli);
		d.findViewById(R.id.dialog_ask_add).performClick();
		waitFor(() -> !d.isShowing());
		Map<String, String> q = StubServer.state().first("ask", "title", "孩子怕黑");
		assertEquals("", q.get("iUrl"));
		assertEquals("1", q.get("selectid"));
		settle(0);
		// After submitting from home, the app switches to tab 1, the ask tab, where the new
		// question heads the user's list.
		assertEquals(1, ((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());
		View ask = tab(a, "问答").getChildFragmentManager().findFragmentById(R.id.ask_tab_content).getView();
		final ListView lv = myQuestions(ask);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("孩子怕黑", field(lv, 0, "ask_title"));
	}

	@Test
	public void askRefusesMissingTitleContentOrType() {
		MainActivity a = main("1");
		askTab(a).findViewById(R.id.ask_main_button).performClick();
		Dialog d = latest();
		String[] wanted = {"请填写需要提问的问题！", "请填写该问题的详细描述！", "请选择提问的类型"};
		// Each case leaves out one piece: first the title, then the content, then the type. The
		// matching toasts must appear in that order.
		String[][] input = {{"", "内容"}, {"标题", ""}, {"标题", "内容"}};
		for (int i = 0; i < 3; i++) {
			fill(d, input[i][0], input[i][1], 0);
			d.findViewById(R.id.dialog_ask_add).performClick();
			settle(0);
			assertEquals(wanted[i], ShadowToast.getTextOfLatestToast());
		}
		// Extra time so that any request sent by mistake would reach the server before the row
		// count is checked.
		settle(200);
		assertTrue(d.isShowing());
		// Still only the two seeded questions.
		assertEquals(2, rows("ask").size());
	}

	@Test
	public void myQuestionShowsExpertAnswer() {
		MainActivity a = main("1");
		final ListView lv = myQuestions(askTab(a));
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("孩子晚上不肯睡觉怎么办", field(lv, 1, "ask_title"));
		// Row 1 is the seeded question that already has an expert reply.
		lv.getAdapter().getView(1, null, lv).performClick();
		final Dialog d = latest();
		assertTrue(d instanceof AskInfoDialog1);
		final ListView replies = (ListView) d.findViewById(R.id.reply_listView);
		waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1);
		assertEquals("孩子晚上不肯睡觉怎么办", text(d, R.id.edit_askInfo_title));
		// The reply row shows the expert's name, the start of the answer and the per-minute phone
		// price.
		View row = replies.getAdapter().getView(0, null, replies);
		assertEquals("刘老师", ((TextView) row.findViewById(R.id.expert_name)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.askInfo_reply)).getText().toString().startsWith("建议建立固定的睡前程序"));
		assertEquals("3元/分钟", ((TextView) row.findViewById(R.id.ask_phone_1)).getText().toString());
	}

	private static View hotTab(MainActivity a) {
		askTab(a);
		// The hot button swaps the child fragment in ask_tab_content for the hot articles screen.
		tab(a, "问答").getView().findViewById(R.id.ask_hot_button).performClick();
		settle(0);
		return tab(a, "问答").getChildFragmentManager().findFragmentById(R.id.ask_tab_content).getView();
	}

	private static int hotCount(PullToRefreshListView v) {
		// Unwraps the HeaderViewListAdapter so the pull-to-refresh header and footer are not
		// counted.
		return ((HeaderViewListAdapter) v.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	/** Scrolls to the end of the list and drags upwards. */
	private static void pullUp(PullToRefreshListView v) {
		// count - 2 selects the last data row, skipping the footer, so the drag starts at the end
		// of the list.
		v.getRefreshableView().setSelection(v.getRefreshableView().getCount() - 2);
		settle(0);
		long t = SystemClock.uptimeMillis();
		int[] ys = {400, 250, 100, 100};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Down at y 400, moves to 250 and then 100, and up at 100, each 10 ms apart.
		for (int i = 0; i < ys.length; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
	}

	@Test
	public void hotQuestionsPageAndOpenArticle() {
		synchronized (StubServer.state()) {
			// Adds eight articles, numbered 5 to 12, to the four seeded ones. That makes twelve,
			// more than the first page of ten.
			for (int i = 5; i <= 12; i++) StubServer.state().add("hot", "title", "热点" + i, "content", "<p>内容" + i + "</p>", "url", "img/hot/h" + i + ".png");
		}
		final PullToRefreshListView hot = (PullToRefreshListView) hotTab(main("1")).findViewById(R.id.ask_hot_listView);
		waitFor(() -> hotCount(hot) == 10);
		pullUp(hot);
		// Pulling past the end loads the remaining two.
		waitFor(() -> hotCount(hot) == 12);
		// Positions include the one header row, so position 12 is the twelfth article, the last
		// one added.
		assertEquals("热点12", field(hot.getRefreshableView(), 12, "a_title"));
		// Position 2 is the second seeded article, and its detail must load into AskHotInfoDialog.
		hot.getRefreshableView().performItemClick(null, 2, 1);
		final Dialog d = latest();
		assertTrue(d instanceof AskHotInfoDialog);
		waitFor(() -> text(d, R.id.edit_askhotInfo_title).equals("孩子总是打人怎么办"));
	}

	@Test
	public void homeSearchOpensHotTabOnItsMatches() {
		MainActivity a = main("1");
		// The last keyword matches nothing, and the result list must still be shown, empty.
		String[][] searches = { { "打人", "孩子总是打人怎么办" }, { "睡觉", "孩子晚上不肯睡觉" }, { "咬人", null } };
		for (String[] s : searches) {
			tapTab(a, 0);
			View home = tab(a, "首页").getView();
			((EditText) home.findViewById(R.id.home_ask_keyword_EditText)).setText(s[0]);
			home.findViewById(R.id.home_ask_search_button).performClick();
			settle(0);
			// A search from home switches to the ask tab with the hot sub-screen selected.
			assertTrue(tab(a, "问答").getView().findViewById(R.id.ask_hot_button).isSelected());
			View hot = tab(a, "问答").getChildFragmentManager().findFragmentById(R.id.ask_tab_content).getView();
			final ListView found = (ListView) hot.findViewById(R.id.ask_search_listView);
			waitFor(() -> found.getAdapter() != null);
			assertEquals(View.VISIBLE, hot.findViewById(R.id.ask_search_scrollView).getVisibility());
			assertEquals(s[1] == null ? 0 : 1, found.getAdapter().getCount());
			if (s[1] != null) assertEquals(s[1], field(found, 0, "a_title"));
		}
		// Leaving the ask tab and entering it again returns it to the user's questions.
		tapTab(a, 0);
		tapTab(a, 1);
		assertTrue(tab(a, "问答").getView().findViewById(R.id.ask_main_button).isSelected());
	}

	@Test
	public void searchFindsArticles() {
		MainActivity a = main("1");
		View hot = hotTab(a);
		final PullToRefreshListView hotList = (PullToRefreshListView) hot.findViewById(R.id.ask_hot_listView);
		waitFor(() -> hotCount(hotList) > 0);
		((EditText) hot.findViewById(R.id.ask_search_editText)).setText("睡觉");
		hot.findViewById(R.id.ask_search_button).performClick();
		final ListView found = (ListView) hot.findViewById(R.id.ask_search_listView);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		// Search results replace the hot list, which is hidden.
		assertEquals(View.GONE, hot.findViewById(R.id.ask_hot_listView).getVisibility());
		found.getAdapter().getView(0, null, found).performClick();
		final Dialog d = latest();
		assertTrue(d instanceof AskHotInfoDialog);
		waitFor(() -> text(d, R.id.edit_askhotInfo_title).equals("孩子晚上不肯睡觉"));

		// A tag set on the activity is taken as the keyword by a new AskSearchFragment, which then
		// clears the tag. The match here is a user question, so it opens AskInfoDialog instead.
		a.setTag("挑食");
		AskSearchFragment f = new AskSearchFragment();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		final ListView older = (ListView) f.getView().findViewById(R.id.ask_search_listView);
		waitFor(() -> older.getAdapter() != null);
		assertEquals(1, older.getAdapter().getCount());
		assertNull(a.getTag());
		older.getAdapter().getView(0, null, older).performClick();
		final Dialog info = latest();
		assertTrue(info instanceof AskInfoDialog);
		waitFor(() -> text(info, R.id.edit_askInfo_title).equals("孩子挑食怎么办"));
	}

	/** A finger taps the view at height y. */
	private static void tap(View v, float y) {
		// A down and an up 50 ms apart at the same point form a click, and settle(100) lets the
		// click run.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, y, 0));
		settle(100);
	}

	@Test
	public void searchWhoseAnswerFailsToParseLeavesNoStaleRows() {
		MainActivity a = main("1");
		View hot = hotTab(a);
		final PullToRefreshListView hotList = (PullToRefreshListView) hot.findViewById(R.id.ask_hot_listView);
		waitFor(() -> hotCount(hotList) > 0);
		final ListView found = (ListView) hot.findViewById(R.id.ask_search_listView);
		((EditText) hot.findViewById(R.id.ask_search_editText)).setText("睡觉");
		hot.findViewById(R.id.ask_search_button).performClick();
		// Waits for the one laid-out row so its position can be measured.
		waitFor(() -> found.getChildCount() == 1);
		// The centre of the single result row, kept so that spot can be tapped later.
		float first = row(found, 0).getY() + row(found, 0).getHeight() / 2f;
		synchronized (StubServer.state()) {
			// This article has no url field, unlike those hotQuestionsPageAndOpenArticle adds. The
			// test expects the answer for it to end in the parse-error toast.
			StubServer.state().add("hot", "title", "孩子认生怎么办", "content", "<p>多带孩子见见人。</p>");
		}
		((EditText) hot.findViewById(R.id.ask_search_editText)).setText("认生");
		hot.findViewById(R.id.ask_search_button).performClick();
		waitFor(() -> "数据解析出错".equals(ShadowToast.getTextOfLatestToast()));
		settle(100);
		// Tapping where the old row was must hit nothing: the failed search leaves the list empty
		// rather than showing the previous result.
		tap(found, first);
		assertEquals(0, found.getChildCount());

		// The same check, for a search run by an AskSearchFragment opened through the activity
		// tag.
		a.setTag("挑食");
		AskSearchFragment f = new AskSearchFragment();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		final ListView older = (ListView) f.getView().findViewById(R.id.ask_search_listView);
		waitFor(() -> older.getAdapter() != null && older.getChildCount() == 1);
		first = row(older, 0).getY() + row(older, 0).getHeight() / 2f;
		((EditText) f.getView().findViewById(R.id.ask_search_editText)).setText("认生");
		// Clears the earlier identical toast so that waitFor waits for the new one.
		ShadowToast.reset();
		f.getView().findViewById(R.id.ask_search_button).performClick();
		waitFor(() -> "数据解析出错".equals(ShadowToast.getTextOfLatestToast()));
		settle(100);
		tap(older, first);
		assertEquals(0, older.getChildCount());
	}

	@Test
	public void tapAsTheHotListStartsReloadingIsHarmless() {
		final PullToRefreshListView hot = (PullToRefreshListView) hotTab(main("1")).findViewById(R.id.ask_hot_listView);
		final ListView l = hot.getRefreshableView();
		// Four seeded hot articles at first.
		waitFor(() -> rows(l) == 4);
		float second = row(l, 1).getY() + row(l, 1).getHeight() / 2f;
		synchronized (StubServer.state()) {
			// The pull and the tap both happen while this test holds the state's monitor, so any
			// code locking it waits until the tap has been delivered.
			pull(hot, false);
			tap(l, second);
		}
		// The list must come back with its four rows; six children means those rows plus two views
		// that hold no data.
		waitFor(() -> rows(l) == 4 && l.getChildCount() == 6);
	}

	@Test
	public void homeAskRowOpensArticle() {
		MainActivity a = main("1");
		final ListView asks = (ListView) tab(a, "首页").getView().findViewById(R.id.home_ask_ListView);
		// The home screen lists three questions.
		waitFor(() -> asks.getAdapter() != null && asks.getAdapter().getCount() == 3);
		asks.performItemClick(null, 1, 1);
		final Dialog d = latest();
		assertTrue(d instanceof AskInfoDialog);
		waitFor(() -> text(d, R.id.edit_askInfo_title).equals("孩子总是打人怎么办"));
		// Opened from home, the dialog hides user_ask_layout.
		assertEquals(View.GONE, d.findViewById(R.id.user_ask_layout).getVisibility());
	}

	private static AskExpertActivity experts(Activity from) {
		// Takes the intent the click started, checks its target, then uses it to build
		// AskExpertActivity.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(AskExpertActivity.class.getName(), i.getComponent().getClassName());
		AskExpertActivity e = Robolectric.buildActivity(AskExpertActivity.class, i).setup().get();
		final ListView lv = (ListView) e.findViewById(R.id.dialog_expert_listView);
		// Three experts are seeded.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		return e;
	}

	private static Dialog expertProfile(AskExpertActivity e, int row, final String name) {
		final ListView lv = (ListView) e.findViewById(R.id.dialog_expert_listView);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		lv.performItemClick(null, row, row);
		final Dialog d = latest();
		assertTrue(d instanceof ExpertInfoDialog);
		// The profile fills in asynchronously, so the test waits for the name.
		waitFor(() -> text(d, R.id.edit_expertInfo_name).equals(name));
		return d;
	}

	@Test
	public void expertDirectoryAndProfile() {
		MainActivity a = main("1");
		askTab(a).findViewById(R.id.ask_expert_button).performClick();
		AskExpertActivity e = experts(a);
		Dialog d = expertProfile(e, 1, "刘老师");
		final ImageView head = (ImageView) d.findViewById(R.id.edit_expertInfo_head);
		// The head image arrives asynchronously.
		waitFor(() -> head.getDrawable() != null);
		assertEquals("情绪管理、亲子沟通", text(d, R.id.expert_info_point));
		assertEquals("1", text(d, R.id.expert_reply));
		assertEquals("3元/分钟", text(d, R.id.eask_phone1));
		// The expert in row 1 offers phone consultation. The one in row 2 does not, so that
		// profile hides the phone button.
		assertEquals(View.VISIBLE, d.findViewById(R.id.eask_phone).getVisibility());
		d = expertProfile(e, 2, "陈老师");
		assertEquals(View.GONE, d.findViewById(R.id.eask_phone).getVisibility());
	}

	@Test
	public void expertRegisterChecksFormAndKeepsOneApplication() {
		// User 2 applies twice with the same form.
		loginAs("2");
		for (int round = 0; round < 2; round++) {
			AskExpertActivity e = Robolectric.buildActivity(AskExpertActivity.class).setup().get();
			e.findViewById(R.id.btn_expert_register).performClick();
			Intent i = shadowOf(e).getNextStartedActivity();
			assertEquals(ExpertRegisterActivity.class.getName(), i.getComponent().getClassName());
			final ExpertRegisterActivity r = Robolectric.buildActivity(ExpertRegisterActivity.class, i).setup().get();
			EditText name = (EditText) r.findViewById(R.id.expert_register_name);
			// Submitting an empty form stops first at an error on the name field.
			r.findViewById(R.id.expert_register_submit).performClick();
			assertEquals("请填写姓名", String.valueOf(name.getError()));
			name.setText("李强");
			((EditText) r.findViewById(R.id.expert_register_mobile)).setText("13800000002");
			((EditText) r.findViewById(R.id.expert_register_career)).setText("儿科护士");
			((EditText) r.findViewById(R.id.expert_register_description)).setText("十年儿科护理经验");
			r.findViewById(R.id.expert_register_submit).performClick();
			if (round == 0) {
				// The first application is accepted and closes the screen.
				waitFor(r::isFinishing);
			} else {
				waitFor(() -> "您已经提交过申请，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
				// The second one is refused with a toast, and the screen stays open.
				assertFalse(r.isFinishing());
			}
		}
		// Only one application row is stored, and it holds the career from the form.
		assertEquals(1, rows("expertApply").size());
		assertEquals("儿科护士", rows("expertApply").get(0).get("career"));
	}

	@Test
	public void phoneCallFromAnswerIsRequested() {
		MainActivity a = main("1");
		final ListView lv = myQuestions(askTab(a));
		waitFor(() -> lv.getAdapter().getCount() == 2);
		lv.getAdapter().getView(1, null, lv).performClick();
		Dialog info = latest();
		final ListView replies = (ListView) info.findViewById(R.id.reply_listView);
		waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1);
		replies.getAdapter().getView(0, null, replies).findViewById(R.id.phone_consult).performClick();
		final Dialog p = latest();
		assertTrue(p instanceof AskPhoneCostDialog);
		// Waits for the expert's number to load into the cost dialog.
		waitFor(() -> text(p, R.id.txt_emobile).equals("13900000002"));
		// 33 minutes becomes a maxCallTime of 1980, that is 33 * 60 seconds.
		assertEquals("33分钟", text(p, R.id.ask_phone_time));
		p.findViewById(R.id.ask_phone).performClick();
		// Calling opens WaitCallDialog, and the server then records one call.
		assertTrue(latest() instanceof WaitCallDialog);
		waitFor(() -> rows("call").size() == 1);
		Map<String, String> call = rows("call").get(0);
		// from must match the number the dialog showed in txt_emobile, and eid is the expert who
		// replied.
		assertEquals(Arrays.asList("1", "2", "13900000002", "13800000001", "1980"),
				Arrays.asList(call.get("uid"), call.get("eid"), call.get("from"), call.get("to"), call.get("maxCallTime")));
	}

	@Test
	public void phoneCallFromExpertProfileIsRequested() {
		loginAs("1");
		AskExpertActivity e = Robolectric.buildActivity(AskExpertActivity.class).setup().get();
		// Opens the profile of the expert in row 0 and presses its phone button.
		expertProfile(e, 0, "张医生").findViewById(R.id.eask_phone).performClick();
		final Dialog p = latest();
		assertTrue(p instanceof ExpertPhoneCostDialog);
		waitFor(() -> text(p, R.id.txt_emobile).equals("13900000001"));
		// 50 minutes maps to 3000, that is 50 * 60 seconds.
		assertEquals("50分钟", text(p, R.id.ask_phone_time));
		p.findViewById(R.id.btn_expert_phone).performClick();
		assertTrue(latest() instanceof WaitCallDialog);
		waitFor(() -> rows("call").size() == 1);
		Map<String, String> call = rows("call").get(0);
		assertEquals(Arrays.asList("1", "1", "13800000001", "3000"),
				Arrays.asList(call.get("uid"), call.get("eid"), call.get("to"), call.get("maxCallTime")));
	}

	@Test
	public void typedNumberWithSpacesIsRequested() {
		loginAs("1");
		AskExpertActivity e = Robolectric.buildActivity(AskExpertActivity.class).setup().get();
		expertProfile(e, 0, "张医生").findViewById(R.id.eask_phone).performClick();
		final Dialog p = latest();
		waitFor(() -> text(p, R.id.txt_emobile).equals("13900000001"));
		((EditText) p.findViewById(R.id.ask_phone_number)).setText("138 0000 0009");
		p.findViewById(R.id.btn_expert_phone).performClick();
		waitFor(() -> rows("call").size() == 1);
		// The typed number is sent exactly as typed, spaces included.
		assertEquals("138 0000 0009", rows("call").get(0).get("to"));
	}

	@Test
	public void lowBalanceRefusesCallAndLeadsToWallet() {
		loginAs("2");
		AskExpertActivity e = Robolectric.buildActivity(AskExpertActivity.class).setup().get();
		final ListView lv = (ListView) e.findViewById(R.id.dialog_expert_listView);
		waitFor(() -> lv.getAdapter() != null);
		expertProfile(e, 0, "张医生").findViewById(R.id.eask_phone).performClick();
		final Dialog p = latest();
		// User 2 has a zero balance.
		waitFor(() -> text(p, R.id.expert_user_amount).equals("0元"));
		p.findViewById(R.id.btn_expert_phone).performClick();
		// With too little balance, the call is refused by a toast and the dialog stays open.
		assertEquals("您的通话时长不足3分钟，请先充值过后再进行咨询", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isShowing());
		p.findViewById(R.id.btn_chongzhi).performClick();
		// The recharge button starts MoneyActivity.
		assertEquals(MoneyActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		// Time for any stray call request to reach the server before the test checks that none was
		// stored.
		settle(300);
		assertEquals(0, rows("call").size());
	}
}
