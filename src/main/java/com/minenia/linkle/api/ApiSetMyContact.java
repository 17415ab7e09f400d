/*
 * Saves one contact set to the server. The caller sets authentication, the set number, a name and
 * a list of contact entries on req. execute() then posts them form-encoded, and res.setResponse
 * parses the JSON reply into a result, a token, an update time and error details. Entries in
 * categories 1 to 3 with flag 1 pass through Encrypt.moriNumberEncode before storage, and all
 * entries are joined into one JSON array string sent as a single field. Completion is reported
 * through the empty onApiResultOk and onApiResultError hooks, and setResponse clears the helper so
 * onStart, onPause and cancel do nothing afterwards.
 */
package com.minenia.linkle.api;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.linkle.R;
import com.evrofen.lib326.Encrypt;
import com.evrofen.lib326.FormatUtils326;
import com.evrofen.lib326.HttpHelper;
import com.evrofen.lib326.HttpHelperCallbackHandler;
import com.evrofen.lib326.JSONUtils326;
import com.evrofen.lib326.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 連絡先セットの保存
 *
 */

public class ApiSetMyContact implements ApiConfig {
	
	/** URL */
	private final static String URL = "https://apps.example/web/php/app_own_address_set.php";
	
	/** フォーム項目 */
	private final static String F_SET_NO = "contact_set_no";
	/**
	 * F_UPDATE names the reply field read into ApiResponse.mUpdate; the other names are request
	 * fields.
	 */
	private final static String F_SET_NAME = "set_name";
	private final static String F_CONTACTS = "contacts";
	private final static String F_UPDATE = "change_date";
	
	/** Activity */
	private Activity mActivity;
	
	/** HTTPヘルパー */
	private HttpHelper httpHelper;
	
	/** リクエスト */
	public final ApiRequest req;
	
	/** レスポンス */
	public final ApiResponse res;

	/** ダイアログの表示フラグ */
	public boolean progress;
	
	private final String UserAgent;
	
	/**
	 * コンストラクタ
	 * @param parentActivity UIのアクティビティ
	 * @param UA UserAgent
	 */
	public ApiSetMyContact(Activity parentActivity, String UA) {
		
		this.req = new ApiRequest();
		this.res = new ApiResponse();
		
		this.mActivity = parentActivity;
		// The connecting dialog defaults to on; set progress to false before execute() to run
		// without it.
		this.progress = true;
		
		UserAgent = UA;
		
	}
	
	/** 
	 * APIを実行
	 */
	
