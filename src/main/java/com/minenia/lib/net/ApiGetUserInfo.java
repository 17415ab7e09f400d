/*
 * Fetches the user's profile. It posts the minenia ID, theme ID and token copied from an AppInfo
 * to the app_linkle_info_get endpoint. It parses names, contact data, display settings,
 * notification flags, dates and thumbnail URLs into res. A caller calls req.setAuth, may clear
 * progress, then calls execute; the progress dialog and any non-empty user agent from the
 * constructor are applied to a new HttpHelper. Both callbacks hand the body to res.setResponse,
 * and then a done reply with result "ok" runs onApiResultOk, while any other outcome runs
 * onApiResultError.
 */
package com.minenia.lib.net;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.lib.R;
import com.evrofen.lib326.FormatUtils326;
import com.evrofen.lib326.HttpHelper;
import com.evrofen.lib326.HttpHelperCallbackHandler;
import com.evrofen.lib326.JSONUtils326;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app_linkle_info_get.php ユーザー情報取得API
 * 
 * 使い方は、リクエストデータをreqにセットした後、
 * execute()を実行すれば良い。
 *
 * req.setAuth(app);	// 認証情報をセット
 * プログレスの要否はprogressフィールドで判定
 * execute()で実行開始
 */

public class ApiGetUserInfo implements ApiConfig{
	
	/**
	 * 接続URL
	 */
	private static final String URL = LINKLE_SERVER + "app_linkle_info_get.php";	
	
	/*
	 * パラメータ種別
	 */
	private static final String F_UPDATE = "change_date";
	private static final String F_NAME_FAMILY = "roma_sei";
	private static final String F_NAME_GIVEN = "roma_mei";
	private static final String F_KANA_FAMILY = "kana_sei";
	private static final String F_KANA_GIVEN = "kana_mei";
	private static final String F_NATIONAL_FAMILY = "japan_sei";
	private static final String F_NATIONAL_GIVEN = "japan_mei";
	private static final String F_NAME_MIDDLE = "middle_name";
	private static final String F_NAME_OLD = "old_name";
	private static final String F_PHONE_NUMBER = "telephone_number";
	private static final String F_PHONE_AUTH = "phone_auth";
	private static final String F_EMAIL = "email";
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
	private static final String F_LOGIN_DATE = "login_date";
	private static final String F_ENTRY_DATE = "regist_date";
	private static final String F_THUMBNAIL = "thumbnail";
	private static final String F_PF_XLARGE = "pfxlarge";
	private static final String F_PF_LARGE = "pflarge";
	private static final String F_PF_MIDDLE = "pfmiddle";
	private static final String F_PF_SMALL = "pfsmall";

	/**
	 * リクエストデータ
	 */
	public final ApiRequest req = new ApiRequest();
	
	/**
	 * The auth values are private and are set only through setAuth.
	 */
	public class ApiRequest{
		// ユーザーID
		private String mMineniaId;
		// テーマID
		private int mThemeId;
		// トークン
		private String mToken;
		
		/**
		 * Copies the values at call time, so later changes to app are not sent until setAuth runs
		 * again.
		 */
		public void setAuth(AppInfo app){
			this.mMineniaId = app.mineniaId;
			this.mThemeId = app.themeId;
			this.mToken = app.token;
		}

