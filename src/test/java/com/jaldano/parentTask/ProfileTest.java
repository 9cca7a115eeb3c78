/*
 * Exercises the profile screen and its dialogs. Each test opens ProfileActivity the way the app
 * does, edits through small control dialogs, and checks both the screen and the StubServer's child
 * and user rows. profile() builds the main activity through MyTest and captures the intent the
 * click starts. It then pauses and stops main, builds ProfileActivity from that intent, and waits
 * for the child's nickname to load. The main controller and the my-tab view stay in fields, so a
 * test can resume main afterwards and check what the tab shows. Camera, gallery and crop steps are
 * simulated by feeding results back through the activity's shadow.
 */
package com.jaldano.parentTask;

import static com.jaldano.parentTask.MyTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.volley.toolbox.NetworkImageView;
import com.jaldano.parentTask.activity.ProfileActivity;
import com.jaldano.parentTask.cache.MySharedPreferences;
import com.jaldano.parentTask.city.CityPicker;
import com.jaldano.parentTask.dialog.ProfileEditDialog;
import com.jaldano.parentTask.dialog.SwitchChildDialog;
import com.jaldano.parentTask.dialog.control.GenderDialog;
import com.jaldano.parentTask.dialog.control.InputDialog;
import com.jaldano.parentTask.dialog.control.RelationDialog;
import com.jaldano.parentTask.intf.RefExe;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

public class ProfileTest extends AppTest {
	/**
	 * Kept so that a test can start and resume main after ProfileActivity closes.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Set only on the my-page path. It stays null after profile(true), so only tests opened from
	 * the my page may read it.
	 */
	private View my;

	/** Opens mama's profile from the "my" page's profile row, or from the home tab's head, and waits for it to load. */
	private ProfileActivity profile(boolean fromHome) {
		main = MyTest.main("1");
		if (fromHome) {
			main.get().findViewById(R.id.home_head_imageView).performClick();
		} else {
			my = MyTest.myTab(main.get());
			my.findViewById(R.id.my_expand_data).performClick();
		}
		Intent i = shadowOf(main.get()).getNextStartedActivity();
		// Main is paused and stopped as a real launch would leave it. Resuming it later runs the
		// path the first test relies on to refresh the my tab.
		main.pause().stop();
		final ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
		// The seeded nickname appearing marks the profile load as finished.
		waitFor(() -> "明明".equals(text(p, R.id.nickName)));
		return p;
	}

	/**
	 * Reads a row without taking the server lock. It returns null once the row is deleted, as the
	 * child deletion test checks.
	 */
	private static Map<String, String> row(String table, String id) {
		return StubServer.state().get(table, id);
	}

	@Test
	public void editedFieldsAreSavedAndShownOnReturn() {
		final ProfileActivity p = profile(false);
		p.findViewById(R.id.profile_nickname).performClick();
		InputDialog in = shown(InputDialog.class);
		((EditText) in.findViewById(R.id.control_input_text)).setText("小明");
		in.findViewById(R.id.control_input_next).performClick();
		p.findViewById(R.id.profile_gender).performClick();
		GenderDialog g = shown(GenderDialog.class);
		((RadioButton) g.findViewById(R.id.gender_female)).setChecked(true);
		g.findViewById(R.id.control_gender_next).performClick();
		p.findViewById(R.id.profile_relationship).performClick();
		RelationDialog r = shown(RelationDialog.class);
		((RadioButton) r.findViewById(R.id.relation_grandma)).setChecked(true);
		r.findViewById(R.id.control_relation_next).performClick();
		p.findViewById(R.id.profile_address).performClick();
		AlertDialog ad = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		CityPicker city = (CityPicker) ad.findViewById(R.id.cityPicker);
		((Spinner) city.getChildAt(0)).setSelection(2);
		settle(0);
		((Spinner) city.getChildAt(1)).setSelection(1);
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.findViewById(R.id.profile_birthday).performClick();
		DatePickerDialog dp = shown(DatePickerDialog.class);
		// DatePicker months are zero-based, so month 2 is March, giving 2021-03-07.
		dp.getDatePicker().updateDate(2021, 2, 7);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits on the last three fields together, since each edit is saved on its own.
		waitFor(() -> "2021-03-07".equals(text(p, R.id.birthday)) && "奶奶".equals(text(p, R.id.relation)) && "广东省深圳市".equals(text(p, R.id.address)));
		// Nickname, gender and birthday are stored on the child row; relation and address are
		// stored on the user row.
		Map<String, String> kid = row("child", "1"), mama = row("user", "1");
		assertEquals("小明", kid.get("nickName"));
		assertEquals("女", kid.get("gender"));
		// The server keeps the birthday with a midnight time part, while the screen shows only the
		// date.
		assertEquals("2021-03-07 00:00:00", kid.get("birthday"));
		assertEquals("奶奶", mama.get("relation"));
		assertEquals("广东省深圳市", mama.get("address"));
		assertEquals("小明", text(p, R.id.childName));

		// Closing finishes the profile. Resuming main must then refresh the my tab's name and
		// address.
		p.findViewById(R.id.profile_close).performClick();
		assertTrue(p.isFinishing());
		main.start().resume();
		waitFor(() -> "小明".equals(((TextView) my.findViewById(R.id.nickName)).getText().toString()));
		assertEquals("广东省深圳市", ((TextView) my.findViewById(R.id.my_address)).getText().toString());
	}

