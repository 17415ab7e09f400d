/*
 * Shows the app's settings screen, stored in the private preferences file SP_NAME. onCreate loads
 * the preferences and maps each stored name-order value to its display label, which is used as
 * that entry's summary. While resumed, the activity listens for changes, copying a new name order
 * into app.nameOrder and refreshing its summary. onResume also enables the login-related entries
 * by whether a login ID exists.
 */
package com.minenia.linkle.exchange.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.minenia.lib.AppInfo;
import com.minenia.lib.ShowLoginInfoActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends SherlockPreferenceActivity implements 
	LinkleExchangeConfig, SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String KEY_PHONE_AUTH = "phone_auth";
	
	private AppInfo app;
	
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PreferenceManager mgm = getPreferenceManager();
        // Preferences shown here are read from and written to the private SP_NAME file.
        mgm.setSharedPreferencesName(SP_NAME);
        mgm.setSharedPreferencesMode(MODE_PRIVATE);
        
        app = (AppInfo) getApplication();

        addPreferencesFromResource(R.xml.pref_setting);
        // With setShouldDisableView, these entries appear greyed out when onResume disables them.
        findPreference(KEY_SET_UI).setShouldDisableView(true);
        findPreference(KEY_SHOW_UI).setShouldDisableView(true);
        findPreference(KEY_CHANGE_PASSWORD).setShouldDisableView(true);

        String[] orderKeys = getResources().getStringArray(R.array.setting_order);
        String[] orderValues = getResources().getStringArray(R.array.setting_order_values);
        // The arrays are paired by index, so setting_order_values must be at least as long as
        // setting_order.
        for(int i=0; i<orderKeys.length; i++) {
        	orderMap.put(orderValues[i], orderKeys[i]);
        }
        findPreference(AppInfo.KEY_NAME_ORDER).setSummary(orderMap.get(app.nameOrder));

    }

    /**
     * Field initialisers run at construction, so the map exists before onCreate fills it.
     */
    Map<String, String> orderMap = new HashMap<String, String>();

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Keeps getIntent returning the latest intent when the activity is reused.
    	setIntent(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // With no login ID only KEY_SET_UI is enabled; with one, only the show and change-password
        // entries are.
        boolean ck_no_id = TextUtils.isEmpty(app.loginId);
        findPreference(KEY_SET_UI).setEnabled(ck_no_id);
        findPreference(KEY_SHOW_UI).setEnabled(!ck_no_id);
        findPreference(KEY_CHANGE_PASSWORD).setEnabled(!ck_no_id);
        
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	
        // Opens ShowLoginInfoActivity on every resume while phoneAuthError stays 1.
        if (app.phoneAuthError == 1) {
            Intent intent = new Intent(this, ShowLoginInfoActivity.class);
            startActivity(intent);
        }

    }
        
        
    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
    	super.onPause();
    	// Pairs with the registration in onResume, so changes are handled only while the screen is
    	// resumed.
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    		String key) {
    	if (AppInfo.KEY_NAME_ORDER.equals(key)) {
    		// A missing key falls back to FG; the summary becomes null if the value has no label
    		// in orderMap.
    		app.nameOrder = sharedPreferences.getString(key, "FG");
    		findPreference(key).setSummary(orderMap.get(app.nameOrder));
    	}
    }
    
}
