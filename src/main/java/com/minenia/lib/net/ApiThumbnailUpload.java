/*
 * Uploads one image file together with the user's auth fields and a target size as a multipart
 * POST, then parses the JSON reply into res and reports through overridable hooks. The caller
 * fills req with setAuth, setSize and addFiles and then calls execute. The constructor presets
 * width and height to 128 and the flag to 1. The helper's callbacks run res.setResponse and then
 * onApiResultOk or onApiResultError with the reqNo given to execute, so a subclass can tell
 * several uploads apart. onStart, onPause and cancel forward to the current helper, and do nothing
 * before the first execute or after a reply has been parsed.
 */
package com.minenia.lib.net;

import android.app.Activity;
import android.text.TextUtils;

import com.minenia.lib.AppInfo;
import com.minenia.lib.R;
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

public class ApiThumbnailUpload implements ApiConfig
{
  private static final String URL = "https://service.example/web/php/app_thumbnail_upload.php";
  private static final String F_FLAG   = "flag";
  private static final String F_HEIGHT = "height";
  private static final String F_WIDTH  = "width";
  private static final String F_FILE   = "upload_file";
  private static final String F_URL    = "url";
  private static final String MIME_PNG = "image/png";
  private static final String MIME_JPG = "image/jpeg";
  private static final int DEFAULT_WIDTH  = 128;
  private static final int DEFAULT_HEIGHT = 128;
  private static final int DEFAULT_FLAG   = 1;
  
  /**
   * Passed to the helper as the dialog switch; the constructor sets it true, so clear it before
   * execute for an upload without a connecting dialog.
   */
  public boolean progress;

  private Activity mActivity;

  private final String UserAgent;

  /**
   * Both objects are inner-class instances bound to this uploader; res is reset and refilled on
   * every reply, so read it in the hooks or before the next execute.
   */
  public final ApiRequest  req = new ApiRequest();
  public final ApiResponse res = new ApiResponse();

  public class ApiRequest
  {
    private String mMineniaId;
    private int mThemeId;
    private String mToken;
    private int mHeight;
    private int mWidth;
    private int mFlag;
    private String mFile;
    private String mMime;
  
    public void setAuth(AppInfo app)
    {
      mMineniaId = app.mineniaId;
      mThemeId   = app.themeId;
      mToken     = app.token;
    }
        
    /**
     * Clamps width and height to at least 1 and reduces the flag to 0 or 1, e.g. setSize(0, 300,
     * 5) stores width 1, height 300, flag 1, and setSize(64, 64, -2) stores flag 0.
     */
    public void setSize(int w, int h, int flag)
    {
      mWidth  = (w < 1 ? 1 : w);
      mHeight = (h < 1 ? 1 : h);
      mFlag   = (flag > 0 ? 1 : 0);
    }
    
    /**
     * Keeps a single file, replacing any earlier one, and picks its MIME type from a
     * case-sensitive suffix: "a.png" gives image/png, "a.jpeg" gives image/jpeg, while "a.PNG" or
     * "a.gif" leave the type null. A null path throws NullPointerException at endsWith.
     */
    public void addFiles(String uploadFile)
    {
      mFile = uploadFile;
      if (uploadFile.endsWith(".png"))
      {
        mMime = ApiThumbnailUpload.MIME_PNG;
      }
      else if (uploadFile.endsWith(".jpg") || uploadFile.endsWith(".jpeg"))
      {
        mMime = ApiThumbnailUpload.MIME_JPG;
      }
      else
      {
        mMime = null;
      }
    }
    
