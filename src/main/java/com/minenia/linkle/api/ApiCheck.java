/*
 * Posts the user's auth fields plus app version and device type, and parses the reply into change
 * timestamps for user info, three personal contact sets and the contact and skin masters, along
 * with an information message and url, a phone auth value and an emergency url. The caller fills
 * req with setAuth, calls execute and reads res from overridden onApiResultOk or onApiResultError.
 * Unlike the upload and delete calls, it shows no connecting dialog and takes no request number.
 * Its setResponse also leaves the helper reference in place, so onStart, onPause and cancel still
 * reach the helper after a reply.
 */
package com.minenia.linkle.api;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.lib.net.ApiCommonError;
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

public class ApiCheck implements ApiConfig
{
  private static final String URL = "https://service.example/web/php/app_myinfo_get.php";

  // 受け取るデータ項目名定義
  private static final String F_DATA                      = "data";
  private static final String F_USER_INFO_UPDATE          = "linkle_change_date";
  private static final String F_CONTACT_MASTER_UPDATE     = "contact_master_change_date";
  private static final String F_SKIN_MASTER_UPDATE        = "skin_master_change_date";
  private static final String F_MYCONTACT1_UPDATE         = "myaddress1_change_date";
  private static final String F_MYCONTACT2_UPDATE         = "myaddress2_change_date";
  private static final String F_MYCONTACT3_UPDATE         = "myaddress3_change_date";
  private static final String F_INFO                      = "information";
  private static final String F_INFO_MESSAGE              = "message";
  private static final String F_INFO_URL                  = "url";
  private static final String F_PHONE_AUTH_NUMBER         = "phone_auth";
  private static final String F_EMERGENCY_URL             = "emergency_url";

  private Activity mActivity;

  private final String UserAgent;
  /**
   * Fixed at construction and sent as F_APP_VER with every request.
   */
  private final String appVersion;

  public final ApiRequest  req = new ApiRequest();
  public final ApiResponse res = new ApiResponse();

  public class ApiRequest
  {
    /**
     * The empty and zero defaults mean an execute without setAuth still sends every field, just
     * with blank values.
     */
    private String mMineniaId = "";
    private int mThemeId = 0;
    private String mToken = "";
    
    public void setAuth(AppInfo app)
    {
      mMineniaId = app.mineniaId;
      mThemeId   = app.themeId;
      mToken     = app.token;
    }

