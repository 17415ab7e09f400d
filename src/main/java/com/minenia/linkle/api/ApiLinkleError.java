/*
 * Turns server error codes into user-facing text taken from the app's string resources. Codes
 * below -10000 are matched against the constants declared here, and other codes are passed to
 * ApiCommonError. The JSONObject overload applies this to the reply's error code and to each value
 * in its error list, joining the results with newlines.
 */
package com.minenia.linkle.api;

import android.app.Activity;

import com.minenia.lib.net.ApiCommonError;
import com.minenia.linkle.R;
import com.evrofen.lib326.JSONUtils326;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The app-specific codes all lie between -10002 and -10014, so each one passes the below -10000
 * test used by the JSON overload.
 */
public class ApiLinkleError implements ApiConfig {
	
	/** 専用エラーコード -10000台 */
	public final static int ERR_API_NOEXIST_CSET_NO = -10002;
	public final static int ERR_API_DELETED_CSET_NO = -10003;
	public final static int ERR_API_NO_DATA_1 = -10004;
	public final static int ERR_API_AUTH_EMAIL = -10005;
	public final static int ERR_API_NO_FRIEND = -10006;
	public final static int ERR_API_NOT_LINK = -10007;
	public final static int ERR_API_NO_LINK_REQ = -10008;
	public final static int ERR_API_NO_CSET = -10009;
	public final static int ERR_API_NO_OPEN_CSET = -10010;
	public final static int ERR_API_NO_DATA_2 = -10011;
	public final static int ERR_API_NOEXIST_VCARD = -10012;
	public final static int ERR_API_EXPIRE_VCARD = -10013;
	public final static int ERR_API_KEYWORD_WJOIN = -10014;
	
	/**
	 * 専用エラーコードからエラーメッセージを系出力
	 * @param errCode エラーコード
	 * @return エラーメッセージ
	 */
	
	public static String getErrMsg(int errCode, Activity mActivity) {
		
		String rv = "";
		
		// A code with no matching case, including any common code, returns the empty string.
		switch (errCode) {
			case ERR_API_NOEXIST_CSET_NO :				rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NOEXIST_CSET_NO);
				break;
			case ERR_API_DELETED_CSET_NO :				rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_DELETED_CSET_NO);
				break;
			case ERR_API_NO_DATA_1 :					rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NO_DATA_1);
				break;
			case ERR_API_AUTH_EMAIL :					rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_AUTH_EMAIL);
				break;
			case ERR_API_NO_FRIEND :					rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NO_FRIEND);
				break;
			case ERR_API_NOT_LINK :						rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NOT_LINK);
				break;
			case ERR_API_NO_LINK_REQ :					rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NO_LINK_REQ);
				break;
			case ERR_API_NO_CSET :						rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NO_CSET);
				break;
			case ERR_API_NO_OPEN_CSET :					rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NO_OPEN_CSET);
				break;
			case ERR_API_NO_DATA_2 :					rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NO_DATA_2);
				break;
			case ERR_API_NOEXIST_VCARD :				rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_NOEXIST_VCARD);
				break;
			case ERR_API_EXPIRE_VCARD :					rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_EXPIRE_VCARD);
				break;
			case ERR_API_KEYWORD_WJOIN :				rv = mActivity.getString(R.string.com_minenia_linkle_api_ERR_API_KEYWORD_WJOIN);
				break;
				
		}
		
		return rv;
		
	}
	
	/**
	 * JSONObjectからエラーメッセージを生成
	 * @param jsonObj JSONObject
	 * @return エラーメッセージ
	 */
	
	public static String getErrMsg(JSONObject jsonObj, Activity mActivity) {
		
		String rv = "";
		
		// Only a reply whose result is RESULT_ERROR produces text; any other reply yields the
		// empty string.
		if (RESULT_ERROR.equals(JSONUtils326.getString(jsonObj, F_RESULT))) {
			
			int mECd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
			
			// -10000 itself and every higher code go to ApiCommonError; for example -10014 maps to
			// the ERR_API_KEYWORD_WJOIN string here, while -1 goes to the common table.
			if (mECd < -10000) {
				rv = getErrMsg(mECd, mActivity);
			}
			else {
				rv = ApiCommonError.getErrMsg(mECd, mActivity);
			}
			
			// Each value in the error list adds a newline and one message, in the order keys()
			// returns them; e.g. code -10005 with a list holding -10014 gives the
			// ERR_API_AUTH_EMAIL text, a newline, then the ERR_API_KEYWORD_WJOIN text.
			JSONObject mErrList = JSONUtils326.getJSONObject(jsonObj, F_ERROR_LIST);
			
			if (mErrList != null) {
				
				Iterator<?> errParams = mErrList.keys();
				while(errParams.hasNext()) {
					// Keys serve only to look up values; the field names themselves never appear
					// in the message.
					String currentParamName = (String)errParams.next();
					int errParamValue = JSONUtils326.getInt(mErrList, currentParamName);
					if (errParamValue < -10000) {
						rv += "\n" + getErrMsg(errParamValue, mActivity);
					}
					else {
						rv += "\n" + ApiCommonError.getErrMsg(errParamValue, mActivity);
					}
				}
				
			}
			
		}
		
		return rv;
		
	}
	
}