	@Test
	public void blankNicknameIsRefusedWithoutARequest() {
		final ProfileActivity p = profile(false);
		p.findViewById(R.id.profile_nickname).performClick();
		InputDialog in = shown(InputDialog.class);
		((EditText) in.findViewById(R.id.control_input_text)).setText("  ");
		// Whitespace-only input counts as blank: a toast appears, and neither the screen nor the
		// server row changes.
		in.findViewById(R.id.control_input_next).performClick();
		settle(300);
		assertEquals("请输入孩子小名！", ShadowToast.getTextOfLatestToast());
		assertEquals("明明", text(p, R.id.nickName));
		assertEquals("明明", row("child", "1").get("nickName"));
	}

	@Test
	public void albumPhotoIsCroppedUploadedAndShown() {
		final ProfileActivity p = profile(true);
		p.findViewById(R.id.profile_face).performClick();
		// Item 1 of the photo menu starts the camera; item 0, used later, starts the album picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// the card is mounted once the camera is open (mounted before, the camera's file address fails under Robolectric)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A cancelled camera result is fed back, and no crop may follow it.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull("a cancelled camera starts no crop", shadowOf(p).getNextStartedActivity());
		p.findViewById(R.id.profile_face).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked image URI must be passed on unchanged as the crop's data.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(p).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("content://media/external/images/media/7", crop.getData().toString());
		Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		// The crop result carries a bitmap in the "data" extra. 320 by 320 is simply a size to
		// upload.
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The user's url leaves the seeded avatar path once the upload is saved. The stored file
		// must be non-empty, and the face view must load BASE plus that path.
		waitFor(() -> !"img/avatar/u1.png".equals(row("user", "1").get("url")));
		String url = row("user", "1").get("url");
		assertTrue(StubServer.state().files.get(url).length > 0);
		final NetworkImageView face = (NetworkImageView) p.findViewById(R.id.profile_face);
		waitFor(() -> (StubServer.BASE + "/" + url).equals(face.getImageURL()));
	}

	@Test
	public void profileEditDialogSavesItsField() {
		final ProfileActivity p = profile(false);
		// A one-element array lets the anonymous callback set a flag that the waiting lambda can
		// read.
		final boolean[] done = new boolean[1];
		ProfileEditDialog d = new ProfileEditDialog(p, new RefExe() {
			@Override
			public void exec() {
				done[0] = true;
			}
		});
		// show checks the radio button matching the value it is given. Picking another button and
		// submitting stores that relation.
		d.show(ProfileEditDialog.FIELD.RELATION, "妈妈");
		assertTrue(((RadioButton) d.findViewById(R.id.relation_mother)).isChecked());
		((RadioButton) d.findViewById(R.id.relation_grandma2)).setChecked(true);
		d.findViewById(R.id.profile_submit).performClick();
		// The callback runs after the save, and by then the dialog has been dismissed.
		waitFor(() -> done[0]);
		assertEquals("外婆", row("user", "1").get("relation"));
		assertFalse(d.isShowing());
	}

	@Test
	public void childrenAreAddedSwitchedAndDeletedAfterConfirmation() {
		final ProfileActivity p = profile(false);
		p.findViewById(R.id.profile_switchChild).performClick();
		final SwitchChildDialog d = shown(SwitchChildDialog.class);
		final LinearLayout icons = (LinearLayout) d.findViewById(R.id.dialog_switch_childrenIcons);
		// One icon per seeded child of user 1.
		waitFor(() -> icons.getChildCount() == 2);

		d.findViewById(R.id.dialog_switch_addchild).performClick();
		// Confirming with an empty nickname is refused with a toast and adds nothing.
		d.findViewById(R.id.dialog_switch_confire).performClick();
		assertEquals("请输入小名.", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.dialog_switch_addchild_nickname)).setText("乐乐");
		d.findViewById(R.id.dialog_switch_addchild_birthday).performClick();
		DatePickerDialog dp = shown(DatePickerDialog.class);
		// Month 4 is May, so the stored birthday is 2022-05-01.
		dp.updateDate(2022, 4, 1);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(0);
		d.findViewById(R.id.dialog_switch_addchild_gender).performClick();
		GenderDialog g = shown(GenderDialog.class);
		// Confirming the gender dialog untouched keeps its default, which is stored as asserted
		// below.
		g.findViewById(R.id.control_gender_next).performClick();
		d.findViewById(R.id.dialog_switch_confire).performClick();
		waitFor(() -> icons.getChildCount() == 3);
		Map<String, String> added = StubServer.state().first("child", "nickName", "乐乐");
		assertEquals("2022-05-01 00:00:00", added.get("birthday"));
		assertEquals("男", added.get("gender"));
		// Adding a child does not switch to it: the user's current child id stays 1.
		assertEquals("1", row("user", "1").get("ucid"));

		// Tapping the new icon switches to that child. ucid changes both on the server and in
		// local preferences, and the profile shows the new name.
		icons.getChildAt(2).findViewById(R.id.item_swithch_headimage).performClick();
		waitFor(() -> "乐乐".equals(text(p, R.id.nickName)));
		assertEquals(added.get("id"), row("user", "1").get("ucid"));
		assertEquals(added.get("id"), MySharedPreferences.getInstance(p).getValue("ucid", ""));

		// Delete acts on the current child. Cancelling leaves all three children on the server.
		d.findViewById(R.id.dialog_switch_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(300);
		assertEquals(3, StubServer.state().where("child", "uid", "1").size());
		d.findViewById(R.id.dialog_switch_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After a confirmed delete, the profile falls back to child 1, both on screen and in the
		// user's ucid.
		waitFor(() -> icons.getChildCount() == 2 && "明明".equals(text(p, R.id.nickName)));
		assertNull(row("child", added.get("id")));
		assertEquals("1", row("user", "1").get("ucid"));
	}
}
