/*
 * Uploads three vCard files, along with authentication fields and a time limit, to a fixed HTTPS
 * endpoint as one multipart POST, then reports the outcome through two overridable hooks. A caller
 * fills the public req object with setAuth, addFiles and optionally setLimit, then calls execute,
 * which builds an HttpHelper from req and registers a callback. On completion the callback hands
 * the body to res.setResponse, which parses the JSON into res fields and drops the helper
 * reference; then onApiResultOk or onApiResultError runs. The request and response classes are
 * non-static inner classes, so they read the outer activity, helper and constants directly.
 */
package com.minenia.linkle.api;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.linkle.R;
import com.evrofen.lib326.HttpHelper;
import com.evrofen.lib326.HttpHelperCallbackHandler;
import com.evrofen.lib326.JSONUtils326;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiVcfUpload implements ApiConfig {
	private static final String URL = "https://apps.service.example/web/php/app_vcf_upload2.php";

	private static final String F_URL = "url";
	private static final String F_LIMIT = "limit";

	private static final String F_IPHONE_FILE = "iphonefile";
	private static final String F_ANDROID_FILE = "androidfile";
	private static final String F_KEITAI_FILE = "keitaifile";

	/**
	 * Limit used until setLimit is called, and again whenever setLimit is given a negative value.
	 */
	private static final int DEFAULT_LIMIT_MIN = 1440;

	/**
	 * Caller-filled request values. execute reads them once, through a fresh form list and
	 * immutable path strings, so changes made after execute do not alter that upload.
	 */
	public final ApiRequest req = new ApiRequest();
	/**
	 * Its fields are cleared and refilled by setResponse on each completed or failed request.
	 */
	public final ApiResponse res = new ApiResponse();

	private Activity mActivity;
	/**
	 * Created anew by each execute call and set to null in res.setResponse, so onStart, onPause
	 * and cancel act only between execute and the handling of the response.
	 */
	private HttpHelper httpHelper;

	private final String UserAgent;

	public ApiVcfUpload(Activity parentActivity, String UA) {
		mActivity = parentActivity;
		req.mLimit = DEFAULT_LIMIT_MIN;
		UserAgent = UA;
	}

	public void execute() {
		// 非同期API実行
		httpHelper = new HttpHelper(mActivity);
		// Asks the helper for a progress dialog that shows the connecting string resource while
		// the request runs.
		httpHelper.setDialogRequired(true,
				mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
		httpHelper.setPost(URL, HttpHelper.MIME_MULTIPART_FORMDATA);
		// The text fields come from getFormParam in its fixed order. Each file part is sent under
		// its own field name with the absolute path stored by addFiles, so addFiles must be called
		// before execute for these paths to be set.
		httpHelper.addParamList(req.getFormParam());
		httpHelper.addfile(F_IPHONE_FILE, req.mVcfIphone);
		httpHelper.addfile(F_ANDROID_FILE, req.mVcfAndroid);
		httpHelper.addfile(F_KEITAI_FILE, req.mVcfKeitai);
		// The user agent is overridden only when the constructor received a non-empty one.
		if (!TextUtils.isEmpty(UserAgent)) {
			httpHelper.setUA(UserAgent);
		}

		httpHelper.callback(new HttpHelperCallbackHandler() {
			@Override
			public void onDone(int statusCd, String response) {
				res.setResponse(response);
				// The hook is chosen from the parsed result field, not from the status code. A
				// body whose result is not the OK constant still reaches onApiResultError.
				if (res.mResult.equals(RESULT_OK)) {
					onApiResultOk();
				} else {
					onApiResultError();
				}
			}

			@Override
			public void onFail(int statusCd, String response) {
				// On failure the body is still parsed, so res can carry any error code and message
				// the server sent. The error hook runs whatever setResponse returns.
				res.setResponse(response);
				onApiResultError();
			}
		});

		httpHelper.execute();
	}

	/**
	 * Forwards lifecycle and cancellation calls to the running helper. Each is skipped before
	 * execute and after a response has been handled, when httpHelper is null.
	 */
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

	/**
	 * Empty hooks for subclasses to override. When they run, res already holds the parsed
	 * response.
	 */
	protected void onApiResultOk() {
	}

	protected void onApiResultError() {
	}

	/**
	 * リクエスト値情報格納クラス
	 */
	public class ApiRequest {
		// API認証系パラメータ
		private String mMineniaId;
		private int mThemeId;
		private String mToken;
		// ファイル
		private String mVcfIphone;
		private String mVcfAndroid;
		private String mVcfKeitai;
		// オプション
		private int mLimit;

		/**
		 * ユーザーIDとトークンのセット
		 * 
		 * @param app
		 */
		public void setAuth(AppInfo app) {
			mMineniaId = app.mineniaId;
			mThemeId = app.themeId;
			mToken = app.token;
		}

		/**
		 * 制限時間（分）を設定
		 * 
		 * @param min
		 */
		public void setLimit(int min) {
			// Negative input falls back to the default, while zero and positive values are stored
			// unchanged. For example, setLimit(-5) stores 1440 and setLimit(0) stores 0.
			if (min < 0) {
				mLimit = DEFAULT_LIMIT_MIN;
			} else {
				mLimit = min;
			}
		}

		/**
		 * ポストするファイルのセット
		 * 
		 * @param iphoneFile
		 * @param androidFile
		 * @param keitaiFile
		 */
		public void addFiles(File iphoneFile, File androidFile, File keitaiFile) {
			// Only the absolute path strings are kept, not the File objects. Each argument must be
			// non-null, because getAbsolutePath is called on it directly.
			mVcfIphone = iphoneFile.getAbsolutePath();
			mVcfAndroid = androidFile.getAbsolutePath();
			mVcfKeitai = keitaiFile.getAbsolutePath();
		}

		/**
		 * フォームパラメータの取得
		 * 
		 * @return フォームパラメータ
		 */
		public List<NameValuePair> getFormParam() {
			// Builds four pairs in a fixed order: user id, theme id, token, then limit. The theme
			// id and limit are sent as decimal strings; for example, mLimit 1440 is sent as
			// "1440".
			List<NameValuePair> result = new ArrayList<NameValuePair>();

			try {
				result.add(new BasicNameValuePair(F_MINENIA_ID,
						mMineniaId));
				result.add(new BasicNameValuePair(F_THEME_ID, String
						.valueOf(mThemeId)));
				result.add(new BasicNameValuePair(F_TOKEN, mToken));
				
				result.add(new BasicNameValuePair(F_LIMIT, String
						.valueOf(mLimit)));
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
				// If adding fails with any of the three caught exceptions, the whole list is
				// dropped and null is returned to execute.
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
	 * レスポンス値情報格納クラス
	 */
	public class ApiResponse {
		public String mResult;
		public String mToken;
		public String mUrl;
		public int mErrorCd;
		public String mErrorMsg;
		public String mErrorUrl;

		/**
		 * JSONレスポンスをオブジェクトに取り込み
		 * 
		 * @param responseJSON
		 *            レスポンスJSONの文字列
		 * @return 処理結果
		 */
		public boolean setResponse(String responseJSON) {
			final boolean rv;

			// Fields are cleared before parsing so that a previous response's token, URL or error
			// values are not carried into this one.
			mResult = null;
			mToken = null;
			mUrl = null;
			mErrorCd = 0;
			mErrorMsg = null;
			// Clearing the helper here marks the request as finished for onStart, onPause and
			// cancel.
			httpHelper = null;

			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(responseJSON);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObj = null;
			}

			mResult = JSONUtils326.getString(jsonObj, F_RESULT);

			// Only "ok" and "error" are recognised results; any other value ends in
			// ERR_JSON_RESULT.
			if (mResult.equals(RESULT_OK)) {
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				mUrl = JSONUtils326.getString(jsonObj, F_URL);
				rv = true;
			} else if (mResult.equals(RESULT_ERROR)) {
				mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
				mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
				mErrorMsg = ApiLinkleError.getErrMsg(jsonObj, mActivity);
				rv = false;
			} else {
				// 失敗（レスポンス受け取り失敗）
				mErrorCd = ERR_JSON_RESULT;
				rv = false;
			}
			// Returns true only for the OK result. Both callback paths ignore this value and pick
			// their hook from mResult or from the failure path.
			return rv;
		}
	}
}
