/*
 * Fetches a friend list with a form-encoded POST and turns the JSON reply into FriendData entries.
 * A caller fills req through setAuth and setGetDate, then calls execute. execute builds the
 * request from req.getFormParam and hands the reply to res.setResponse before calling
 * onApiResultOk or onApiResultError, which subclasses override to read res. onStart, onPause and
 * cancel forward to the HttpHelper of the running request and do nothing once setResponse has
 * cleared it. req and res are final and reused, so each execute overwrites the previous result.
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

public class ApiGetFriendList implements ApiConfig {
    private final static String URL = "https://apps.contact-service.example/web/php/app_linkle_friend_list.php";

    // JSON Node names
    private static final String F_LIST = "list";
    /**
     * Keys of the four contact-set objects inside each friend entry; setResponse walks them by
     * index 0 to 3 through setField, so set s ends up in mContactList s.
     */
    private static final String F_CONTACT_SET0 = "contact_set0";
    private static final String F_CONTACT_SET1 = "contact_set1";
    private static final String F_CONTACT_SET2 = "contact_set2";
    private static final String F_CONTACT_SET3 = "contact_set3";
    private static final String F_CONTACTS 	= "contacts";
    private static final String F_NEW_COUNT = "new_num";
    private static final String F_GET_DATE 	= "date";
    /**
     * F_GET_DATE names the date sent in the request, while F_MAKE_DATE is read from the reply into
     * res.mMakeDate.
     */
    private static final String F_MAKE_DATE = "make_date";

    private Activity mActivity;
     
    /**
     * Whether execute asks HttpHelper for a connecting dialog; true by default and read only when
     * execute runs, so it must be set before that call.
     */
    public boolean progress;

    public final ApiRequest req = new ApiRequest();
    public final ApiResponse res = new ApiResponse();

    /**
     * Helper for the request in flight; each execute creates it and res.setResponse sets it back
     * to null, so the lifecycle forwards below only reach a request that has not answered yet.
     */
    private HttpHelper httpHelper;

    /**
     * Optional User-Agent; execute only overrides the helper's when this is non-empty.
     */
    private final String UserAgent;
    
    public ApiGetFriendList(Activity parentActivity, String UA) {
        mActivity = parentActivity;
        progress = true;
        UserAgent = UA;
    }

    public void execute() {
        httpHelper = new HttpHelper(mActivity);
        httpHelper.setDialogRequired(progress, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
        httpHelper.setPost(URL, HttpHelper.MIME_FROM_ENCODED);
        // The parameter list is built at this point, so changes to req after execute don't affect
        // this request.
        httpHelper.addParamList(req.getFormParam());
        if (!TextUtils.isEmpty(UserAgent))
            httpHelper.setUA(UserAgent);
        // Both outcomes go through res.setResponse first, so the hooks always see res already
        // filled; a failed request whose body says ok is parsed the same way but still ends in
        // onApiResultError.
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
     * Hooks for subclasses, called after res has been filled; both do nothing here.
     */
    protected void onApiResultOk() { }
    protected void onApiResultError() { }
    
    /**
     * Credentials and date sent to the server; fill it before execute.
     */
    public class ApiRequest {
        private String mMineniaId;
        private int mThemeId;
        private String mToken;
        /**
         * Date kept as a long and converted with FormatUtils326's UTC helpers; it stays 0 until
         * one of the setGetDate overloads is called.
         */
        public long mGetDate;

        public void setAuth(AppInfo app) {
            mMineniaId = app.mineniaId;
            mThemeId = app.themeId;
            mToken = app.token;
        }

        public void setGetDate(long getDate) {
            mGetDate = getDate;
        }

        /**
         * Parses the string with FormatUtils326.longDateUTC, so both overloads store the same long
         * form.
         */
        public void setGetDate(String getDate) {
            mGetDate = FormatUtils326.longDateUTC(getDate);
        }

        /**
         * Builds the four form fields in fixed order; if adding any of them throws one of the
         * caught exceptions, the whole list is replaced by null rather than returned partly
         * filled.
         */
        public List<NameValuePair> getFormParam() {
            // The long is turned back into a string here rather than in the setters, so the sent
            // value reflects mGetDate at call time.
            String mGetDateString = FormatUtils326.stringDateUTC(mGetDate);
            List<NameValuePair> result = new ArrayList<NameValuePair>();
            try {
                result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
                result.add(new BasicNameValuePair(F_THEME_ID, String.valueOf(mThemeId)));
                result.add(new BasicNameValuePair(F_TOKEN, mToken));
                result.add(new BasicNameValuePair(F_GET_DATE, mGetDateString));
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
     * Parsed reply; setResponse resets every field first, so values from an earlier call never
     * carry over into a later one.
     */
    public class ApiResponse {
        public String mResult;
        public String mToken;
        public int mNewCount;
        public long mMakeDate;
        public List<FriendData> mFriendList;
        /**
         * Length of the reply's list array, counting entries that are not objects too; 0 when the
         * list is missing or empty.
         */
        public int mAllCount;
        public int mErrorCd;
        public String mErrorMsg;
                
        public boolean setResponse(String responseJSON) {
            mResult = null;
            mToken = null;
            mNewCount = 0;
            mMakeDate = 0;
            mAllCount = 0;
            mFriendList = new ArrayList<FriendData>();
            mErrorCd = 0;
            mErrorMsg = null;
            
            // The request has answered, so the outer helper is dropped; after this, onStart,
            // onPause and cancel do nothing.
            httpHelper = null;

            JSONObject jsonObj = null;
            try {
                // The reply is parsed twice: jsonObj is kept for reading, and the second copy
                // loses its token before logging without touching jsonObj. If the text is not
                // valid JSON, the trace is printed and jsonObj stays null.
                jsonObj = new JSONObject(responseJSON);
                // the session token is left out of the log
                JSONObject logObj = new JSONObject(responseJSON);
                logObj.remove(F_TOKEN);
                Log.d("GetFriendList-API", logObj.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            mResult = JSONUtils326.getString(jsonObj, F_RESULT);
            
            if (mResult.equals(RESULT_OK)) {
                mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
                mNewCount = JSONUtils326.getInt(jsonObj, F_NEW_COUNT);
                // make_date arrives as a string and is stored as a long through longDateUTC.
                mMakeDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jsonObj, F_MAKE_DATE));
                
                JSONArray ja = JSONUtils326.getJSONArray(jsonObj, F_LIST);
                // Without a non-empty list, mFriendList stays the empty list created above and
                // mAllCount stays 0, yet the method still returns true.
                if (ja != null && ja.length() > 0) {
                    // Scratch arrays for the four sets' names and change dates; every slot is
                    // rewritten for each friend that parses, before being passed to
                    // FriendBaseData.
                    long[] setUpd = new long[4];
                    String[] setName = new String[4];
                    String[] setField = new String[4];
                    
                    setField[0] = F_CONTACT_SET0;
                    setField[1] = F_CONTACT_SET1;
                    setField[2] = F_CONTACT_SET2;
                    setField[3] = F_CONTACT_SET3;
                    
                    mAllCount = ja.length();
                    for (int i = 0; i < mAllCount; i++) {
                        // The FriendData is added before the entry is checked, so
                        // mFriendList.get(i) always lines up with array index i. A list of three
                        // whose middle item is not an object still gives three elements, the
                        // middle one with no mFriendBase set here.
                        mFriendList.add(new FriendData());
                        JSONObject jo = JSONUtils326.getJSONObject(ja, i);
                        if (jo != null) {
                            for (int s = 0; s < 4; s++) {
                                // joc first holds the set object; its name and date are read
                                // before the contacts loop reuses the same variable for each
                                // contact, so those two reads must stay above that loop.
                                JSONObject joc = JSONUtils326.getJSONObject(jo, setField[s]);
                                setName[s] = JSONUtils326.getString(joc, "set_name");
                                setUpd[s] = FormatUtils326.longDateUTC(JSONUtils326.getString(joc, "change_date"));

                                JSONArray jac = JSONUtils326.getJSONArray(joc, F_CONTACTS);
                                if (jac != null && jac.length() > 0) {
                                    int y = jac.length();
                                    for (int x = 0; x < y; x++) {
                                        joc = JSONUtils326.getJSONObject(jac, x);
                                        if (joc != null) {
                                            ContactData cdata = new ContactData(
                                                JSONUtils326.getInt(joc, "contact_cd"),
                                                JSONUtils326.getString(joc, "contact_name"),
                                                JSONUtils326.getString(joc, "contact_info"),
                                                JSONUtils326.getInt(joc, "flag"),
                                                FormatUtils326.longDateUTC(JSONUtils326.getString(joc, "item_change_date"))
                                            );
                                            // The set index picks which of the four lists gets the
                                            // contact, so contacts keep their array order within
                                            // their set.
                                            switch (s) {
                                                case 0:
                                                    mFriendList.get(i).mContactList0.add(cdata);
                                                    break;
                                                case 1:
                                                    mFriendList.get(i).mContactList1.add(cdata);
                                                    break;
                                                case 2:
                                                    mFriendList.get(i).mContactList2.add(cdata);
                                                    break;
                                                case 3:
                                                    mFriendList.get(i).mContactList3.add(cdata);
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            
                            // Built only after all four sets, because it takes the names and dates
                            // gathered in setName and setUpd.
                            mFriendList.get(i).mFriendBase = new FriendBaseData(
                                JSONUtils326.getString(jo, "address_id"),
                                JSONUtils326.getString(jo, F_MINENIA_ID),
                                JSONUtils326.getInt(jo, "face_flag"),
                                FormatUtils326.longDateUTC(JSONUtils326.getString(jo, "face_change_date")),
                                JSONUtils326.getInt(jo, "face_new"),
                                FormatUtils326.longDateUTC(JSONUtils326.getString(jo, "link_date")),
                                JSONUtils326.getInt(jo, "link_new"),
                                JSONUtils326.getInt(jo, "linkle_skin_cd"),
                                JSONUtils326.getString(jo, "roma_sei"),
                                JSONUtils326.getString(jo, "roma_mei"),
                                JSONUtils326.getString(jo, "middle_name"),
                                JSONUtils326.getString(jo, "japan_sei"),
                                JSONUtils326.getString(jo, "japan_mei"),
                                JSONUtils326.getString(jo, "old_name"),
                                JSONUtils326.getString(jo, "kana_sei"),
                                JSONUtils326.getString(jo, "kana_mei"),
                                JSONUtils326.getString(jo, "ini_roma_sei"),
                                JSONUtils326.getString(jo, "ini_roma_mei"),
                                JSONUtils326.getString(jo, "ini_middle_name"),
                                JSONUtils326.getString(jo, "ini_japan_sei"),
                                JSONUtils326.getString(jo, "ini_japan_mei"),
                                JSONUtils326.getString(jo, "ini_old_name"),
                                JSONUtils326.getString(jo, "ini_kana_sei"),
                                JSONUtils326.getString(jo, "ini_kana_mei"),
                                setName[0], setName[1], setName[2], setName[3],
                                setUpd[0], setUpd[1], setUpd[2], setUpd[3],
                                JSONUtils326.getInt(jo, "my_contact_set1_flag"),
                                JSONUtils326.getInt(jo, "my_contact_set2_flag"),
                                JSONUtils326.getInt(jo, "my_contact_set3_flag")
                            );
                        }
                    }
                }
                
                return true;
            }
            else if (mResult.equals(RESULT_ERROR)) {
                // An error reply still carries a token, which is stored; the message text is built
                // by ApiLinkleError from the reply and the Activity.
                mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
                mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
                mErrorMsg = ApiLinkleError.getErrMsg(jsonObj, mActivity);
            }
            else {
                // A result other than "ok" or "error" is reported as ERR_JSON_RESULT.
                mErrorCd = ERR_JSON_RESULT;
            }
            // Reached by both error branches; only the ok branch returns true.
            return false;
        }
    }
}
