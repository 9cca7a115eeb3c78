/*
 * Robolectric tests of MainActivity's forum tab. They cover browsing forums and the banner,
 * reading a post in TopicPostDialog, praising, replying and deleting, writing a post with emoji
 * and gallery photos, sending guests to login, and paging by pull gestures. Checks read both the
 * views and StubServer's state tables (topic, treply, praise, conf, files), and tests also edit
 * those tables directly under the state's monitor to simulate other clients. Forum and post lists
 * hold a pull indicator at position 0, a banner or post header at position 1, the posts or
 * replies, and one further row, which is why counts are written as 3 + rows.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.jaldano.parentTask.dialog.ImageBucketDialog;
import com.jaldano.parentTask.dialog.TopicPostDialog;
import com.jaldano.parentTask.dialog.TopicPostEditDialog;
import com.jaldano.parentTask.dialog.control.ExpressionDialog;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class TopicTest extends AppTest {
	/**
	 * Set by forum() or directly by a test. forumList() and the login checks read through it.
	 */
	private MainActivity main;

	/** MainActivity (as uid, or a guest when null) on its forum tab, once the first forum's posts are in. */
	private ListView forum(String uid, final int rows) {
		if (uid != null) loginAs(uid);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapTab(main, 2);
		// forumList() is null until topic_tab_content exists, so the null check must come first. A
		// count of 3 + rows means the first forum's posts have been loaded.
		waitFor(() -> forumList() != null && forumList().getAdapter().getCount() == 3 + rows);
		return forumList();
	}

	private ListView forumList() {
		View content = main.findViewById(R.id.topic_tab_content);
		return content == null ? null : list(content);
	}

	private static ListView list(View root) {
		return (ListView) root.findViewById(android.R.id.list);
	}

	/** The list's view of a row; positions count the pull indicator row and the banner. */
	private static View item(ListView l, int position) {
		// Asks the adapter for the row without offering a view to recycle. The result need not be
		// a child the list is showing, so it works even before layout.
		return l.getAdapter().getView(position, null, l);
	}

	private static <T extends Dialog> T shown(Class<T> c) {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		// Scans from the newest dialog down, so the most recently shown dialog of that class that
		// is still showing wins. It returns null when there is none, as when a guest taps the post
		// button.
		for (int i = l.size() - 1; i >= 0; i--) if (c.isInstance(l.get(i)) && l.get(i).isShowing()) return c.cast(l.get(i));
		return null;
	}

	private static int count(String table, String... kv) {
		synchronized (StubServer.state()) {
			// kv holds alternating column and value pairs, so count("praise", "pid", "1", "uid",
			// "1") counts one user's praises. count("topic") with no pairs counts every topic row,
			// which is 4 in the seeded data.
			return StubServer.state().where(table, kv).size();
		}
	}

	/** Taps a forum row and waits for the post's header and its reply rows. */
	private static TopicPostDialog open(ListView l, int position, final String title, final int replies) {
		// The click must show the dialog at once: shown() is read straight after it, with no wait,
		// so a delayed dialog gives null here.
		l.performItemClick(item(l, position), position, 0);
		TopicPostDialog d = shown(TopicPostDialog.class);
		final ListView r = list(d.getWindow().getDecorView());
		waitFor(() -> title.equals(text(item(r, 1), R.id.header_topic_post_title)) && r.getAdapter().getCount() == 3 + replies);
		return d;
	}

	private static void confirm() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// Asserting the dialog is showing makes a missing confirmation fail at this point, rather
		// than pressing the button of an old dialog.
		assertTrue(a.isShowing());
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Builds a gesture at x = 100: a down event, moves to the midpoint and to the end, then an up
	 * event, each 10 ms apart. Going from 20 to 300 drags down and from 300 to 20 drags up, while
	 * equal values make a tap.
	 */
	private static void swipe(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void browseForumBannerAndReadPost() {
		ListView l = forum(null, 2);
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.topic_tabs);
		assertEquals(3, tabs.getChildCount());
		assertEquals("晒宝宝", text(tabs.getChildAt(1), R.id.topic_tab_text));
		View banner = item(l, 1);
		settle(0);
		assertEquals("分享一个哄睡小妙招", text(banner, R.id.item_header_title));
		assertEquals("分享一个哄睡小妙招", text(item(l, 2), R.id.topic_forum_item_title));
		assertEquals("2", text(item(l, 3), R.id.topic_forum_item_replynum));
		Spanned content = (Spanned) ((TextView) item(l, 2).findViewById(R.id.topic_forum_item_content)).getText();
		// The face code stays in the text while one ImageSpan covers it, so the string compares
		// equal to the plain text.
		assertEquals("睡前给孩子放轻音乐，效果很好。[微笑]", content.toString());
		assertEquals(1, content.getSpans(0, content.length(), ImageSpan.class).length);

		TopicPostDialog d = open(l, 3, "大家的孩子几岁会自己吃饭？", 1);
		ListView r = list(d.getWindow().getDecorView());
		View h = item(r, 1);
		assertEquals("李强", text(h, R.id.header_topic_post_uname));
		assertEquals("36", text(h, R.id.header_topic_post_browse));
		assertEquals("1", text(h, R.id.header_topic_post_flower));
		View reply = item(r, 2);
		assertEquals("王芳", text(reply, R.id.topic_reply_uname));
		ViewGroup again = (ViewGroup) reply.findViewById(R.id.topic_reply_toReply_LinearLayout);
		// Nested replies are listed inside the reply's toReply layout, each formatted as name, a
		// full-width colon, then the content.
		assertEquals("李强：谢谢，我再试试。", text(again.getChildAt(0), R.id.topic_toReply_content));
		d.findViewById(R.id.dialog_topic_post_close).performClick();

		View pager = banner.findViewById(R.id.header_topic_pager);
		long t = SystemClock.uptimeMillis();
		// A plain down and up on the banner pager at (50, 50) opens the banner's own post.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
		final ListView r2 = list(shown(TopicPostDialog.class).getWindow().getDecorView());
		waitFor(() -> "分享一个哄睡小妙招".equals(text(item(r2, 1), R.id.header_topic_post_title)));
		Spanned body = (Spanned) ((TextView) item(r2, 1).findViewById(R.id.header_topic_post_content)).getText();
		assertEquals(1, body.getSpans(0, body.length(), ImageSpan.class).length);
		// The attachment layout alternates photo and caption, so child 1 is the first photo's
		// caption. The two-photo test expects 4 children with captions at 1 and 3.
		assertEquals("睡前准备", ((TextView) ((ViewGroup) item(r2, 1).findViewById(R.id.header_topic_post_attachLayout)).getChildAt(1)).getText().toString());
	}

	@Test
	public void replyLikeAndDeleteOwn() {
		final ListView l = forum("1", 2);
		TopicPostDialog d = open(l, 3, "大家的孩子几岁会自己吃饭？", 1);
		final ListView r = list(d.getWindow().getDecorView());
		final View h = item(r, 1);
		// uid 1 has already praised post 1 in the seeded data, so the first tap takes the praise
		// back (flower count 1 to 0) and the second adds it again.
		h.findViewById(R.id.header_topic_post_praise).performClick();
		waitFor(() -> "0".equals(text(h, R.id.header_topic_post_flower)));
		assertEquals(0, count("praise", "pid", "1"));
		h.findViewById(R.id.header_topic_post_praise).performClick();
		waitFor(() -> "1".equals(text(h, R.id.header_topic_post_flower)));
		assertEquals(1, count("praise", "pid", "1", "uid", "1"));
		// taken back on another phone: this tap fails and the icon stays red; once praised again there, a tap takes it back
		synchronized (StubServer.state()) {
			StubServer.state().remove("praise", StubServer.state().first("praise", "pid", "1").get("id"));
		}
		// The praise was removed behind the app's back, so this tap fails with the "还没有赞过" toast.
		// Once a praise is re-added in the state, the next tap removes it again.
		h.findViewById(R.id.header_topic_post_praise).performClick();
		waitFor(() -> "还没有赞过".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (StubServer.state()) {
			StubServer.state().add("praise", "uid", "1", "pid", "1");
		}
		h.findViewById(R.id.header_topic_post_praise).performClick();
		waitFor(() -> "0".equals(text(h, R.id.header_topic_post_flower)));
		assertEquals(0, count("praise", "pid", "1"));

		EditText box = (EditText) d.findViewById(R.id.topic_post_replyText);
		box.setText("加油");
		d.findViewById(R.id.topic_post_replyImage).performClick();
		// The count 5 means 3 + 2 replies, with the new reply at position 3.
		waitFor(() -> r.getAdapter().getCount() == 5);
		assertEquals("加油", text(item(r, 3), R.id.topic_reply_content));
		// Tapping a reply turns the box into a reply to that person, shown by the hint. The next
		// send becomes a nested reply under reply 1, which brings its treply rows with rid 1 to 2.
		item(r, 2).findViewById(R.id.topic_reply_LinearLayout).performClick();
		assertEquals("回复王芳", box.getHint().toString());
		box.setText("同意");
		d.findViewById(R.id.topic_post_replyImage).performClick();
		waitFor(() -> item(r, 2).findViewById(R.id.topic_reply_toReply_LinearLayout) instanceof ViewGroup
				&& ((ViewGroup) item(r, 2).findViewById(R.id.topic_reply_toReply_LinearLayout)).getChildCount() == 2);
		assertEquals(2, count("treply", "pid", "1", "rid", "1"));

		item(r, 3).findViewById(R.id.topic_reply_LinearLayout).performLongClick();
		confirm();
		waitFor(() -> r.getAdapter().getCount() == 4);
		assertEquals(0, count("treply", "content", "加油"));
		d.findViewById(R.id.dialog_topic_post_close).performClick();

		// Post 2 is by uid 1, so a long click on its header offers delete. Confirming closes the
		// dialog and leaves 3 + 1 rows, with the other post moving up to position 2.
		final TopicPostDialog own = open(l, 2, "分享一个哄睡小妙招", 0);
		item(list(own.getWindow().getDecorView()), 1).findViewById(R.id.header_topic_post_LinearLayout).performLongClick();
		confirm();
		waitFor(() -> !own.isShowing() && l.getAdapter().getCount() == 4);
		assertEquals(0, count("topic", "id", "2"));
		assertEquals("大家的孩子几岁会自己吃饭？", text(item(l, 2), R.id.topic_forum_item_title));
	}

	@Test
	public void newPostWithPhotoAndEmoji() throws Exception {
		final ListView l = forum("1", 2);
		// Only the first four bytes of a PNG signature followed by three filler bytes, so this is
		// not a decodable image. The check is that the bytes reach the server's files unchanged.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6};
		addToGallery(main, "DCIM/Camera", "walk.png", png);

		main.findViewById(R.id.topic_edit_btn).performClick();
		final TopicPostEditDialog d = shown(TopicPostEditDialog.class);
		((EditText) d.findViewById(R.id.topic_post_edit_title_editText)).setText("宝宝会走路了");
		EditText content = (EditText) d.findViewById(R.id.topic_post_edit_content_editText);
		content.setText("今天迈出第一步");
		d.findViewById(R.id.topic_post_type_expression_imageView).performClick();
		ExpressionDialog faces = shown(ExpressionDialog.class);
		((AdapterView<?>) faces.findViewById(R.id.control_expression_gridView)).performItemClick(null, 1, 1);
		assertFalse(faces.isShowing());
		assertEquals(1, content.getText().getSpans(0, content.length(), ImageSpan.class).length);

		d.findViewById(R.id.topic_post_add_imageView).performClick();
		ImageBucketDialog picker = shown(ImageBucketDialog.class);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.image_bucket_grid);
		// Two clicks at position 0 leave exactly one attachment. In the next test a further click
		// at position 1 adds a second.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 0, 0);
		picker.findViewById(R.id.image_bucket_done).performClick();
		ListView attach = (ListView) d.findViewById(R.id.topic_post_edit_attach_listView);
		assertEquals(1, attach.getAdapter().getCount());
		((EditText) attach.getAdapter().getView(0, null, attach).findViewById(R.id.item_topic_post_editText)).setText("第一步");
		d.findViewById(R.id.topic_post_edit_add).performClick();

		// The count 6 means 3 + 3 posts, with the new post listed first at position 2.
		waitFor(() -> !d.isShowing() && l.getAdapter().getCount() == 6);
		assertEquals("宝宝会走路了", text(item(l, 2), R.id.topic_forum_item_title));
		Map<String, String> t = StubServer.state().first("topic", "title", "宝宝会走路了");
		assertEquals("今天迈出第一步[大笑]", t.get("content"));
		assertEquals("第一步", t.get("remark"));
		assertEquals("1", t.get("uid"));
		// The state's files map is keyed by the topic's url and holds the uploaded bytes.
		assertArrayEquals(png, StubServer.state().files.get(t.get("url")));
	}

	@Test
	public void emptyCaptionKeepsTheNextOnItsPhoto() throws Exception {
		final ListView l = forum("1", 2);
		addToGallery(main, "DCIM/Camera", "a.png", new byte[] {1});
		addToGallery(main, "DCIM/Camera", "b.png", new byte[] {2});
		main.findViewById(R.id.topic_edit_btn).performClick();
		final TopicPostEditDialog d = shown(TopicPostEditDialog.class);
		((EditText) d.findViewById(R.id.topic_post_edit_title_editText)).setText("两张照片");
		((EditText) d.findViewById(R.id.topic_post_edit_content_editText)).setText("第二张有说明");
		d.findViewById(R.id.topic_post_add_imageView).performClick();
		ImageBucketDialog picker = shown(ImageBucketDialog.class);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.image_bucket_grid);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		picker.findViewById(R.id.image_bucket_done).performClick();
		ListView attach = (ListView) d.findViewById(R.id.topic_post_edit_attach_listView);
		assertEquals(2, attach.getAdapter().getCount());
		((EditText) attach.getAdapter().getView(1, null, attach).findViewById(R.id.item_topic_post_editText)).setText("第二张");
		d.findViewById(R.id.topic_post_edit_add).performClick();
		waitFor(() -> !d.isShowing() && l.getAdapter().getCount() == 6);
		ViewGroup photos = (ViewGroup) item(list(open(l, 2, "两张照片", 0).getWindow().getDecorView()), 1).findViewById(R.id.header_topic_post_attachLayout);
		// The first caption is left empty, yet the second caption must stay on the second photo
		// instead of moving onto the first. Two photos give 4 children, with captions at indexes 1
		// and 3.
		assertEquals(4, photos.getChildCount());
		assertEquals("", ((TextView) photos.getChildAt(1)).getText().toString());
		assertEquals("第二张", ((TextView) photos.getChildAt(3)).getText().toString());
	}

	@Test
	public void sentReplyReloadLeavesNoStaleRowToTap() throws Exception {
		TopicPostDialog d = open(forum("1", 2), 3, "大家的孩子几岁会自己吃饭？", 1);
		final ListView r = list(d.getWindow().getDecorView());
		final EditText box = (EditText) d.findViewById(R.id.topic_post_replyText);
		box.setText("加油");
		d.findViewById(R.id.topic_post_replyImage).performClick();
		// Polls up to 500 times at 10 ms, about 5 seconds, for the reply record. This is done
		// without holding the monitor so that the record can be written.
		for (int i = 0; i < 500 && count("treply", "content", "加油") == 0; i++) Thread.sleep(10);
		// The monitor is held while the list is checked, so any code that synchronizes on the
		// state is kept out until the assertion is done.
		synchronized (StubServer.state()) {
			waitFor(() -> box.length() == 0);
			settle(50);
			// the reply is in and the list reloads: the old reply row is no longer there to tap
			assertNull(r.getChildAt(2).findViewById(R.id.topic_reply_LinearLayout));
		}
		waitFor(() -> r.getAdapter().getCount() == 5);
		// After the reload settles, the reply row must again respond with the reply hint.
		row(r, 1).findViewById(R.id.topic_reply_LinearLayout).performClick();
		assertEquals("回复王芳", box.getHint().toString());
	}

	@Test
	public void onlyTheAuthorIsOfferedDelete() {
		ListView l = forum("2", 2);
		TopicPostDialog d = open(l, 3, "大家的孩子几岁会自己吃饭？", 1);
		ListView r = list(d.getWindow().getDecorView());
		int dialogs = ShadowDialog.getShownDialogs().size();
		// uid 2 is neither the reply's nor the post's author, so the long clicks below must open
		// no dialog, and the counts afterwards show nothing was deleted.
		item(r, 2).findViewById(R.id.topic_reply_LinearLayout).performLongClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		d.findViewById(R.id.dialog_topic_post_close).performClick();
		d = open(l, 2, "分享一个哄睡小妙招", 0);
		dialogs = ShadowDialog.getShownDialogs().size();
		item(list(d.getWindow().getDecorView()), 1).findViewById(R.id.header_topic_post_LinearLayout).performLongClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(1, count("topic", "id", "2"));
		assertEquals(2, count("treply", "pid", "1"));
	}

	@Test
	public void emptyReplyTitleOrContentIsRefused() {
		ListView l = forum("1", 2);
		TopicPostDialog d = open(l, 3, "大家的孩子几岁会自己吃饭？", 1);
		// Each empty field is refused with its own toast. The dialog stays open and no topic or
		// reply record is added.
		d.findViewById(R.id.topic_post_replyImage).performClick();
		assertEquals("请输入回复内容！", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.dialog_topic_post_close).performClick();

		main.findViewById(R.id.topic_edit_btn).performClick();
		TopicPostEditDialog e = shown(TopicPostEditDialog.class);
		((EditText) e.findViewById(R.id.topic_post_edit_content_editText)).setText("内容");
		e.findViewById(R.id.topic_post_edit_add).performClick();
		assertEquals("请填写话题标题！", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.topic_post_edit_title_editText)).setText("标题");
		((EditText) e.findViewById(R.id.topic_post_edit_content_editText)).setText("");
		e.findViewById(R.id.topic_post_edit_add).performClick();
		assertEquals("请填写话题内容！", ShadowToast.getTextOfLatestToast());
		settle(300);
		assertTrue(e.isShowing());
		assertEquals(2, count("treply", "pid", "1"));
		assertEquals(4, count("topic"));
	}

	@Test
	public void guestIsSentToLoginToPostOrReply() {
		ListView l = forum(null, 2);
		// For a guest, no edit dialog opens and LoginActivity is started instead.
		// getNextStartedActivity consumes the intent, so the second check sees only the one
		// started by the reply.
		main.findViewById(R.id.topic_edit_btn).performClick();
		assertNull(shown(TopicPostEditDialog.class));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		TopicPostDialog d = open(l, 3, "大家的孩子几岁会自己吃饭？", 1);
		((EditText) d.findViewById(R.id.topic_post_replyText)).setText("你好");
		d.findViewById(R.id.topic_post_replyImage).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		settle(300);
		assertEquals(2, count("treply", "pid", "1"));
	}

	@Test
	public void forumWithoutPostingHidesPostButton() {
		forum("1", 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.topic_edit_btn).getVisibility());
		((ViewGroup) main.findViewById(R.id.topic_tabs)).getChildAt(2).performClick();
		waitFor(() -> forumList().getAdapter().getCount() == 4 && "六一亲子活动报名".equals(text(item(forumList(), 2), R.id.topic_forum_item_title)));
		assertEquals(View.GONE, main.findViewById(R.id.topic_edit_btn).getVisibility());
	}

	@Test
	public void forumWithoutBestPostsOpensTheTappedPost() {
		// With topic 2 no longer marked best, the banner row may be absent. So the first post's
		// position is taken from getHeaderViewsCount rather than the fixed 2 used elsewhere.
		StubServer.state().get("topic", "2").put("best", "0");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapTab(main, 2);
		waitFor(() -> forumList() != null && rows(forumList()) == 2);
		open(forumList(), forumList().getHeaderViewsCount(), "分享一个哄睡小妙招", 0);
	}

	@Test
	public void leavingBeforeTheForumTabsArrive() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		main = c.get();
		waitFor(() -> rows((ListView) main.findViewById(R.id.home_tips_ListView)) > 0);
		// Home tips are loaded, then the forum tab is tapped and the activity is backed out and
		// destroyed while the monitor is held. The settle afterwards lets pending work run against
		// the destroyed activity, and the test fails only if that throws.
		synchronized (StubServer.state()) {
			tapTab(main, 2);
			main.onBackPressed();
			main.onBackPressed();
			assertTrue(main.isFinishing());
			c.pause().stop().destroy();
		}
		settle(500);
	}

	@Test
	public void postTappedAsTheForumReloadsOpens() {
		final ListView l = forum("1", 2);
		settle(0);
		// The y position of the first post row's centre, measured in the list's coordinates, which
		// is where swipe(l, y, y) taps.
		float y = row(l, 1).getY() + row(l, 1).getHeight() / 2f;
		synchronized (StubServer.state()) {
			// A pull down on the list's parent starts a reload. The tap lands while the monitor is
			// still held, yet the tapped post must still open.
			swipe((View) l.getParent(), 20, 300);
			swipe(l, y, y);
		}
		waitFor(() -> shown(TopicPostDialog.class) != null);
		final ListView r = list(shown(TopicPostDialog.class).getWindow().getDecorView());
		waitFor(() -> "大家的孩子几岁会自己吃饭？".equals(text(item(r, 1), R.id.header_topic_post_title)));
	}

	@Test
	public void pullUpLoadsNextPageAndPullDownReloads() {
		synchronized (StubServer.state()) {
			// With pageSize 1, the first page shows one post (count 4). Pulling up loads the next
			// page (count 5), and pulling down reloads only the first page (count 4 again).
			StubServer.state().all("conf").get(0).put("pageSize", "1");
		}
		final ListView l = forum("1", 1);
		View pull = (View) l.getParent();
		settle(0);
		swipe(pull, 300, 20);
		waitFor(() -> l.getAdapter().getCount() == 5);
		assertEquals("大家的孩子几岁会自己吃饭？", text(item(l, 3), R.id.topic_forum_item_title));
		settle(0);
		swipe(pull, 20, 300);
		waitFor(() -> l.getAdapter().getCount() == 4);
		assertEquals("分享一个哄睡小妙招", text(item(l, 2), R.id.topic_forum_item_title));
	}
}
