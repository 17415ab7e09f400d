/*
 * Shows the user's phone number and email as read from the server, and lets the user replace the
 * phone number with the device's own number or submit a new email. The mode field picks which of
 * three layouts is visible (show, phone edit, email edit), and the Close and Exec buttons change
 * meaning with it. onCreate wires the buttons, then builds a read request and a write request
 * whose result callbacks store the token and update time in the shared AppInfo and refresh the
 * views, and finally starts the read. The lifecycle methods pass start and pause to both requests
 * and cancel them on destroy.
 */
package com.minenia.lib;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.minenia.lib.net.ApiCommonError;
import com.minenia.lib.net.ApiGetUserInfo;
import com.minenia.lib.net.ApiSetUserInfo;
import com.evrofen.lib326.FormatUtils326;

public class ShowLoginInfoActivity extends SherlockActivity
{
	public static final int SHOW_UI_DIALOG = 113;
	public static final String KEY_PHONE_AUTH = "phone_auth";
	
	public static final int RES_OK = 1;
	public static final int RES_CANCEL = 0;

	/**
	 * The mode values decide which layout is shown and what btnExec sends; in MODE_SHOW btnExec is
	 * blank and disabled.
	 */
	private static final int MODE_SHOW = 0;
	private static final int MODE_PHONE = 1;
	private static final int MODE_EMAIL =2;
	
	private AppInfo app;
	
	private TextView mTxPhoneNo;
	private TextView mTxEmail;
	private TextView mNewPhone;
	private EditText mNewEmail;
	/**
	 * Read by the click handlers and by apiSetUI's success callback, so it still holds the edit
	 * mode when the write result arrives.
	 */
	private int mode;
	private Button btnEmail;
	private Button btnPhone;
	private Button btnExec;
	private Button btnClose;
	private LinearLayout loShow;
	private LinearLayout loPhone;
	private LinearLayout loEmail;

	/**
	 * One pair per screen, so the lifecycle methods and onDestroy act on this screen's requests.
	 */
	private ApiGetUserInfo apiGetUI;
	private ApiSetUserInfo apiSetUI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (AppInfo)getApplication();

		setContentView(R.layout.activity_show_user_info);
		//UserInfo Show
		loShow = (LinearLayout)findViewById(R.id.frm_show);
		loPhone = (LinearLayout)findViewById(R.id.frm_phone_edit);
		loEmail = (LinearLayout)findViewById(R.id.frm_email_edit);
		loShow.setVisibility(View.VISIBLE);
		loPhone.setVisibility(View.GONE);
		loEmail.setVisibility(View.GONE);
		
		mTxPhoneNo = (TextView)findViewById(R.id.tx_phone_no);
		mTxEmail = (TextView)findViewById(R.id.tx_email);
		mNewPhone = (TextView)findViewById(R.id.tx_new_phone_no);
		mNewEmail = (EditText)findViewById(R.id.ed_new_mail);
		
		btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In show mode Close ends the screen; in either edit mode it acts as Cancel and
				// returns to the show layout without sending anything.
				if (mode == MODE_SHOW)
				{
					finish();
				}
				else
				{
					loShow.setVisibility(View.VISIBLE);
					loPhone.setVisibility(View.GONE);
					loEmail.setVisibility(View.GONE);
					btnClose.setText(R.string.setting_show_ui_dialog_close);
					btnExec.setText("");
					btnExec.setEnabled(false);
					mode = MODE_SHOW;
				}
			}
		});
		btnExec = (Button)findViewById(R.id.btn_edit);
		btnExec.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(mode)
				{
					case MODE_PHONE:
						// The number sent is the device's number with the SIM country code, not
						// typed input; mNewPhone only displays it. If the setter rejects the
						// number, a toast is shown and no request is sent.
						if (apiSetUI.req.setPhoneNo(app.devicePhoneNo, app.simCountryCd, true) == false)
						{
							Toast.makeText(getApplicationContext(), R.string.err_phone_no, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Auth is applied from app after the field is set and just before each
							// send.
							apiSetUI.req.setAuth(app);
							apiSetUI.execute();
						}
						break;
					case MODE_EMAIL:
						if (apiSetUI.req.setEmail(mNewEmail.getText().toString()) == false)
						{
							Toast.makeText(getApplicationContext(), R.string.err_email, Toast.LENGTH_SHORT).show();
						}
						else
						{
							apiSetUI.req.setAuth(app);
							apiSetUI.execute();
						}
						break;
				}
			}
		});
		btnPhone = (Button)findViewById(R.id.btn_phone);
		btnPhone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loShow.setVisibility(View.GONE);
				loPhone.setVisibility(View.VISIBLE);
				loEmail.setVisibility(View.GONE);
				mNewPhone.setText(app.devicePhoneNo);
				btnClose.setText(R.string.setting_edit_ui_dialog_cancel);
				btnExec.setText(R.string.setting_edit_ui_dialog_set);
				btnExec.setEnabled(true);
				mode = MODE_PHONE;
			}
		});
		// Stays disabled until the read result decides whether a phone change is offered.
		btnPhone.setEnabled(false);
		btnEmail = (Button)findViewById(R.id.btn_email);
		btnEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loShow.setVisibility(View.GONE);
				loPhone.setVisibility(View.GONE);
				loEmail.setVisibility(View.VISIBLE);
				btnClose.setText(R.string.setting_edit_ui_dialog_cancel);
				btnExec.setText(R.string.setting_edit_ui_dialog_set);
				btnExec.setEnabled(true);
				mode = MODE_EMAIL;
			}
		});
		
		btnExec.setText("");
		btnExec.setEnabled(false);
		mode = MODE_SHOW;
		
		
		//userInfo API
		apiGetUI = new ApiGetUserInfo(this, app.UA)
		{
			@Override
			protected void onApiResultOk()
			{
				super.onApiResultOk();
				// Each successful read replaces the stored token and update time in app.
				app.token = res.mToken;
				app.uiUpdate = res.mUpdate;
				// The server and device numbers are formatted with the same SIM country code so
				// they can be compared as strings.
				String mSvPhone = FormatUtils326.e164toPhoneNo(res.mPhone, app.simCountryCd);
				String mDvPhone = FormatUtils326.e164toPhoneNo(app.devicePhoneNo, app.simCountryCd);
				if (res.mPhoneAuth == 0)
				{
					mSvPhone += getString(R.string.setting_show_ui_dialog_no_auth);
				}
				mTxPhoneNo.setText(mSvPhone);
				// The change is offered unless the server holds an authenticated number equal to
				// the device's. Example: same number but mPhoneAuth 0, so the not-authenticated
				// suffix was appended, equals fails and the button is enabled.
				if (!TextUtils.isEmpty(res.mPhone) && mSvPhone.equals(mDvPhone) && res.mPhoneAuth != 0)
				{
					btnPhone.setEnabled(false);
				}
				else
				{
					btnPhone.setEnabled(true);
				}
				// When the server has no email but a change was sent earlier, a waiting text is
				// shown instead of a blank.
				if (TextUtils.isEmpty(res.mEmail) && app.mailAuthWait)
				{
					mTxEmail.setText(R.string.setting_show_ui_dialog_waitting);
				}
				else
				{
					mTxEmail.setText(res.mEmail);
				}
			}
			@Override
			protected void onApiResultError()
			{
				super.onApiResultError();
				// An error response without a token keeps the current one.
				if (!TextUtils.isEmpty(res.mToken))
				{
					app.token = res.mToken;
				}
				Toast.makeText(getApplicationContext(), res.mErrorMsg, Toast.LENGTH_LONG).show();
				// ERR_API_TOKEN closes the screen; other errors leave it open.
				if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN)
				{
					finish();
				}
			}
		};
		
		apiSetUI = new ApiSetUserInfo(this, app.UA)
		{
			@Override
			protected void onApiResultOk()
			{
				super.onApiResultOk();
				app.token = res.mToken;
				// Unlike the read result, the update time is passed through longDateUTC before it
				// is stored.
				app.uiUpdate = FormatUtils326.longDateUTC(res.mUpdate);
				// mode still names the form that sent the request, so only that field is refreshed
				// locally before the screen returns to show mode.
				switch(mode)
				{
					case MODE_PHONE:
						mTxPhoneNo.setText(app.devicePhoneNo);
						btnPhone.setEnabled(false);
						break;
					case MODE_EMAIL:
						mTxEmail.setText(mNewEmail.getText().toString());
						// Marks the email as pending, so a later read that returns an empty email
						// shows the waiting text.
						app.mailAuthWait = true;
						break;
				}
				loShow.setVisibility(View.VISIBLE);
				loPhone.setVisibility(View.GONE);
				loEmail.setVisibility(View.GONE);
				btnClose.setText(R.string.setting_show_ui_dialog_close);
				btnExec.setText("");
				btnExec.setEnabled(false);
				mode = MODE_SHOW;
				
			}
			@Override
			protected void onApiResultError()
			{
				super.onApiResultError();
				if (!TextUtils.isEmpty(res.mToken))
				{
					app.token = res.mToken;
				}
				Toast.makeText(getApplicationContext(), res.mErrorMsg, Toast.LENGTH_LONG).show();
				if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN)
				{
					finish();
				}
			}
		};
		
		// ユーザ情報取得開始
		apiGetUI.req.setAuth(app);
		apiGetUI.execute();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent.
		setIntent(intent);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (apiGetUI != null) apiGetUI.onStart();
		if (apiSetUI != null) apiSetUI.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// open the phone edit form once after a phone auth error
		if (app.phoneAuthError == 1)
		{
			// Raising the value from 1 to 2 before the click means later resumes don't open the
			// form again.
			app.phoneAuthError++;
			btnPhone.performClick();
		}
	}
	
	@Override
	protected void onPause()
	{
		// Both requests are paused before the activity itself.
		if (apiGetUI != null) apiGetUI.onPause();
		if (apiSetUI != null) apiSetUI.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// Both requests are cancelled as the screen is destroyed.
		apiGetUI.cancel();
		apiSetUI.cancel();
		super.onDestroy();
	}
}
