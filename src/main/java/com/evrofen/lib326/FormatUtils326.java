package com.evrofen.lib326;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils326 {
	
	public static final int TYPE_NOCHECK = 0;
	public static final int TYPE_ALPHA = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_ALPHA_NUMBER = 3;
	
	public static final int LESS = -1;
	public static final int OK = 0;
	public static final int OVER = 1;
	
	public static final int TYPE_ERROR = -2;
	
	/**
	 * 日時 文字列 を UTCのlong値 に変換
	 * @param dateTimeStr 日時文字列
	 * @return UTCのlong値
	 */
	public static long longDateUTC( String dateTimeStr ){
		// Stays 0 for empty or unparsable input, so a failure looks the same as the epoch itself.
		long dateTimeLong = 0;
		if( !TextUtils.isEmpty(dateTimeStr) ){
			// A new formatter on each call, because SimpleDateFormat is not thread-safe. parse
			// accepts a valid leading part and ignores any trailing text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				dateTimeLong = sdf.parse( dateTimeStr ).getTime();
			} catch (ParseException e) {
				// The slash-separated form is tried only after the hyphen form fails. Both are
				// read as UTC.
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
				sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					dateTimeLong = sdf1.parse( dateTimeStr ).getTime();
				} catch (ParseException e2) {
					e.printStackTrace();
				}
			}
		}
		return dateTimeLong;
	}
	
	/**
	 * UTCのlong値 を 日時文字列(yyyy-MM-dd HH:mm:ss) に変換
	 * @param dateTime UTCのlong値
	 * @return 日時文字列
	 */
	public static String stringDateUTC( long dateTime ){

			// Same pattern and zone as the first format in longDateUTC, so the output parses back
			// to the same value.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.format( new Date(dateTime) );
	}
	
	/**
	 * 電話番号をE164変換する
	 * e164の場合そのまま返す
	 * 失敗時null返す
	 * @param phoneNo 電話番号
	 * @param countryCd 国コード(2桁)
	 * @return E164付きの番号
	 */
	public final static String phoneNotoE164( String phoneNo, String countryCd )
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String rv = null;
		try {
			Phonenumber.PhoneNumber mPN = phoneUtil.parse( phoneNo, countryCd );
			// With a leading plus, the input is returned minus that character and the parsed
			// number is not used. The parse only has to succeed.
			if( phoneNo.startsWith("+") ){
				rv =  phoneNo.substring(1);
			} else {
				// E164 output starts with a plus. substring(1) drops it, so the result is digits
				// only, country code first.
				rv =  phoneUtil.format(mPN, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		return rv;
		
	}
	
	/**
	 * E164をハイフン無し番号に変換する
	 * 失敗時空文字返す
	 * @param e164 E164番号
	 * @param countryCd 国コード(2桁)
	 * @return ハイフン無しの番号
	 */
	public final static String e164toPhoneNo( String e164, String countryCd )
	{
		return e164toPhoneNo(e164, countryCd, false);
	}
	
	/**
	 * E164をハイフン無し番号に変換も可能
	 * 失敗時空文字返す
	 * @param e164 E164番号
	 * @param countryCd 国コード(2桁)
	 * @param useHyphen true:ハイフンつき false:ハイフン無し
	 * @return 電話番号
	 */
	public final static String e164toPhoneNo( String e164, String countryCd, boolean useHyphen )
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String pn = e164;
		String rv = "";
		try {
			// Bare digits, as returned by phoneNotoE164, get a plus so they parse as
			// international. A leading zero is read as a national number of countryCd.
			if( !e164.startsWith("+") && !e164.startsWith("0") )
			{
				pn = "+" + pn;
			}
			Phonenumber.PhoneNumber mPN = phoneUtil.parse( pn, countryCd );
			rv = phoneUtil.format(mPN, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		// Only hyphens are removed. If parsing failed, rv is still an empty string.
		if(!useHyphen){
			rv = rv.replace("-", "");
		}
		return rv;
	}
	
	/**
	 * Emailの形式をチェックする
	 * @param email チェック対象
	 * @return true:OK false:NG
	 */
	public final static boolean emailCheck( String email )
	{
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * 文字列の文字種類と長さをチェックする
	 * @param charactors 対象文字列
	 * @param type 文字種 TYPE_NOCHECK:文字種チェック無し TYPE_ALPHA:アルファベットのみ許可 TYPE_NUMBER:数字のみ許可 TYPE_ALPHA_NUMBER:アルファベットと数字のみ許可
	 * @param min 最小長さ
	 * @param max 最大長さ
	 * @return TYPE_ERROR:文字種異常　LESS:許可長さより短い OK:許可長さ以内 OVER:許可長さより長い
	 */
	public final static int charCheck(String charactors, int type, int min, int max )
	{
		boolean typeResult = true;
		
		//入力文字タイプチェック
		switch (type) {
		case TYPE_ALPHA:
			typeResult = charactors.matches("^[a-zA-Z]+$");
			break;
		case TYPE_NUMBER:
			typeResult = charactors.matches("^[0-9]+$");
			break;
		case TYPE_ALPHA_NUMBER:
			typeResult = charactors.matches("^[a-zA-Z0-9]+$");
			break;
		default:
			break;
		}
		
		if( !typeResult ){
			return TYPE_ERROR;
		}

		//入力文字数チェック
		if( charactors.length() < min ){
			return LESS;
		}
		if( charactors.length() > max ){
			return OVER;
		}
		
		//すべてのチェックを通過
		return OK;
		
	}

}
