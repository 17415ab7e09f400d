/*
 * Asks the server to delete one of the user's three contact sets, chosen by number, with a
 * form-encoded POST, and parses the reply's change date. The caller runs setAuth and setNo before
 * execute. If no valid number is stored, execute skips the network and calls onApiResultError at
 * once. Otherwise the reply passes through res.setResponse, which clears the helper reference, and
 * then to onApiResultOk or onApiResultError. Error messages here are resolved through
 * ApiLinkleError instead of ApiCommonError.
 */
package com.minenia.linkle.api;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.lib.R;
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

public class ApiDeleteMyContact implements ApiConfig
{
  private static final String URL = "https://service.example/web/php/app_linkle_own_address_delete.php";

  private static final String F_SET_NO = "contact_set_no";
  private static final String F_UPDATE = "change_date";

  /**
   * Decides whether execute asks the helper for a connecting dialog; true from the constructor.
   */
  public boolean progress;

  private Activity mActivity;

  private final String UserAgent;

  public final ApiRequest  req = new ApiRequest();
  public final ApiResponse res = new ApiResponse();

  public class ApiRequest
  {
    private String mMineniaId;
    private int mThemeId;
    private String mToken;
    private int mSetNo;
    
    public void setAuth(AppInfo app)
    {
      mMineniaId = app.mineniaId;
      mThemeId = app.themeId;
      mToken = app.token;
    }

    /**
     * Accepts only CD_CELL1 to CD_CELL3: setNo(2) stores 2 and returns true, while setNo(4) or
     * setNo(0) stores 0 and returns false, wiping any number set earlier.
     */
    public boolean setNo(int no)
    {
      if (no >= CD_CELL1 && no <= CD_CELL3)
      {
        mSetNo = no;
        return true;
      }
      else
      {
        mSetNo = 0;
        return false;
      }
    }
    
    /**
     * Returns 0 when no valid number is stored, the same value execute treats as unset.
     */
    public int getSetNo()
    {
      return mSetNo;
    }

    /**
     * Sends the set number as a decimal string after the three auth fields; one of the caught
     * exceptions makes it return null.
     */
    public List<NameValuePair> getFormParam()
    {
      List<NameValuePair> result = new ArrayList<NameValuePair>();
      try {
        result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
        result.add(new BasicNameValuePair(F_THEME_ID,   String.valueOf(mThemeId)));
        result.add(new BasicNameValuePair(F_TOKEN,     mToken));
        result.add(new BasicNameValuePair(F_SET_NO,    String.valueOf(mSetNo)));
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
    public int mErrorCd;
    public String mErrorMsg;
    public String mErrorUrl;
    public String mToken;
    /**
     * The deletion's change date, converted to a long by longDateUTC; it stays 0 unless the result
     * is ok.
     */
    public long mUpdate;
    
    /**
     * Resets the fields and clears the helper, then returns true only for an ok result, which
     * fills token and mUpdate; an error result fills token, code and an ApiLinkleError message;
     * anything else sets ERR_JSON_RESULT.
     */
    public boolean setResponse(String responseJSON)
    {
      boolean result = false;
      
      this.mResult    = null;
      this.mToken     = null;
      this.mUpdate    = 0;
      this.mErrorCd   = 0;
      this.mErrorMsg  = null;

      httpHelper = null;

      // 受け取ったJSONを解析
      JSONObject jsonObj = null;
      try {
        jsonObj = new JSONObject(responseJSON);
        Log.d("Delete-MyContact-API", jsonObj.toString(4));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      this.mResult = JSONUtils326.getString(jsonObj, F_RESULT);
      // 戻り値の"result"項目から処理を判断
      // "ok"の場合のみ、データセットを行う。
      if (this.mResult.equals(RESULT_OK)) {
        // トークンセット
        this.mToken   = JSONUtils326.getString(jsonObj, F_TOKEN);
        // The change date is read from the top level of the reply, beside "result", not from a
        // nested object.
        this.mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(jsonObj, F_UPDATE));
        result  = true;
      }
      else if (this.mResult.equals(RESULT_ERROR))
      {
        this.mToken    = JSONUtils326.getString(jsonObj, F_TOKEN);
        this.mErrorCd  = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
        this.mErrorMsg = ApiLinkleError.getErrMsg(jsonObj, mActivity);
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
   * Leaves the set number at 0, so execute reports an error without sending anything until setNo
   * succeeds.
   */
  public ApiDeleteMyContact(Activity parentActivity, String UA)
  {
    mActivity = parentActivity;
    progress = true;
    UserAgent = UA;
  }

  public void execute()
  {
    // 0 is both the unset value and what setNo stores on rejection. The hook then runs
    // synchronously with ERR_API_NOEXIST_CSET_NO, and the other res fields keep whatever an
    // earlier reply left.
    if (req.mSetNo == 0)
    {
      // set number was not set to a valid value
      res.mErrorCd = ApiLinkleError.ERR_API_NOEXIST_CSET_NO;
      onApiResultError();
    }
    else
    {
      // A new helper is built only for a valid number, and the field then refers to this latest
      // request.
      httpHelper = new HttpHelper(mActivity);
      httpHelper.setDialogRequired(progress, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
      // Form encoding is enough here because, unlike the upload, no file is attached.
      httpHelper.setPost(URL, HttpHelper.MIME_FROM_ENCODED);
      httpHelper.addParamList(req.getFormParam());
      if (!TextUtils.isEmpty(UserAgent))
      {
        httpHelper.setUA(UserAgent);
      }

      httpHelper.callback(new HttpHelperCallbackHandler() {

        // res is filled before either hook runs; onFail also parses the failure body, then always
        // calls the error hook.
        public void onDone(int statusCd, String jsonResult)
        {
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

        public void onFail(int statusCd, String jsonResult)
        {
          res.setResponse(jsonResult);
          onApiResultError();
        }
      });
      httpHelper.execute();
    }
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
   * Empty hooks; a subclass overrides them and reads res, including the early error code from
   * execute.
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
