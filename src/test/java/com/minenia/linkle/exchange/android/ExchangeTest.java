package com.minenia.linkle.exchange.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.RadioButton;

import com.evrofen.lib.holodialog.HoloDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.ServerTest;
import stub.StubServer;

/** Keyword exchange between two users, and the friends written into the contacts. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends ServerTest {
	private static final String KEYWORD = "blue-sky";

	/** A new user on the phone: registers and saves the given sets (1 to n), which sync uploads. */
	private ActivityController<MainActivity> newUser(String family, String given, int sets) {
		app().sp.edit().clear().commit();
		app().clear_auth();
		ActivityController<MainActivity> main = startAndRegister();
		for (int no = 1; no <= sets; no++) {
			MyContactData data = new MyContactData(app(), main.get());
			data.loadFromSp(no);
			data.mSet.familyName = family;
			data.mSet.givenName = given;
			data.mSet.cell1 = "0901111222" + no;
			data.mSet.kind[1] = "WORK";
			data.mSet.deskPhone1 = "0311112222";
			data.mSet.email1 = given.toLowerCase() + "@example.com";
			data.mSet.kind[4] = "CELL";
			data.mSet.memo = "Nice to meet you";
			data.mSet.update = System.currentTimeMillis();
			data.saveToSp(no);
		}
		resumeAndSync(main);
		return main;
	}

	private KeywordFragment openKeyword(ActivityController<MainActivity> main) {
		main.get().findViewById(R.id.sideMenuExchange).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (KeywordFragment) main.get().getSupportFragmentManager().findFragmentByTag("2");
	}

	private static void waitShown(View root, int id) {
		idleUntil(() -> root.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static String exchangedDialog(MainActivity main) {
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("EXCHANGED") != null);
		HoloDialogFragment dlg = (HoloDialogFragment) main.getSupportFragmentManager().findFragmentByTag("EXCHANGED");
		String text = SyncTest.textsOf(dlg.getView());
		SyncTest.button(dlg.getView(), main.getString(android.R.string.ok)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return text;
	}

	private static Cursor rows(String mimetype) {
		return app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.MIMETYPE + "=?", new String[] {mimetype}, null);
	}

	private static String single(String mimetype, String column) {
		try (Cursor c = rows(mimetype)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getString(c.getColumnIndexOrThrow(column));
		}
	}

	@Test
	public void twoUsersExchangeByKeywordAndTheFriendIsWrittenThenUpdatedInTheContacts() throws Exception {
		// A makes the keyword with set 1
		ActivityController<MainActivity> mainA = newUser("Sato", "Ichiro", 1);
		StubServer.Account a = server.accounts.get(app().mineniaId);
		uploadPicture(a, jpeg(0x3366CC));
		View kwA = openKeyword(mainA).getView();
		type(mainA.get(), R.id.ed_keyword, KEYWORD);
		kwA.findViewById(R.id.btn_kw_next).performClick();
		waitShown(kwA, R.id.lo_keyword2);
		assertEquals(mainA.get().getString(R.string.keyword_make_msg, KEYWORD), text(mainA.get(), R.id.kw_msg2));
		kwA.findViewById(R.id.btn_kw_ok).performClick();
		waitShown(kwA, R.id.lo_keyword3);
		assertEquals(mainA.get().getString(R.string.keyword_make_done_msg, KEYWORD), text(mainA.get(), R.id.kw_msg3));
		mainA.pause().stop().destroy();

		// B checks it, sees A as its maker and joins with sets 1 and 2
		ActivityController<MainActivity> mainB = newUser("Suzuki", "Hanako", 2);
		MainActivity b = mainB.get();
		View kwB = openKeyword(mainB).getView();
		// another keyword page comes and goes meanwhile; this one keeps working
		KeywordFragment other = new KeywordFragment();
		b.getSupportFragmentManager().beginTransaction().add(other, "other").commit();
		b.getSupportFragmentManager().executePendingTransactions();
		b.getSupportFragmentManager().beginTransaction().remove(other).commit();
		b.getSupportFragmentManager().executePendingTransactions();
		kwB.findViewById(R.id.btn_kw_next).performClick();
		assertEquals(b.getString(R.string.keyword_error), ShadowToast.getTextOfLatestToast());
		type(b, R.id.ed_keyword, KEYWORD);
		kwB.findViewById(R.id.btn_kw_next).performClick();
		waitShown(kwB, R.id.lo_keyword2);
		assertEquals(b.getString(R.string.keyword_join_msg, KEYWORD, "Sato Ichiro"), text(b, R.id.kw_msg2));
		RadioButton set1 = (RadioButton) kwB.findViewById(R.id.rd_contact1);
		RadioButton set2 = (RadioButton) kwB.findViewById(R.id.rd_contact2);
		set1.setChecked(false);
		kwB.findViewById(R.id.btn_kw_ok).performClick();
		assertEquals(b.getString(R.string.keyword_set_no_select), ShadowToast.getTextOfLatestToast());
		set1.setChecked(true);
		set2.setChecked(true);
		kwB.findViewById(R.id.btn_kw_ok).performClick();
		waitShown(kwB, R.id.lo_keyword3);
		assertEquals(b.getString(R.string.keyword_join_done_msg), text(b, R.id.kw_msg3));

		// B's exchange list writes A into the phone's contacts
		kwB.findViewById(R.id.btn_kw_done).performClick();
		String dialog = exchangedDialog(b);
		assertTrue(dialog.contains(b.getString(R.string.keyword_new_friends, 1) + "\nIchiro Sato\n"));
		assertEquals("Ichiro Sato", single(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
		assertEquals("Sato", single(StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME));
		assertEquals("ichiro@example.com", single(Email.CONTENT_ITEM_TYPE, Email.DATA));
		assertEquals(String.valueOf(Email.TYPE_MOBILE), single(Email.CONTENT_ITEM_TYPE, Email.TYPE));
		assertTrue(single(Note.CONTENT_ITEM_TYPE, Note.NOTE).matches("(?s)Nice to meet you\n\n\nlinkle:1 .*"));
		try (Cursor c = rows(Photo.CONTENT_ITEM_TYPE)) {
			assertEquals(1, c.getCount());
		}
		try (Cursor c = rows(Phone.CONTENT_ITEM_TYPE)) {
			assertEquals(2, c.getCount());
			while (c.moveToNext()) {
				String number = c.getString(c.getColumnIndexOrThrow(Phone.NUMBER));
				int kind = c.getInt(c.getColumnIndexOrThrow(Phone.TYPE));
				assertEquals(number.startsWith("090") ? Phone.TYPE_WORK_MOBILE : Phone.TYPE_HOME, kind);
			}
		}

		// A changes set 1 on their phone; B's next new-list run updates the same contact
		call("app_own_address_set.php", a, "contact_set_no", "1", "set_name", "Card 1",
				"contacts", SyncTest.contacts("Sato;Ichiro;;", "09077778888").toString());
		shadowOf(b).clickMenuItem(R.id.menuGetExchangeList);
		// another screen comes over this one while the contacts are written
		while (MainActivity.mExchangeTask == null) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		mainB.pause();
		idleUntil(() -> MainActivity.mExchangeTask == null);
		mainB.resume();
		dialog = exchangedDialog(b);
		assertTrue(dialog.contains(b.getString(R.string.keyword_upd_friends, 1) + "\nIchiro Sato\n"));
		assertEquals("09077778888", single(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		try (Cursor c = app().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}
}
