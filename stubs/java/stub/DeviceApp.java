/*
 * Before the app's own onCreate, grants permissions, sets a Japanese SIM with a fixed number and
 * registers ContactsStore.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.minenia.linkle.exchange.android.LinkleExchangeAppInfo;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone the app runs on: a Japanese SIM with a line-1 number, the permissions to
 * read the phone state and to read and write the contacts, and the contacts store (ContactsStore),
 * set up before the app's own onCreate.
 * Named as the application in robolectric.properties; everything else is LinkleExchangeAppInfo.
 */
public class DeviceApp extends LinkleExchangeAppInfo {
	public static final String PHONE_NO = "09012345678";

	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("jp");
		shadowOf(tm).setNetworkCountryIso("jp");
		shadowOf(tm).setLine1Number(PHONE_NO);
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		super.onCreate();
	}
}
