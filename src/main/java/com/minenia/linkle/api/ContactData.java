/*
 * Holds one contact item (number, display name, value, flag and update time) and serializes it to
 * a JSON string keyed by the public field-name constants.
 */
package com.minenia.linkle.api;

import android.text.TextUtils;

import com.evrofen.lib326.FormatUtils326;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactData {
	// 連絡先
	public static final String F_CONTACT_CD = "contact_cd";
	public static final String F_CONTACT_NAME = "contact_name";
	public static final String F_CONTACT_INFO = "contact_info";
	public static final String F_FLAG = "flag";
	public static final String F_ITEM_CHANGE_DATE = "item_change_date";

	public int mCd = 0;	// item no
	public String mName = "";	// display name
	public String mValue = "";	// value
	public int mFlag = 0;	// visible flag
	public long mUpdate = 0;	// latest update date

	/**
	 * constructor
	 * @param cd int
	 * @param name
	 * @param value
	 * @param flag
	 * @param itemDate
	 */
	public ContactData(int cd, String name, String value, int flag, long itemDate) {
		mCd = cd;
		// Null and empty input both become "", so mName and mValue are non-null right after
		// construction.
		if (TextUtils.isEmpty(name)) {
			mName = "";
		} else {
			mName = name;
		}
		if (TextUtils.isEmpty(value)) {
			mValue = "";
		} else {
			mValue = value;
		}
		mFlag = flag;
		mUpdate = itemDate;
	}

	/**
	 * create JSON string
	 * @return
	 */
	public String getJSON() {
		String rv = "";
		
		// Items whose number is zero or below produce "" instead of JSON; for example, mCd 0
		// returns "".
		if (mCd > 0) {
			// The update time is written as a formatted UTC date string rather than as the raw
			// long.
			String mItem_date = FormatUtils326.stringDateUTC(mUpdate);
			JSONObject jo = new JSONObject();
			try {
				jo.put(F_CONTACT_CD, mCd);
				jo.put(F_CONTACT_NAME, mName);
				jo.put(F_CONTACT_INFO, mValue);
				jo.put(F_FLAG, mFlag);
				jo.put(F_ITEM_CHANGE_DATE, mItem_date);
				
				rv = jo.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				rv = "";
			}
		}
		return rv;
	}
}