    /**
     * Private because only execute builds the form; on one of the caught exceptions it returns
     * null instead of a partial list.
     */
    private List<NameValuePair> getFormParam()
    {
      List<NameValuePair> result = new ArrayList<NameValuePair>();
      try {
        result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
        result.add(new BasicNameValuePair(F_THEME_ID, String.valueOf(mThemeId)));
        result.add(new BasicNameValuePair(F_TOKEN, mToken));
        result.add(new BasicNameValuePair(F_APP_VER, appVersion));
        // The device type goes out as the decimal string of DEVICE_ANDROID from the base
        // constants.
        result.add(new BasicNameValuePair(F_DEVICE_TYPE, String.valueOf(DEVICE_ANDROID)));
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

  public class ApiResponse
  {
    public String mResult;
    public String mToken;
    public int mErrorCd;
    public String mErrorMsg;
    /**
     * Each timestamp is the long that FormatUtils326.longDateUTC makes from the server's date
     * string; all of them stay 0 when the result is not ok, since setResponse resets them first.
     */
    public long mUserInfoUpdate;
    public long mMyContact1Update;
    public long mMyContact2Update;
    public long mMyContact3Update;
    public long mContactMasterUpdate;
    public long mSkinMasterUpdate;
    public String mInfoMsg;
    public String mInfoUrl;
    public String mPhoneAuthNumber;
    public String mEmergencyUrl;
    
    /**
     * Resets every field, then branches on "result": ok fills the token and all data fields and
     * returns true; error fills token, code and an ApiCommonError message; any other value sets
     * ERR_JSON_RESULT. Only ok returns true.
     */
    public boolean setResponse(String responseJSON)
    {      
      boolean result = false;

      this.mResult             = null;
      this.mToken              = null;
      this.mErrorCd            = 0;
      this.mErrorMsg           = null;
      this.mUserInfoUpdate     = 0;
      this.mMyContact1Update   = 0;
      this.mMyContact2Update   = 0;
      this.mMyContact3Update   = 0;
      this.mContactMasterUpdate = 0;
      this.mSkinMasterUpdate    = 0;
      this.mInfoMsg            = null;
      this.mInfoUrl            = null;
      this.mPhoneAuthNumber    = null;
      this.mEmergencyUrl       = null;

      // 受け取ったJSONを解析
      JSONObject jsonObj = null;
      // Invalid JSON is only printed, leaving jsonObj null for the lookups below.
      try {
        jsonObj = new JSONObject(responseJSON);
        Log.d("Check-API", jsonObj.toString(4));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      this.mResult = JSONUtils326.getString(jsonObj, F_RESULT);
      // 戻り値の"result"項目から処理を判断
      // "ok"の場合のみ、データセットを行う。
      if (this.mResult.equals(RESULT_OK)) {
        // トークンセット
        this.mToken = JSONUtils326.getString(jsonObj, F_TOKEN);

        // The dates, phone auth and emergency url sit in a nested "data" object, not at the top
        // level beside "result" and the token.
        JSONObject data = JSONUtils326.getJSONObject(jsonObj, F_DATA);
        this.mUserInfoUpdate     = FormatUtils326.longDateUTC(JSONUtils326.getString(data, F_USER_INFO_UPDATE));
        this.mMyContact1Update   = FormatUtils326.longDateUTC(JSONUtils326.getString(data, F_MYCONTACT1_UPDATE));
        this.mMyContact2Update   = FormatUtils326.longDateUTC(JSONUtils326.getString(data, F_MYCONTACT2_UPDATE));
        this.mMyContact3Update   = FormatUtils326.longDateUTC(JSONUtils326.getString(data, F_MYCONTACT3_UPDATE));
        this.mContactMasterUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(data, F_CONTACT_MASTER_UPDATE));
        this.mSkinMasterUpdate    = FormatUtils326.longDateUTC(JSONUtils326.getString(data, F_SKIN_MASTER_UPDATE));
        this.mPhoneAuthNumber    = JSONUtils326.getString(data, F_PHONE_AUTH_NUMBER);
        this.mEmergencyUrl       = JSONUtils326.getString(data, F_EMERGENCY_URL);
        
        // "information" is nested one level deeper, inside "data", so its message and url are read
        // as data.information.message and data.information.url.
        JSONObject info = JSONUtils326.getJSONObject(data, F_INFO);
        this.mInfoMsg            = JSONUtils326.getString(info, F_INFO_MESSAGE);
        this.mInfoUrl            = JSONUtils326.getString(info, F_INFO_URL);
        result = true;
      }
      else if (this.mResult.equals(RESULT_ERROR))
      {
        this.mToken = JSONUtils326.getString(jsonObj, F_TOKEN);
        this.mErrorCd = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
        this.mErrorMsg = ApiCommonError.getErrMsg(jsonObj, mActivity);
      }
      else
      {
        // APIの戻り値ではない場合
        this.mErrorCd = ERR_JSON_RESULT;
      }
      return result;
    }
  }

  /**
   * Stores the activity, user agent and app version; the request's auth fields stay blank until
   * setAuth.
   */
  public ApiCheck(Activity activity, String UA, String appVer)
  {
    mActivity = activity;
    UserAgent = UA;
    appVersion = appVer;
  }

  public void execute()
  {
    httpHelper = new HttpHelper(mActivity);
    // The check runs with no dialog, so no message string is supplied.
    httpHelper.setDialogRequired(false, null);
    // Posted with the helper's default content type, since only text fields are sent.
    httpHelper.setPost(URL);
    httpHelper.addParamList(req.getFormParam());
    if (!TextUtils.isEmpty(UserAgent))
    {
      httpHelper.setUA(UserAgent);
    }
    httpHelper.callback(new HttpHelperCallbackHandler(){

      @Override
      public void onDone(int statusCd, String jsonResult)
      {
        // Parses first so that res is filled before either hook runs; a failed transport still
        // parses the body and always ends in the error hook.
        res.setResponse(jsonResult);
        if (res.mResult.equals(RESULT_OK))
        {
          onApiResultOk();
        }
        else
        {
          onApiResultError();
        }
      }

      @Override
      public void onFail(int statusCd, String jsonResult)
      {
        res.setResponse(jsonResult);
        onApiResultError();
      }
    });
    httpHelper.execute();
  }
  private HttpHelper httpHelper;

  public void onStart()
  {
    if (httpHelper != null)
    {
      httpHelper.onStart();
    }
  }
  public void onPause()
  {
    if (httpHelper != null)
    {
      httpHelper.onPause();
    }
  }
  public void cancel()
  {
    if (httpHelper != null)
    {
      httpHelper.cancel(true);
    }
  }

  /**
   * Empty hooks for a subclass to override; they take no arguments, so any result has to be read
   * from res.
   */
  protected void onApiResultOk()
  {
    // do nothing
  }

  protected void onApiResultError()
  {
    // do nothing
  }

}
