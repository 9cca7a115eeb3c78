/*
 * Drives the parenting-course and video screens under Robolectric against StubServer data, from
 * the My tab of MainActivity through the nested course dialogs, the video grid and the player.
 * Each test opens the My tab via myTab, clicks a row, then takes the newest dialog from
 * ShadowDialog, so the order of clicks decides which dialog each cast receives. Asynchronous loads
 * are awaited with waitFor on row counts or bound text. Some tests edit StubServer.state() between
 * clicks to steer what the next request returns.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaldano.parentTask.activity.PlayerActivity;
import com.jaldano.parentTask.activity.VideoActivity;
import com.jaldano.parentTask.dialog.CourseColumnDialog;
import com.jaldano.parentTask.dialog.CourseContentDialog;
import com.jaldano.parentTask.dialog.CourseDialog;
import com.jaldano.parentTask.dialog.VideoListDialog;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

/** Parenting courses (My tab → CourseDialog → CourseContentDialog → CourseColumnDialog), videos and playback. */
public class CourseTest extends AppTest {
	/**
	 * Set by myTab and later used as the activity whose started intents are inspected, so myTab
	 * must run before any check on it.
	 */
	MainActivity main;

	/** The "my" tab of MainActivity, logged in as uid. */
	View myTab(String uid) {
		// Login comes before the activity is built; index 4 is the tab whose fragment is then
		// looked up by the tag 我的.
		loginAs(uid);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapTab(main, 4);
		settle(0);
		return main.getSupportFragmentManager().findFragmentByTag("我的").getView();
	}

	static ListView list(Dialog d, int id) {
		// The course lists are PullToRefreshListView wrappers whose inner ListView holds the rows;
		// any other view is cast straight to ListView.
		View v = d.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	@Test
	public void courseLessonsColumnsAndShare() {
		myTab("1").findViewById(R.id.my_expand_course).performClick();
		CourseDialog courses = (CourseDialog) ShadowDialog.getLatestDialog();
		final ListView cl = list(courses, R.id.dialog_course_listView);
		waitFor(() -> rows(cl) == 3);
		View first = row(cl, 0);
		assertEquals(" 3岁  第1周", text(first, R.id.item_course_week));
		String content = StubServer.state().get("course", "1").get("content");
		// The row shows the first 42 characters of the server content plus an ellipsis, so that
		// content must be longer than 42 characters or substring throws.
		assertEquals(content.substring(0, 42) + "…", text(first, R.id.item_course_content));

		// The position is offset by the header count because the pull-to-refresh list places its
		// header views ahead of the data rows, so data row 0 sits at getHeaderViewsCount().
		cl.performItemClick(first, cl.getHeaderViewsCount(), 0);
		CourseContentDialog lessons = (CourseContentDialog) ShadowDialog.getLatestDialog();
		final ListView ll = list(lessons, R.id.dialog_course_content_listView);
		waitFor(() -> rows(ll) == 2);
		assertEquals("3岁  第1周", text(lessons.getWindow().getDecorView(), R.id.dialog_course_label));
		View lesson = row(ll, 0);
		assertEquals("语言发展", text(lesson, R.id.item_course_title));
		CharSequence html = ((TextView) lesson.findViewById(R.id.item_course_content)).getText();
		// Images rendered from the lesson HTML appear as U+FFFC object-replacement characters,
		// which are stripped before the plain text is compared.
		assertEquals("多和孩子说话，描述正在做的事。", html.toString().replace("\uFFFC", "").trim());
		// Indexing [0] fails the test if the lesson HTML produced no ImageSpan at all.
		final ImageSpan img = ((Spanned) html).getSpans(0, html.length(), ImageSpan.class)[0];
		// The image loads asynchronously; each poll advances the main looper by 100 ms until the
		// span's drawable has been given a non-zero width.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return img.getDrawable().getBounds().width() > 0;
		});

		lesson.findViewById(R.id.item_course_more).performClick();
		CourseColumnDialog columns = (CourseColumnDialog) ShadowDialog.getLatestDialog();
		final ListView col = list(columns, R.id.dialog_course_coulumn_listView);
		waitFor(() -> rows(col) == 2);
		assertEquals("语言发展", text(columns.getWindow().getDecorView(), R.id.dialog_column_label));
		assertEquals("3岁  第1周", text(row(col, 0), R.id.item_column_age));
		// While this block holds the server state's monitor, the pull-down and its check run
		// before fresh rows are back, so the assertion sees the list emptied by the refresh; the
		// rows return only after the block exits.
		synchronized (StubServer.state()) {
			pull(columns.findViewById(R.id.dialog_course_coulumn_listView), false);
			settle(100);
			assertNull(col.findViewById(R.id.item_column_age));
		}
		waitFor(() -> rows(col) == 2 && col.findViewById(R.id.item_column_age) != null);
		columns.findViewById(R.id.dialog_course_column_close).performClick();
		// Closing the column dialog leaves the lesson dialog beneath it open.
		assertTrue(!columns.isShowing() && lessons.isShowing());