    /**
     * Builds only the text fields, in a fixed order; the file is attached separately through
     * addfile. If one of the three caught exceptions occurs, null is returned rather than a
     * partial list.
     */
    public List<NameValuePair> getFormParam()
    {
      List<NameValuePair> result = new ArrayList<NameValuePair>();
      try {
        result.add(new BasicNameValuePair(F_MINENIA_ID, mMineniaId));
        result.add(new BasicNameValuePair(F_THEME_ID,   String.valueOf(mThemeId)));
        result.add(new BasicNameValuePair(F_TOKEN,  mToken));
        result.add(new BasicNameValuePair(F_HEIGHT, String.valueOf(mHeight)));
        result.add(new BasicNameValuePair(F_WIDTH,  String.valueOf(mWidth)));
        result.add(new BasicNameValuePair(F_FLAG,   String.valueOf(mFlag)));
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
    public String mUrl;
    
    /**
     * Returns true only when "result" is ok, which also fills token and url; an error result fills
     * token, code and a message resolved by ApiCommonError with the activity; any other value sets
     * ERR_JSON_RESULT.
     */
    public boolean setResponse(String responseJSON)
    {
      boolean result = false;
      
      this.mResult    = null;
      this.mToken     = null;
      this.mUrl       = null;
      this.mErrorCd   = 0;
      this.mErrorMsg  = null;

      // Dropping the helper here is what turns onStart, onPause and cancel into no-ops once a
      // reply has been handled.
      httpHelper = null;

      // 受け取ったJSONを解析
      JSONObject jsonObj = null;
      // A body that is not valid JSON is only printed, and jsonObj stays null for the lookups that
      // follow.
      try {
        jsonObj = new JSONObject(responseJSON);
        Log.d("ThumbUp-API", jsonObj.toString(4));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      this.mResult = JSONUtils326.getString(jsonObj, F_RESULT);
      // 戻り値の"result"項目から処理を判断
      // "ok"の場合のみ、データセットを行う。
      if (this.mResult.equals(RESULT_OK)) {
        // トークンセット
        this.mToken   = JSONUtils326.getString(jsonObj, F_TOKEN);
        this.mUrl     = JSONUtils326.getString(jsonObj, F_URL);
        result  = true;
      }
      else if (this.mResult.equals(RESULT_ERROR))
      {
        this.mToken    = JSONUtils326.getString(jsonObj, F_TOKEN);
        this.mErrorCd  = JSONUtils326.getInt(jsonObj, F_ERROR_CD);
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
   * Writes the defaults straight into req, so a request without setSize goes out as width 128,
   * height 128, flag 1.
   */
  public ApiThumbnailUpload(Activity parentActivity, String UA)
  {
    mActivity = parentActivity;
    
    req.mHeight = ApiThumbnailUpload.DEFAULT_HEIGHT;
    req.mWidth = ApiThumbnailUpload.DEFAULT_WIDTH;
    req.mFlag = ApiThumbnailUpload.DEFAULT_FLAG;
    UserAgent = UA;
    progress = true;
  }

  public void execute(final int reqNo)
  {
    // A new helper is made on each call, and the field then refers only to the latest request, so
    // cancel reaches that one alone.
    httpHelper = new HttpHelper(mActivity);
    httpHelper.setDialogRequired(progress, mActivity.getString(R.string.com_minenia_lib_api_conecting_msg));
    // Multipart is needed because the file travels in the same body as the text fields.
    httpHelper.setPost(URL, HttpHelper.MIME_MULTIPART_FORMDATA);
    httpHelper.addParamList(req.getFormParam());
    httpHelper.addfile(F_FILE, req.mFile, req.mMime);
    // The user agent is replaced only for a non-empty value; null or "" keeps the helper's own.
    if (!TextUtils.isEmpty(UserAgent))
    {
      httpHelper.setUA(UserAgent);
    }

    // onDone dispatches on the parsed result, while onFail always ends in the error hook, after
    // parsing whatever body came with the failure, so res may still carry a server error code.
    httpHelper.callback(new HttpHelperCallbackHandler() {

      public void onDone(int statusCd, String jsonResult)
      {
        res.setResponse(jsonResult);
        if (res.mResult.equals(RESULT_OK))
        {
          onApiResultOk(reqNo);
        }
        else
        {
          onApiResultError(reqNo);
        }
      }

      public void onFail(int statusCd, String jsonResult)
      {
        res.setResponse(jsonResult);
        onApiResultError(reqNo);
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
   * Empty hooks; a subclass overrides them and reads res, and reqNo is the number that was passed
   * to execute.
   */
  protected void onApiResultOk(final int reqNo)
  {
    // do nothing
  }

  protected void onApiResultError(final int reqNo)
  {
    // do nothing
  }

}
