/*
 * Robolectric tests for starting the app, logging in, registering, third-party login and resetting
 * a password, checked against the stub server's stored rows and the app's MySharedPreferences.
 * Screens are chained as the app does: next() takes the intent a screen started, and open() builds
 * the following activity from that intent with setup(). An empty uid preference means nobody is
 * logged in, which is what the failure cases assert.
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.fragment.HomeFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class LoginTest extends AppTest {
	private static MySharedPreferences prefs() {
		return MySharedPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() runs create, start and resume, so the returned activity is already showing.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static LoginActivity login(String account, String password) {
		LoginActivity a = open(LoginActivity.class, null);
		// Fills both fields and presses sign in; the reply from the server is not awaited here.
		type(a, account, password);
		return a;
	}

	private static void type(Activity a, String account, String password) {
		((EditText) a.findViewById(R.id.account)).setText(account);
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.sign_in_button).performClick();
	}

	/** The activity that a finished screen started next, once the server has answered. */
	private static Intent next(final Activity a) {
		// peek leaves the intent in place for getNextStartedActivity, which then takes it off the
		// queue.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startOpensFiveTabsAsGuestAndSendsThePushToken() {
		MainActivity a = open(MainActivity.class, null);
		FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
		String[] names = { "首页", "问答", "话题", "互动", "我的" };
		// The tabs are tapped from last to first so that each tap changes the current tab, ending
		// on tab 0.
		for (int t = 4; t >= 0; t--) {
			tapTab(a, t);
			assertEquals(names[t], tabs.getCurrentTabTag());
		}
		assertEquals(0, tabs.getCurrentTab());
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("首页") instanceof HomeFragment);
		assertFalse(a.getUserLoginStatus());
		// A row in the server's device table shows that the push token was uploaded.
		waitFor(() -> !StubServer.state().all("device").isEmpty());
	}

	@Test
	public void pushTokenIsSentAgainAfterAFailedUpload() {
		// With the server down the first start's upload fails; after the restart a second start
		// must send the token.
		StubServer.stop();
		open(MainActivity.class, null);
		settle(1000);
		StubServer.start();
		open(MainActivity.class, null);
		waitFor(() -> !StubServer.state().all("device").isEmpty());
		settle(2000); // the second start settles before the app goes
	}

	@Test
	public void goodPairStoresUserAndRestartsMain() {
		LoginActivity a = login("mama", "123456");
		Intent main = next(a);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The server's user 1 is stored in preferences, with its name.
		assertEquals("1", prefs().getValue("uid", ""));
		assertEquals("王芳", prefs().getValue("name", ""));
		// A MainActivity built from the intent the login started reports the user as logged in.
		assertTrue(open(MainActivity.class, main).getUserLoginStatus());
	}

	@Test
	public void wrongPairAndEmptyFieldsShowErrorsOnTheForm() {
		LoginActivity a = login("mama", "bad");
		final EditText pw = (EditText) a.findViewById(R.id.password);
		waitFor(() -> pw.getError() != null);
		assertEquals(a.getString(R.string.error_incorrect_password), pw.getError().toString());
		// A rejected password leaves no uid stored.
		assertEquals("", prefs().getValue("uid", ""));

		type(a, "", "");
		// Checked without waiting, so the required-field errors are set on the click itself, with
		// no server reply involved.
		assertEquals(a.getString(R.string.error_field_required), pw.getError().toString());
		assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.account)).getError().toString());
	}

	@Test
	public void savedCredentialsLogInAgainOnStart() {
		// With these saved values the login screen logs in as user 2 on its own at start, with
		// nothing typed.
		prefs().setValue("firstLoginStatus", true);
		prefs().setValue("account", "baba");
		prefs().setValue("password", "654321");
		LoginActivity a = open(LoginActivity.class, null);
		next(a);
		assertEquals("2", prefs().getValue("uid", ""));
	}

	@Test
	public void unknownThirdPartyRegistersThenLogsIn() {
		LoginActivity a = open(LoginActivity.class, null);
		a.findViewById(R.id.login_qq_btn).performClick();
		Intent reg = next(a);
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		assertEquals("y", reg.getStringExtra("isThird"));
		// The QQ token the app stored is later expected on the new server user as qqKey.
		String token = prefs().getValue("qq_token", "");

		RegisterActivity r = open(RegisterActivity.class, reg);
		((EditText) r.findViewById(R.id.register_account)).setText("13900000009");
		((EditText) r.findViewById(R.id.register_password)).setText("pw9");
		((EditText) r.findViewById(R.id.register_password2)).setText("pw9");
		r.findViewById(R.id.register_submit).performClick();
		Intent back = next(r);
		// Registration hands back to login with isReg set to "y".
		assertEquals("y", back.getStringExtra("isReg"));
		assertEquals(token, StubServer.state().first("user", "account", "13900000009").get("qqKey"));

		LoginActivity again = open(LoginActivity.class, back);
		again.findViewById(R.id.login_qq_btn).performClick();
		// The same QQ identity now leads straight to MainActivity as the newly registered user.
		assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
		assertEquals(StubServer.state().first("user", "account", "13900000009").get("id"), prefs().getValue("uid", ""));
	}

	@Test
	public void registerMakesAnAccountThatLogsIn() {
		RegisterActivity r = open(RegisterActivity.class, null);
		((EditText) r.findViewById(R.id.register_account)).setText("13900000010");
		((EditText) r.findViewById(R.id.register_password)).setText("abc");
		((EditText) r.findViewById(R.id.register_password2)).setText("abd");
		r.findViewById(R.id.register_submit).performClick();
		// Mismatched passwords create no server user.
		assertTrue(StubServer.state().where("user", "account", "13900000010").isEmpty());

		((EditText) r.findViewById(R.id.register_password2)).setText("abc");
		r.findViewById(R.id.register_submit).performClick();
		LoginActivity a = open(LoginActivity.class, next(r));
		// Nothing is typed here, so the login succeeds only if the form arrives filled from the
		// registration result.
		a.findViewById(R.id.sign_in_button).performClick();
		next(a);
		assertEquals(StubServer.state().first("user", "account", "13900000010").get("id"), prefs().getValue("uid", ""));
	}

	@Test
	public void forgotPasswordNeedsTheSentCode() {
		ForgotPwdActivity f = open(ForgotPwdActivity.class, null);
		((EditText) f.findViewById(R.id.forgot_editText_mobile)).setText("13900000000");
		f.findViewById(R.id.forgot_button_send).performClick();
		waitFor(() -> "该手机号未注册".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// An unregistered number leaves the send button clickable with its original label.
		assertTrue(f.findViewById(R.id.forgot_button_send).isClickable());
		assertEquals("发送验证码", text(f, R.id.forgot_button_send));
		((EditText) f.findViewById(R.id.forgot_editText_mobile)).setText("13800000002");
		f.findViewById(R.id.forgot_button_send).performClick();
		waitFor(() -> "短信将在5分钟内到达，请稍候...".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		String code = StubServer.state().first("sms", "mobile", "13800000002").get("code");

		((EditText) f.findViewById(R.id.forgot_editText_password)).setText("newpw");
		((EditText) f.findViewById(R.id.forgot_editText_shortCode)).setText(code.equals("000000") ? "111111" : "000000");
		f.findViewById(R.id.forgot_button_submit).performClick();
		waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A wrong code leaves user 2's password unchanged.
		assertEquals("654321", StubServer.state().get("user", "2").get("password"));

		((EditText) f.findViewById(R.id.forgot_editText_shortCode)).setText(code);
		f.findViewById(R.id.forgot_button_submit).performClick();
		waitFor(f::isFinishing);
		login("baba", "newpw");
		// The new password logs user 2 in.
		waitFor(() -> "2".equals(prefs().getValue("uid", "")));
	}
}
