/*
 * Sends a keyword together with the user's credentials and reads back two flags from the JSON
 * reply, each followed by an optional string. A caller fills req through setAuth and setKeyword
 * and then calls execute, which always shows the connecting dialog. execute posts the form and
 * routes the reply through res.setResponse to onApiResultOk or onApiResultError. onStart, onPause
 * and cancel reach the helper only until the reply clears it.
 */
package com.minenia.linkle.api;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.linkle.R;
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

public class ApiKeywordCheck implements ApiConfig {
    private final static String URL = "https://apps.contact-service.example/web/php/app_linkle_exchange_password_check.php";

    // JSON Node names
    private static final String F_MAKE_FLAG = "make";
    private static final String F_MAKER = "maker";
    private static final String F_MAKING_FLAG = "making";
    private static final String F_MAKING_WORD = "making_word";
    private static final String F_KEYWORD = "password";

    private Activity mActivity;
     
    public final ApiRequest req = new ApiRequest();
    public final ApiResponse res = new ApiResponse();

    /**
     * Set by each execute and cleared by res.setResponse.
     */
    private HttpHelper httpHelper;
    
    private final String UserAgent;
    
    public ApiKeywordCheck(Activity parentActivity, String UA) {
        mActivity = parentActivity;
        UserAgent = UA;
    }

    public void execute() {
        httpHelper = new HttpHelper(mActivity);
        httpHelper.setDialogRequired(true, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
        // setPost gets the URL alone here, without the form-encoded MIME argument passed in
        // ApiGetFriendList and ApiGetMyContact.
        httpHelper.setPost(URL);
        httpHelper.addParamList(req.getFormParam());
        if (!TextUtils.isEmpty(UserAgent))
            httpHelper.setUA(UserAgent);
        // onFail still fills res from the body but always ends in onApiResultError.
        httpHelper.callback(new HttpHelperCallbackHandler() {
            @Override
            public void onDone(int statusCd, String response) {
                res.setResponse(response);
                if (res.mResult.equals(RESULT_OK))
                    onApiResultOk();
                else
                    onApiResultError();
            }
            @Override
            public void onFail(int statusCd, String response) {
                res.setResponse(response);
                onApiResultError();
            }
        });
        httpHelper.execute();
    }

    public void onStart() {
        if (httpHelper != null)
            httpHelper.onStart();
    }
    
    public void onPause() {
        if (httpHelper != null)
            httpHelper.onPause();
    }
    
    public void cancel() {
        if (httpHelper != null)
            httpHelper.cancel(true);
    }
    
    protected void onApiResultOk() { }
    protected void onApiResultError() { }
    
    public class ApiRequest {
        /**
         * Fields start empty, so a request sent before setAuth or setKeyword carries empty strings
         * and theme 0 rather than nulls.
         */
        private String mMineniaId = "";
        private int mThemeId = 0;
        private String mToken = "";
        private String mKeyword = "";
        
        public void setAuth(AppInfo app) {
            mMineniaId = app.mineniaId;
            mThemeId = app.themeId;
            mToken = app.token;
        }
        
        /**
         * Null, empty or longer than 64 characters returns false and keeps the previous keyword;
         * 64 characters are accepted, 65 are not.
         */
        public boolean setKeyword(String keyword) {
            if (TextUtils.isEmpty(keyword) || keyword.length() < 0 || keyword.length() > 64) {
                return false;
            }
            mKeyword = keyword;
            return true;
        }
        
        /**
         * Private, so only execute builds the form; any of the caught exceptions replaces the
         * whole list with null.
         */
        private List<NameValuePair> getFormParam() {
            List<NameValuePair> result = new ArrayList<NameValuePair>();
            try {
                result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
                result.add(new BasicNameValuePair(F_THEME_ID, String.valueOf(mThemeId)));
                result.add(new BasicNameValuePair(F_TOKEN, mToken));
                result.add(new BasicNameValuePair(F_KEYWORD, mKeyword));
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
    
    public class ApiResponse {
        public String mResult;
        public String mToken;
        public int mErrorCd;
        public String mErrorMsg;
        public int mMakeFlag;
        public String mMaker;
        public int mMakingFlag;
        public String mMakingWord;
        public String mEmergencyUrl;
        
        public boolean setResponse(String responseJSON) {
            mResult = null;
            mToken = null;
            mErrorCd = 0;
            mErrorMsg = null;
            mMakeFlag = 0;
            // mMaker and mMakingWord reset to empty strings, not null, and stay empty unless their
            // flags come back as 1.
            mMaker = "";
            mMakingFlag = 0;
            mMakingWord = "";
            
            // The reply is in, so the outer helper is dropped and the lifecycle forwards do
            // nothing.
            httpHelper = null;

            JSONObject jsonObj = null;
            try {
                // Parsed twice so the logged copy can lose its token without affecting jsonObj;
                // invalid JSON prints the trace and leaves jsonObj null.
                jsonObj = new JSONObject(responseJSON);
                // the session token is left out of the log
                JSONObject logObj = new JSONObject(responseJSON);
                logObj.remove(F_TOKEN);
                Log.d("Keyword-Check-API", logObj.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            mResult = JSONUtils326.getString(jsonObj, F_RESULT);

            if (mResult.equals(RESULT_OK)) {
                mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
                
                mMakeFlag = JSONUtils326.getInt(jsonObj, F_MAKE_FLAG);
                // Only a flag of exactly 1 reads the maker; 0 or any other value leaves mMaker as
                // the empty string set above.
                if (mMakeFlag == 1) {
                    mMaker = JSONUtils326.getString(jsonObj, F_MAKER);
                }
                mMakingFlag = JSONUtils326.getInt(jsonObj, F_MAKING_FLAG);
                // Same rule for the making word: any flag other than 1 leaves it empty.
                if (mMakingFlag == 1) {
                    mMakingWord = JSONUtils326.getString(jsonObj, F_MAKING_WORD);
                }
                
                return true;
            }
            else if (mResult.equals(RESULT_ERROR)) {
                // An error reply still has its token stored; the code and message are also written
                // to the debug log.
                mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
                mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
                mErrorMsg = ApiLinkleError.getErrMsg(jsonObj, mActivity);
                Log.d("Api-Keyword-check-ERRORCD", String.valueOf(mErrorCd)+":"+mErrorMsg);
            }
            else {
                // Any result other than "ok" or "error" is reported as ERR_JSON_RESULT.
                mErrorCd = ERR_JSON_RESULT;
            }
            // Reached by both error branches; only the ok branch returns true.
            return false;
        }
    }
}
