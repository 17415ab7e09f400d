/*
 * Sends a login POST and parses the JSON reply. A caller fills the request fields through req,
 * calls execute(), and a subclass overrides onApiResultOk or onApiResultError to react. Both hooks
 * read the parsed result from res, because the HTTP callback fills res before calling either hook.
 * execute() creates the HttpHelper that onStart, onPause and cancel forward to, and
 * ApiResponse.setResponse clears that reference, so the lifecycle calls act only between execute()
 * and the arrival of a reply.
 */
package com.minenia.lib.net;

import android.app.Activity;
import android.text.TextUtils;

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

public class ApiLogin implements ApiConfig {

	/**
	 * Endpoint that execute() passes to setPost for the login call.
	 */
	private static final String URL = "https://apps.service.example/web/php/app_linkle_login.php";

	/**
	 * Form keys used only by this call; the password, app id, device type and app version keys are
	 * not declared here and come through the ApiConfig interface.
	 */
	private static final String F_PHONE_NO = "telephone_number";
	private static final String F_EMAIL    = "email";
	private static final String F_GCM_REG_ID = "notification_data";
	private static final String F_GET_LOG_FLG = "get_log";

	//**********************************************************************
	//構造
	//**********************************************************************
	public final ApiRequest req = new ApiRequest();
	/**
	 * req and res are inner-class instances bound to this object, and res.setResponse writes the
	 * outer httpHelper field.
	 */
	public final ApiResponse res = new ApiResponse();

	//**********************************************************************
	//実行
	//**********************************************************************
	private HttpHelper httpHelper;

	//**********************************************************************
	//コンストラクタ
	//**********************************************************************
	private final String UserAgent;
	private Activity mActivity;
	/**
	 * UA may be null or empty, in which case execute() leaves the helper's user agent unset.
	 */
	public ApiLogin(Activity parentActivity,  String UA) {
		this.mActivity = parentActivity;
		this.UserAgent = UA;
	}


	//******************************************************************************
	//********** 実行 **************************************************************
	//******************************************************************************
	protected void onApiResultOk(){}
	protected void onApiResultError(){}

	/**
	 * Each call builds a fresh HttpHelper and replaces any earlier one, so onStart, onPause and
	 * cancel then act only on the latest request.
	 */
	public void execute() {
		httpHelper = new HttpHelper(mActivity);
		// The progress dialog is always requested here, with a fixed English label.
		httpHelper.setDialogRequired(true, "Sign in ...");
		httpHelper.setPost(URL);
		// The form list is built from req at this moment, so setters called afterwards do not
		// change the request already queued.
		httpHelper.addParamList(req.getFormParam());
		if (!TextUtils.isEmpty(UserAgent)) {
			httpHelper.setUA(UserAgent);
		}

		// 実行
		httpHelper.callback(new HttpHelperCallbackHandler() {
			@Override
			public void onDone(int statusCd, String response) {
				// setResponse runs before the hook, so res already holds the parsed fields, or the
				// error code and message, when a hook reads them.
				res.setResponse(response);
				if(res.mResult.equals(RESULT_OK)) {
					onApiResultOk();
				} else {
					onApiResultError();
				}
			}

			@Override
			public void onFail(int statusCd, String response) {
				// A failed call still parses the body, so a JSON error payload fills mErrorCd and
				// mErrorMsg before the error hook runs.
				res.setResponse(response);
				onApiResultError();
			}
		});

		httpHelper.execute();
	}


	//******************************************************************************
	//********** ライフサイクル ****************************************************
	//******************************************************************************

