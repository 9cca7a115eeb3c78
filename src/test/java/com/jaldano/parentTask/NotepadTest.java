/*
 * Drives the notepad screens under Robolectric against the in-process StubServer, whose tables
 * each test both seeds and reads back. Most tests start with notepad(), which logs in as user "1",
 * opens the main activity on tab 4, clicks the notepad entry and waits until the pull-to-refresh
 * list shows the expected number of rows. Assertions then compare what the list shows with the
 * server's "notepad" rows, read through notes(). Holding the StubServer.state() monitor keeps a
 * request's answer from arriving until the block ends. The paging and double-delete steps use this
 * to check the screen while a reload is still pending.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaldano.parentTask.activity.FullScreenViewActivity;
import com.jaldano.parentTask.activity.NotepadActivity;
import com.jaldano.parentTask.activity.NotepadEditActivity;
import com.jaldano.parentTask.dialog.NotepadDialog;
import com.jaldano.parentTask.dialog.NotepadEditDialog;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

/** The habit notepad: My tab → NotepadDialog → NotepadEditDialog (+ ImageBucketDialog), and the older activity pair. */
public class NotepadTest extends AppTest {
	/**
	 * Set by notepad() and read later by galleryPhoto() for its files directory and by the photo
	 * test for started intents. It is null until notepad() has run, so galleryPhoto() must be
	 * called after it.
	 */
	MainActivity main;

	/** The notepad as the "my" tab opens it, logged in as mama, once its list has loaded. */
	NotepadDialog notepad() {
		// Uses the current server note count as the row target, so it suits only a page size that
		// fits every note. With a smaller page, call notepad(int) with the page length instead, as
		// the paging test does.
		return notepad(notes().size());
	}

	/**
	 * shown is the exact row count to wait for. The dialog is returned only after the list has
	 * reached that count.
	 */
	NotepadDialog notepad(final int shown) {
		loginAs("1");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tab must be switched and settled before the lookup below, because that lookup
		// dereferences the fragment and its view without a null check.
		tapTab(main, 4);
		settle(0);
		main.getSupportFragmentManager().findFragmentByTag("我的").getView().findViewById(R.id.my_expand_notepad).performClick();
		// The click returns nothing, so the notepad is taken as the most recently shown dialog.
		// The cast fails if any other dialog opened after it.
		NotepadDialog d = (NotepadDialog) ShadowDialog.getLatestDialog();
		final ListView l = list(d);
		// Waiting for the exact count, not just a non-empty list, ensures the first load has
		// finished before a test touches rows.
		waitFor(() -> rows(l) == shown);
		return d;
	}

	/**
	 * The pull-to-refresh wrapper holds the real ListView. Tests read rows and send item clicks
	 * through that inner view, while pulls go to the wrapper.
	 */
	static ListView list(Dialog d) {
		return ((PullToRefreshListView) d.findViewById(R.id.dialog_notepad_listView)).getRefreshableView();
	}

	/**
	 * Reads user 1's notepad rows straight from the stub server under its lock, so the result
	 * reflects server state rather than the list. Tests index it in insertion order; for example,
	 * get(2) is the third note stored.
	 */
	static List<Map<String, String>> notes() {
		synchronized (StubServer.state()) {
			return StubServer.state().where("notepad", "uid", "1");
		}
	}

	/**
	 * performItemClick needs the child view of the visible row, so the adapter position is shifted
	 * by the first visible position. With position 5 and first visible 3, it clicks child 2. The
	 * position is also passed as the row id.
	 */
	static void click(AdapterView<?> v, int position) {
		settle(0);
		v.performItemClick(v.getChildAt(position - v.getFirstVisiblePosition()), position, position);
	}

