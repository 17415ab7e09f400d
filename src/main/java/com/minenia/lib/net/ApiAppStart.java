/*
 * Runs the app start request: it posts the app ID and a version code to the app_start endpoint,
 * parses the JSON reply into res and reports the outcome through two overridable hooks. A caller
 * sets req.mAppId and then calls execute, which builds a new HttpHelper with a progress dialog and
 * a constant user-agent string. Both the done and fail callbacks pass the body to res.setResponse.
 * A done reply whose result is "ok" runs onApiResultOk, and any other outcome runs
 * onApiResultError. setResponse clears the helper reference, so the lifecycle and cancel methods
 * act only between execute and the reply.
 */
package com.minenia.lib.net;

import android.app.Activity;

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
 * app_start.php 認証API
 * 
 * 使い方は、リクエストデータをreqにセットした後、
 * execute()を実行すれば良い。
 *
 * req.mAppId
 */

public class ApiAppStart implements ApiConfig{
	
	/**
	 * 接続URL
	 */
	private static final String URL = LINKLE_SERVER + "app_start.php";	
	
	/*
	 * パラメータ種別
	 */
	private static final String F_VERSION	= "v";

	/**
	 * リクエストデータ
	 */
	public final ApiRequest req = new ApiRequest();
	
	public class ApiRequest{
		// アプリID
		public String mAppId  = "";

		// バージョンコード
		private int mVersion  = 2;
		
		/**
		 * Returns the app_id and v pairs; for example, mAppId "abc" gives [app_id=abc, v=2]. If
		 * adding throws one of the caught exceptions, the result is null rather than a partial
		 * list.
		 */
		public List<NameValuePair> getFormParam(){
			List<NameValuePair> result = new ArrayList<NameValuePair>();
	  		try {
	  			result.add(new BasicNameValuePair(F_APP_ID, mAppId));
	  			result.add(new BasicNameValuePair(F_VERSION, String.valueOf(mVersion)));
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
		public String mMineniaId;
		public int mThemeId;
		public String mToken;
		
		public int mErrorCd;
		public String mErrorMsg;
		public String mErrorUrl;
		
		/**
		 * Returns true only when result is "ok". The fields it fills are reset first, so no value
		 * from an earlier reply carries into this one.
		 */
		public boolean setResponse(String responseJSON){
			boolean rv = false;
			this.mResult = null;
			this.mMineniaId = null;
			this.mThemeId = 0;
			this.mToken = null;
			this.mErrorCd = 0;
			this.mErrorMsg = null;
			httpHelper = null;
			JSONObject jsonObj = null;
			// A parse failure is only logged, and jsonObj stays null for the reads that follow.
			try {
				jsonObj = new JSONObject(responseJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.mResult = JSONUtils326.getString( jsonObj, F_RESULT );
			if (mResult.equals(RESULT_OK)){
				rv = true;
				
				this.mMineniaId = JSONUtils326.getString( jsonObj, F_MINENIA_ID );
				this.mThemeId = JSONUtils326.getInt( jsonObj, F_THEME_ID );
				this.mToken = JSONUtils326.getString( jsonObj, F_TOKEN );
			}else if (mResult.equals(RESULT_ERROR)){
				this.mErrorCd = JSONUtils326.getInt( jsonObj, F_ERROR_CD );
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
	 * コンストラクタ
	 * @param parentActivity 呼び元のActivity
	 */
	public ApiAppStart(Activity parentActivity){
		mActivity  = parentActivity;
	}

	/**
	 * ここからAPI実行
	 */
	public void execute(){
		
  		httpHelper = new HttpHelper( mActivity );
		httpHelper.setDialogRequired(true, "Setting ...");
		httpHelper.setUA("Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25");
		httpHelper.setPost(URL);
		// Parameters are read at this point, so req must be filled before execute is called.
		httpHelper.addParamList( req.getFormParam() );
  		httpHelper.callback( new HttpHelperCallbackHandler() {
			@Override
			public void onDone(int statusCd, String response) {
				res.setResponse(response);
				if (res.mResult.equals(RESULT_OK)){
					onApiResultOk();
				}else{
					onApiResultError();
				}
			}
			@Override
			public void onFail(int statusCd, String response) {
				// A failed request goes through the same parser and then runs the error hook,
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
		if (httpHelper != null)httpHelper.onStart();
	}
	public void onPause(){
		if (httpHelper != null)httpHelper.onPause();
	}

	/**
	 * 呼び元で中断したいときに呼ぶ
	 */
	public void cancel(){
		if (httpHelper != null)httpHelper.cancel(true);
	}

	/**
	 * Empty by default; override these to read res after a reply.
	 */
	protected void onApiResultOk(){
	}
	protected void onApiResultError(){
	}

}