	public void onStart() {
		// httpHelper is null before the first execute() and again once setResponse has run, so
		// these forwards do nothing outside a pending request.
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


	//******************************************************************************
	//********** ■Request接続をまとめて行う *******************************************
	//******************************************************************************
	public class ApiRequest {
		//アプリ情報
		public String mAppId = "";
		/**
		 * mAppId and mAppVer are public and have no setter; callers assign them directly before
		 * execute().
		 */
		public String mAppVer = "";

		//ログイン情報
		private String mPhoneNo = "";
		private String mEmail = "";
		private String mPassword = "";

		//プッシュ通知
		private String mGCMRegId = "";

		/**
		 * ログレベル<br>
		 * 0:エラーログを送信しない<br>
		 * 1:エラーログを送信する
		 */
		private int mGetLogFlag = 1;

		/**
		 * 電話番号をE164フォーマットでセットします。<br>
		 */
		public boolean setPhoneNo(String localPhoneNo, String countryCd) {
			// The conversion result is stored even when it is empty, so a failed conversion also
			// clears an earlier number; the boolean reports whether a number was stored.
			mPhoneNo = FormatUtils326.phoneNotoE164(localPhoneNo ,countryCd );
			return (!TextUtils.isEmpty(mPhoneNo)) ;
		}

		/**
		 * E164形式の電話番号のを取得します。<br>
		 */
		public String getPhoneNo() {
			return mPhoneNo;
		}

		/**
		 * ローカル形式の電話番号を取得します。<br>
		 * ログイン画面のフォームなどに整形して使ってください<br>
		 */
		public String getPhoneNo(String countryCd) {
			// Converts the stored E.164 value back for the given country, working from whatever
			// setPhoneNo last stored, including an empty string.
			return FormatUtils326.e164toPhoneNo(mPhoneNo, countryCd);
		}

		public boolean setEmail(String email) {
			// An address that fails the check clears mEmail instead of keeping an earlier valid
			// one.
			boolean ck = FormatUtils326.emailCheck(email);
			if(ck) {
				mEmail = email;
			} else {
				mEmail = "";
			}

			return ck;
		}
		public String getEmail() {
			return mEmail;
		}


		public int setPassword (String password) {
			// Returns FormatUtils326's check code; only OK stores the password, and any other code
			// blanks it.
			int ck = FormatUtils326.charCheck(password, FormatUtils326.TYPE_ALPHA_NUMBER, PWD_MIN, PWD_MAX);
			if(ck==FormatUtils326.OK) {
				mPassword=password;
			} else {
				mPassword = "";
			}
			return ck;
		}


		public void setGCMRegId(String regId) {
			this.mGCMRegId = regId ;
		}




		/**
		 * @param tf ログフラグ : true=送信する  flase=送信しない
		 */
		public void setLogFlag(boolean tf) {
			// getFormParam sends this flag as the text "1" or "0".
			if(tf) {
				mGetLogFlag = 1;
			} else {
				mGetLogFlag = 0;
			}
		}



		//**********************************************************************
		//設定値を返す
		//**********************************************************************
		public List<NameValuePair> getFormParam() {
			// Every field is sent on every call, empty strings included. device_type is always
			// DEVICE_ANDROID.
			List<NameValuePair> result =new ArrayList<NameValuePair>();
			// If an add throws one of the three caught exceptions, the method returns null instead
			// of a partial list.
			try {

				result.add(new BasicNameValuePair(F_PHONE_NO ,mPhoneNo));
				result.add(new BasicNameValuePair(F_EMAIL ,mEmail));
				result.add(new BasicNameValuePair(F_PASSWORD ,mPassword));
				result.add(new BasicNameValuePair(F_APP_ID ,mAppId));
				result.add(new BasicNameValuePair(F_GET_LOG_FLG, String.valueOf(mGetLogFlag)));
				result.add(new BasicNameValuePair(F_DEVICE_TYPE ,String.valueOf(DEVICE_ANDROID)));
				result.add(new BasicNameValuePair(F_GCM_REG_ID, mGCMRegId));
				result.add(new BasicNameValuePair(F_APP_VER, mAppVer));

			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
				result = null;
			} catch (ClassCastException e) {
				e.printStackTrace();
				result = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}

	}


	//******************************************************************************
	//********** ■Response を受け取る******* ******************************************
	//******************************************************************************
	public class ApiResponse {

		//通信結果
		public String mResult;

		public String mMineniaId;
		public int mThemeId;
		public String mToken;

		//エラー情報
		public int mErrorCd;
		public String mErrorMsg;
		public String mErrorUrl;

		public boolean setResponse(String responseJSON ) {
			// Returns true only for an ok result; an error or unrecognised result returns false.
			boolean result = false;

			//値の初期化 クリア
			mResult = null;
			// Clearing first stops values from an earlier reply surviving into this one, since
			// each branch below sets only its own fields.
			mMineniaId = null;
			mThemeId = 0;
			mToken= null;
			mErrorCd = 0;
			mErrorMsg = null;
			// Dropping the outer helper reference here ends the window in which onStart, onPause
			// and cancel forward to it.
			httpHelper = null;

			//JSONObjectをつくる
			JSONObject jsonObj =null;
			try {
				// A body that is not valid JSON leaves jsonObj null, and that null is what the
				// field lookups below receive.
				jsonObj = new JSONObject(responseJSON);
				//トークンはログに出さない
				JSONObject logObj = new JSONObject(responseJSON);
				logObj.remove(F_TOKEN);
				Log.d("API-LOGIN",logObj.toString(4));

			} catch (JSONException e) {
				e.printStackTrace();
				jsonObj = null;
			}

			//resultの値を取っておけば後の処理の分岐に使える
			mResult = JSONUtils326.getString(jsonObj, F_RESULT);

			//成功
			if(mResult.equals(RESULT_OK)) {
				mMineniaId = JSONUtils326.getString(jsonObj, F_MINENIA_ID);
				mThemeId = JSONUtils326.getInt(jsonObj, F_THEME_ID);
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				result = true;


			//NG
			} else if(mResult.equals(RESULT_ERROR)) {
				mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
				// The user-facing message is built by ApiCommonError from the reply and the
				// activity.
				mErrorMsg = ApiCommonError.getErrMsg(jsonObj ,mActivity);

			//NGエラー不明
			} else {
				// ERR_JSON_RESULT marks a result that is neither "ok" nor "error". mErrorMsg stays
				// null in that case.
				mErrorCd = ERR_JSON_RESULT;
			}

			return result;
		}
	}


}
