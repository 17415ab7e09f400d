/*
 * Lets a logged-in user change the password. The OK handler first checks that the two new entries
 * match. It then validates the current and the new password through the ApiSetUserInfo request
 * setters, shows a message under the field that failed, and sends only when all checks pass. The
 * helper's callbacks write the returned token and update time into the shared AppInfo. Nothing
 * here calls saveAuth, so those values reach storage only when saveAuth runs elsewhere. The helper
 * follows the screen's onStart, onPause and onDestroy.
 */
package com.minenia.lib;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.minenia.lib.net.ApiCommonError;
import com.minenia.lib.net.ApiSetUserInfo;
import com.evrofen.lib326.FormatUtils326;

public class ChangePasswordActivity extends SherlockActivity {
	public static final int RES_OK = 1;
	public static final int RES_CANCEL = 0;
	public static final int CHANGE_PSWD_DIALOG = 114;
	
	private AppInfo app;

	private EditText mEdNowPwd;
	private EditText mEdNewPwd1;
	private EditText mEdNewPwd2;
	
	private TextView mTxNowPwd;
	private TextView mTxNewPwd1;
	private TextView mTxNewPwd2;
	
	private Button btnOK;
	private Button btnCancel;
	
	/**
	 * One helper per screen, so its callbacks act on this screen.
	 */
	private ApiSetUserInfo apiSetUI; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the app's Application class to be AppInfo.
		app = (AppInfo) getApplication();
		setContentView(R.layout.activity_change_password);
		mEdNowPwd = (EditText) findViewById(R.id.ed_now_pwd);
		mEdNewPwd1 = (EditText) findViewById(R.id.ed_new_pwd1);
		mEdNewPwd2 = (EditText) findViewById(R.id.ed_new_pwd2);
		mTxNowPwd = (TextView) findViewById(R.id.msg_now_pwd);
		mTxNewPwd1 = (TextView) findViewById(R.id.msg_new_pwd1);
		mTxNewPwd2 = (TextView) findViewById(R.id.msg_new_pwd2);

		btnOK = (Button) findViewById(R.id.ok_btn);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String nowPwd = mEdNowPwd.getText().toString();
				String newPwd1 = mEdNewPwd1.getText().toString();
				String newPwd2 = mEdNewPwd2.getText().toString();
				// The match check runs first, so on a mismatch neither password is validated and
				// only the second field's message changes.
				if (!newPwd1.equals(newPwd2)) {
					// 再入力値が一致しない
					mTxNewPwd2.setText(getString(R.string.err_string_nomatch));
				} else {
					// Results other than OK map to messages: LESS too short, OVER too long,
					// anything else the alphanumeric message.
					int nowPwdCheck = apiSetUI.req.setNowPassword(nowPwd);
					if(nowPwdCheck != FormatUtils326.OK) {
						String nowPwdMsg;
						switch(nowPwdCheck) {
						case FormatUtils326.LESS:
							nowPwdMsg = getString(R.string.err_string_less);
							break;
						case FormatUtils326.OVER:
							nowPwdMsg = getString(R.string.err_string_more);
							break;
						default:
							nowPwdMsg = getString(R.string.err_string_alpha_num);
							break;
						}
						// Only this field's message is set. Messages left on other fields from an
						// earlier try stay until a full pass clears them.
						mTxNowPwd.setText(nowPwdMsg);
					}
					else {
						// The new password is checked only once the current one passes. newPwd2
						// equals newPwd1 here, so one check covers both.
						int newPwdCheck = apiSetUI.req.setNewPassword(newPwd1);
						if(newPwdCheck != FormatUtils326.OK) {
							String newPwdMsg;
							switch(newPwdCheck) {
							case FormatUtils326.LESS:
								newPwdMsg = getString(R.string.err_string_less);
								break;
							case FormatUtils326.OVER:
								newPwdMsg = getString(R.string.err_string_more);
								break;
							default:
								newPwdMsg = getString(R.string.err_string_alpha_num);
								break;
							}
							mTxNewPwd1.setText(newPwdMsg);
						}
						
						/*
						 * ここより API用
						 */
						else {
							mTxNowPwd.setText(""); 
							mTxNewPwd1.setText(""); 
							mTxNewPwd2.setText(""); 
							// Auth from AppInfo is attached just before sending, after both
							// passwords have been set.
							apiSetUI.req.setAuth(app);
							apiSetUI.execute();
						}
					}
				}

			}
		});

		// Cancelボタン
		btnCancel = (Button) findViewById(R.id.cancel_btn);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		// API用
		apiSetUI = new ApiSetUserInfo(this, app.UA) {
			
			@Override
			protected void onApiResultOk() {
				super.onApiResultOk();
				app.token = res.mToken;
				// The login id stays the one the user logs in with.
				if (TextUtils.isEmpty(app.loginId))
					app.loginId = app.devicePhoneNo;
				// longDateUTC turns res.mUpdate into a long time value before it goes into
				// AppInfo.
				app.uiUpdate = FormatUtils326.longDateUTC(res.mUpdate);
				finish();
			}
			
			@Override
			protected void onApiResultError() {
				super.onApiResultError();
				// An error response can still carry a token. A non-empty one replaces the stored
				// token, and an empty one leaves it unchanged.
				if(!TextUtils.isEmpty(res.mToken)) {
					app.token = res.mToken;
				}
				Toast.makeText(getApplicationContext(), res.mErrorMsg, Toast.LENGTH_LONG).show();
				// Only ERR_API_TOKEN closes the screen. Other errors leave it open for another
				// try.
				if(res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
					finish();
				}				
			}
			
		};
		// ここまで
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (apiSetUI != null) apiSetUI.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (apiSetUI != null) apiSetUI.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// onCreate always assigns apiSetUI, so it is non-null here.
		apiSetUI.cancel();
		super.onDestroy();
	}	

}
