/*
 * Holds app-wide constants that KeywordFragment and LinkleExchangeAppInfo pick up by implementing
 * this interface, so they use names such as SP_NAME, KEY_LAST_SEND and USER_AGENT without
 * qualification. The groups cover app identity and request headers, vCard file names,
 * SharedPreferences keys, numeric contact field ids, vCard type labels and web page paths. Every
 * field is a compile-time constant, so its value is inlined into the classes that use it.
 */
package com.minenia.linkle.exchange.android;

/**
 * Linkle EXCHANGE interface
 */
public interface LinkleExchangeConfig {
	// APP
	public final static String APP_ID = "0008";
	public final static String APP_VER = "1.0.1";
	public final static String MY_HOST = "docs.appmaker.example";
	/**
	 * Built from MY_HOST and APP_ID, and ends with a slash.
	 */
	public final static String WEB_HOST = "http://" + MY_HOST + "/" + APP_ID + "/";
	/**
	 * Sent by both keyword API helpers in KeywordFragment, so a change to APP_VER changes it too.
	 */
	public final static String USER_AGENT = "linkle-EXCHANGE/" + APP_VER + " (Android)";

	// Contact
	public final static int VCARD_LIMIT = 14400;
	public final static String VCARD_KEITAI_FILE = "keitai.vcf";
	public final static String VCARD_ANDROID_FILE = "android.vcf";
	public final static String VCARD_IPHONE_FILE = "iphone.vcf";

	// Preferences
	public final static String SP_NAME = "linkle_sp";
	public final static String KEY_LANGUAGE = "lang";
	public final static String KEY_DEFAULT_CONTACT = "default_contact";
	public final static String KEY_LOGIN_PHONE = "login_phone";
	public final static String KEY_PHONE_AUTH_NUMBER = "phone_auth_number";
	/**
	 * Holds the card bit set written by KeywordFragment, where 1, 2 and 4 stand for the first,
	 * second and third card.
	 */
	public final static String KEY_LAST_SEND = "last_send";
	public final static String KEY_EMERGENCY_URL = "emergency_url";
	public final static String KEY_CONTACT_LIST_CHECK = "contact_list_check";
	public final static String KEY_INFO_URL = "info_url";
	public final static String KEY_INFO_MESSAGE = "info_msg";
	public final static String KEY_INFO_NEW = "info_new";
	public final static String KEY_CHANGE_PASSWORD = "setting_password";
	public final static String KEY_SET_UI = "setting_set_user_info";
	public final static String KEY_SHOW_UI = "setting_show_user_info";
	public final static String KEY_USERINFO_UPDATE = "user_info_update";
	public final static String KEY_MYCONTACT1_UPDATE = "mycontact1_update";
	public final static String KEY_MYCONTACT2_UPDATE = "mycontact2_update";
	public final static String KEY_MYCONTACT3_UPDATE = "mycontact3_update";
	public final static String KEY_GET_FRIEND_DATE = "get_friend_date";

	// CONTACT_ID
	public final static int KEY_SUBJECT = 0;
	public final static int KEY_CELL1 = 1;
	public final static int KEY_CELL2 = 2;
	public final static int KEY_CELL3 = 3;
	public final static int KEY_EMAIL1 = 4;
	public final static int KEY_EMAIL2 = 5;
	public final static int KEY_EMAIL3 = 6;
	public final static int KEY_FACEBOOK = 7;
	public final static int KEY_TWITTER = 8;
	public final static int KEY_LINE = 9;
	public final static int KEY_SKYPE = 10;
	public final static int KEY_LINKEDIN = 11;
	public final static int KEY_MIXI = 12;
	public final static int KEY_LINKLE = 19;
	public final static int KEY_NAME = 20;
	public final static int KEY_KANA = 21;
	public final static int KEY_DESKPHONE1 = 22;
	public final static int KEY_DESKPHONE2 = 23;
	public final static int KEY_FAX = 24;
	public final static int KEY_ADDRESS = 25;
	public final static int KEY_ORGANIZATION = 26;
	public final static int KEY_TITLE = 27;
	public final static int KEY_WEB = 28;
	public final static int KEY_MEMO = 29;
	public final static int KEY_KIND = 30;

	// MY CONTACT KEY
	public final static String KEY_GIVEN_NAME = "nameGiven";
	public final static String KEY_ADDRESS_ID = "AD";

	/**
	 * These values, 99 to 102, stay clear of the contact field ids above.
	 */
	public final static int KEY_FACE = 99;
	public final static int KEY_CONTACT_UPDATE = 100;
	public final static int KEY_AUTH_FLAG = 101;
	public final static int KEY_VNAME = 102;

	// VCard
	public final static String VCARD_CELL = "CELL";
	public final static String VCARD_HOME = "HOME";
	public final static String VCARD_WORK = "WORK";
	public final static String VCARD_OTHER = "OTHER";

	// WEB
	public final static String URL_START = "/start_ex.html";
	public final static String URL_INFO = "/info_ex.html";
	public final static String URL_RECOMMEND = "/recommend_ex.html";
}
