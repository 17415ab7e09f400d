/*
 * Posts a user-profile update and parses the JSON reply. Account credentials come from
 * req.setAuth, and the caller then sets only the fields to change, because getFormParam adds each
 * optional field only when it has been set, next to the credentials that go out every time.
 * execute() builds the HttpHelper, whose callback parses the body into res before calling the
 * onApiResultOk or onApiResultError hook that a subclass overrides. res.setResponse also clears
 * the helper reference, so onStart, onPause and cancel forward only while a request is pending.
 */
package com.minenia.lib.net;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.lib.R;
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

public class ApiSetUserInfo implements ApiConfig {


	/**
	 * Endpoint that execute() passes to setPost for the update call.
	 */
	private static final String URL = "https://apps.service.example/web/php/app_linkle_info_set.php";

	/**
	 * Form keys for this call; getFormParam adds each optional one only when its field is set, and
	 * F_AUTH_PHONE_NO, F_UPDATE and F_THUMBNAIL are also read back from the reply.
	 */
	private static final String F_NAME_FAMILY = "roma_sei";
	private static final String F_NAME_GIVEN = "roma_mei";
	private static final String F_KANA_FAMILY = "kana_sei";
	private static final String F_KANA_GIVEN = "kana_mei";
	private static final String F_NATIONAL_FAMILY = "japan_sei";
	private static final String F_NATIONAL_GIVEN = "japan_mei";
	private static final String F_NAME_MIDDLE = "middle_name";
	private static final String F_NAME_OLD = "old_name";
	private static final String F_NEW_PHONE_NUMBER = "new_telephone_number";
	private static final String F_AUTH_FLAG = "auth_flag";
	private static final String F_AUTH_PHONE_NO = "phone_auth";
	private static final String F_NEW_EMAIL = "new_email";
	private static final String F_NEW_PASSWORD = "new_password";
	private static final String F_NOW_PASSWORD = "now_password";
	private static final String F_SKIN_CD = "linkle_skin_cd";
	private static final String F_LANGUAGE = "linkle_language";
	private static final String F_BG_IMG = "linkle_background_image";
	private static final String F_FRIEND_NAME_FLAG = "linkle_friend_name_flag";
	private static final String F_NF_LINK_FLAG = "link_notification_flag";
	private static final String F_NF_REQUEST_FLAG = "link_request_notification_flag";
	private static final String F_NF_RECEIVE_MEMO_FLAG = "memo_recieve_notification_flag";
	private static final String F_NF_CONTACT_UP_FLAG = "contact_notification_flag";
	private static final String F_NF_RESENT_UP_FLAG = "recent_notification_flag";
	private static final String F_NF_PROFILE_UP_FLAG = "profile_notification_flag";
	private static final String F_THUMBNAIL = "thumbnail";
	private static final String F_UPDATE = "change_date";
	/**
	 * Keys used both inside the hand-built thumbnail JSON text sent with the request and in the
	 * thumbnail object read from the reply.
	 */
	private static final String F_PF_XLARGE = "pfxlarge";
	private static final String F_PF_LARGE = "pflarge";
	private static final String F_PF_MIDDLE = "pfmiddle";
	private static final String F_PF_SMALL = "pfsmall";

	//**********************************************************************
	//構造
	//**********************************************************************
	public final ApiRequest req = new ApiRequest();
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
	 * Public switch for the progress dialog; the constructor sets it to true, and a caller may set
	 * it to false before execute() to run without the dialog.
	 */
	public boolean progress;
	public ApiSetUserInfo(Activity parentActivity,  String UA) {
		this.mActivity = parentActivity;
		this.UserAgent = UA;
		this.progress = true;
	}


	//******************************************************************************
	//********** 実行 **************************************************************
	//******************************************************************************
	protected void onApiResultOk(){}
	protected void onApiResultError(){}

