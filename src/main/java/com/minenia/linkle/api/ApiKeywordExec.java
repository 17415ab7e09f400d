/*
 * Sends a keyword with the stored authentication values and three contact-set flags as a form
 * POST, then parses the JSON reply into a result, a token, error details and a list of
 * FriendBaseData entries. The caller fills req through setAuth, setKeyword and setContactSet
 * before calling execute(). execute() builds an HttpHelper with a connecting dialog and registers
 * a callback that hands the reply body to res.setResponse. The callback then calls onApiResultOk
 * or onApiResultError, which are empty hooks for subclasses. onStart, onPause and cancel forward
 * to the helper only while one exists, and setResponse clears it once a reply arrives.
 */
package com.minenia.linkle.api;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.linkle.R;
import com.evrofen.lib326.FormatUtils326;
import com.evrofen.lib326.HttpHelper;
import com.evrofen.lib326.HttpHelperCallbackHandler;
import com.evrofen.lib326.JSONUtils326;
import com.evrofen.lib326.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * キーワード交換 
 *
 */

public class ApiKeywordExec implements ApiConfig {
	
	/** URL */
	private final static String URL = "https://apps.example/web/php/app_exchange_password.php";
	
	/** フォーム項目 */
	private final static String F_KEYWORD = "password";
	/**
	 * Each contact-set flag is sent as "1" or "0" from setContactSet; F_LIST names the array in
	 * the reply that holds the returned entries.
	 */
	private final static String F_CSET1_FLAG = "contact_set1_flag";
	private final static String F_CSET2_FLAG = "contact_set2_flag";
	private final static String F_CSET3_FLAG = "contact_set3_flag";
	private final static String F_LIST = "list";
	
	/** Activity */
	private Activity mActivity;
	
	/** HTTPヘルパー */
	private HttpHelper httpHelper;
	
	/** リクエスト */
	public final ApiRequest req;
	
	/** レスポンス */
	public final ApiResponse res;
	
	/** UserAgent */
	private final String UserAgent;
	
	/**
	 * コンストラクタ
	 * @param parentActivity
	 * @param UA 
	 */
	public ApiKeywordExec(Activity parentActivity, String UA) {
		
		// req and res are final and created once here, so repeated execute() calls reuse and
		// overwrite the same request values and response fields.
		this.req = new ApiRequest();
		this.res = new ApiResponse();
		
		this.mActivity = parentActivity;
		UserAgent = UA;
		
	}
	
	/** 
	 * APIを実行
	 */
	