		/**
		 * Sends minenia_id, theme_id and token; for example, theme 3 becomes theme_id="3". Without
		 * setAuth, the ID and token are null and the theme is 0. On a caught exception, the list
		 * is null instead of partial.
		 */
		public List<NameValuePair> getFormParam(){
			List<NameValuePair> result = new ArrayList<NameValuePair>();
	  		try {
	  			result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
	  			result.add(new BasicNameValuePair(F_THEME_ID, String.valueOf(mThemeId)));
	  			result.add(new BasicNameValuePair(F_TOKEN, mToken));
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
	
	/**
	 * APIのレスポンス
	 */
	public final ApiResponse res = new ApiResponse();

	public class ApiResponse{
		public String mResult;
		public String mToken;
		public long mUpdate;

		// 名前
		public String mNameFamily;
		public String mNameGiven;
		// フリガナ
		public String mKanaFamily;
		public String mKanaGiven;
		// 漢字
		public String mNationalFamily;
		public String mNationalGiven;
		// その他
		public String mNameMiddle;
		public String mNameOld;
		
		// 電話番号
		public String mPhone;
		// 電話認証
		public int mPhoneAuth;
		// メールアドレス
		public String mEmail;

		// スキン
		public String mSkinCd;
		// 言語
		public String mLanguage;
		// バックグランド画像
		public String mBgImg;
		
		// 設定値
		public int mFriendNameFlag;
		public int mNfLinkFlag;
		public int mNfRequestFlag;
		public int mNfReceiveMemoFlag;
		public int mNfContactUpFlag;
		public int mNfResentUpFlag;
		public int mNfProfileUpFlag;
		
		// ログイン日付
		public String mLoginDate;
		// 登録日付
		public String mEntryData;
		
		// 画像
		public String mPfXlarge;
		public String mPfLarge;
		public String mPfMiddle;
		public String mPfSmall;
		
		public int mErrorCd;
		public String mErrorMsg;
		public String mErrorUrl;
		
		/**
		 * Returns true only when result is "ok". Every field it fills is reset first. The flags
		 * start at -1, so they still read -1 after an error or unexpected result, while the ok
		 * branch replaces them with getInt values.
		 */
		public boolean setResponse(String responseJSON){
			boolean rv = false;
			this.mResult = null;
			this.mToken = null;
			this.mUpdate = 0;
			this.mErrorCd = 0;
			this.mErrorMsg = null;

			this.mNameFamily = null;
			this.mNameGiven = null;
			this.mKanaFamily = null;
			this.mKanaGiven = null;
			this.mNationalFamily = null;
			this.mNationalGiven = null;
			this.mNameMiddle = null;
			this.mNameOld = null;
			
			this.mPhone = null;
			this.mPhoneAuth = 0;
			this.mEmail = null;

			this.mSkinCd = null;
			this.mLanguage = null;
			this.mBgImg = null;
			
			this.mFriendNameFlag = -1;
			this.mNfLinkFlag = -1;
			this.mNfRequestFlag = -1;
			this.mNfReceiveMemoFlag = -1;
			this.mNfContactUpFlag = -1;
			this.mNfResentUpFlag = -1;
			this.mNfProfileUpFlag = -1;
			
			this.mLoginDate = null;
			this.mEntryData = null;
			
			this.mPfXlarge = null;
			this.mPfLarge = null;
			this.mPfMiddle = null;
			this.mPfSmall = null;
			
			// Clearing the outer helper marks the request finished, so later onStart, onPause and
			// cancel calls do nothing.
			httpHelper = null;
			
			JSONObject jsonObj = null;
			// A parse failure is only logged, and jsonObj stays null for the reads below.
			try {
				jsonObj = new JSONObject(responseJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.mResult = JSONUtils326.getString( jsonObj, F_RESULT );
			if (mResult.equals(RESULT_OK)){
				rv = true;
				// The token is read in both the ok and the error branches, so res.mToken is filled
				// from either kind of reply.
				mToken = JSONUtils326.getString( jsonObj, F_TOKEN );

				this.mNameFamily = JSONUtils326.getString( jsonObj, F_NAME_FAMILY );
				this.mNameGiven = JSONUtils326.getString( jsonObj, F_NAME_GIVEN );
				this.mKanaFamily = JSONUtils326.getString( jsonObj, F_KANA_FAMILY );
				this.mKanaGiven = JSONUtils326.getString( jsonObj, F_KANA_GIVEN );
				this.mNationalFamily = JSONUtils326.getString( jsonObj, F_NATIONAL_FAMILY );
				this.mNationalGiven = JSONUtils326.getString( jsonObj, F_NATIONAL_GIVEN );
				this.mNameMiddle = JSONUtils326.getString( jsonObj, F_NAME_MIDDLE );
				this.mNameOld = JSONUtils326.getString( jsonObj, F_NAME_OLD );
				
				this.mPhone = JSONUtils326.getString( jsonObj, F_PHONE_NUMBER );
				// The third argument differs by field: 0 for phone auth and the profile flag, and
				// 1 for the other flags.
				this.mPhoneAuth = JSONUtils326.getInt( jsonObj, F_PHONE_AUTH, 0 );
				this.mEmail = JSONUtils326.getString( jsonObj, F_EMAIL );

				this.mSkinCd = JSONUtils326.getString( jsonObj, F_SKIN_CD );
				this.mLanguage = JSONUtils326.getString( jsonObj, F_LANGUAGE );
				this.mBgImg = JSONUtils326.getString( jsonObj, F_BG_IMG );
				
				this.mFriendNameFlag = JSONUtils326.getInt( jsonObj, F_FRIEND_NAME_FLAG, 1 );
				this.mNfLinkFlag = JSONUtils326.getInt( jsonObj, F_NF_LINK_FLAG, 1 );
				this.mNfRequestFlag = JSONUtils326.getInt( jsonObj, F_NF_REQUEST_FLAG, 1 );
				this.mNfReceiveMemoFlag = JSONUtils326.getInt( jsonObj, F_NF_RECEIVE_MEMO_FLAG, 1 );
				this.mNfContactUpFlag = JSONUtils326.getInt( jsonObj, F_NF_CONTACT_UP_FLAG, 1 );
				this.mNfResentUpFlag = JSONUtils326.getInt( jsonObj, F_NF_RESENT_UP_FLAG, 1 );
				this.mNfProfileUpFlag = JSONUtils326.getInt( jsonObj, F_NF_PROFILE_UP_FLAG, 0 );
				
				this.mLoginDate = JSONUtils326.getString( jsonObj, F_LOGIN_DATE );
				this.mEntryData = JSONUtils326.getString( jsonObj, F_ENTRY_DATE );
				// change_date is read as a string and turned into a long by
				// FormatUtils326.longDateUTC; it stays 0 unless result is ok.
				this.mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString( jsonObj, F_UPDATE ));
				
				JSONObject jo;
				// The four image URLs sit in the nested thumbnail object, not at the top level of
				// the reply.
				jo = JSONUtils326.getJSONObject( jsonObj, F_THUMBNAIL );
				this.mPfXlarge = JSONUtils326.getString( jo, F_PF_XLARGE );
				this.mPfLarge = JSONUtils326.getString( jo, F_PF_LARGE );
				this.mPfMiddle = JSONUtils326.getString( jo, F_PF_MIDDLE );
				this.mPfSmall = JSONUtils326.getString( jo, F_PF_SMALL );
				
			}else if (mResult.equals(RESULT_ERROR)){
				this.mToken = JSONUtils326.getString( jsonObj, F_TOKEN );

				this.mErrorCd = JSONUtils326.getInt( jsonObj, F_ERROR_CD );
				// The message comes from the err code plus any error_list entries, using the outer
				// Activity for the resources.
				this.mErrorMsg = ApiCommonError.getErrMsg(jsonObj, mActivity);
				
			}else{
				// 想定外の動作
				this.mErrorCd = ERR_JSON_RESULT;
			}
			return rv;
		}
	}

	/**
	 * 通信部分
	 */
	private HttpHelper httpHelper;
	private Activity mActivity;
	
	/**
	 * プログレスの要否判定
	 * デフォルトtrue
	 */
	public boolean progress;
	
	/**
	 * ユーザーエージェント
	 */
	private final String UserAgent;

	/**
	 * コンストラクタ
	 * @param parentActivity 呼び元のActivity
	 * @param UA ユーザーエージェント（空なら設定しない）
	 */
	public ApiGetUserInfo( Activity parentActivity ,String UA ){
		mActivity  = parentActivity;
		this.progress = true;
		this.UserAgent = UA;
	}

	/**
	 * ここからAPI実行
	 */
	public void execute(){
		
  		httpHelper = new HttpHelper( mActivity );
  		httpHelper.setDialogRequired(this.progress, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
  		httpHelper.setPost(URL);
  		httpHelper.addParamList( req.getFormParam() );
  		if (!TextUtils.isEmpty(UserAgent))httpHelper.setUA(UserAgent);
  		httpHelper.callback( new HttpHelperCallbackHandler() {
			@Override
			public void onDone(int statusCd, String response) {
				res.setResponse(response);
				// The return value of setResponse is not used; the branch follows res.mResult.
				if (res.mResult.equals(RESULT_OK)){
					onApiResultOk();
				}else{
					onApiResultError();
				}
			}
			@Override
			public void onFail(int statusCd, String response) {
				// Any failed request goes through the same parser and then runs the error hook,
				// whatever the result field says.
				res.setResponse(response);
				onApiResultError();
			}
		});
  		httpHelper.execute();
	}

	/**
	 * Activityのライフサイクルに追従すること！
	 */
	public void onStart(){
		// Forwards the Activity's start and pause to the helper only while a request is running.
		if (httpHelper != null)httpHelper.onStart();
	}
	public void onPause(){
		if (httpHelper != null)httpHelper.onPause();
	}
	
	/**
	 * 呼び元で中断したいときに呼ぶ
	 */
	public void cancel(){
		// Passes true to the helper's cancel; no hook is run here.
		if (httpHelper != null)httpHelper.cancel(true);
	}
	
	/**
	 * Empty by default; a subclass overrides these to read res.
	 */
	protected void onApiResultOk(){
	}
	protected void onApiResultError(){
	}

}
