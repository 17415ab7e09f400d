/*
 * Application class that opens the app's SharedPreferences under SP_NAME after base setup.
 */
package com.minenia.linkle.exchange.android;

import com.minenia.lib.AppInfo;

public class LinkleExchangeAppInfo extends AppInfo implements LinkleExchangeConfig {

	@Override
	public void onCreate() {
		super.onCreate();

		// SharedPreferences
		iniSharedPreferences(SP_NAME);
	}
}