	/** The phone's gallery holds one photo (a real PNG file); returns its bytes. */
	byte[] galleryPhoto() throws Exception {
		// Writes the photo into the app's files directory, which needs main, so notepad() must
		// have run first.
		File f = new File(main.getFilesDir(), "DCIM/baby.png");
		f.getParentFile().mkdirs();
		// The image is fetched from the stub server, so the gallery file holds exactly the bytes
		// later compared with the upload.
		try (InputStream in = new URL(StubServer.BASE + "/img/photo.png").openStream()) {
			Files.write(f.toPath(), in.readAllBytes());
		}
		final String path = f.getPath();
		// Registers a fake provider under the "media" authority so the app's image query finds one
		// photo. addRow needs one value per requested column, so the query must ask for exactly
		// three columns.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(columns);
				// Only the external images URI yields the row. Every other query gets an empty
				// cursor with the requested columns.
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) c.addRow(new Object[] {"7", "Camera", path});
				return c;
			}

			@Override
			public boolean onCreate() {
				// The remaining overrides are inert: the type is unknown, and inserts, deletes and
				// updates change nothing.
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String where, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String where, String[] args) {
				return 0;
			}
		});
		// Returns the bytes as stored on disk, so they can be compared byte for byte with the file
		// the server keeps for the uploaded note.
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void listShowsNotesNewestFirstAndOpensTheirPhotos() {
		NotepadDialog d = notepad();
		// Only the header's shape is checked, not the numbers in it.
		assertTrue(text(d.getWindow().getDecorView(), R.id.header_notepad_day).matches("宝宝\\d+岁\\d+个月了"));
		ListView l = list(d);
		assertEquals("今天学会了十以内的加法。", text(row(l, 0), R.id.item_notepad_content));
		View older = row(l, 1);
		assertEquals("宝宝1293天", text(older, R.id.item_notepad_days));
		// Each photo sits inside a child LinearLayout of the image layout, so the first photo view
		// is child 0 of child 0.
		LinearLayout photos = (LinearLayout) older.findViewById(R.id.item_notepad_image_layout);
		((LinearLayout) photos.getChildAt(0)).getChildAt(0).performClick();
		// Tapping a photo starts an activity rather than showing a dialog, so the intent is read
		// from main's shadow.
		Intent full = shadowOf(main).getNextStartedActivity();
		assertEquals(StubServer.BASE + "/upload/n1_0.png", full.getStringExtra("imagePaths"));
		FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, full).setup().get();
		// With a single path in the intent, the viewer's index label must read 1/1.
		assertEquals("1/1", text(viewer.getWindow().getDecorView(), R.id.full_screen_index));
	}

	@Test
	public void pullUpLoadsTheNextPageAndPullDownStartsOver() {
		// Page size 1 makes each request return one note, so the two seeded notes need two pages.
		// It is set before notepad() so that the first load already uses it.
		StubServer.state().all("conf").get(0).put("pageSize", "1");
		NotepadDialog d = notepad(1);
		final ListView l = list(d);
		assertEquals("今天学会了十以内的加法。", text(row(l, 0), R.id.item_notepad_content));
		// true pulls up to load the next page, and false pulls down to start over, as the row
		// counts that follow show.
		pull(d.findViewById(R.id.dialog_notepad_listView), true);
		waitFor(() -> rows(l) == 2);
		assertEquals("明明今天第一次自己穿好了鞋子！", text(row(l, 1), R.id.item_notepad_content));
		// While the lock is held the refresh cannot complete, so the list is checked in its
		// pending state. It must already be empty, meaning a pull-down drops the loaded pages
		// before the new first page arrives.
		synchronized (StubServer.state()) {
			pull(d.findViewById(R.id.dialog_notepad_listView), false);
			settle(100);
			assertNull(l.findViewById(R.id.item_notepad_content));
		}
		// Once the lock is released, only the first page comes back, so the list shrinks from two
		// rows to one.
		waitFor(() -> rows(l) == 1);
	}

	@Test
	public void deleteAsksFirstAndRemovesOnlyWhenConfirmed() {
		NotepadDialog d = notepad();
		final ListView l = list(d);
		row(l, 0).performLongClick();
		// Cancelling the confirmation must leave the server untouched. The wait before counting
		// gives any stray request time to land.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(300);
		assertEquals(2, notes().size());
		row(l, 0).performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the note it will remove by starting with that note's content.
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("今天学会了十以内的加法。"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(l) == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Row 0 showed the newer note, so after deleting it the only note left is the one with id
		// 1.
		assertEquals("1", notes().get(0).get("id"));
	}

	@Test
	public void newNoteWithAPhotoFromTheGallery() throws Exception {
		NotepadDialog d = notepad();
		byte[] photo = galleryPhoto();
		d.findViewById(R.id.header_notepad_input).performClick();
		NotepadEditDialog edit = (NotepadEditDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.dialog_notepad_edit_content)).setText("明明会自己刷牙了");
		AdapterView<?> images = (AdapterView<?>) edit.findViewById(R.id.dialog_notepad_edit_images);
		// Position 0 of the editor's image grid opens the gallery picker, which then becomes the
		// latest dialog.
		click(images, 0);
		Dialog gallery = ShadowDialog.getLatestDialog();
		AdapterView<?> grid = (AdapterView<?>) gallery.findViewById(R.id.image_bucket_grid);
		// The only cell is clicked twice before Done. The editor's adapter must then hold exactly
		// two entries, so changing this sequence changes the count below.
		click(grid, 0);
		click(grid, 0);
		gallery.findViewById(R.id.image_bucket_done).performClick();
		assertFalse(gallery.isShowing());
		assertEquals(2, images.getAdapter().getCount());

		edit.findViewById(R.id.dialog_notepad_edit_submit).performClick();
		final ListView l = list(d);
		// Waits for both the third row and the editor closing, because submitting uploads the
		// photo and reloads the list asynchronously.
		waitFor(() -> rows(l) == 3 && !edit.isShowing());
		// The new note is the third server row. Its urls field is the key under which the stub
		// server stored the upload, and that file must equal the gallery bytes exactly.
		Map<String, String> note = notes().get(2);
		assertEquals("明明会自己刷牙了", note.get("content"));
		synchronized (StubServer.state()) {
			assertArrayEquals(photo, StubServer.state().files.get(note.get("urls")));
		}
		// The list shows the newest note first, so the new note is row 0.
		assertEquals("明明会自己刷牙了", text(row(l, 0), R.id.item_notepad_content));
	}

	@Test
	public void editorRefusesANoteWithoutTextOrPhoto() {
		NotepadDialog d = notepad();
		d.findViewById(R.id.header_notepad_button).performClick();
		NotepadEditDialog edit = (NotepadEditDialog) ShadowDialog.getLatestDialog();
		// With nothing entered, the missing text is reported first; with text only, the missing
		// photo is reported. A note therefore needs both.
		edit.findViewById(R.id.dialog_notepad_edit_submit).performClick();
		assertEquals("内容还没填写，唠叨几句呗！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.dialog_notepad_edit_content)).setText("只有文字");
		edit.findViewById(R.id.dialog_notepad_edit_submit).performClick();
		assertEquals("请选下照片，留下精彩时刻。", ShadowToast.getTextOfLatestToast());
		// After the wait, the editor is still open and the server still holds two notes, so
		// neither refusal sent a request.
		settle(300);
		assertTrue(edit.isShowing());
		assertEquals(2, notes().size());
	}

	@Test
	public void olderNotepadActivitiesListAddAndDelete() {
		loginAs("1");
		NotepadActivity pad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
		final ListView l = (ListView) pad.findViewById(R.id.notepad_listView);
		// The adapter may still be null while the first load runs, so it is checked before
		// counting.
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2);
		pad.findViewById(R.id.notepad_add).performClick();
		// Robolectric does not launch started activities itself, so the add button's intent is
		// replayed into a newly built NotepadEditActivity.
		NotepadEditActivity edit = Robolectric.buildActivity(NotepadEditActivity.class, shadowOf(pad).getNextStartedActivity()).setup().get();
		((TextView) edit.findViewById(R.id.notepad_edit_title)).setText("第一次");
		((TextView) edit.findViewById(R.id.notepad_edit_content)).setText("第一次自己吃饭");
		edit.findViewById(R.id.notepad_edit_submit).performClick();
		waitFor(() -> edit.isFinishing());
		// After saving, the editor finishes and starts NotepadActivity again. The new row is the
		// third one stored on the server.
		assertEquals(NotepadActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertEquals("第一次", notes().get(2).get("title"));

		settle(0);
		// A long click shows an options menu. Item 0 leads to a confirmation whose positive button
		// deletes the note.
		l.getChildAt(0).performLongClick();
		settle(0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reload puts the new note first and leaves two items, showing that the note with id 2
		// was removed.
		waitFor(() -> "第一次".equals(((Map<?, ?>) l.getAdapter().getItem(0)).get("title")));
		assertEquals(2, l.getAdapter().getCount());
		assertNull(StubServer.state().get("notepad", "2"));

		// the list reloads after one delete while the next one's confirmation is open: the chosen note goes
		AlertDialog ask;
		// The lock holds back the reload triggered by the first delete. The second long click
		// therefore runs against the old list, where row 1 is the older seeded note.
		synchronized (StubServer.state()) {
			l.getChildAt(0).performLongClick();
			settle(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			l.getChildAt(1).performLongClick();
			settle(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ask = ShadowAlertDialog.getLatestAlertDialog();
		}
		// The confirmation is accepted only after the reload, when position 1 no longer exists. It
		// must still delete the note picked earlier, leaving the table empty.
		waitFor(() -> l.getAdapter().getCount() == 1);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> notes().isEmpty());
	}

	@Test
	public void olderNotepadKeepsTheYearOnTheFirstNoteAfterScrolling() {
		loginAs("1");
		// Adds eight notes that share the second existing note's time, making ten in total. The
		// first two rows never move, so every copy gets the same time.
		for (int i = 0; i < 8; i++) StubServer.state().add("notepad", "uid", "1", "cid", "1", "title", "", "content", "第" + i + "条", "urls", "", "slUrls", "", "time", notes().get(1).get("time"));
		NotepadActivity pad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
		final ListView l = (ListView) pad.findViewById(R.id.notepad_listView);
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 10);
		// Before any scrolling, the first row shows its year header.
		assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.note_item_yearLayout).getVisibility());
		// Six pulls each way scroll the list away from the top and back. Row 0 must show its year
		// header again after leaving the screen and returning.
		for (int i = 0; i < 6; i++) {
			pull(l, true);
			settle(300);
		}
		assertTrue(l.getFirstVisiblePosition() > 0);
		for (int i = 0; i < 6; i++) {
			pull(l, false);
			settle(300);
		}
		assertEquals(0, l.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.note_item_yearLayout).getVisibility());
	}
}
