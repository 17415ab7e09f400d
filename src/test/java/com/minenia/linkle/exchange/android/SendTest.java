/*
 * Robolectric tests for SendFragment, which turns card 1 into vCard files in the app's external
 * files directory and hands them, or a link to them, to SMS, LINE, a messaging app or email.
 * saveJapaneseCard stores the card and its picture the way the editor does; openSend then shows
 * the send page, and each button starts an intent. Since the files and links are prepared
 * asynchronously, nextStarted waits until an intent is queued. The tests read each file back in
 * its own charset and compare it with fixed vCard text. The link test also fetches the uploaded
 * link from the stub server to check which card it returns.
 */
package com.minenia.linkle.exchange.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.ServerTest;

/** Sending cards as vCards by SMS, LINE, message and email. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendTest extends ServerTest {

	/** Set 1 with Japanese names, kana and a picture, saved as the editor saves it. */
	private void saveJapaneseCard(MainActivity main) throws Exception {
		MyContactData data = new MyContactData(app(), main);
		// Loading first fills mSet from storage, so only the fields set below change before
		// saveToSp(1).
		data.loadFromSp(1);
		data.mSet.subject = "仕事";
		data.mSet.familyName = "山田";
		data.mSet.givenName = "太郎";
		data.mSet.familyKana = "ヤマダ";
		data.mSet.givenKana = "タロウ";
		data.mSet.organization = "ミネニア";
		data.mSet.cell1 = "09012345678";
		// kind holds one type per field: kind[1] types cell1 and kind[4] types email1. The asserts
		// show this as TEL;type=WORK;type=CELL for the cell number and
		// EMAIL;type=INTERNET;type=CELL for the address.
		data.mSet.kind[1] = "WORK";
		data.mSet.email1 = "taro@example.com";
		data.mSet.kind[4] = "CELL";
		data.mSet.web = "http://www.example.com";
		data.mSet.memo = "よろしく";
		data.mSet.update = System.currentTimeMillis();
		data.saveToSp(1);
		// The picture URL is saved through saveFaceUrl, separately from saveToSp. The picture
		// bytes go to myface.jpg, which is where the PHOTO lines of the vCards start with the same
		// prefix in every file.
		data.mSet.faceUrl = "http://images.example/face.jpg";
		data.saveFaceUrl();
		Files.write(app().getFileStreamPath("myface.jpg").toPath(), jpeg(0x3366CC));
	}

	private SendFragment openSend(ActivityController<MainActivity> main) {
		main.get().findViewById(R.id.sideMenuSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (SendFragment) main.get().getSupportFragmentManager().findFragmentByTag("1");
	}

	private static String file(String name, Charset cs) throws Exception {
		return new String(Files.readAllBytes(new File(app().getExternalFilesDir(null), name).toPath()), cs);
	}

	private Intent nextStarted(MainActivity main) {
		// Waits until an intent is queued and only then takes it, since the send buttons start
		// their activities after background work.
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void theVCardsFollowEachPhoneType() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		saveJapaneseCard(main.get());
		// The message button is used only to trigger file writing. Once its intent has started,
		// all three files exist.
		openSend(main).getView().findViewById(R.id.btn_msg).performClick();
		nextStarted(main.get());

		String iphone = file("iphone.vcf", StandardCharsets.UTF_8);
		assertTrue(iphone.startsWith("BEGIN:VCARD\r\r\nVERSION:3.0\r\r\nN:山田;太郎;;;\r\r\nFN:太郎 山田\r\r\n"));
		assertTrue(iphone.contains("X-PHONETIC-FIRST-NAME:タロウ\r\r\nX-PHONETIC-LAST-NAME:ヤマダ\r\r\n"));
		assertTrue(iphone.contains("\r\r\nORG:ミネニア;\r\r\n"));
		assertTrue(iphone.contains("\r\r\nTEL;type=WORK;type=CELL:09012345678\r\r\n"));
		assertTrue(iphone.contains("\r\r\nEMAIL;type=INTERNET;type=CELL:taro@example.com\r\r\n"));
		assertTrue(iphone.contains("\r\r\nURL:www.example.com\r\r\n"));
		assertTrue(iphone.contains("\r\r\nPHOTO;ENCODING=b;TYPE=JPEG:/9j/"));
		assertTrue(iphone.endsWith("END:VCARD\r\r\n"));

		String android = file("android.vcf", StandardCharsets.UTF_8);
		// The android file is version 2.1, and non-ASCII values are UTF-8 written as
		// quoted-printable, including the newline that ends the note.
		String sp = ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
		assertTrue(android.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nN" + sp + "=E5=B1=B1=E7=94=B0;=E5=A4=AA=E9=83=8E;;;\r\n"));
		assertTrue(android.contains("\r\nX-PHONETIC-FIRST-NAME" + sp + "=E3=82=BF=E3=83=AD=E3=82=A6\r\n"));
		assertTrue(android.contains("\r\nTEL;WORK;CELL:09012345678\r\n"));
		assertTrue(android.contains("\r\nNOTE" + sp + "=E3=82=88=E3=82=8D=E3=81=97=E3=81=8F=0A"));
		assertTrue(android.contains("\r\nPHOTO;ENCODING=BASE64;JPEG:/9j/"));

		String keitai = file("keitai.vcf", Charset.forName("Shift_JIS"));
		// The keitai file is in Shift_JIS. The whole name sits in the first N component, the kana
		// are half-width with the given name first, and the phone types are joined by a comma.
		assertTrue(keitai.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=SHIFT_JIS:山田 太郎;;;;\r\n"));
		assertTrue(keitai.contains("\r\nSOUND;X-IRMC-N;CHARSET=SHIFT_JIS:ﾀﾛｳ ﾔﾏﾀﾞ;;;;\r\n"));
		assertTrue(keitai.contains("\r\nTEL;WORK,CELL:09012345678\r\n"));
		assertTrue(keitai.contains("\r\nNOTE;CHARSET=SHIFT_JIS;ENCODING=QUOTED-PRINTABLE:=82=E6=82=EB=82=B5=82=AD=0A"));
		assertTrue(keitai.contains("\r\nPHOTO;ENCODING=BASE64;JPEG:/9j/"));
	}

	@Test
	public void smsLineAndMessageShareTheUploadedLink() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		saveJapaneseCard(main.get());
		// A package with LINE's name is installed, so the LINE button finds the app to send to.
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		line.applicationInfo = new ApplicationInfo();
		line.applicationInfo.packageName = line.packageName;
		shadowOf(app().getPackageManager()).installPackage(line);
		SendFragment send = openSend(main);

		send.getView().findViewById(R.id.btn_sms).performClick();
		// The started intent wraps the SMS intent in its EXTRA_INTENT. The three links differ only
		// in the m parameter: s for SMS, l for LINE and m for message.
		Intent sms = nextStarted(main.get()).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String url = sms.getStringExtra("sms_body");
		assertTrue(url.startsWith("https://apps.service.example/web/php/vcf.php?id=") && url.endsWith("&m=s"));

		send.getView().findViewById(R.id.btn_line).performClick();
		Uri lineUri = nextStarted(main.get()).getData();
		// The text after the LINE prefix is URL-encoded. Once decoded it must be the link, a
		// newline and send_link_msg.
		String lineText = URLDecoder.decode(lineUri.toString().substring("line://msg/text/?".length()), "UTF-8");
		assertTrue(lineText.matches("https://\\S+&m=l\n" + main.get().getString(R.string.send_link_msg)));

		send.getView().findViewById(R.id.btn_msg).performClick();
		Intent msg = nextStarted(main.get());
		assertEquals(Intent.ACTION_SEND, msg.getAction());
		String msgUrl = msg.getStringExtra(Intent.EXTRA_TEXT).split("\n")[0];
		assertTrue(msgUrl.endsWith("&m=m"));

		// the link gives back the card made for the phone that opens it
		HttpURLConnection c = (HttpURLConnection) new URL(msgUrl).openConnection();
		// With an Android User-Agent, the stub server must return exactly the bytes of
		// android.vcf.
		c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)");
		assertEquals(file("android.vcf", StandardCharsets.UTF_8),
				new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void emailAsksThePhoneTypeAndAttachesItsFiles() throws Exception {
		ActivityController<MainActivity> main = startAndRegister();
		saveJapaneseCard(main.get());
		SendFragment send = openSend(main);
		// expected and bodies are indexed by the row picked in the phone-type list: 0 iphone, 1
		// android, 2 keitai and 3 all.
		String[][] expected = {{"iphone.vcf"}, {"android.vcf"}, {"keitai.vcf"},
				{"iphone.vcf", "android.vcf", "keitai.vcf"}};
		int[] bodies = {R.string.send_email_body_iphone, R.string.send_email_body_android,
				R.string.send_email_body_keitai, R.string.send_email_body_all};
		for (int type = 0; type < 4; type++) {
			// Each pass opens a fresh phone-type dialog through the email button, then checks the
			// subject, the body for that row and the attached file names.
			Intent mail = email(main.get(), send, type);
			assertEquals(main.get().getString(R.string.send_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(main.get().getString(bodies[type]), mail.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(String.join(",", expected[type]), attachments(mail));
		}
		// without a Japanese SIM, "all" leaves the keitai card out
		app().simCountryCd = "US";
		assertEquals("iphone.vcf,android.vcf", attachments(email(main.get(), send, 3)));
	}

	private Intent email(MainActivity main, SendFragment send, int type) {
		send.getView().findViewById(R.id.btn_email).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dlg = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PHONE_TYPE");
		// Picking a row in the PHONE_TYPE dialog starts a chooser, and the mail intent is the one
		// it wraps.
		shadowOf(((AlertDialog) dlg.getDialog()).getListView()).performItemClick(type);
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String attachments(Intent mail) {
		// One attachment comes as ACTION_SEND with a single EXTRA_STREAM URI. Otherwise the intent
		// holds a list of URIs, whose last path segments are joined with commas, for example
		// "iphone.vcf,android.vcf".
		if (Intent.ACTION_SEND.equals(mail.getAction())) {
			return ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
		}
		ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		StringBuilder sb = new StringBuilder();
		for (Uri u : uris) sb.append(sb.length() > 0 ? "," : "").append(u.getLastPathSegment());
		return sb.toString();
	}

	@Test
	public void withNoCardTheEditorForSetOneOpens() {
		ActivityController<MainActivity> main = startAndRegister();
		openSend(main);
		// With no card saved, the send page shows err_no_contact and starts the editor for card 1
		// for a result instead.
		assertEquals(main.get().getString(R.string.err_no_contact), ShadowToast.getTextOfLatestToast());
		Intent edit = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(MyContactEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("contact_no", 0));
	}
}
