/*
 * Base class for the app's Robolectric tests. StubServer is started and reseeded before each test,
 * the image loader is torn down after it, and static helpers drive the UI. The main looper is
 * paused, so posted work runs only inside settle or waitFor, and tests must call one of them after
 * clicks and after server replies. Native graphics mode lets PNGs really be encoded and decoded.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import stub.server.StubServer;

/** Base of the app's tests: one server stand-in per JVM, reseeded before each test. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public abstract class AppTest {
	@Before
	public void server() {
		StubServer.start();
		// reset runs after start so that every test begins from the same seeded data.
		StubServer.reset();
	}

	/** Each test starts the app afresh, as a new process would: the image loader singleton goes with the old app. */
	@After
	public void stopImageLoader() {
		ImageLoader.getInstance().destroy();
	}

	/** Idles the main looper until the condition holds (the server's answer has arrived). */
	public static void waitFor(BooleanSupplier condition) {
		// Up to 1500 rounds of 20 ms, about 30 s of real sleep plus looper time. This lets answers
		// from other threads arrive and their posted callbacks run.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			settle(20);
		}
		// One more idle after the loop runs anything the last answer posted. If time ran out, the
		// assert then fails with a message.
		settle(0);
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	public static void settle(long ms) {
		try {
			// The real sleep lets other threads work. idleFor then advances the paused looper's
			// clock by the same amount and runs whatever is due. settle(0) runs only tasks that
			// are already due.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// an idle looper task may interrupt the test thread; keep waiting
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger taps tab i of the main tab bar. */
	public static void tapTab(Activity a, int i) {
		((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(i).performClick();
		// Runs whatever the click posted before the caller looks at the tab.
		settle(0);
	}

	/** Stores the seeded user as LoginActivity does after a good login. */
	public static void loginAs(String uid) {
		// The uid must be seeded; otherwise u is null and the first get throws.
		Map<String, String> u = StubServer.state().get("user", uid);
		MySharedPreferences p = MySharedPreferences.getInstance(RuntimeEnvironment.getApplication());
		p.setValue("uid", uid);
		p.setValue("account", u.get("account"));
		p.setValue("password", u.get("password"));
		p.setValue("name", u.get("name"));
		p.setValue("ucid", u.get("ucid"));
	}

	/** The text of the TextView with that id below root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with that id in the dialog. */
	public static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	/** The text of the TextView with that id in the activity. */
	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Data rows of a list, without the pull indicators and header rows. */
	public static int rows(ListView l) {
		// Example: a count of 6 with one header and one footer gives 4. A list with no adapter
		// counts as 0.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The view of data row i (laid out as the screen shows it). */
	public static View row(ListView l, int i) {
		settle(0);
		// Converts a data index into a child index. A row scrolled off screen gives null.
		return l.getChildAt(i + l.getHeaderViewsCount() - l.getFirstVisiblePosition());
	}

	/** A finger drags the list: up (pull past the end) or down (pull past the start). */
	public static void pull(View v, boolean up) {
		long t = SystemClock.uptimeMillis();
		// The finger moves 400 px in total. With up set it runs from the middle towards the top,
		// which pulls past the end of a list.
		float x = v.getWidth() / 2f, y0 = v.getHeight() / 2f, y1 = y0 + (up ? -400 : 400);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// A halfway move comes first, so the list sees a drag in progress before the finger
		// reaches y1.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y1, 0));
	}

	/** Puts a photo into the phone's gallery (Robolectric's MediaStore) and writes its file. */
	public static void addToGallery(Context c, String dir, String name, byte[] bytes) throws IOException {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		v.put(MediaStore.Images.Media.RELATIVE_PATH, dir);
		Uri uri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// Reads back the DATA path the MediaStore assigned, then writes the bytes there so that
		// file-based decoding finds them.
		try (Cursor cur = c.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			cur.moveToFirst();
			File f = new File(cur.getString(0));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
		}
	}
}
