/*
 * Holds one contact set as plain string fields, plus four per-code arrays (kind, vName, aFlag,
 * uDate) sized MAX_ITEM. contactListToSet clears everything and then fills the fields from a list
 * of ContactData items keyed by code. It also records each item's name, flag and update time at
 * the index equal to its code. The full* methods join fields into display strings whose order and
 * separators depend on a name-order argument or the default locale language. The get*String
 * methods turn the arrays back into ';'-separated text, while setWeb and setFaceUrl normalise or
 * build URL values before storing them.
 */
package com.minenia.linkle.exchange.android;

import android.text.TextUtils;

import com.minenia.linkle.api.ContactData;
import com.evrofen.lib326.Log;
import com.evrofen.lib326.StringUtils326;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class ContactSetData implements LinkleExchangeConfig {

	/**
	 * Length of the per-code arrays. An item code is used directly as an index, so only codes
	 * below this value fit.
	 */
	public static final int MAX_ITEM = 30;

	public int setNo;
	public String subject;
	public String familyName;
	public String givenName;
	public String additionalName;
	public String familyKana;
	public String givenKana;
	public String nick;
	public String faceUrl;
	public String organization;
	public String division;
	public String title;
	public String country;
	public String postalCd;
	public String region;
	public String locality;
	public String street;
	public String extendAddress;
	public String cell1;
	public String cell2;
	public String cell3;
	public String deskPhone1;
	public String deskPhone2;
	public String fax;
	public String email1;
	public String email2;
	public String email3;
	public String web;
	public String facebook;
	public String twitter;
	public String line;
	public String skype;
	public String linkedin;
	public String mixi;
	public String memo;
	/**
	 * Indexed by item code, like vName, aFlag and uDate, which is why setWeb can write to them at
	 * KEY_WEB.
	 */
	public String[] kind;
	public String[] vName;
	public int[] aFlag;
	public long[] uDate;

	/**
	 * Set only by contactListToSet; clear() does not reset it, so it keeps its value across a
	 * clear.
	 */
	public long update;

	/**
	 * Every String field starts as an empty string rather than null.
	 */
	public ContactSetData() {
		clear();
	}

	public void clear() {
		setNo = 0;
		subject = "";
		familyName = "";
		givenName = "";
		additionalName = "";
		familyKana = "";
		givenKana = "";
		nick = "";
		faceUrl = "";
		organization = "";
		division = "";
		title = "";
		country = "";
		postalCd = "";
		region = "";
		locality = "";
		street = "";
		extendAddress = "";
		cell1 = "";
		cell2 = "";
		cell3 = "";
		deskPhone1 = "";
		deskPhone2 = "";
		fax = "";
		email1 = "";
		email2 = "";
		email3 = "";
		web = "";
		facebook = "";
		twitter = "";
		line = "";
		skype = "";
		linkedin = "";
		mixi = "";
		memo = "";
		// Each array gets MAX_ITEM slots, built from a string of MAX_ITEM - 1 separators, one for
		// each gap between slots.
		kind = StringUtils326.split(StringUtils326.repeat(";", MAX_ITEM - 1), ";", MAX_ITEM);

		vName = StringUtils326.split(StringUtils326.repeat(";", MAX_ITEM - 1), ";", MAX_ITEM);
		aFlag = StringUtils326.splitInt(StringUtils326.repeat(";", MAX_ITEM - 1), ";", MAX_ITEM);
		uDate = StringUtils326.splitLong(StringUtils326.repeat(";", MAX_ITEM - 1), ";", MAX_ITEM);
	}

	/**
	 * Rebuilds the set from API items. Each item's mCd picks the field it fills, and KEY_NAME,
	 * KEY_KANA, KEY_ADDRESS and KEY_ORGANIZATION pack several parts separated by ';'.
	 */
	public void contactListToSet(int setNo, String setName, long update, List<ContactData> contactDataList) {
		clear();

		this.setNo = setNo;
		this.subject = setName;
		this.update = update;

		// These replace the arrays made by clear(). vName slots that no item fills stay blank, and
		// aFlag and uDate slots stay 0. kind keeps its cleared value unless KEY_KIND arrives.
		vName = StringUtils326.split(StringUtils326.repeat(";", MAX_ITEM - 1), ";", MAX_ITEM);
		aFlag = new int[MAX_ITEM];
		uDate = new long[MAX_ITEM];

		for (ContactData cdata : contactDataList) {

			// A null value is replaced with an empty string before any field is assigned from it.
			if (cdata.mValue == null)
				cdata.mValue = "";
			switch (cdata.mCd) {
			case KEY_CELL1:
				cell1 = cdata.mValue;
				break;
			case KEY_CELL2:
				cell2 = cdata.mValue;
				break;
			case KEY_CELL3:
				cell3 = cdata.mValue;
				break;
			case KEY_EMAIL1:
				email1 = cdata.mValue;
				break;
			case KEY_EMAIL2:
				email2 = cdata.mValue;
				break;
			case KEY_EMAIL3:
				email3 = cdata.mValue;
				break;
			case KEY_FACEBOOK:
				facebook = cdata.mValue;
				break;
			case KEY_TWITTER:
				twitter = cdata.mValue;
				break;
			case KEY_LINE:
				line = cdata.mValue;
				break;
			case KEY_SKYPE:
				skype = cdata.mValue;
				break;
			case KEY_LINKEDIN:
				linkedin = cdata.mValue;
				break;
			case KEY_MIXI:
				mixi = cdata.mValue;
				break;
			case KEY_NAME: {
				// The parts are read by position. For example, "Yamada;Taro;;Tarchan" gives
				// familyName Yamada, givenName Taro, an empty additionalName and nick Tarchan.
				String[] dmy = StringUtils326.split(cdata.mValue, ";", 4);
				familyName = dmy[0];
				givenName = dmy[1];
				additionalName = dmy[2];
				nick = dmy[3];
			}
				break;
			case KEY_KANA: {
				String[] dmy = StringUtils326.split(cdata.mValue, ";", 2);
				familyKana = dmy[0];
				givenKana = dmy[1];
			}
				break;
			case KEY_DESKPHONE1:
				deskPhone1 = cdata.mValue;
				break;
			case KEY_DESKPHONE2:
				deskPhone2 = cdata.mValue;
				break;
			case KEY_FAX:
				fax = cdata.mValue;
				break;
			case KEY_ADDRESS: {
				// dmy[0] (post office box) is not used
				String[] dmy = StringUtils326.split(cdata.mValue, ";", 7);
				extendAddress = dmy[1];
				street = dmy[2];
				locality = dmy[3];
				region = dmy[4];
				postalCd = dmy[5];
				country = dmy[6];
			}
				break;
			case KEY_ORGANIZATION: {
				String[] dmy = StringUtils326.split(cdata.mValue, ";", 2);
				organization = dmy[0];
				division = dmy[1];
			}
				break;
			case KEY_TITLE:
				title = cdata.mValue;
				break;
			case KEY_WEB:
				web = cdata.mValue;
				break;
			case KEY_MEMO:
				memo = cdata.mValue;
				break;
			case KEY_KIND:
				// Replaces the whole kind array with the item's ';'-separated list instead of
				// filling a single slot.
				kind = StringUtils326.split(cdata.mValue, ";", MAX_ITEM);
				break;
			}

			// Only codes 1 to 29 fit the MAX_ITEM-sized arrays. KEY_KIND and codes 0 or below
			// store no name, flag or date, and slot 0 is never filled.
			if (cdata.mCd > 0 && cdata.mCd < MAX_ITEM) {
				vName[cdata.mCd] = cdata.mName;
				aFlag[cdata.mCd] = cdata.mFlag;
				uDate[cdata.mCd] = cdata.mUpdate;
			}
		}

	}

	public static final String FG = "FG";

	/**
	 * With FG the family name comes first and any additional name follows in full-width
	 * parentheses; any other order gives given, additional, then family. For given Taro, family
	 * Yamada and no additional name, FG yields "Yamada Taro" and other values yield "Taro Yamada".
	 * trim removes spaces left at the ends by empty parts.
	 */
	public String fullName(String nameOrder) {
		String rv;
		if (FG.equals(nameOrder)) {
			rv = familyName + " " + givenName;
			if (!TextUtils.isEmpty(additionalName))
				rv += "（" + additionalName + "）";
		} else {
			rv = givenName;
			if (!TextUtils.isEmpty(additionalName)) {
				rv += " " + additionalName;
			}
			rv += " " + familyName;
		}
		return rv.trim();
	}

	/**
	 * Same ordering rule as fullName, without an additional name; for example, FG with Yamada and
	 * Taro gives "Yamada Taro".
	 */
	public String fullKana(String nameOrder) {
		String rv;
		if (FG.equals(nameOrder)) {
			rv = familyKana + " " + givenKana;
		} else {
			rv = givenKana + " " + familyKana;
		}
		return rv.trim();
	}

	/**
	 * Japanese or Chinese locales get organization, division and title separated by spaces. Others
	 * get title,division,organization with one leading comma dropped. For example, an empty title,
	 * division Sales and organization Acme give ",Sales,Acme", which becomes "Sales,Acme".
	 */
	public String fullOrg() {
		String rv;
		String lang = Locale.getDefault().getLanguage();
		if (Locale.JAPANESE.toString().equals(lang) || Locale.CHINESE.toString().equals(lang)) {
			rv = organization + " " + division + " " + title;
		} else {
			rv = title + "," + division + "," + organization;
			if (rv.startsWith(","))
				rv = rv.substring(1);
		}

		return rv.trim();

	}

	/**
	 * Japanese or Chinese locales give postal code, then region+locality+street joined without
	 * spaces, then the extended address, on separate lines. Other locales join the non-empty parts
	 * with ", ". For example, street "1 Main St" and locality "Springfield" give ", 1 Main St,
	 * Springfield"; the leading comma is dropped and trim removes the space.
	 */
	public String fullAddress() {
		String rv = "";
		String lang = Locale.getDefault().getLanguage();
		Log.d("Full-ADDRESS", lang + " Locale:" + Locale.JAPANESE + " /" + Locale.JAPANESE.toString().equals(lang));

		if (Locale.JAPANESE.toString().equals(lang) || Locale.CHINESE.toString().equals(lang)) {
			rv = region + locality + street;
			if (!TextUtils.isEmpty(postalCd)) {
				rv = postalCd + "\n" + rv;
			}
			if (!TextUtils.isEmpty(extendAddress)) {
				rv += "\n" + extendAddress;
			}
		} else {
			if (!TextUtils.isEmpty(extendAddress))
				rv = extendAddress;
			if (!TextUtils.isEmpty(street))
				rv += ", " + street;
			if (!TextUtils.isEmpty(locality))
				rv += ", " + locality;
			if (!TextUtils.isEmpty(region))
				rv += ", " + region;
			if (!TextUtils.isEmpty(postalCd))
				rv += ", " + postalCd;
			if (!TextUtils.isEmpty(country))
				rv += ", " + country;
			if (rv.startsWith(","))
				rv = rv.substring(1);
		}

		return rv.trim();

	}

	/**
	 * Prefixes every element with ';' and then drops the first character, so {a, b, c} becomes
	 * "a;b;c". The other three join methods work the same way.
	 */
	public String getKindString() {
		String rv = "";
		for (String k : kind) {
			rv += ";" + k;
		}
		return rv.substring(1) ;
	}

	public String getVNameString() {
		String rv = "";
		for (String n : vName) {
			rv += ";" + n;
		}
		return rv.substring(1) ;
	}

	public String getAFlagString() {
		String rv = "";
		for (int flag : aFlag) {
			rv += ";" + String.valueOf(flag);
		}
		return rv.substring(1) ;
	}

	public String getUDateString() {
		String rv = "";
		for (long u : uDate) {
			rv += ";" + String.valueOf(u);
		}
		return rv.substring(1) ;
	}

	public boolean setWeb(String urlString, long update, int flag) {
		if (!urlString.equals(web)) {
			if (TextUtils.isEmpty(urlString)) {
				web = "";
			} else {
				if (urlString.indexOf("http://") == 0 || urlString.indexOf("https://") == 0) {
					web = urlString;
				} else {
					web = "http://" + urlString;
				}
				try {
					new URL(web);

				} catch (MalformedURLException e) {
					e.printStackTrace();
					web = null;
					return false;
				}
			}
			uDate[KEY_WEB] = update;
			aFlag[KEY_WEB] = flag;
		}
		return true;
	}

	public String getWeb() {
		return web;
	}

	/**
	 * Builds faceUrl only from an id exactly 20 characters long, using characters 6-8, 9-11 and
	 * 12-19 as three path segments. Any other id, including an empty one, clears faceUrl.
	 */
	public void setFaceUrl(String MineniaId) {
		if (!TextUtils.isEmpty(MineniaId) && MineniaId.length() == 20) {
			faceUrl = "http://images.example/" + MineniaId.substring(6, 9) + "/"
					+ MineniaId.substring(9, 12) + "/" + MineniaId.substring(12)
					+ "/profile/1/1/pfxlarge.jpg";
		} else {
			faceUrl = "";
		}
	}

}