		lessons.findViewById(R.id.dialog_course_content_share).performClick();
		// The share intent is started asynchronously, so the test waits until one is queued before
		// taking it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("妈妈给您分享了3岁  第1周孩子的育儿课堂"));
	}

	@Test
	public void pullUpAppendsTheNextPageAndPullDownStartsOver() {
		// With a page size of 2, the first request returns two of the three courses, leaving one
		// for the next page.
		StubServer.state().all("conf").get(0).put("pageSize", "2");
		myTab("1").findViewById(R.id.my_expand_course).performClick();
		Dialog courses = ShadowDialog.getLatestDialog();
		View ptr = courses.findViewById(R.id.dialog_course_listView);
		final ListView cl = list(courses, R.id.dialog_course_listView);
		waitFor(() -> rows(cl) == 2);
		settle(0);
		// true pulls up for the next page, which appends the third course after the two shown;
		// false pulls down and reloads from page one, so the count drops back to 2.
		pull(ptr, true);
		waitFor(() -> rows(cl) == 3);
		assertEquals(" 4岁  第1周", text(row(cl, 2), R.id.item_course_week));
		synchronized (StubServer.state()) {
			pull(ptr, false);
			settle(100);
			assertNull(cl.findViewById(R.id.item_course_week));
		}
		waitFor(() -> rows(cl) == 2);
	}

	@Test
	public void aCourseGoneOrBrokenOnTheServerShowsItsError() {
		myTab("1").findViewById(R.id.my_expand_course).performClick();
		CourseDialog courses = (CourseDialog) ShadowDialog.getLatestDialog();
		final ListView cl = list(courses, R.id.dialog_course_listView);
		waitFor(() -> rows(cl) == 3);
		synchronized (StubServer.state()) {
			StubServer.state().remove("course", "1");
		}
		cl.performItemClick(row(cl, 0), cl.getHeaderViewsCount(), 0);
		final ListView ll = list(ShadowDialog.getLatestDialog(), R.id.dialog_course_content_listView);
		// A missing course yields a toast and an empty lesson list.
		waitFor(() -> "课程不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, rows(ll));

		ll.getRootView().findViewById(R.id.dialog_course_content_close).performClick();
		// Row 1 is opened at header count + 1, matching its data position.
		cl.performItemClick(row(cl, 1), cl.getHeaderViewsCount() + 1, 1);
		// ll is kept from the first opening and read again after each reopen, so these waits
		// depend on the reopened dialog showing that same list.
		waitFor(() -> ll.findViewById(R.id.item_course_title) != null);
		ll.getRootView().findViewById(R.id.dialog_course_content_close).performClick();
		synchronized (StubServer.state()) {
			// Dropping the title field of lesson 3 makes the next response fail to parse, which
			// shows a parse-error toast and leaves no lesson rows.
			StubServer.state().get("lesson", "3").remove("title");
		}
		cl.performItemClick(row(cl, 1), cl.getHeaderViewsCount() + 1, 1);
		waitFor(() -> "数据解析出错".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		settle(100);
		assertNull(ll.findViewById(R.id.item_course_title));
	}

	@Test
	public void videosShowTheirInfoAndPlay() {
		myTab("1").findViewById(R.id.my_expand_video).performClick();
		// The video screen is an activity built from the intent the My-tab click queued, since
		// Robolectric does not launch it by itself.
		VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final GridView grid = (GridView) videos.findViewById(R.id.dialog_video_listView);
		// Waiting on the title as well as the child count makes sure the cells have been bound,
		// not only laid out.
		waitFor(() -> grid.getChildCount() == 3 && text(grid.getChildAt(0), R.id.item_video_title).length() > 0);
		assertEquals("亲子手工：纸盘小鱼", text(grid.getChildAt(0), R.id.item_video_title));
		assertEquals("1520次", text(grid.getChildAt(0), R.id.item_video_count));
		String[][] shown = { { "XMTI0NTU2MDk3", "儿歌：小星星" }, { "XMTI0NTU2MDk4", "宝宝辅食：南瓜粥" } };
		// Grid positions 1 and 2 map to shown[0] and shown[1]; each click must queue a player
		// intent carrying that vid.
		for (int i = 1; i <= 2; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
			Intent play = shadowOf(videos).getNextStartedActivity();
			assertEquals(shown[i - 1][0], play.getStringExtra("vid"));
			final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
			final VideoView video = (VideoView) player.findViewById(R.id.player_video);
			waitFor(() -> shadowOf(video).getVideoURIString() != null);
			// The player's URI is the url_videoInfoHost string resource plus /video/ and the vid,
			// e.g. host + "/video/XMTI0NTU2MDk3" for position 1.
			assertEquals(videos.getString(R.string.url_videoInfoHost) + "/video/" + shown[i - 1][0], shadowOf(video).getVideoURIString());
			assertEquals("正在播放：" + shown[i - 1][1], text(player, R.id.player_title));
			player.findViewById(R.id.player_close).performClick();
			// The close button finishes the player activity.
			assertTrue(player.isFinishing());
		}
	}

	@Test
	public void olderVideoGridWorksWhenShown() {
		myTab("1");
		// VideoListDialog is built and shown directly on main rather than opened by a click, yet
		// must load the same three videos and start a player with the clicked vid.
		VideoListDialog d = new VideoListDialog(main);
		d.show();
		final GridView grid = (GridView) d.findViewById(R.id.dialog_video_listView);
		waitFor(() -> grid.getChildCount() == 3 && text(grid.getChildAt(2), R.id.item_video_title).length() > 0);
		assertEquals("宝宝辅食：南瓜粥", text(grid.getChildAt(2), R.id.item_video_title));
		assertEquals("3次", text(grid.getChildAt(2), R.id.item_video_count));
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("XMTI0NTU2MDk4", shadowOf(main).getNextStartedActivity().getStringExtra("vid"));
	}
}
