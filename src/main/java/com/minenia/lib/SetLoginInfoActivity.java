/*
 * Registers an email address and a password for the device's phone number. The phone number from
 * AppInfo is only displayed. On OK the handler checks in turn that the passwords match, that the
 * phone number parses with the SIM country code, that the email is accepted and that the new
 * password passes, and it toasts the first failure. On success the callback stores the new token,
 * the phone number as login id, the update time and a mail auth wait flag in AppInfo, then saves
 * them at once with saveAuth.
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

public class SetLoginInfoActivity extends SherlockActivity {
	public static final int SET_PHONE_PSWD_DIALOG = 112;
	public static final int RES_OK = 1;
	public static final int RES_CANCEL = 0;
	
	private AppInfo app;

    private TextView mTxPhoneNo;
    private EditText mEdEmail;
    private EditText mEdPswd;
    private EditText mEdPswd2;
    
    private Button btnOK;
    private Button btnCancel;
	
	private ApiSetUserInfo apiSetUI; 

    @Override
    protected void onCreate(Bundle saveedInstanceState) {
        super.onCreate(saveedInstanceState);
        app = (AppInfo) getApplication();
        setContentView(R.layout.activity_set_user_info);

        mTxPhoneNo = (TextView) findViewById(R.id.tx_phone_no);
        // Shown as AppInfo read it at startup. The same value is what setPhoneNo receives when OK
        // is pressed.
        mTxPhoneNo.setText(app.devicePhoneNo);
        mEdEmail = (EditText) findViewById(R.id.ed_email);
        mEdPswd = (EditText) findViewById(R.id.ed_pswd);
        mEdPswd2= (EditText) findViewById(R.id.ed_pswd2);
        
        btnOK = (Button) findViewById(R.id.ok_entry);
        btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pswd = mEdPswd.getText().toString();
				String pswd2 = mEdPswd2.getText().toString();
				if(!pswd.equals(pswd2)) {
					Toast.makeText(getApplicationContext(), R.string.err_string_nomatch, Toast.LENGTH_SHORT).show();
				}
				else if(!apiSetUI.req.setPhoneNo(app.devicePhoneNo, app.simCountryCd, true)) {
					Toast.makeText(getApplicationContext(), R.string.err_phone_no, Toast.LENGTH_SHORT).show();
				}
				else if(!apiSetUI.req.setEmail(mEdEmail.getText().toString())) {
					Toast.makeText(getApplicationContext(), R.string.err_email, Toast.LENGTH_SHORT).show();
				}
				else {
                	// Result codes map to messages the same way as in ChangePasswordActivity, but
                	// the message is shown as a toast.
                	int ck = apiSetUI.req.setNewPassword(pswd);
                	if(ck != FormatUtils326.OK) {
                		String m;
						switch(ck) {
						case FormatUtils326.LESS:
							m = getString(R.string.err_string_less);
							break;
						case FormatUtils326.OVER:
							m = getString(R.string.err_string_more);
							break;
						default:
							m = getString(R.string.err_string_alpha_num);
							break;
						}
                		Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();
                	}
                	else {
                		// No current password is asked for here, so the request's current password
                		// is set empty before auth is attached and the request is sent.
                		apiSetUI.req.setNowPassword("");
                		apiSetUI.req.setAuth(app);
                		apiSetUI.execute();
                	}
				}
					
			}
		});
        
        
        btnCancel = (Button) findViewById(R.id.cancel_entry);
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
				// The login id becomes the device number even when one was already stored.
				app.loginId = app.devicePhoneNo;
				app.uiUpdate = FormatUtils326.longDateUTC(res.mUpdate);
				// Sets the mail auth wait flag. saveAuth below writes it together with the other
				// fields in one commit.
				app.mailAuthWait = true;
				app.saveAuth();
				finish();
			}
			
			@Override
			protected void onApiResultError() {
				super.onApiResultError();
				// An error response can still carry a token. Only a non-empty one replaces
				// AppInfo's, and it is not saved here.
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
