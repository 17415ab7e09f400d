/*
 * Robolectric tests that drive the My cards screen (MyContactActivity), its editor
 * (MyContactEditActivity) and the picture picker (SetUserPictActivity), checking each result in
 * both the app's shared preferences and the StubServer account kept by ServerTest. Each test
 * registers through startAndRegister. openCards then replays the side-menu intent into a new
 * controller, and openEditor taps the name to build the editor for card 1. Saves, deletes and
 * uploads finish asynchronously, so tests wait with idleUntil before reading the server's sets
 * array or preference keys such as "mycontact1_update", "1020" and "99". The cards controller is
 * paused while an editor is open and resumed afterwards, which is when the screen shows the saved
 * data again.
 */
package com.minenia.linkle.exchange.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;

import com.evrofen.lib.holodialog.HoloDialogFragment;
import com.evrofen.lib326.SetUserPictActivity;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stub.ServerTest;
import stub.StubServer;

/** My cards on tabs, editing, deleting, and the profile picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCardsTest extends ServerTest {

	/** My cards as MainActivity's side menu opens it. */
	private ActivityController<MyContactActivity> openCards(MainActivity main) {
		// The click only queues an intent on the shadow. Building the activity from that same
		// intent gives My cards exactly the extras MainActivity sent, and setup takes it through
		// create, start and resume.
		main.findViewById(R.id.sideMenuMyContact).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MyContactActivity.class, intent).setup();
	}

	/** Taps the name on the card and returns the editor it opens. */
	private MyContactEditActivity openEditor(ActivityController<MyContactActivity> cards) {
		cards.get().findViewById(R.id.tx_full_name).performClick();
		Intent edit = shadowOf(cards.get()).getNextStartedActivity();
		// The card shown first is card 1, so the editor must be opened with "contact_no" 1. The
		// server and preference checks below all read card 1.
		assertEquals(1, edit.getIntExtra("contact_no", 0));
		// Pausing here lets callers later call cards.resume(), which makes the screen show the
		// card as saved.
		cards.pause();
		return Robolectric.buildActivity(MyContactEditActivity.class, edit).setup().get();
	}

	private static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
	}

	private static int selected(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
	}

	/**
	 * SPINNERS and POSITIONS are parallel arrays: entry i of POSITIONS is the label index chosen
	 * on spinner i, so sp_email3 gets 3 and sp_address gets 1. The label asserts and the reopened
	 * editor compare against these same numbers, so changing one array means changing the other
	 * and those asserts.
	 */
	private static final int[] SPINNERS = {R.id.sp_cell1, R.id.sp_cell2, R.id.sp_desk_phone1, R.id.sp_fax,
			R.id.sp_email1, R.id.sp_email2, R.id.sp_email3, R.id.sp_address};
	private static final int[] POSITIONS = {1, 2, 1, 2, 1, 2, 3, 1};

	@Test
	public void aSavedCardShowsOnItsTabWithItsLabelsAndIsOnTheServer() {
		ActivityController<MyContactActivity> cards = openCards(startAndRegister().get());
		MyContactEditActivity edit = openEditor(cards);
		type(edit, R.id.ed_subject, "Office");
		type(edit, R.id.ed_family_name, "Yamada");
		type(edit, R.id.ed_given_name, "Taro");
		type(edit, R.id.ed_cell1, stub.DeviceApp.PHONE_NO);
		type(edit, R.id.ed_cell2, "08011112222");
		type(edit, R.id.ed_desk_phone1, "0311112222");
		type(edit, R.id.ed_fax, "0311113333");
		type(edit, R.id.ed_email1, "taro@example.com");
		type(edit, R.id.ed_email2, "yamada@example.com");
		type(edit, R.id.ed_email3, "t@example.com");
		type(edit, R.id.ed_web, "www.example.com");
		type(edit, R.id.ed_twitter, "@taro");
		type(edit, R.id.ed_adr_region, "Tokyo");
		type(edit, R.id.ed_adr_street, "1-1 Chiyoda");
		type(edit, R.id.ed_memo, "Hello");
		// Neighbouring spinners get different positions (1, 2, 1, 2 and so on), so a label saved
		// on the wrong field shows up as a mismatch.
		for (int i = 0; i < SPINNERS.length; i++) select(edit, SPINNERS[i], POSITIONS[i]);
		shadowOf(edit).clickMenuItem(R.id.menuSave);
		// The editor finishes only when the save has gone through, so this wait comes before the
		// server is read.
		idleUntil(edit::isFinishing);

		// sets is indexed by card number, so sets[1] is the set saved from the editor opened with
		// contact_no 1.
		StubServer.ContactSet s = server.accounts.get(app().mineniaId).sets[1];
		assertEquals("Office", s.name);
		// The change date stored locally must be the same value the server recorded for the set.
		assertEquals(s.changeDate, app().sp.getLong("mycontact1_update", 0));
		assertTrue(s.contacts.toString().contains("www.example.com"));

		cards.resume();
		MyContactActivity c = cards.get();
		// tab[0] belongs to card 1 and takes the saved set name in place of its default title.
		assertEquals("Office", c.tab[0].getText().toString());
		assertEquals("Taro Yamada", text(c, R.id.tx_full_name));
		assertEquals("08011112222", text(c, R.id.tx_cell2));
		assertEquals("Hello", text(c, R.id.tx_memo));
		// Labels are resource array entries picked by spinner position. For example, position 2 on
		// sp_cell2 must show cell[2], and position 3 on sp_email3 must show email[3].
		String[] cell = c.getResources().getStringArray(R.array.mycontact_cell_label);
		String[] desk = c.getResources().getStringArray(R.array.mycontact_desk_phone_label);
		String[] fax = c.getResources().getStringArray(R.array.mycontact_fax_label);
		String[] email = c.getResources().getStringArray(R.array.mycontact_email_label);
		String[] adr = c.getResources().getStringArray(R.array.mycontact_address_label);
		assertEquals(cell[1], text(c, R.id.tx_cell1_label));
		assertEquals(cell[2], text(c, R.id.tx_cell2_label));
		assertEquals(desk[1], text(c, R.id.tx_desk_phone1_label));
		assertEquals(fax[2], text(c, R.id.tx_fax_label));
		assertEquals(email[1], text(c, R.id.tx_email1_label));
		assertEquals(email[2], text(c, R.id.tx_email2_label));
		assertEquals(email[3], text(c, R.id.tx_email3_label));
		assertEquals(adr[1], text(c, R.id.tx_address_label));

		// Reopening the editor checks that the label choices survive storage, not only that the
		// card shows the right text.
		MyContactEditActivity again = openEditor(cards);
		for (int i = 0; i < SPINNERS.length; i++) assertEquals(POSITIONS[i], selected(again, SPINNERS[i]));
	}

	@Test
	public void eachTabCarriesItsSetsNameFromTheStart() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		StubServer.Account a = server.accounts.get(app().mineniaId);
		// Posts straight to the stub server's endpoint, the way another device would. The set
		// names then reach the app only through resumeAndSync.
		call("app_own_address_set.php", a, "contact_set_no", "1", "set_name", "Office",
				"contacts", SyncTest.contacts("Yamada;Taro;;", "0311112222").toString());
		call("app_own_address_set.php", a, "contact_set_no", "2", "set_name", "Private",
				"contacts", SyncTest.contacts("Yamada;Taro;;", "09011112222").toString());
		resumeAndSync(main);

		MyContactActivity cards = openCards(main.get()).get();
		assertEquals("Office", cards.tab[0].getText().toString());
		assertEquals("Private", cards.tab[1].getText().toString());
		// Card 3 has no set on the server, so it keeps its default title.
		assertEquals("Card 3", cards.tab[2].getText().toString());
	}

	@Test
	public void theEditorRefusesNoNameAndABadWebAddressAndAsksBeforeDiscarding() {
		ActivityController<MyContactActivity> cards = openCards(startAndRegister().get());
		MyContactEditActivity edit = openEditor(cards);
		// an editor for card 2 opens meanwhile; this one still saves card 1
		Robolectric.buildActivity(MyContactEditActivity.class, new Intent(app(), MyContactEditActivity.class)
				.putExtra("contact_no", 2)).setup();
		// A memo alone, with neither family nor given name, must be refused with the err_must_name
		// toast.
		type(edit, R.id.ed_memo, "no name yet");
		shadowOf(edit).clickMenuItem(R.id.menuSave);
		assertEquals(edit.getString(R.string.err_must_name), ShadowToast.getTextOfLatestToast());

		type(edit, R.id.ed_family_name, "Yamada");
		// A name is now present, so the web value with ":http" is the only reason left for a
		// refusal.
		type(edit, R.id.ed_web, "www.example.com:http");
		shadowOf(edit).clickMenuItem(R.id.menuSave);
		assertEquals(edit.getString(R.string.err_web), ShadowToast.getTextOfLatestToast());
		// The condition is already true, so this wait only lets queued work run before the checks
		// that nothing was stored locally or on the server.
		idleUntil(() -> true);
		assertFalse(edit.isFinishing());
		assertNull(app().sp.getString("1020", null));
		assertNull(server.accounts.get(app().mineniaId).sets[1]);

		// Back with unsaved changes shows the EDIT_CANCEL_ALERT dialog. The cancel_ng button keeps
		// the editor open with its edits.
		edit.onBackPressed();
		clickDialogButton(edit, R.string.myContact_edit_cancel_ng);
		assertFalse(edit.isFinishing());
		type(edit, R.id.ed_web, "www.example.com");
		shadowOf(edit).clickMenuItem(R.id.menuSave);
		idleUntil(edit::isFinishing);
		// After saving only a family name, key "1020" holds that name followed by empty
		// semicolon-separated fields.
		assertEquals("Yamada;;;", app().sp.getString("1020", null));

		cards.resume();
		MyContactEditActivity discard = openEditor(cards);
		type(discard, R.id.ed_family_name, "Suzuki");
		discard.onBackPressed();
		// cancel_ok discards the change: the editor finishes and "1020" still holds the earlier
		// save, not "Suzuki".
		clickDialogButton(discard, R.string.myContact_edit_cancel_ok);
		assertTrue(discard.isFinishing());
		assertEquals("Yamada;;;", app().sp.getString("1020", null));
	}

	private static void clickDialogButton(MyContactEditActivity edit, int label) {
		// Idling first commits the dialog fragment that onBackPressed showed, so it has a view
		// whose button can be found by its label text. Idling again lets the click's effects run
		// before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		HoloDialogFragment dlg = (HoloDialogFragment) edit.getSupportFragmentManager().findFragmentByTag("EDIT_CANCEL_ALERT");
		SyncTest.button(dlg.getView(), edit.getString(label)).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void deletingTheShownSetEmptiesItHereAndOnTheServer() throws Exception {
		ActivityController<MyContactActivity> cards = openCards(startAndRegister().get());
		MyContactEditActivity edit = openEditor(cards);
		type(edit, R.id.ed_subject, "Office");
		type(edit, R.id.ed_family_name, "Yamada");
		shadowOf(edit).clickMenuItem(R.id.menuSave);
		idleUntil(edit::isFinishing);
		cards.resume();
		assertEquals("Office", cards.get().tab[0].getText().toString());
		// another My cards screen opens meanwhile; the delete still redraws this one
		Robolectric.buildActivity(MyContactActivity.class, cards.get().getIntent()).setup();

		// Deleting also redraws the tab, so the wait ends only when both the server flag is set
		// and tab 0 is back to its default title.
		shadowOf(cards.get()).clickMenuItem(R.id.menuDelete);
		StubServer.Account a = server.accounts.get(app().mineniaId);
		idleUntil(() -> a.sets[1].deleted && cards.get().tab[0].getText().toString().equals("Card 1"));
		// An emptied card shows mycontact_no_data in the name field, its "1020" entry is removed,
		// and its change date still matches the server's.
		assertEquals(cards.get().getString(R.string.mycontact_no_data), text(cards.get(), R.id.tx_full_name));
		assertNull(app().sp.getString("1020", null));
		assertEquals(a.sets[1].changeDate, app().sp.getLong("mycontact1_update", 0));
	}

	@Test
	public void aPictureChosenAndCroppedIsSavedUploadedAndShownOnTheCard() throws Exception {
		ActivityController<MyContactActivity> cards = openCards(startAndRegister().get());
		StubServer.Account a = server.accounts.get(app().mineniaId);

		// cancel leaves everything as it was
		SetUserPictActivity cancelled = openPicture(cards);
		// After the cancel button, returnResult hands the picker's result back to the cards
		// screen. The server must then hold no picture, and key "99" must hold an empty value
		// rather than be missing.
		cancelled.findViewById(com.evrofen.lib326.R.id.cancel).performClick();
		returnResult(cards.get(), cancelled.getIntent(), cancelled);
		assertNull(a.picture);
		assertEquals("", app().sp.getString("99", null));

		SetUserPictActivity pict = openPicture(cards);
		// The picker runs two steps: the gallery result's content URI makes it start a CROP
		// request, and the crop result carries the bitmap in the "data" extra. Here that bitmap is
		// 128 by 128 and solid blue.
		pict.findViewById(com.evrofen.lib326.R.id.btnSetPictGallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(pict).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(pict).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		ShadowActivity.IntentForResult crop = shadowOf(pict).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap cropped = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		shadowOf(pict).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		pict.findViewById(com.evrofen.lib326.R.id.ok).performClick();
		assertTrue(pict.isFinishing());
		returnResult(cards.get(), pict.getIntent(), pict);

		// The picture URL is built from slices of the account id: characters 6 to 8, then 9 to 11,
		// then everything from 12 on, each as its own path segment.
		String url = "http://images.example/" + a.id.substring(6, 9) + "/" + a.id.substring(9, 12) + "/"
				+ a.id.substring(12) + "/profile/1/1/pfxlarge.jpg";
		// Key "99" takes the uploaded picture's URL only once the upload is done, so waiting on it
		// also waits for the upload.
		idleUntil(() -> url.equals(app().sp.getString("99", null)));
		// The bytes the server received must be exactly the file saved locally as myface.jpg.
		assertArrayEquals(Files.readAllBytes(app().getFileStreamPath("myface.jpg").toPath()), a.picture);
		ImageView face = (ImageView) cards.get().findViewById(R.id.img_face);
		Bitmap shown = ((BitmapDrawable) face.getDrawable()).getBitmap();
		assertEquals(128, shown.getWidth());
		// The centre pixel is checked against ranges rather than exact blue, so small colour
		// shifts from storing the picture do not fail the test.
		int px = shown.getPixel(64, 64);
		assertTrue(Color.blue(px) > 200 && Color.red(px) < 50 && Color.green(px) < 50);
	}

	@Test
	public void okWithoutANewPictureKeepsTheSavedOne() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		StubServer.Account a = server.accounts.get(app().mineniaId);
		// The picture is put on the server and then synced down, so myface.jpg exists before the
		// picker opens.
		byte[] face = jpeg(0x3366CC);
		uploadPicture(a, face);
		resumeAndSync(main);

		SetUserPictActivity pict = openPicture(openCards(main.get()));
		pict.findViewById(com.evrofen.lib326.R.id.ok).performClick();
		assertTrue(pict.isFinishing());
		assertEquals(SetUserPictActivity.RES_OK, shadowOf(pict).getResultCode());
		// OK with no new picture returns RES_OK with an empty file name, and the synced file's
		// bytes are left unchanged.
		assertEquals("", shadowOf(pict).getResultIntent().getStringExtra(SetUserPictActivity.KEY_IMG_FILE));
		assertArrayEquals(face, Files.readAllBytes(app().getFileStreamPath("myface.jpg").toPath()));
	}

	private SetUserPictActivity openPicture(ActivityController<MyContactActivity> cards) {
		// Tapping the face starts the picker for a result, with request code PICT_DIALOG and the
		// file name "myface.jpg".
		cards.get().findViewById(R.id.img_face).performClick();
		ShadowActivity.IntentForResult req = shadowOf(cards.get()).getNextStartedActivityForResult();
		assertEquals(SetUserPictActivity.PICT_DIALOG, req.requestCode);
		assertEquals("myface.jpg", req.intent.getStringExtra(SetUserPictActivity.KEY_IMG_FILE));
		return Robolectric.buildActivity(SetUserPictActivity.class, req.intent).setup().get();
	}
}
