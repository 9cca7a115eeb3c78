/*
 * Robolectric tests that walk through the wallet screens from the logged-in user's "my" tab of
 * MainActivity: the balance page and its spending list, the top-up form, the older dialog-based
 * wallet, and the web pages for buying a book and taking a reward survey. Each test logs in as
 * user "1". Screens are reached through click, which taps a view, asserts that the expected
 * activity class was asked to start, and builds that activity from the recorded Intent. The top-up
 * test also reads StubServer's state directly to check that user 1's stored amount stayed "100".
 */
package com.jaldano.parentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import com.jaldano.parentTask.activity.BuyBookActivity;
import com.jaldano.parentTask.activity.MainsActivity;
import com.jaldano.parentTask.activity.ProfileActivity;
import com.jaldano.parentTask.activity.RewardSurveyActivity;
import com.jaldano.parentTask.activity.wallet.ConsumeActivity;
import com.jaldano.parentTask.activity.wallet.MoneyActivity;
import com.jaldano.parentTask.activity.wallet.RechargeActivity;
import com.jaldano.parentTask.dialog.ConsumeDialog;
import com.jaldano.parentTask.dialog.MoneyDialog;
import com.jaldano.parentTask.dialog.WithdrawDialog;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class WalletTest extends AppTest {
	/** The logged-in user's "my" tab, as MainActivity shows it. */
	static View myTab(String uid) {
		loginAs(uid);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapTab(a, 4);
		settle(0);
		// The fragment is found by its tag only after tab 4 is tapped and settle(0) has run; if no
		// fragment has that tag, findFragmentByTag gives null and getView throws.
		return a.getSupportFragmentManager().findFragmentByTag("我的").getView();
	}

	/** Clicks the view and opens the activity it started. */
	static <T extends Activity> T click(Activity from, View v, Class<T> expected) {
		v.performClick();
		// getNextStartedActivity takes the next Intent that the activity recorded as started, so a
		// click that started nothing fails the null check below.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// The activity is built from that same Intent so it sees whatever extras the app put on
		// it, and setup() runs it through create, start and resume.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void walletShowsBalanceSpendingAndOpensProfileFromFace() {
		View my = myTab("1");
		MoneyActivity m = click(MainActivity.getInstance(), my.findViewById(R.id.my_money), MoneyActivity.class);
		// The test waits until the amount text is non-empty before comparing it, so the assert
		// sees the loaded value and not the empty initial text.
		waitFor(() -> text(m, R.id.amount).length() > 0);
		assertEquals("100", text(m, R.id.amount));
		assertEquals("王芳", text(m, R.id.name));
		// Only the start of ProfileActivity is checked and the result is dropped; the next click
		// still starts from m.
		click(m, m.findViewById(R.id.profile_face), ProfileActivity.class);
		ConsumeActivity c = click(m, m.findViewById(R.id.my_money_consume), ConsumeActivity.class);
		final ListView list = (ListView) c.findViewById(R.id.consume_listView);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Each adapter row is a Map keyed by "title" and "amount", so a charge of 10 appears as
		// "-10元".
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("电话咨询 张医生 5分钟", row.get("title"));
		assertEquals("-10元", row.get("amount"));
	}

	@Test
	public void topUpStaysUnpaidAndBadAmountIsRefused() {
		View my = myTab("1");
		MoneyActivity m = click(MainActivity.getInstance(), my.findViewById(R.id.my_money), MoneyActivity.class);
		RechargeActivity r = click(m, m.findViewById(R.id.my_money_recharge), RechargeActivity.class);
		waitFor(() -> text(r, R.id.recharge_balance).equals("当前余额：100元"));
		EditText amount = (EditText) r.findViewById(R.id.recharge_amount);
		// A zero amount is refused through the field's error text and not through a toast.
		amount.setText("0");
		r.findViewById(R.id.recharge_submit).performClick();
		assertEquals("请输入充值金额", amount.getError().toString());
		amount.setText("50");
		r.findViewById(R.id.recharge_submit).performClick();
		// A valid amount of 50 still ends with a toast saying the payment did not finish; both
		// user 1's stored amount and the shown balance stay at 100.
		assertEquals("支付未完成，余额未变动", ShadowToast.getTextOfLatestToast());
		assertEquals("100", StubServer.state().get("user", "1").get("amount"));
		assertEquals("当前余额：100元", text(r, R.id.recharge_balance));
	}

	@Test
	public void olderWalletDialogsOpen() {
		loginAs("1");
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialog is built directly on the MainActivity instance and not reached through the my
		// tab.
		MoneyDialog d = new MoneyDialog(a);
		d.show();
		d.findViewById(R.id.edit_password_dialog).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WithdrawDialog);
		Dialog w = ShadowDialog.getLatestDialog();
		w.findViewById(R.id.home_cname_textView).performClick();
		assertTrue(!w.isShowing());
		d.findViewById(R.id.dialog_notepad_edit_content).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConsumeDialog);
		RechargeActivity r = click(a, d.findViewById(R.id.dialog_notepad_edit_submit), MainsActivity.class);
		waitFor(() -> text(r, R.id.recharge_balance).equals("当前余额：100元"));
		d.findViewById(R.id.dialog_notepad_edit_textView1).performClick();
		assertTrue(!d.isShowing());
	}

	@Test
	public void buyBookAndSurveyShowTheirPages() throws Exception {
		View my = myTab("1");
		BuyBookActivity b = click(MainActivity.getInstance(), my.findViewById(R.id.my_buy_book), BuyBookActivity.class);
		// page checks that the WebView loaded the button's URL with "?uid=1" appended, and that
		// fetching it returns HTML containing the expected text.
		assertTrue(page(b, b.getString(R.string.url_buyBook) + "?uid=1").contains("正面管教"));
		RewardSurveyActivity s = click(MainActivity.getInstance(), my.findViewById(R.id.my_reward_survey), RewardSurveyActivity.class);
		assertTrue(page(s, s.getString(R.string.url_rewardSurvey) + "?uid=1").contains("您最想学习哪方面的育儿知识？"));
	}

	/** Checks the address the page's WebView loaded and fetches it as a browser would. */
	private static String page(Activity a, String url) throws Exception {
		// getLastLoadedUrl gives the last URL passed to loadUrl on this WebView, so the assert
		// proves the activity asked for exactly this address, query included.
		assertEquals(url, shadowOf((WebView) a.findViewById(R.id.web_page_webView)).getLastLoadedUrl());
		// The same address is then fetched over a real HTTP connection, which must answer 200 with
		// an HTML content type.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		try (InputStream in = c.getInputStream()) {
			// The body is always decoded as UTF-8, whatever charset the Content-Type header names.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
