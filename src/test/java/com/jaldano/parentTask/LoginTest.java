package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.jaldano.parentTask.cache.MySharedPreferences;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void type(LoginActivity a, String account, String password) {
		((EditText) a.findViewById(R.id.account)).setText(account);
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.sign_in_button).performClick();
	}

	@Test
	public void goodPairStoresUserAndRestartsMain() {
		final LoginActivity a = open();
		type(a, "mama", "123456");
		waitFor(() -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
		MySharedPreferences p = MySharedPreferences.getInstance(a);
		assertEquals("1", p.getValue("uid", ""));
		assertEquals("王芳", p.getValue("name", ""));
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongPasswordShowsError() {
		final LoginActivity a = open();
		type(a, "mama", "bad");
		final EditText pw = (EditText) a.findViewById(R.id.password);
		waitFor(() -> pw.getError() != null);
		assertEquals(a.getString(R.string.error_incorrect_password), pw.getError().toString());
		assertEquals("", MySharedPreferences.getInstance(a).getValue("uid", ""));
	}
}
