/*
 * Entry screen that either registers the app through an app-start request or hands off to a login
 * screen, then returns ids and a token to its caller through setResult. onStart reads the caller's
 * parameters from the intent, presets a cancel result and puts the app id into the start request.
 * The Start button sends that request, and the Login button opens LoginActivity with the same
 * parameters. A successful start or a RES_OK login result becomes this screen's RES_OK result and
 * the screen finishes.
 */
package com.minenia.lib;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.minenia.lib.net.ApiAppStart;
import com.evrofen.lib326.Log;

public class StartActivity extends SherlockActivity
{
	public static final String KEY_MSG = "msg";
	public static final String KEY_TITLE = "dlg_title";
	public static final String KEY_LOG_FLAG = "log_flag";
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_APP_VER = "app_ver";
	public static final String KEY_COUNTRY_CD = "country_cd";
	public static final String KEY_GCM_ID = "gcm_id";
	
	/**
	 * Request code for LoginActivity, matched in onActivityResult.
	 */
	public static final int LOGIN_CALL = 111;

	/**
	 * Result codes seen by the caller; RES_OK carries the data intent.
	 */
	public static final int RES_OK = 1;
	public static final int RES_CANCEL = 0;
	
	private String mLoginId;
	private String mAppId;
	private String mAppVer;
	private String mCountryCd;
	private String mGcmId;
	private boolean mLogFlag;
	private String mTitle;
	private ApiAppStart apiAppStart;

	private TextView mTxMsg;
	private Button mBtnStart;
	private Button mBtnLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_start);
		
		mTxMsg = (TextView)findViewById(R.id.txt_welcome);
		mBtnStart = (Button)findViewById(R.id.btn_start);
		mBtnStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// アプリ初期登録
				apiAppStart.execute();
			}
		});
		mBtnLogin = (Button)findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loginDialogOpen();
			}
		});
		
		// AppStartAPIオブジェクト生成
		apiAppStart = new ApiAppStart(this)
		{
			@Override
			protected void onApiResultOk()
			{
				super.onApiResultOk();
				Intent resData = new Intent();
				resData.putExtra(AppInfo.KEY_MINENIA_ID, res.mMineniaId);
				resData.putExtra(AppInfo.KEY_THEME_ID, res.mThemeId);
				resData.putExtra(AppInfo.KEY_TOKEN, res.mToken);
				// Registration without login returns an empty login id.
				resData.putExtra(AppInfo.KEY_LOGIN_ID, "");
				setResult(RES_OK, resData);
				finish();
			}
			@Override
			protected void onApiResultError()
			{
				super.onApiResultError();
				// The error code is formatted into the message shown.
				String mErrMsg = getString(R.string.err_start, res.mErrorCd);
				Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// AppStartAPIシングルトン準備
		if (apiAppStart != null) apiAppStart.onStart();
		// Presetting cancel means leaving without success reports RES_CANCEL; a success later
		// replaces it with RES_OK.
		setResult(RES_CANCEL);
		// Login ID取得
		Intent intent = getIntent();
		// Extras are re-read on every start, so an intent stored by onNewIntent takes effect at
		// the next start.
		mLoginId = intent.getStringExtra(AppInfo.KEY_LOGIN_ID);
		mAppId = intent.getStringExtra(KEY_APP_ID);
		mAppVer = intent.getStringExtra(KEY_APP_VER);
		mCountryCd = intent.getStringExtra(KEY_COUNTRY_CD);
		mGcmId = intent.getStringExtra(KEY_GCM_ID);
		mLogFlag = intent.getBooleanExtra(KEY_LOG_FLAG, false);
		mTitle = intent.getStringExtra(KEY_TITLE);
		// Without a title from the caller, the login button's text is used.
		if (TextUtils.isEmpty(mTitle))
		{
			mTitle = getString(R.string.start_login_btn);
		}
		String mMsg = intent.getStringExtra(KEY_MSG);
		// Without an app id nothing can be registered, so the screen is closed.
		if (TextUtils.isEmpty(mAppId))
		{
			finish();
		}
		mTxMsg.setText(mMsg);
		apiAppStart.req.mAppId = mAppId;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		if (apiAppStart != null) apiAppStart.onPause();
		super.onPause();
	}
	
	private void loginDialogOpen()
	{
		Intent loginParam = new Intent(this, LoginActivity.class);
		// The caller's parameters are passed on unchanged to the login screen.
		loginParam.putExtra(AppInfo.KEY_LOGIN_ID, mLoginId);
		loginParam.putExtra(LoginActivity.KEY_APP_ID, mAppId);
		loginParam.putExtra(LoginActivity.KEY_APP_VER, mAppVer);
		loginParam.putExtra(LoginActivity.KEY_GCM_ID, mGcmId);
		loginParam.putExtra(LoginActivity.KEY_LOG_FLAG, mLogFlag);
		loginParam.putExtra(LoginActivity.KEY_COUNTRY_CD, mCountryCd);
		loginParam.putExtra(LoginActivity.KEY_TITLE, mTitle);
		startActivityForResult(loginParam, LOGIN_CALL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Start-Callback", "req:" + String.valueOf(requestCode) + " res:" + String.valueOf(resultCode));
		// Any other result, such as a cancelled login, leaves this screen open so the user can
		// choose again.
		if (requestCode == LOGIN_CALL && resultCode == RES_OK)
		{
			setResult(RES_OK, data);
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// The pending start request is cancelled before the activity is torn down.
		apiAppStart.cancel();
		super.onDestroy();
	}
}
