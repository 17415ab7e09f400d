/*
 * Login screen that returns its result to the caller. Each onResume re-reads the starting intent:
 * it prefills the id, fills the ApiLogin request with the app id, version, GCM id and log flag,
 * sets the title and country code, and resets the result to RES_CANCEL. login() sorts the typed id
 * into an email or a phone number, checks the password and sends the request. On success,
 * loginDialogClose packs the response and the id used into the result and finishes. An error only
 * shows a toast with the error code.
 */
package com.minenia.lib;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.minenia.lib.net.ApiLogin;
import com.evrofen.lib326.FormatUtils326;

/**
 * Login dialog. It returns RES_OK with the minenia id, theme id, token and login id under the
 * AppInfo keys, or RES_CANCEL.
 */
public class LoginActivity extends SherlockActivity {
	public static final int LOGIN_DIALOG = 110;

	public static final int RES_OK = 1;
	public static final int RES_CANCEL = 0;

	/**
	 * These are the extra names the caller uses. The prefilled id comes under AppInfo.KEY_LOGIN_ID
	 * instead.
	 */
	public static final String KEY_TITLE = "dlg_title";
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_APP_VER = "app_ver";
	public static final String KEY_GCM_ID = "gcm_id";
	public static final String KEY_LOG_FLAG = "log_flag";
	public static final String KEY_COUNTRY_CD = "country_cd";
	
	private AppInfo app;
	
	/**
	 * One helper per screen, so its callbacks close this screen.
	 */
	private ApiLogin apiLogin;

	private TextView txvTitle;
	private EditText edId;
	private EditText edPwd;
	private Button btnOK;
	private Button btnCancel;

	/**
	 * Null when the caller gives no country code. login() passes it to setPhoneNo as it is.
	 */
	private String mCountryCd;

	private String mLoginId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppInfo) getApplication();
		setContentView(R.layout.activity_login);

		txvTitle = (TextView) findViewById(R.id.tx_title);
		edId = (EditText) findViewById(R.id.ed_id);
		edPwd = (EditText) findViewById(R.id.ed_pwd);

		btnOK = (Button) findViewById(R.id.ok);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		btnCancel = (Button) findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RES_CANCEL);
				finish();
			}
		});
		
		/*
		 * ここよりAPI共通部
		 */
		apiLogin = new ApiLogin(this, app.UA) {
				@Override
				protected void onApiResultOk() {
					super.onApiResultOk();
					loginDialogClose();
				}
				
				@Override
				protected void onApiResultError() {
					super.onApiResultError();
					// The toast shows the error code through the err_start format, not the server
					// message, and the screen stays open for another try.
					String mErrMsg = getString(R.string.err_start, res.mErrorCd);
					Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
				}
			};
		/*
		 *　ここまで 
		 */
	}
	
	@Override	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (apiLogin != null) apiLogin.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Because of this reset, leaving by back or any path other than a successful login returns
		// RES_CANCEL. loginDialogClose overwrites it with RES_OK.
		setResult(RES_CANCEL);
		Intent intent = getIntent();
		// Runs on every resume, so an id typed before the screen was paused is replaced by the
		// extra's value again.
		setupDialog(intent);
	}
	
	@Override
	protected void onPause() {
		if (apiLogin != null) apiLogin.onPause();
		super.onPause();
	}

	private void setupDialog(Intent intent) {
		String mId = intent.getStringExtra(AppInfo.KEY_LOGIN_ID);
		if (TextUtils.isEmpty(mId)) {
			edId.setText("");
		} else {
			edId.setText(mId);
		}

/*
 * ここよりAPI用
 */
		apiLogin.req.mAppId = intent.getStringExtra(KEY_APP_ID);
		apiLogin.req.mAppVer = intent.getStringExtra(KEY_APP_VER);
		apiLogin.req.setGCMRegId(intent.getStringExtra(KEY_GCM_ID));
		apiLogin.req.setLogFlag(intent.getBooleanExtra(KEY_LOG_FLAG, false));
/*
 * ここまで
 */

		String mTitle = intent.getStringExtra(KEY_TITLE);
		mCountryCd = intent.getStringExtra(KEY_COUNTRY_CD);
		// The title falls back to the start_login_btn string when the caller gives none.
		if (TextUtils.isEmpty(mTitle)) {
			mTitle = getString(R.string.start_login_btn);
		}
		txvTitle.setText(mTitle);
	}

	private void login() {
		String mId = edId.getText().toString();
		// Input that passes the email check goes to setEmail. Anything else is parsed as a phone
		// number with the country code from the extras. An email from an earlier try is cleared
		// first, so a phone login sends none.
		apiLogin.req.setEmail("");
		if(FormatUtils326.emailCheck(mId)) {
			// Passing emailCheck is not enough, because setEmail can still reject the address.
			// Both cases show the same err_id message.
			if(!apiLogin.req.setEmail(mId)) {
				Toast.makeText(getApplicationContext(), R.string.err_id, Toast.LENGTH_LONG).show();
				return;				
			}
		} else if(!apiLogin.req.setPhoneNo(mId, mCountryCd)) {
			Toast.makeText(getApplicationContext(), R.string.err_id, Toast.LENGTH_LONG)
			.show();
			return;
		}

		String mPwd = edPwd.getText().toString();
		// Reached only once the id has been accepted, so a bad id and a bad password are never
		// reported together.
		int ck = apiLogin.req.setPassword(mPwd);
		// Every password result other than OK shows the same message.
		if (ck != FormatUtils326.OK) {
			Toast.makeText(getApplicationContext(), R.string.err_pwd, Toast.LENGTH_LONG).show();
			return;
		}

		// API通信呼び出し
		apiLogin.execute();
	}

	private void loginDialogClose() {
		// login() clears the email before each try, so a non-empty email means this login used
		// one. Otherwise the request's phone number is the id.
		if (!TextUtils.isEmpty(apiLogin.req.getEmail())) {
			mLoginId = apiLogin.req.getEmail();
		} else {
			mLoginId = apiLogin.req.getPhoneNo();
		}

		Intent resData = new Intent();
		// The extra keys are AppInfo's preference keys.
		resData.putExtra(AppInfo.KEY_MINENIA_ID, apiLogin.res.mMineniaId);
		resData.putExtra(AppInfo.KEY_THEME_ID, apiLogin.res.mThemeId);
		resData.putExtra(AppInfo.KEY_TOKEN, apiLogin.res.mToken);
		resData.putExtra(AppInfo.KEY_LOGIN_ID, mLoginId);

		setResult(RES_OK, resData);
		Log.d("Login-API", "login ok close");
		finish();

	}

	@Override
	protected void onDestroy() {
		// onCreate always assigns apiLogin, so it is non-null here.
		apiLogin.cancel();
		super.onDestroy();
	}

}
