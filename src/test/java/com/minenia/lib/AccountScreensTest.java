package com.minenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.minenia.linkle.exchange.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.ServerTest;
import stub.StubServer;

/** Register, log in, set and show login info, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ServerTest {

	/** LoginActivity as DataSync or StartActivity opens it; returns it after the answer came. */
	private LoginActivity login(String id, String password) {
		Intent intent = new Intent(app(), LoginActivity.class).putExtra("login_id", "")
				.putExtra("app_id", "0008").putExtra("app_ver", "1.0.1").putExtra("country_cd", "JP");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.ed_id, id);
		type(login, R.id.ed_pwd, password);
		ShadowToast.reset();
		login.findViewById(R.id.ok).performClick();
		idleUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return login;
	}

	@Test
	public void registerStoresTheAccountAndShowsTheStartGuide() {
		ActivityController<MainActivity> main = startAndRegister();
		String id = app().mineniaId;
		assertEquals(20, id.length());
		StubServer.Account a = server.accounts.get(id);
		assertEquals(a.token, app().token);
		assertEquals(id, app().sp.getString(AppInfo.KEY_MINENIA_ID, null));
		WebView web = (WebView) main.get().findViewById(com.minenia.linkle.exchange.android.R.id.web_view);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/start_ex.html?id=" + id));
	}

	@Test
	public void loginFromTheStartScreenReturnsTheAccountAndRefusesAWrongPassword() {
		StubServer.Account a = registerWithLoginInfo("taro@example.com", "abc123");
		assertTrue(app().mailAuthWait);
		assertEquals("taro@example.com", a.email);
		assertEquals("819012345678", a.phone);

		// the same user on a phone without the account
		app().clear_auth();
		app().saveAuth();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent startRequest = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		StartActivity start = Robolectric.buildActivity(StartActivity.class, startRequest).setup().get();
		start.findViewById(R.id.btn_login).performClick();
		Intent loginRequest = shadowOf(start).getNextStartedActivityForResult().intent;

		LoginActivity wrong = Robolectric.buildActivity(LoginActivity.class, loginRequest).setup().get();
		type(wrong, R.id.ed_id, "taro@example.com");
		type(wrong, R.id.ed_pwd, "abc124");
		wrong.findViewById(R.id.ok).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(wrong.getString(R.string.err_start, -7), ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());

		type(wrong, R.id.ed_pwd, "abc123");
		wrong.findViewById(R.id.ok).performClick();
		idleUntil(wrong::isFinishing);
		returnResult(start, loginRequest, wrong);
		assertTrue(start.isFinishing());
		returnResult(main.get(), startRequest, start);
		assertEquals(a.id, app().mineniaId);
		assertEquals(a.token, app().token);
		assertEquals("taro@example.com", app().loginId);
	}

	@Test
	public void aPhoneLoginAfterARefusedEmailTryOnTheSameScreenSendsNoEmail() {
		StubServer.Account a = registerWithLoginInfo("taro@example.com", "abc123");
		LoginActivity login = login("hanako@example.com", "abc123");
		assertEquals(login.getString(R.string.err_start, -101), ShadowToast.getTextOfLatestToast());
		// another login screen opens meanwhile; the answer still closes this one
		Robolectric.buildActivity(LoginActivity.class, login.getIntent()).setup();

		type(login, R.id.ed_id, "09012345678");
		login.findViewById(R.id.ok).performClick();
		idleUntil(login::isFinishing);
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(a.id, result.getStringExtra(AppInfo.KEY_MINENIA_ID));
		assertEquals("819012345678", result.getStringExtra(AppInfo.KEY_LOGIN_ID));
	}

	@Test
	public void showLoginInfoShowsTheServerDataAndChangesEmailAndPhone() throws Exception {
		StubServer.Account a = registerWithLoginInfo("taro@example.com", "abc123");
		ShowLoginInfoActivity show = Robolectric.setupActivity(ShowLoginInfoActivity.class);
		idleUntil(() -> text(show, R.id.tx_email).length() > 0);
		assertEquals("09012345678", text(show, R.id.tx_phone_no));
		assertEquals("taro@example.com", text(show, R.id.tx_email));
		assertFalse(show.findViewById(R.id.btn_phone).isEnabled());

		show.findViewById(R.id.btn_email).performClick();
		type(show, R.id.ed_new_mail, "hanako@example.com");
		show.findViewById(R.id.btn_edit).performClick();
		idleUntil(() -> a.email.equals("hanako@example.com") && text(show, R.id.tx_email).equals("hanako@example.com"));

		// another phone registered another number without verifying it
		call("app_linkle_info_set.php", a, "new_telephone_number", "819099998888", "auth_flag", "0");
		ShowLoginInfoActivity again = Robolectric.setupActivity(ShowLoginInfoActivity.class);
		idleUntil(() -> text(again, R.id.tx_phone_no).length() > 0);
		assertEquals("09099998888" + again.getString(R.string.setting_show_ui_dialog_no_auth), text(again, R.id.tx_phone_no));
		again.findViewById(R.id.btn_phone).performClick();
		assertEquals(stub.DeviceApp.PHONE_NO, text(again, R.id.tx_new_phone_no));
		again.findViewById(R.id.btn_edit).performClick();
		idleUntil(() -> text(again, R.id.tx_phone_no).equals(stub.DeviceApp.PHONE_NO));
		assertEquals("819012345678", a.phone);
		assertEquals(1, a.phoneAuth);
		assertFalse(again.findViewById(R.id.btn_phone).isEnabled());
	}

	@Test
	public void changedPasswordWorksForTheNextLoginAndTheOldOneNoLonger() {
		StubServer.Account a = registerWithLoginInfo("taro@example.com", "abc123");
		app().loginId = "taro@example.com";
		ChangePasswordActivity change = Robolectric.setupActivity(ChangePasswordActivity.class);
		type(change, R.id.ed_now_pwd, "abc123");
		type(change, R.id.ed_new_pwd1, "xyz789");
		type(change, R.id.ed_new_pwd2, "xyz789");
		change.findViewById(R.id.ok_btn).performClick();
		idleUntil(change::isFinishing);
		assertEquals("taro@example.com", app().loginId);

		LoginActivity old = login("09012345678", "abc123");
		assertFalse(old.isFinishing());
		assertEquals(old.getString(R.string.err_start, -7), ShadowToast.getTextOfLatestToast());
		LoginActivity renewed = login("09012345678", "xyz789");
		assertTrue(renewed.isFinishing());
		assertEquals(a.id, shadowOf(renewed).getResultIntent().getStringExtra(AppInfo.KEY_MINENIA_ID));
	}
}
