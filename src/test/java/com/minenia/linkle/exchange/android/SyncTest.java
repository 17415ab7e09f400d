/*
 * Drives MainActivity's sync against a fresh StubServer. Each test registers through
 * ServerTest.startAndRegister and then changes data, either locally or through call and
 * uploadPicture, which act as another device of the same account. It then forces a sync pass with
 * resumeAndSync and checks stored values, files, screens and dialogs. Server state is read
 * straight from server.accounts, so the assertions compare against the very Account objects the
 * endpoints updated. The later tests follow the phone-auth alert, a stale token and a set deleted
 * elsewhere through the screens they open.
 */
package com.minenia.linkle.exchange.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrofen.lib.holodialog.HoloDialogFragment;
import com.minenia.lib.LoginActivity;
import com.minenia.lib.ShowLoginInfoActivity;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ServerTest;
import stub.StubServer;

/** The sync MainActivity runs on resume, and the phone-auth alert. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServerTest {

	/**
	 * Builds the contacts array for app_own_address_set.php. contact_cd 20 carries the name
	 * string, which StubServer's Account.name splits on ';', and contact_cd 1 carries the cell.
	 * Both entries use flag 2, so the server keeps the cell as given; only flag 1 cells in codes 1
	 * to 3 are run through decodeNumber.
	 */
	static JSONArray contacts(String name, String cell) throws Exception {
		return new JSONArray()
				.put(new JSONObject().put("contact_cd", 20).put("contact_name", "").put("contact_info", name)
						.put("flag", 2).put("item_change_date", "2026-12-01 10:00:00"))
				.put(new JSONObject().put("contact_cd", 1).put("contact_name", "").put("contact_info", cell)
						.put("flag", 2).put("item_change_date", "2026-12-01 10:00:00"));
	}

	@Test
	public void aSetSavedOnlyOnTheDeviceIsUploaded() {
		ActivityController<MainActivity> main = startAndRegister();
		MyContactData data = new MyContactData(app(), main.get());
		// Loads set 1, edits it and saves it back. Stamping update with the current time makes the
		// local copy newer than the server, which holds no set 1 yet and so reports an empty
		// change date.
		data.loadFromSp(1);
		data.mSet.familyName = "Yamada";
		data.mSet.givenName = "Taro";
		data.mSet.cell1 = stub.DeviceApp.PHONE_NO;
		data.mSet.aFlag[1] = 1;
		data.mSet.update = System.currentTimeMillis();
		data.saveToSp(1);

		resumeAndSync(main);
		StubServer.ContactSet s = server.accounts.get(app().mineniaId).sets[1];
		// The name goes up as family;given followed by two empty fields.
		assertTrue(s.contacts.toString().contains("Yamada;Taro;;"));
		// the own number went encoded and is held plain
		assertTrue(s.contacts.toString().contains("\"contact_info\":\"" + stub.DeviceApp.PHONE_NO + "\""));
		// After the upload the app keeps the server's change date. Both sides therefore hold the
		// same whole-second value, since tick and the date format drop milliseconds.
		assertEquals(s.changeDate, app().sp.getLong("mycontact1_update", 0));
	}

	@Test
	public void aSetChangedOnTheServerIsDownloadedAndShown() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		StubServer.Account a = server.accounts.get(app().mineniaId);
		// Stores set 2 as another device would; StubServer stamps it with a fresh tick, later than
		// anything the app holds.
		call("app_own_address_set.php", a, "contact_set_no", "2", "set_name", "Work",
				"contacts", contacts("Suzuki;Hanako;;", "0311112222").toString());

		resumeAndSync(main);
		assertEquals("Suzuki;Hanako;;", app().sp.getString("2020", null));
		// getString gives null for a missing key, so this line also fails when key 2102 was never
		// written; the stored value must not contain the text null either.
		assertFalse(app().sp.getString("2102", null).contains("null"));
		assertEquals(a.sets[2].changeDate, app().sp.getLong("mycontact2_update", 0));

		Intent intent = new Intent(app(), MyContactActivity.class).putExtra("MENU", 3);
		MyContactActivity cards = Robolectric.buildActivity(MyContactActivity.class, intent).setup().get();
		// tab[1] carries set 2's name, as the assertion below shows. Idling the main looper runs
		// whatever the selection posted before the fields are read.
		cards.tab[1].select();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Work", cards.tab[1].getText().toString());
		// The full name is shown given name first, although it is stored as family;given.
		assertEquals("Hanako Suzuki", text(cards, R.id.tx_full_name));
		assertEquals("0311112222", text(cards, R.id.tx_cell1));
	}

	@Test
	public void anUploadOnlySyncSkipsASetNewerOnTheServerAndEnds() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		call("app_own_address_set.php", server.accounts.get(app().mineniaId), "contact_set_no", "2",
				"set_name", "Work", "contacts", contacts("Suzuki;Hanako;;", "0311112222").toString());
		// A one-slot array, because the anonymous class can capture only effectively final locals.
		boolean[] ended = {false};
		// Runs an upload-only pass directly, with a dataSyncCallback that only records that the
		// pass ended.
		new DataSync(app(), main.get()) {
			@Override
			protected void dataSyncCallback(boolean phoneAuth, String phoneNo, int mode) {
				ended[0] = true;
			}
		}.exec(DataSync.MODE_UP);
		idleUntil(() -> ended[0]);
		// Set 2 is newer on the server, but MODE_UP does not download it, so its name never
		// reaches local storage.
		assertNull(app().sp.getString("2020", null));
	}

	@Test
	public void aNewPictureOnTheServerIsDownloaded() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		StubServer.Account a = server.accounts.get(app().mineniaId);
		byte[] face = jpeg(0x3366CC);
		// Besides storing the bytes, the upload moves the account's changeDate forward by one
		// tick.
		uploadPicture(a, face);

		resumeAndSync(main);
		// Compared byte for byte: StubServer answers any path under the account's picture folder
		// with exactly the bytes it received.
		assertArrayEquals(face, Files.readAllBytes(app().getFileStreamPath("myface.jpg").toPath()));
		// The stored address follows Account.pictureDir. The 20-character id is cut at 6, 9 and
		// 12, so its last 14 characters give parts of 3, 3 and 8.
		assertEquals("http://images.example/" + a.id.substring(6, 9) + "/" + a.id.substring(9, 12) + "/"
				+ a.id.substring(12) + "/profile/1/1/pfxlarge.jpg", app().sp.getString("99", null));
	}

	@Test
	public void aStaleTokenOpensTheLoginScreenAndTheLoginStoresTheNewToken() throws Exception {
		StubServer.Account a = registerWithLoginInfo("taro@example.com", "abc123");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil(() -> app().syncTime > 0);
		// the same account logs in on another phone, which gets a new token
		call("app_linkle_login.php", a, "email", "taro@example.com", "password", "abc123");

		main.pause();
		// Done by hand rather than with resumeAndSync, because the wait here is for the login
		// screen to be started.
		app().syncTime = 0;
		main.resume();
		idleUntil(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1002, login.requestCode);
		// The login id handed over is the device's own number, set in DeviceApp.
		assertEquals(stub.DeviceApp.PHONE_NO, login.intent.getStringExtra("login_id"));

		// The main screen is stopped while the login screen runs and is restarted only after that
		// screen finishes, the order a device follows.
		main.pause().stop();
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		type(screen, R.id.ed_pwd, "abc123");
		screen.findViewById(R.id.ok).performClick();
		idleUntil(screen::isFinishing);
		main.restart();
		returnResult(main.get(), login.intent, screen);
		// a is the server's own Account, whose token this login replaced again. Both the app's
		// field and its stored copy must hold that newest token.
		assertEquals(a.token, app().token);
		assertEquals(a.token, app().sp.getString("token", null));
	}

	/** Another device registers an unverified number; the next sync raises the phone-auth alert. */
	private HoloDialogFragment raisePhoneAlert(ActivityController<MainActivity> main) throws Exception {
		// With auth_flag 0, StubServer stores the number as sent, which must be 8 to 15 digits,
		// and sets phoneAuth to 0. The next sync reports that state.
		call("app_linkle_info_set.php", server.accounts.get(app().mineniaId),
				"new_telephone_number", "819099998888", "auth_flag", "0");
		resumeAndSync(main);
		// Null when no alert was raised, which makes callers fail on getView.
		return (HoloDialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("PHONE_AUTH_ALERT");
	}

	@Test
	public void anUnverifiedPhoneRaisesTheAlertWhoseOkLeadsToThePhoneForm() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		View panel = raisePhoneAlert(main).getView();
		// The alert shows the number in domestic form, with the leading 81 replaced by 0.
		assertTrue(textsOf(panel).contains("09099998888"));
		// Found by label: the first Button, depth first, whose text equals the string resource.
		button(panel, main.get().getString(R.string.phone_autn_ok)).performClick();

		Intent setting = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
		// SettingActivity starts ShowLoginInfoActivity from its own setup, so the intent is
		// already queued.
		Intent show = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShowLoginInfoActivity.class.getName(), show.getComponent().getClassName());
		ShowLoginInfoActivity form = Robolectric.buildActivity(ShowLoginInfoActivity.class, show).setup().get();
		assertEquals(View.VISIBLE, form.findViewById(R.id.frm_phone_edit).getVisibility());
		// The edit form is open and prefilled with the device's number, not the unverified one
		// from the alert.
		assertEquals(stub.DeviceApp.PHONE_NO, text(form, R.id.tx_new_phone_no));
	}

	@Test
	public void laterOnThePhoneAlertLetsTheNextSyncsRunAndReRegisteringBringsBackTheExchangeCheck() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		StubServer.Account a = server.accounts.get(app().mineniaId);
		button(raisePhoneAlert(main).getView(), main.get().getString(R.string.phone_autn_cancel)).performClick();

		// ten minutes on, nothing changed on the server
		resumeAndSync(main);
		// After the later choice the following sync still completes and leaves phoneAuthError at
		// 2; the end of this test expects 0.
		assertEquals(2, app().phoneAuthError);

		ShowLoginInfoActivity show = Robolectric.setupActivity(ShowLoginInfoActivity.class);
		// Waits until the screen shows a number, so the clicks come after that load.
		idleUntil(() -> text(show, R.id.tx_phone_no).length() > 0);
		show.findViewById(R.id.btn_phone).performClick();
		show.findViewById(R.id.btn_edit).performClick();
		// The server sets phoneAuth to 1 only for app_linkle_info_set.php with auth_flag 1, so
		// this shows the device sent its own number. The disabled button shows that the screen
		// took the answer.
		idleUntil(() -> a.phoneAuth == 1 && !show.findViewById(R.id.btn_phone).isEnabled());
		// another user registers and exchanges with this one meanwhile; the check after the sync finds them
		String friend = call("app_start.php", a, "app_id", "0008").getString("minenia_id");
		// The friend calls first and so makes the keyword. The second call finds it open, links
		// the two accounts with set 1 each, and stamps the link with a new tick that the next
		// friend list reports as new.
		call("app_exchange_password.php", server.accounts.get(friend), "password", "red-sun", "contact_set1_flag", "1");
		call("app_exchange_password.php", a, "password", "red-sun", "contact_set1_flag", "1");
		main.get().findViewById(R.id.sideMenuSend).performClick();

		resumeAndSync(main);
		assertEquals(0, app().phoneAuthError);
		idleUntil(() -> main.get().getSupportFragmentManager().findFragmentByTag("EXCHANGED") != null);
	}

	@Test
	public void aSetDeletedByAnotherDeviceEndsTheSyncAfterAFreshStartWithTheServersMessage() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		MyContactData data = new MyContactData(app(), main.get());
		data.loadFromSp(1);
		data.mSet.familyName = "Yamada";
		data.mSet.update = System.currentTimeMillis();
		data.saveToSp(1);
		resumeAndSync(main);
		// The first sync has put set 1 on the server. The delete replaces it with a deleted set
		// that has a newer change date, so own_address_get now answers with an error.
		call("app_linkle_own_address_delete.php", server.accounts.get(app().mineniaId), "contact_set_no", "1");
		// Destroyed so that a new MainActivity starts from scratch.
		main.pause().stop().destroy();

		// Clears earlier toasts, so the count below covers only this start.
		ShadowToast.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil(() -> app().syncTime > 0);
		// and the exchange check after it has ended
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(app().getString(R.string.com_minenia_linkle_api_ERR_API_DELETED_CSET_NO)));
		// The local copy of set 1 is kept: the family name with the other fields empty.
		assertEquals("Yamada;;;", app().sp.getString("1020", null));
	}

	/**
	 * Gathers the text of every TextView under v, one per line and depth first. Buttons are
	 * included, since Button extends TextView, and so are hidden views.
	 */
	static String textsOf(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textsOf(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Depth-first search for the first Button whose text equals label exactly; null when none
	 * matches.
	 */
	static Button button(View v, String label) {
		if (v instanceof Button && label.equals(((Button) v).getText().toString())) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null) return b;
			}
		}
		return null;
	}
}