	public void execute() {
		
		// A new helper is built on each call and replaces any earlier one in httpHelper;
		// parameters are read from req at this moment, so req must be filled before execute().
		httpHelper = new HttpHelper(mActivity);
		httpHelper.setDialogRequired(true, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
		httpHelper.setPost(URL);
		httpHelper.addParamList(req.getFormParam());
		
		// A null or empty UA leaves the helper's own user agent in place.
		if (!TextUtils.isEmpty(UserAgent)) {
			httpHelper.setUA(UserAgent);
		}
		
		httpHelper.callback(new HttpHelperCallbackHandler() {
			
			@Override
			public void onDone(int statusCd, String response) {
				
				// setResponse fills res before either hook runs, so the hooks can read mResult,
				// mErrorCd, mErrorMsg and mList.
				res.setResponse(response);
				
				// Only a result equal to RESULT_OK reaches onApiResultOk; RESULT_ERROR and any
				// other value go to onApiResultError.
				if (res.mResult.equals(RESULT_OK)) {
					onApiResultOk();	
				}
				else {
					onApiResultError();
				}
				
			}
			
			@Override
			public void onFail(int statusCd, String response) {
				
				// The failure body is parsed as well, so an error code and message sent by the
				// server still reach onApiResultError through res.
				res.setResponse(response);
				onApiResultError();
				
			}
			
		});
		
		httpHelper.execute();
		
	}
	
	public void onStart() {
		
		// httpHelper is null before the first execute() and again after setResponse clears it, so
		// these lifecycle calls do nothing outside an active request.
		if (httpHelper != null) {
			httpHelper.onStart();
		}
		
	}
	
	public void onPause() {
		if (httpHelper != null) {
			httpHelper.onPause();
		}	
	}
	
	/**
	 * Passes true to the helper's cancel; does nothing when no helper is held.
	 */
	public void cancel() {
		if (httpHelper != null) {
			httpHelper.cancel(true);
		}	
	}
	
	/**
	 * Empty hook called from the callback after res is filled; subclasses override it and
	 * onApiResultError to react to the outcome.
	 */
	protected void onApiResultOk() {
		
	}

	protected void onApiResultError() {
		
	}

	public class ApiRequest {
		
		/**
		 * Fields start as empty strings and zero, so a request sent without setAuth or setKeyword
		 * posts empty values rather than nulls.
		 */
		private String mMineniaId = "";
		private int mThemeId = 0;
		private String mToken = "";
		private String mKeyword = "";
		private int mCSet1Flag = 0;
		private int mCSet2Flag = 0;
		private int mCSet3Flag = 0;
		
		/**
		 * 認証情報をセット
		 * @param app AppInfo
		 */
		public void setAuth(AppInfo app) {
			
			mMineniaId = app.mineniaId;
			mThemeId = app.themeId;
			mToken = app.token;
			
		}
		
		/**
		 * キーワードをセット
		 * @param keyword キーワード
		 * @return true=OK false=NG
		 */
		
		public boolean setKeyword(String keyword) {
			
			// Accepts keywords of 1 to 64 characters; a null, empty or longer value returns false
			// and keeps the previous keyword. For example "abc" is stored and returns true, while
			// a 65-character string returns false.
			if (!TextUtils.isEmpty(keyword) && 
					keyword.length() >= 0 &&
					keyword.length() <= 64) {
				mKeyword = keyword;
				return true;
			}
			else {
				return false;
			}
			
		}
		
		/**
		 * セットを選択
		 * @param cset1 true=選択 false=未選択
		 * @param cset2 同上
		 * @param cset3 同上
		 */
		
		public void setContactSet(boolean cset1, boolean cset2, boolean cset3) {
			
			// Each boolean becomes 1 or 0, which getFormParam sends as the strings "1" and "0".
			if (cset1) {
				mCSet1Flag = 1;
			}
			else {
				mCSet1Flag = 0;
			}
			
			if (cset2) {
				mCSet2Flag = 1;
			}
			else {
				mCSet2Flag = 0;
			}
			
			if (cset3) {
				mCSet3Flag = 1;
			}
			else {
				mCSet3Flag = 0;
			}
			
		}
		
		
		/**
		 * NameValuePairを取得
		 * @return クエリ付加情報
		 */
		
		private List<NameValuePair> getFormParam() {
			
			// Parameters are added in a fixed order: id, theme id, token, keyword, then the three
			// flags; if one of the caught exceptions is thrown, null is returned instead of a
			// partial list.
			List<NameValuePair> result = new ArrayList<NameValuePair>();
			
			try {
				
				result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
				result.add(new BasicNameValuePair(F_THEME_ID, String.valueOf(mThemeId)));
				result.add(new BasicNameValuePair(F_TOKEN, mToken));
				result.add(new BasicNameValuePair(F_KEYWORD, mKeyword));
				result.add(new BasicNameValuePair(F_CSET1_FLAG, String.valueOf(mCSet1Flag)));
				result.add(new BasicNameValuePair(F_CSET2_FLAG, String.valueOf(mCSet2Flag)));
				result.add(new BasicNameValuePair(F_CSET3_FLAG, String.valueOf(mCSet3Flag)));
				
			}
			catch (UnsupportedOperationException e) {
				e.printStackTrace();
				result = null;
			}
			catch (ClassCastException e) {
				e.printStackTrace();
				result = null;
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
				result = null;
			}
			
			return result;
		}
		
	}
	
	/**
	 * APIレスポンス
	 *
	 */
	
	public class ApiResponse {
		
		/** 実行結果 */
		public String mResult;
		
		/** トークン */
		public String mToken;
		
		/** エラーコード */
		public int mErrorCd;
		
		/** エラーメッセージ */
		public String mErrorMsg;
		
		/** FriendBaseDataのList */
		public List<FriendBaseData> mList;
		
		public boolean setResponse(String responseJSON) {
			
			// All fields are reset first so values from an earlier reply never carry over; mList
			// becomes a fresh empty list rather than null.
			mResult = null;
			mToken = null;
			mErrorCd = 0;
			mErrorMsg = null;
			mList = new ArrayList<FriendBaseData>();
			
			JSONObject jsonObj;
			// Clearing the outer helper marks the request as finished, so later onStart, onPause
			// and cancel calls do nothing.
			httpHelper = null;
			
			try {
				// A body that is not valid JSON leaves jsonObj null.
				jsonObj = new JSONObject(responseJSON);
				// トークンを除いてログ出力
				JSONObject logObj = new JSONObject(responseJSON);
				// The logged copy is a second parse with the token removed, so jsonObj keeps the
				// token for the reads below while the log never shows it.
				logObj.remove(F_TOKEN);
				Log.d("Keyword-Ex-API", logObj.toString(4));
			}
			catch (JSONException e) {
				e.printStackTrace();
				jsonObj = null;
			}
			
			mResult = JSONUtils326.getString(jsonObj, F_RESULT);
			
			// On RESULT_OK the token and list are read and true is returned; RESULT_ERROR and any
			// other result end with false.
			if (mResult.equals(RESULT_OK)) {
				
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				
				JSONArray ja = JSONUtils326.getJSONArray(jsonObj, F_LIST);
				// A missing list leaves mList empty, and entries for which getJSONObject returns
				// null are skipped.
				if (ja != null) {
					int j = ja.length();
					for (int i = 0; i < j; i++) {
						
						JSONObject jo = JSONUtils326.getJSONObject(ja, i);
						
						if (jo != null) {
							
							String mMineniaId = JSONUtils326.getString(jo, F_MINENIA_ID);
							int mFaceFlag = JSONUtils326.getInt(jo, "face_flag");
							// Both date strings are converted to long values by
							// FormatUtils326.longDateUTC before being stored in the entry.
							long mUserInfoDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, "face_change_date"));
							int mUserInfoNew = JSONUtils326.getInt(jo, "face_new");
							long mLinkDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, "link_date"));
							int mLinkNew = JSONUtils326.getInt(jo, "link_new");

							String mAlphaFamily = JSONUtils326.getString(jo, "roma_sei");
							String mAlphaGiven = JSONUtils326.getString(jo, "roma_mei");
							String mAlphaMiddle = JSONUtils326.getString(jo, "middle_name");
							String mNationalFamily = JSONUtils326.getString(jo, "japan_sei");
							String mNationalGiven = JSONUtils326.getString(jo, "japan_mei");
							String mNationalMaden = JSONUtils326.getString(jo, "old_name");
							String mKanaFamily = JSONUtils326.getString(jo, "kana_sei");
							String mKanaGiven = JSONUtils326.getString(jo, "kana_mei");
							
							// Only the id, the face and link fields and the eight name strings
							// come from the reply; every other FriendBaseData argument is passed
							// as null or zero.
							mList.add(new FriendBaseData(null, mMineniaId, mFaceFlag, mUserInfoDate, mUserInfoNew, mLinkDate, mLinkNew, 0, 
									mAlphaFamily, mAlphaGiven, mAlphaMiddle, 
									mNationalFamily, mNationalGiven, mNationalMaden, 
									mKanaFamily, mKanaGiven, null, 
									null, null, null,
									null, null, null,
									null, null, null,
									null, null, 0L, 0L, 0L, 0L, 0, 0, 0));
							
						}
						
					}
				}
				
				return true;
			}
			else if (mResult.equals(RESULT_ERROR)) {
				
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
				// The message is built by ApiLinkleError from the whole reply, so it also holds
				// any error-list messages, one per line.
				mErrorMsg = ApiLinkleError.getErrMsg(jsonObj, mActivity);
				
			}
			else {
				// A result that is neither "ok" nor "error" gets ERR_JSON_RESULT and no message.
				mErrorCd = ERR_JSON_RESULT;
			}
			
			return false;
			
		}
		
	}
	
}
