/*
 * Fetches the entries of one of the user's own contact sets by POSTing the credentials and a set
 * number, then reads the set name, change date and contacts from the JSON reply. A caller fills
 * req through setAuth and setNo and then calls execute. execute refuses to send while the set
 * number is 0; otherwise it builds the form from req and passes the reply to res.setResponse
 * before calling onApiResultOk or onApiResultError. onStart, onPause and cancel forward to the
 * helper only while a request is still in flight.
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

public class ApiGetMyContact implements ApiConfig {
    private final static String URL = "https://apps.contact-service.example/web/php/app_linkle_own_address_get.php";

    // JSON Node names
    private static final String F_SET_NO      = "contact_set_no";
    private static final String F_SET_NAME    = "set_name";
    private static final String F_UPDATE      = "change_date";
    private static final String F_CONTACTS    = "contacts";

    private Activity mActivity;
     
    /**
     * Controls the connecting dialog; read once, when execute configures the helper.
     */
    public boolean progress;

    public final ApiRequest req = new ApiRequest();
    public final ApiResponse res = new ApiResponse();

    /**
     * Created by each execute that passes the set-number check and cleared by res.setResponse once
     * a reply arrives.
     */
    private HttpHelper httpHelper;

    private final String UserAgent;
    
    public ApiGetMyContact(Activity parentActivity, String UA) {
        mActivity = parentActivity;
        progress = true;
        UserAgent = UA;
    }
    
    public void execute() {
        // 0 means no valid set was chosen through setNo. Nothing is sent, and
        // ERR_API_NOEXIST_CSET_NO is reported at once through onApiResultError while the other res
        // fields keep their previous values.
        if (req.mSetNo == 0) {
            res.mErrorCd = ApiLinkleError.ERR_API_NOEXIST_CSET_NO;
            onApiResultError();
            return;
        }
        httpHelper = new HttpHelper(mActivity);
        httpHelper.setDialogRequired(progress, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
        httpHelper.setPost(URL, HttpHelper.MIME_FROM_ENCODED);
        // Form values are taken from req here, so later changes to req only affect the next
        // execute.
        httpHelper.addParamList(req.getFormParam());
        if (!TextUtils.isEmpty(UserAgent))
            httpHelper.setUA(UserAgent);
        // onFail also parses the body into res but always reports through onApiResultError.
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
    
    /**
     * Empty hooks for subclasses. res is already filled when either runs, except after the early
     * set-number failure, where only mErrorCd has been set.
     */
    protected void onApiResultOk() { }
    protected void onApiResultError() { }
    
    public class ApiRequest {
        private String mMineniaId;
        private int mThemeId;
        private String mToken;
        /**
         * Starts at 0, so execute fails until setNo has been given a valid number.
         */
        private int mSetNo;

        public void setAuth(AppInfo app) {
            mMineniaId = app.mineniaId;
            mThemeId = app.themeId;
            mToken = app.token;
        }

        /**
         * Accepts only CD_CELL1 to CD_CELL3. Any other value, such as 0 or 4, stores 0 and returns
         * false, so a later execute fails with ERR_API_NOEXIST_CSET_NO instead of sending the
         * previously chosen number.
         */
        public boolean setNo(int no) {
            if (no >= CD_CELL1 && no <= CD_CELL3)
                mSetNo = no;
            else {
                mSetNo = 0;
                return false;
            }
            return true;
        }

        public int getSetNo() {
            return mSetNo;
        }
        
        /**
         * Four fields in fixed order, with the set number sent as its decimal string; any of the
         * caught exceptions turns the whole result into null.
         */
        public List<NameValuePair> getFormParam() {
            List<NameValuePair> result = new ArrayList<NameValuePair>();
            try {
                result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
                result.add(new BasicNameValuePair(F_THEME_ID, String.valueOf(mThemeId)));
                result.add(new BasicNameValuePair(F_TOKEN, mToken));
                result.add(new BasicNameValuePair(F_SET_NO, String.valueOf(mSetNo)));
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
     * Parsed reply for one set; setResponse resets all fields before reading.
     */
    public class ApiResponse {
        public String mResult;
        public String mToken;
        public String mSetName;
        public List<ContactData> mDataList;
        public long mUpdate;
        public int mErrorCd;
        public String mErrorMsg;
                
        public boolean setResponse(String responseJSON) {
            mResult = null;
            mToken = null;
            mSetName = null;
            mDataList = new ArrayList<ContactData>();
            mUpdate = 0;
            mErrorCd = 0;
            mErrorMsg = null;
            
            // The reply has arrived, so the outer helper is dropped and the lifecycle forwards
            // above do nothing.
            httpHelper = null;

            JSONObject jsonObj = null;
            try {
                // Parsed twice so the logged copy can lose its token without affecting jsonObj;
                // invalid JSON prints the trace and leaves jsonObj null.
                jsonObj = new JSONObject(responseJSON);
                // the session token is left out of the log
                JSONObject logObj = new JSONObject(responseJSON);
                logObj.remove(F_TOKEN);
                Log.d("Get-MyContact-API", logObj.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            mResult = JSONUtils326.getString(jsonObj, F_RESULT);

            if (mResult.equals(RESULT_OK)) {
                mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
                mSetName = JSONUtils326.getString(jsonObj, F_SET_NAME);
                mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(jsonObj, F_UPDATE));
                
                JSONArray ja = JSONUtils326.getJSONArray(jsonObj, F_CONTACTS);
                // Entries that are not objects are skipped, so mDataList can be shorter than the
                // array: three entries with one unreadable give two contacts.
                if (ja != null) {
                    int j = ja.length();
                    for (int i = 0; i < j; i++) {
                        JSONObject jo = JSONUtils326.getJSONObject(ja, i);
                        if (jo != null) {
                            int mCd = JSONUtils326.getInt(jo, "contact_cd");
                            String mName = JSONUtils326.getString(jo, "contact_name");
                            String mValue = JSONUtils326.getString(jo, "contact_info");
                            int mFlag = JSONUtils326.getInt(jo, "flag");
                            // The item date string is converted to a long with the same UTC helper
                            // used for the set's change_date.
                            long mUpd = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, "item_change_date"));
                            
                            mDataList.add(new ContactData(mCd, mName, mValue, mFlag, mUpd));
                        }
                    }
                }
                return true;
            }
            else if (mResult.equals(RESULT_ERROR)) {
                // On an error the token is still stored, and the message is built by
                // ApiLinkleError from the reply.
                mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
                mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
                mErrorMsg = ApiLinkleError.getErrMsg(jsonObj, mActivity);
            }
            else {
                // Any result other than "ok" or "error" is reported as ERR_JSON_RESULT.
                mErrorCd = ERR_JSON_RESULT;
            }
            // Reached by both error branches; the ok branch has already returned true.
            return false;
        }
    }
}
