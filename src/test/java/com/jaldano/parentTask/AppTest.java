package com.jaldano.parentTask;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.jaldano.parentTask.cache.MySharedPreferences;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import stub.server.StubServer;

/** Base of the app's tests: one server stand-in per JVM, reseeded before each test. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
	}

	/** Idles the main looper until the condition holds (the server's answer has arrived). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			settle(20);
		}
		settle(0);
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	public static void settle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// an idle looper task may interrupt the test thread; keep waiting
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores the seeded user as LoginActivity does after a good login. */
	public static void loginAs(String uid) {
		Map<String, String> u = StubServer.state().get("user", uid);
		MySharedPreferences p = MySharedPreferences.getInstance(RuntimeEnvironment.getApplication());
		p.setValue("uid", uid);
		p.setValue("account", u.get("account"));
		p.setValue("password", u.get("password"));
		p.setValue("name", u.get("name"));
		p.setValue("ucid", u.get("ucid"));
	}
}
