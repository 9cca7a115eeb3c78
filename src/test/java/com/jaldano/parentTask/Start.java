/*
 * Launches the app's launcher activity under Robolectric the way a device would, by resolving the
 * package's launch intent to an activity class. It then prints the text of every visible TextView
 * in the window and renders the decor view into target/start.png.
 */
package com.jaldano.parentTask;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: `mvn -q test -Dtest=Start`. Plays the Android host: launches the manifest's launcher activity, prints its texts, writes target/start.png. */
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jaldano.parentTask");
		// getLaunchIntentForPackage returns null when the package declares no launcher activity,
		// so this line would then throw NullPointerException.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(main, launch).setup().get();
		settle(1500);
		settle(500);
		View root = a.getWindow().getDecorView();
		System.out.println("== " + a.getClass().getSimpleName());
		print(root);
		// createBitmap rejects a zero width or height, so the decor view must already have been
		// measured and laid out by this point.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("== screenshot: target/start.png");
	}

	private static void print(View v) {
		// A view that is not VISIBLE is skipped along with its whole subtree. The walk is
		// depth-first, so texts print in view-tree order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
