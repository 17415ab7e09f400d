/*
 * Turns server error codes into localized messages. getErrMsg(int, Activity) maps each negative
 * code constant to the string resource with the same suffix. The JSON overloads build multi-line
 * text from an error reply. That text is an optional caller prefix, then the message for the
 * top-level "err" code, then one line per entry in the "error_list" object. ApiAppStart and
 * ApiGetUserInfo call the two-argument form when a reply's result is "error".
 */
package com.minenia.lib.net;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.R;
import com.evrofen.lib326.JSONUtils326;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Has only static members; implementing ApiConfig lets it use the key and result names
 * unqualified.
 */
public class ApiCommonError implements ApiConfig{
	
	/**
	 * エラータイプ
	 */
	public static final int ERR_API_MINENIA_ID = -1;
	/**
	 * Each code here has a case in getErrMsg(int, Activity). A new code needs both a constant and
	 * a case, or it falls through to the default.
	 */
	public static final int ERR_API_THEME_ID = -2;
	public static final int ERR_API_TOKEN = -3;
	
	public static final int ERR_API_EMAIL = -4;
	public static final int ERR_API_EMAIL_LENGTH = -5;
	public static final int ERR_API_ALPHA = -6;
	
	public static final int ERR_API_PASSWORD = -7;
	public static final int ERR_API_PASSWORD_REPEAT = -8;
	public static final int ERR_API_PASSWORD_LENGTH = -9;
	public static final int ERR_API_PASSWORD_TYPE = -10;
	public static final int ERR_API_PHONE_TYPE = -11;
	public static final int ERR_API_APP_ID = -12;
	public static final int ERR_API_PHONE = -13;

	public static final int ERR_API_NO_USER = -101;
	public static final int ERR_API_REJECT_USER = -104;
	
	public static final int ERR_API_EMAIL_OTHER = -106;
	public static final int ERR_API_EMAIL_OWN = -110;

	public static final int ERR_API_PARAM = -90;
	public static final int ERR_API_SYSTEM = -10000;

	public static final int ERR_API_FILE_UPLOAD = -201;
	public static final int ERR_API_FILE_DATA = -202;
	public static final int ERR_API_FILE_TYPE = -203;
	public static final int ERR_API_FILE_SIZE = -204;
	
	public static final int ERR_API_IMG_UPLOAD = -301;
	public static final int ERR_API_IMG_DATA = -302;
	public static final int ERR_API_IMG_TYPE = -303;
	public static final int ERR_API_IMG_SIZE = -304;
	
	/**
	 * Codes not listed here give "", including the positive client codes in ApiConfig such as
	 * ERR_JSON_RESULT, and ERR_EMERGENCY. The Activity is only used for listed codes.
	 */
	public static String getErrMsg(int errCode, Activity mActivity){
		String rv = "";
		// Codes are matched exactly; for example, -7 selects the ERR_API_PASSWORD resource, while
		// -70 falls to the default.
		switch (errCode){
		case ERR_API_MINENIA_ID:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_MINENIA_ID);
			break;
		case ERR_API_THEME_ID:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_THEME_ID);
			break;
		case ERR_API_TOKEN:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_TOKEN);
			break;
		case ERR_API_EMAIL:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL);
			break;
		case ERR_API_EMAIL_LENGTH:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL_LENGTH);
			break;
		case ERR_API_ALPHA:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_ALPHA);
			break;
		case ERR_API_PASSWORD:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD);
			break;
		case ERR_API_PASSWORD_REPEAT:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_REPEAT);
			break;
		case ERR_API_PASSWORD_LENGTH:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_LENGTH);
			break;
		case ERR_API_PASSWORD_TYPE:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_TYPE);
			break;
		case ERR_API_PHONE_TYPE:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_PHONE_TYPE);
			break;
		case ERR_API_APP_ID:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_APP_ID);
			break;
		case ERR_API_PHONE:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_PHONE);
			break;
		case ERR_API_NO_USER:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_NO_USER);
			break;
		case ERR_API_REJECT_USER:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_REJECT_USER);
			break;
		case ERR_API_EMAIL_OTHER:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL_OTHER);
			break;
		case ERR_API_EMAIL_OWN:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL_OWN);
			break;
		case ERR_API_PARAM:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_PARAM);
			break;
		case ERR_API_SYSTEM:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_SYSTEM);
			break;
		case ERR_API_FILE_UPLOAD:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_FILE_UPLOAD);
			break;
		case ERR_API_FILE_DATA:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_FILE_DATA);
			break;
		case ERR_API_FILE_TYPE:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_FILE_TYPE);
			break;
		case ERR_API_FILE_SIZE:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_FILE_SIZE);
			break;
		case ERR_API_IMG_UPLOAD:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_IMG_UPLOAD);
			break;
		case ERR_API_IMG_DATA:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_IMG_DATA);
			break;
		case ERR_API_IMG_TYPE:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_IMG_TYPE);
			break;
		case ERR_API_IMG_SIZE:
			rv = mActivity.getString(R.string.com_minenia_lib_api_ERR_API_IMG_SIZE);
			break;
		default:
			rv = "";
			break;
		}
		return rv;
	}
	

	/**
	 * エラーメッセージの組み立てをすべてのAPIで共通化
	 */
	public static String getErrMsg(JSONObject jsonObj, Activity mActivity){
		// Same as the three-argument form with an empty prefix, so the text starts with the
		// top-level code's message.
		return getErrMsg(jsonObj, mActivity, "");
	}
	/**
	 * Returns "" unless result is "error". Example: prefix "Failed", err -7 and error_list
	 * {"password": -9} give "Failed\n", then the text for -7, then "\n", then the text for -9.
	 */
	public static String getErrMsg(JSONObject jsonObj, Activity mActivity, String errMsg){
		String rv = "";
		// equals is called on the constant, so if JSONUtils326 yields null for the result the
		// check is simply false.
		if (RESULT_ERROR.equals(JSONUtils326.getString(jsonObj, F_RESULT))){
			// The prefix gets its own line only when it is non-empty, so no leading blank line
			// appears without one.
			if (!TextUtils.isEmpty(errMsg))rv = errMsg + "\n";
			rv += getErrMsg(JSONUtils326.getInt(jsonObj, F_ERROR_CD), mActivity);
			
			// Without an error_list object, only the top-level code's message is returned.
			JSONObject mErrList = JSONUtils326.getJSONObject(jsonObj, F_ERROR_LIST);
			if (mErrList != null){
				for (
					Iterator<?> errParams = mErrList.keys(); 
					errParams.hasNext();
				) { 
					// The key itself is never put into the text; it is only used to look up the
					// code.
					String currentParamName = (String)errParams.next(); 
					int errParamValue = JSONUtils326.getInt(mErrList, currentParamName); 
					// Every entry adds a line break, so an unlisted code, whose text is "", leaves
					// an empty line. Lines follow the order that keys() returns.
					rv += "\n" + getErrMsg(errParamValue, mActivity);
				} 
			}
		}
		return rv;
	}

}
