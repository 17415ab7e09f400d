package com.minenia.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The checks the account screens make on the device, before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormChecksTest {

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void loginRefusesMalformedIdAndShortPassword() {
		// the extras DataSync.openLoginDialog passes
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("login_id", "09012345678").putExtra("app_id", "0008")
				.putExtra("app_ver", "1.0.1").putExtra("gcm_id", "").putExtra("log_flag", false)
				.putExtra("country_cd", "JP");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		EditText id = (EditText) login.findViewById(R.id.ed_id);
		EditText pwd = (EditText) login.findViewById(R.id.ed_pwd);
		assertEquals("09012345678", id.getText().toString());

		id.setText("no id");
		pwd.setText("abc123");
		login.findViewById(R.id.ok).performClick();
		assertEquals(text(R.string.err_id), ShadowToast.getTextOfLatestToast());

		id.setText("taro@example.com");
		pwd.setText("abc12");
		login.findViewById(R.id.ok).performClick();
		assertEquals(text(R.string.err_pwd), ShadowToast.getTextOfLatestToast());
		assertEquals(false, login.isFinishing());
	}

	@Test
	public void changePasswordShowsMismatchAndTooShortUnderTheirFields() {
		ChangePasswordActivity act = Robolectric.setupActivity(ChangePasswordActivity.class);
		EditText now = (EditText) act.findViewById(R.id.ed_now_pwd);
		EditText new1 = (EditText) act.findViewById(R.id.ed_new_pwd1);
		EditText new2 = (EditText) act.findViewById(R.id.ed_new_pwd2);
		TextView msgNow = (TextView) act.findViewById(R.id.msg_now_pwd);
		TextView msgNew1 = (TextView) act.findViewById(R.id.msg_new_pwd1);
		TextView msgNew2 = (TextView) act.findViewById(R.id.msg_new_pwd2);

		now.setText("abc123");
		new1.setText("abc1234");
		new2.setText("abc1235");
		act.findViewById(R.id.ok_btn).performClick();
		assertEquals(text(R.string.err_string_nomatch), msgNew2.getText().toString());

		new1.setText("ab1");
		new2.setText("ab1");
		act.findViewById(R.id.ok_btn).performClick();
		assertEquals(text(R.string.err_string_less), msgNew1.getText().toString());
		assertEquals("", msgNow.getText().toString());

		now.setText("ab1");
		act.findViewById(R.id.ok_btn).performClick();
		assertEquals(text(R.string.err_string_less), msgNow.getText().toString());
		assertEquals(false, act.isFinishing());
	}
}