	public void execute() {
		httpHelper = new HttpHelper(mActivity);
		// The dialog label comes from a string resource, so mActivity must be non-null by this
		// point.
		httpHelper.setDialogRequired(progress, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
		httpHelper.setPost(URL);
		// The form list is built from req now, so setter calls after this do not change the
		// request already queued.
		httpHelper.addParamList(req.getFormParam());
		if (!TextUtils.isEmpty(UserAgent)) {
			httpHelper.setUA(UserAgent);
		}

		// 実行
		httpHelper.callback(new HttpHelperCallbackHandler() {
			@Override
			public void onDone(int statusCd, String response) {
				// setResponse runs first, so res holds the parsed values when either hook reads
				// them.
				res.setResponse(response);
				if(res.mResult.equals(RESULT_OK)) {
					onApiResultOk();
				} else {
					onApiResultError();
				}
			}

			@Override
			public void onFail(int statusCd, String response) {
				// On failure the body is still parsed, so a JSON error payload fills mToken,
				// mErrorCd and mErrorMsg before the error hook runs.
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
		// httpHelper is null before execute() and again after setResponse, so these forwards do
		// nothing outside a pending request.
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
		/**
		 * Set by setAuth, which must run before execute(). Otherwise minenia_id and token go out
		 * as null values and theme_id as "0".
		 */
		private String mMineniaId;
		private int mThemeId;
		private String mToken;

		/**
		 * null for strings and -1 for ints mean "not set"; getFormParam leaves such fields out, so
		 * only the values that were set reach the server.
		 */
		private String mNameFamily = null;
		private String mNameGiven = null;
		private String mKanaFamily = null;
		private String mKanaGiven = null;
		/**
		 * mNationalFamily, mNationalGiven, mSkinCd and the four mPf fields are public and are set
		 * by direct assignment.
		 */
		public String mNationalFamily = null;
		public String mNationalGiven = null;
		private String mNameMiddle = null;
		private String mNameOld = null;
		private String mNewPhone = null;
		/**
		 * Holds 1 or 0 once setPhoneNo succeeds; -1 keeps auth_flag out of the form.
		 */
		private int mAuthFlag = -1;
		private String mNewEmail = null;
		private String mNewPassword = null;
		private String mNowPassword = null;
		public String mSkinCd = null;
		private String mLanguage = null;
		private String mBgImg = null;
		private int mFriendNameFlag = -1;
		private int mNfLinkFlag = -1;
		private int mNfRequestFlag = -1;
		private int mNfReceiveMemoFlag = -1;
		private int mNfContactUpFlag = -1;
		private int mNfResentUpFlag = -1;
		private int mNfProfileUpFlag = -1;
		public String mPfXlarge = null;
		public String mPfLarge = null;
		public String mPfMiddle = null;
		public String mPfSmall = null;


		/**
		 * アカウントの認証
		 */
		public void setAuth(AppInfo app) {
			// Copies the account id, theme and token from AppInfo; these three go out with every
			// request.
			mMineniaId = app.mineniaId;
			mThemeId = app.themeId;
			mToken = app.token;
		}

		/**
		 * 電話番号変更
		 */
		public boolean setPhoneNo(String phoneNo, String countryCd, boolean authFlag) {
			boolean success = false;

			// When the number cannot be converted to E.164, the method returns false and leaves
			// mNewPhone and mAuthFlag as they were.
			String pn = FormatUtils326.phoneNotoE164(phoneNo ,countryCd );
			if(!TextUtils.isEmpty(pn)) {

				// With authFlag set, the E.164 number is sent encoded by Encrypt.moriNumberEncode
				// and auth_flag is 1; otherwise the plain E.164 number is sent with auth_flag 0.
				if(authFlag) {
					mAuthFlag = 1;
					mNewPhone = Encrypt.moriNumberEncode(pn);
				} else {
					mAuthFlag = 0;
					mNewPhone = pn;
				}
				success = true;
			}

			return success;
		}

		/**
		 * E-Mail
		 */
		public boolean setEmail(String email) {
			boolean success = false;
			// An invalid address leaves any earlier mNewEmail in place, so the return value is the
			// only sign that it was rejected.
			if(FormatUtils326.emailCheck(email)) {
				mNewEmail = email;
				success = true;
			}
			return success;
		}

		/**
		 * パスワードを更新する場合
		 */
		public int setNewPassword (String pswd) {
			int ck = FormatUtils326.charCheck(pswd, FormatUtils326.TYPE_ALPHA_NUMBER, PWD_MIN, PWD_MAX);
			// On any code but OK the previous mNewPassword is kept.
			if(ck==FormatUtils326.OK) mNewPassword=pswd;
			return ck;
		}

		/**
		 * 現在のパスワード
		 */
		public int setNowPassword (String pswd) {
			int ck = FormatUtils326.OK;
			// pswd must be non-null because equals is called on it; an empty string is accepted as
			// OK without the character check and posts now_password as an empty value.
			if(pswd.equals("")) {
				mNowPassword = "";
			} else {
				// A non-empty password must pass the same check as setNewPassword, and on failure
				// the previous mNowPassword stays.
				ck = FormatUtils326.charCheck(pswd, FormatUtils326.TYPE_ALPHA_NUMBER, PWD_MIN, PWD_MAX);
				if(ck==FormatUtils326.OK) mNowPassword=pswd;
			}
			return ck;
		}





		//=====================================================
		// 設定値を返す
		//=====================================================
		public List<NameValuePair> getFormParam() {
			List<NameValuePair> result =new ArrayList<NameValuePair>();
			try {

				// 接続
				result.add(new BasicNameValuePair(F_MINENIA_ID , mMineniaId));
				// minenia_id, theme_id and token are always sent, whichever other fields are set.
				result.add(new BasicNameValuePair(F_THEME_ID , String.valueOf(mThemeId)));
				result.add(new BasicNameValuePair(F_TOKEN , mToken));


				if(mNameFamily != null) result.add(new BasicNameValuePair(F_NAME_FAMILY ,mNameFamily));
				if(mNameGiven != null) result.add(new BasicNameValuePair(F_NAME_GIVEN ,mNameGiven));
				if(mKanaFamily != null) result.add(new BasicNameValuePair(F_KANA_FAMILY ,mKanaFamily));
				if(mKanaGiven != null) result.add(new BasicNameValuePair(F_KANA_GIVEN ,mKanaGiven));

				if(mNationalFamily != null) result.add(new BasicNameValuePair(F_NATIONAL_FAMILY ,mNationalFamily));
				if(mNationalGiven != null) result.add(new BasicNameValuePair(F_NATIONAL_GIVEN ,mNationalGiven));

				if(mNameMiddle != null) result.add(new BasicNameValuePair(F_NAME_MIDDLE ,mNameMiddle));
				if(mNameOld != null) result.add(new BasicNameValuePair(F_NAME_OLD ,mNameOld));

				if(mNewPhone != null) result.add(new BasicNameValuePair(F_NEW_PHONE_NUMBER ,mNewPhone));
				// auth_flag goes out only after setPhoneNo has succeeded, so it always travels
				// with new_telephone_number.
				if(mAuthFlag >= 0) result.add(new BasicNameValuePair(F_AUTH_FLAG ,String.valueOf(mAuthFlag)));

				if(mNewEmail != null) result.add(new BasicNameValuePair(F_NEW_EMAIL ,mNewEmail));
				if(mNewPassword != null) result.add(new BasicNameValuePair(F_NEW_PASSWORD ,mNewPassword));
				if(mNowPassword != null) result.add(new BasicNameValuePair(F_NOW_PASSWORD ,mNowPassword));


				if(mSkinCd != null) result.add(new BasicNameValuePair(F_SKIN_CD ,mSkinCd));
				if(mLanguage != null) result.add(new BasicNameValuePair(F_LANGUAGE ,mLanguage));
				if(mBgImg != null) result.add(new BasicNameValuePair(F_BG_IMG ,mBgImg));
				if(mFriendNameFlag >= 0) result.add(new BasicNameValuePair(F_FRIEND_NAME_FLAG ,String.valueOf(mFriendNameFlag)));

				if(mNfLinkFlag >= 0) result.add(new BasicNameValuePair(F_NF_LINK_FLAG ,String.valueOf(mNfLinkFlag)));
				if(mNfRequestFlag >= 0) result.add(new BasicNameValuePair(F_NF_REQUEST_FLAG ,String.valueOf(mNfRequestFlag)));
				if(mNfReceiveMemoFlag >= 0) result.add(new BasicNameValuePair(F_NF_RECEIVE_MEMO_FLAG ,String.valueOf(mNfReceiveMemoFlag)));
				if(mNfContactUpFlag >= 0) result.add(new BasicNameValuePair(F_NF_CONTACT_UP_FLAG ,String.valueOf(mNfContactUpFlag)));
				if(mNfResentUpFlag >= 0) result.add(new BasicNameValuePair(F_NF_RESENT_UP_FLAG ,String.valueOf(mNfResentUpFlag)));
				if(mNfProfileUpFlag >= 0) result.add(new BasicNameValuePair(F_NF_PROFILE_UP_FLAG ,String.valueOf(mNfProfileUpFlag)));

				// Builds JSON object text by hand from the thumbnail sizes that are set, adding a
				// comma only before the second and later entries; for example mPfXlarge "a" and
				// mPfSmall "b" give {"pfxlarge":"a","pfsmall":"b"}.
				String mThmbnail = "";
				if(mPfXlarge != null) mThmbnail +="\""+F_PF_XLARGE+"\":\""+mPfXlarge+"\"";
				if(mPfLarge != null) {
					if(mThmbnail.length() > 0) mThmbnail += ",";
					mThmbnail +="\""+F_PF_LARGE+"\":\""+mPfLarge+"\"";
				}
				if(mPfMiddle != null) {
					if(mThmbnail.length() > 0) mThmbnail += ",";
					mThmbnail +="\""+F_PF_MIDDLE+"\":\""+mPfMiddle+"\"";
				}
				if(mPfSmall != null) {
					if(mThmbnail.length() > 0) mThmbnail += ",";
					mThmbnail +="\""+F_PF_SMALL+"\":\""+mPfSmall+"\"";
				}
				// With no size set the text stays empty and no thumbnail field is sent at all.
				if(mThmbnail.length() > 0) {
					mThmbnail  = "{"+mThmbnail+"}";
					result.add(new BasicNameValuePair(F_THUMBNAIL ,mThmbnail));
				}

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

		//更新した
		public String mToken;
		public String mAuthPhoneNo;
		public String mUpdate;
		public String mPfXlarge;
		public String mPfLarge;
		public String mPfMiddle;
		public String mPfSmall;


		//エラー情報
		public int mErrorCd;
		public String mErrorMsg;
		public String mErrorUrl;

		public boolean setResponse(String responseJSON ) {
			// Returns true only for an ok result; an error or unrecognised result returns false.
			boolean result = false;

			//値の初期化 クリア
			mResult = null;
			// Clearing first stops values from an earlier reply leaking into this one, since each
			// branch below sets only its own fields.
			mToken= null;
			mAuthPhoneNo = null;
			mUpdate = null;
			mPfXlarge = null;
			mPfLarge = null;
			mPfMiddle = null;
			mPfSmall = null;
			mErrorCd = 0;
			mErrorMsg = null;
			// Dropping the outer helper reference ends forwarding from onStart, onPause and
			// cancel.
			httpHelper = null;

			//JSONObjectをつくる
			JSONObject jsonObj =null;
			try {
				// Invalid JSON leaves jsonObj null, and the lookups below then receive that null.
				jsonObj = new JSONObject(responseJSON);
				//トークンはログに出さない
				JSONObject logObj = new JSONObject(responseJSON);
				logObj.remove(F_TOKEN);
				Log.d("SET-UI-API",logObj.toString(4));

			} catch (JSONException e) {
				e.printStackTrace();
				jsonObj = null;
			}

			//resultの値を取っておけば後の処理の分岐に使える
			mResult = JSONUtils326.getString(jsonObj, F_RESULT);

			//成功
			if(mResult.equals(RESULT_OK)) {
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				mAuthPhoneNo = JSONUtils326.getString(jsonObj, F_AUTH_PHONE_NO);
				mUpdate = JSONUtils326.getString(jsonObj, F_UPDATE);

				// The four sizes are read from the nested object stored under the thumbnail key,
				// not from the top level of the reply.
				JSONObject jo = JSONUtils326.getJSONObject(jsonObj, F_THUMBNAIL);
				mPfXlarge = JSONUtils326.getString(jo,F_PF_XLARGE);
				mPfLarge = JSONUtils326.getString(jo,F_PF_LARGE);
				mPfMiddle = JSONUtils326.getString(jo,F_PF_MIDDLE);
				mPfSmall = JSONUtils326.getString(jo,F_PF_SMALL);

				result = true;

			//NG
			} else if(mResult.equals(RESULT_ERROR)) {
				// The error branch also reads a token from the reply, as the ok branch does.
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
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
