/*
 * Keeps app-wide state in the Application object. The SIM and network country codes and the device
 * phone number are read once in onCreate, and the login and settings fields mirror a
 * SharedPreferences file. iniSharedPreferences must run before loadAuth or saveAuth, because sp
 * stays null until it picks a file, and it then loads the fields from that file. Screens change
 * the public fields directly, and saveAuth writes them back in a single commit.
 */
package com.minenia.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class AppInfo extends Application {
	/**
	 * LoginActivity also uses these four keys as the extra names in its result intent.
	 */
	static public final String KEY_MINENIA_ID = "minenia_id";
	static public final String KEY_THEME_ID = "theme_id";
	static public final String KEY_TOKEN = "token";
	static public final String KEY_LOGIN_ID = "login_id";
	
	static public final String KEY_AUTH_WAIT = "auth_wait";
	static public final String KEY_AUTH_PHONE_ERROR = "auth_phone_error";
	static public final String KEY_UI_UPDATE = "user_info_update";
	
	static public final String KEY_NAME_ORDER = "setting_order";
	
	// 端末に設定されている国コード
	public String simCountryCd;
	// ネットワークが認識している国コード
	public String nwkCountryCd;
	// 端末保持電話番号
	public String devicePhoneNo;
	
	// 名前の表示順
	public String nameOrder;
	
	// ここより認証関係
	public String mineniaId;
	public int themeId;
	public String token;
	public String loginId;
	
	public boolean mailAuthWait;
	public int phoneAuthError;
	public long uiUpdate;
	public long syncTime;
	public SharedPreferences sp;
	
	public String UA;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 国コードを保持しておく
		TelephonyManager tm = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
		// Locale.US fixes the case mapping, so the stored code does not depend on the device
		// language.
		simCountryCd = tm.getSimCountryIso().toUpperCase(Locale.US);
		nwkCountryCd = tm.getNetworkCountryIso().toUpperCase(Locale.US);
		devicePhoneNo = tm.getLine1Number();
		syncTime = 0;
	}
	
	public void iniSharedPreferences(String spName) {
		// A null or empty name selects the app's default preferences file instead of a named
		// private one.
		if(TextUtils.isEmpty(spName)) {
			sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		else {
			sp = getSharedPreferences(spName, MODE_PRIVATE);
		}
		loadAuth();
	}
	
	/**
	 * Resets the auth fields in memory only. sp, nameOrder and syncTime are left as they are, so
	 * the stored values come back on the next loadAuth unless saveAuth runs first.
	 */
	public void clear_auth() {
		mineniaId = null;
		themeId = 0;
		token = null;
		loginId = null;
		
		mailAuthWait = false;
		phoneAuthError = 0;
		uiUpdate = 0;
	}
	
	public void loadAuth() {
		mineniaId = sp.getString(KEY_MINENIA_ID, null);
		themeId = sp.getInt(KEY_THEME_ID, 0);
		token = sp.getString(KEY_TOKEN, null);
		loginId = sp.getString(KEY_LOGIN_ID, null);
		
		mailAuthWait = sp.getBoolean(KEY_AUTH_WAIT, false);
		phoneAuthError = sp.getInt(KEY_AUTH_PHONE_ERROR, 0);
		uiUpdate = sp.getLong(KEY_UI_UPDATE, 0);
		// A missing name order loads as an empty string, not null.
		nameOrder = sp.getString(KEY_NAME_ORDER, "");
	}
	
	public void saveAuth() {
		Editor e = sp.edit();
		e.putString(KEY_MINENIA_ID, mineniaId);
		e.putInt(KEY_THEME_ID, themeId);
		e.putString(KEY_TOKEN, token);
		e.putString(KEY_LOGIN_ID, loginId);
		
		e.putBoolean(KEY_AUTH_WAIT, mailAuthWait);
		e.putInt(KEY_AUTH_PHONE_ERROR, phoneAuthError);
		e.putLong(KEY_UI_UPDATE, uiUpdate);
		e.putString(KEY_NAME_ORDER, nameOrder);
		
		// commit writes synchronously on the calling thread.
		e.commit();
	}
	
	@Override
	public void onTerminate() {
		saveAuth();
		super.onTerminate();
	}

}