	public void execute() {
		
		httpHelper = new HttpHelper(mActivity);
		// progress is read here, so changing it after execute() has no effect on the running
		// request.
		httpHelper.setDialogRequired(progress, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
		// The body is sent with the MIME_FROM_ENCODED type from HttpHelper.
		httpHelper.setPost(URL, HttpHelper.MIME_FROM_ENCODED);
		httpHelper.addParamList(req.getFormParam());
		
		if (!TextUtils.isEmpty(UserAgent)) {
			httpHelper.setUA(UserAgent);
		}
		
		httpHelper.callback(new HttpHelperCallbackHandler() {
			
			@Override
			public void onDone(int statusCd, String response) {
				
				res.setResponse(response);
				
				// Only RESULT_OK reaches onApiResultOk; RESULT_ERROR and any other result go to
				// onApiResultError.
				if (res.mResult.equals(RESULT_OK)) {
					onApiResultOk();	
				}
				else {
					onApiResultError();
				}
				
			}
			
			@Override
			public void onFail(int statusCd, String response) {

				// The failure body is parsed too, so an error reply from the server still fills
				// mErrorCd and mErrorMsg.
				res.setResponse(response);
				onApiResultError();
				
			}
			
		});
		
		httpHelper.execute();
		
	}
	
	public void onStart() {
		if (httpHelper != null) {
			httpHelper.onStart();
		}
	}
	
	public void onPause() {
		if (httpHelper != null) {
			httpHelper.onPause();
		}	
	}
	
	public void cancel() {
		if (httpHelper != null) {
			httpHelper.cancel(true);
		}	
	}
	
	protected void onApiResultOk() {
		
	}

	protected void onApiResultError() {
		
	}

	public class ApiRequest {
		
		/**
		 * These fields stay null or zero until setAuth and setNo fill them; mSetName is public and
		 * assigned directly by the caller.
		 */
		private String mMineniaId;
		private int mThemeId;
		private String mToken;
		private int mSetNo;
		public String mSetName;
		
		private List<ContactData> mDataList = new ArrayList<ContactData>();
		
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
		 * リクエストの変更対象のセットNoをセット
		 * @param no 連絡先セットNo
		 * @return true=NoはOK false=Noは範囲"1-3"外
		 */
		public boolean setNo(int no) {
			
			// Numbers between CD_CELL1 and CD_CELL3 inclusive are kept; any other number sets the
			// stored number to 0, replacing one stored earlier, and returns false.
			if (no >= CD_CELL1 && no <= CD_CELL3) {
				mSetNo = no;
				return true;
			}
			else {
				mSetNo = 0;
				return false;
			}
			
		}
		
		/**
		 * 連絡先リストをクリア
		 */
		public void clearData() {
			// Entries accumulate across addData calls, so clear them before refilling req for
			// another save.
			mDataList.clear();
		}
		
		/**
		 * データを追加
		 * @param cd 連絡先カテゴリー
		 * @param name ラベル
		 * @param value 値
		 * @param flag 暗号化フラグ
		 * @param update 更新日付 0=指定しない
		 */
		public void addData(int cd, String name, String value, int flag, long update) {
			
			String s;
			
			// 暗号化フラグが1でカテゴリー1-3の値のみ暗号化
			if (flag == 1 && cd <= 3 && cd >= 1) {
				s = Encrypt.moriNumberEncode(value);
			}
			else {
				s = value;
			}
			
			// Encrypted entries store the encoded string, while flag and update are passed to
			// ContactData unchanged.
			mDataList.add(new ContactData(cd, name, s, flag, update));
			
		}
		
		/**
		 * 連絡先リストを取得
		 * @return 連絡先JSON
		 */
		private String getContactList() {
			
			String rv = "";
			
			// Entries are joined with commas inside brackets, and an entry whose getJSON is empty
			// adds neither text nor a comma. For example outputs {a}, empty and {b} give
			// [{a},{b}], and an empty list gives [].
			for (ContactData cd: mDataList) {
				
				String js = cd.getJSON();
				
				if (!TextUtils.isEmpty(rv) && !TextUtils.isEmpty(js)) {
					rv += ",";
				}
				
				rv += js;
				
			}
			
			return "[" + rv + "]";
			
		}
		
		/**
		 * NameValuePairを取得
		 * @return クエリ付加情報
		 */
		public List<NameValuePair> getFormParam() {
			
			// The contact array follows the authentication values, set number and name as one
			// string field; if a caught exception is thrown, null is returned instead of a partial
			// list.
			List<NameValuePair> result = new ArrayList<NameValuePair>();
			
			try {
				
				result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
				result.add(new BasicNameValuePair(F_THEME_ID, String.valueOf(mThemeId)));
				result.add(new BasicNameValuePair(F_TOKEN, mToken));
				result.add(new BasicNameValuePair(F_SET_NO, String.valueOf(mSetNo)));
				result.add(new BasicNameValuePair(F_SET_NAME, mSetName));
				result.add(new BasicNameValuePair(F_CONTACTS, getContactList()));
				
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
	
	public class ApiResponse {
		
		/** 実行結果 */
		public String mResult;
		
		/** トークン */
		public String mToken;
		
		/** エラーコード */
		public int mErrorCd;
		
		/** エラーメッセージ */
		public String mErrorMsg;
		
		/** エラーURL */
		public String mErrorUrl;
		
		/** 更新日 */
		public long mUpdate;
		
		public boolean setResponse(String responseJSON) {
			
			// Fields are reset before parsing so nothing from a previous reply survives; mErrorUrl
			// is not touched here.
			mResult = null;
			mToken = null;
			mUpdate = 0;
			mErrorCd = 0;
			mErrorMsg = null;
			
			JSONObject jsonObj;
			// Clearing the outer helper ends the request, so later onStart, onPause and cancel
			// calls do nothing.
			httpHelper = null;
			
			try {
				jsonObj = new JSONObject(responseJSON);
				// トークンを除いてログ出力
				JSONObject logObj = new JSONObject(responseJSON);
				// The token is removed only from the logging copy, so jsonObj still holds it for
				// the reads below.
				logObj.remove(F_TOKEN);
				Log.d("Set-MyContact-API", logObj.toString(4));
			}
			catch (JSONException e) {
				e.printStackTrace();
				jsonObj = null;
			}
			
			mResult = JSONUtils326.getString(jsonObj, F_RESULT);
			
			if (mResult.equals(RESULT_OK)) {
				
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				// The change date string is converted to a long by FormatUtils326.longDateUTC.
				mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(jsonObj, F_UPDATE));
				
				return true;
			}
			else if (mResult.equals(RESULT_ERROR)) {
				
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
				// The message combines the main error code's text with any error-list codes, one
				// per line.
				mErrorMsg = ApiLinkleError.getErrMsg(jsonObj, mActivity);
				
			}
			else {
				// A result that is neither "ok" nor "error" gets ERR_JSON_RESULT, and mErrorMsg
				// stays null.
				mErrorCd = ERR_JSON_RESULT;
			}
			
			return false;
			
		}
		
	}
	
}
