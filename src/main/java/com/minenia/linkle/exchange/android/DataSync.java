/*
 * Runs one sync pass of up to three contact sets between the server and local SharedPreferences,
 * driven by a chain of asynchronous API callbacks. exec checks the stored ids and token, then runs
 * ApiCheck, whose success handler calls checkUpdate; that may refresh user info and the profile
 * picture before calling updateContact(1). updateContact compares each set's server date from the
 * ApiCheck response with the date stored in preferences and starts at most one download or upload.
 * That transfer's callback calls updateContact with the next set number, and falling past set 3
 * hides the progress dialog and calls dataSyncCallback. The mode, errorPhoneNo and the ApiCheck
 * response are shared by every step of the chain.
 */
package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.minenia.lib.AppInfo;
import com.minenia.lib.LoginActivity;
import com.minenia.lib.StartActivity;
import com.minenia.lib.net.ApiCommonError;
import com.minenia.lib.net.ApiGetUserInfo;
import com.minenia.linkle.api.ApiCheck;
import com.evrofen.lib326.Downloader;
import com.evrofen.lib326.DownloaderCallbackHandler;
import com.evrofen.lib326.FormatUtils326;
import com.evrofen.lib326.Log;

import java.io.File;

/**
 * 
 * リンクル 名刺交換機能　演算フレームワーク
 * 
 */
public class DataSync implements LinkleExchangeConfig {
    /**
     * exec treats this value, and any value below 1, as "no sync" and reports success at once.
     */
    public final static int MODE_NONE = 0;
    public final static int MODE_DOWN = 1;	/*同期モード：サーバーダウンロード優先*/
    public final static int MODE_UP = 2;	/*同期モード：サーバーアップロード優先*/
    /**
     * Lets a transfer run in either direction, toward whichever side has the newer date.
     */
    public final static int MODE_NEW = 3;	/*同期モード：新しい日付優先*/
    /**
     * Request codes for startActivityForResult.
     */
    public final static int START_PAGE = 1001;
    public final static int LOGIN_DIALOG = 1002;
    private Activity mActivity;

    private AppInfo app;
    private ProgressDialog dialog = null;

    /**
     * isProgressShow tracks whether the dialog is up. progressAll must be true for progressStart
     * to show a dialog, and progressPause resets it.
     */
    private boolean isProgressShow;
    private boolean progressAll;
    private ApiCheck apiCk;
    private MyContactData cdata;
    private int mode;
    /**
     * Set to null at the start of each run. The user-info reply sets it to the unverified phone
     * number, or to "" once verified, and its value is passed to dataSyncCallback.
     */
    private String errorPhoneNo;

    public DataSync(AppInfo parentApp, Activity parentActivity) {
        app = parentApp;
        mActivity = parentActivity;
        progressAll = false;
        isProgressShow = false;
        errorPhoneNo = null;

        // On success the new token is stored before checkUpdate continues the chain. On error the
        // chain stops with a toast, and dataSyncCallback is never reached; only the expired-token
        // code opens the login screen.
        apiCk = new ApiCheck(mActivity, app.UA, APP_VER) {

            @Override
            protected void onApiResultOk() {
                super.onApiResultOk();
                DataSync.this.app.token = res.mToken;
                DataSync.this.checkUpdate();
            }

            @Override
            protected void onApiResultError() {
                super.onApiResultError();
                DataSync.this.progressPause();
                if (!TextUtils.isEmpty(res.mToken))
                    DataSync.this.app.token = res.mToken;
                Toast.makeText(DataSync.this.app.getApplicationContext(), res.mErrorMsg, Toast.LENGTH_LONG).show();
                if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
                    DataSync.this.openLoginDialog();
                }
            }
        };
        cdata = new MyContactData(app, mActivity) {

            @Override
            protected void callbackApiToData() {
                super.callbackApiToData();
                // After a download error mSet still holds what it held before, so the set asked
                // for decides where the chain goes on, and mSet is saved only when the download
                // filled it with that set.
                int askedNo = apiGetMC.req.getSetNo();
                Log.d("contactdata-callback","SET NO:" + String.valueOf(mSet.setNo) + "/" + askedNo);
                if ("ok".equals(apiGetMC.res.mResult))
                    saveToSp(askedNo);
                DataSync.this.updateContact(askedNo + 1);

            }

            @Override
            protected void callbackDataToApi(final long serverUpdate) {
                super.callbackDataToApi(serverUpdate);
                // A positive server date is stored as the set's local date, so the next run sees
                // equal dates and skips the set. With 0 or below the stored date is left as it
                // was, and the chain still moves on to the next set.
                if (serverUpdate > 0) {
                    SharedPreferences.Editor ep = DataSync.this.app.sp.edit();
                    // Only sets 1 to 3 have a preference key; any other set number stores nothing,
                    // although the commit still runs.
                    switch (mSet.setNo) {
                    case 1:
                        ep.putLong(KEY_MYCONTACT1_UPDATE, serverUpdate);
                        break;
                    case 2:
                        ep.putLong(KEY_MYCONTACT2_UPDATE, serverUpdate);
                        break;
                    case 3:
                        ep.putLong(KEY_MYCONTACT3_UPDATE, serverUpdate);
                        break;
                    }
                    ep.commit();
                }
                DataSync.this.updateContact(mSet.setNo + 1);
            }
        };

        cdata.progress = false;
        Log.d("dSync", "CREATE");
    }

    /**
     * Called when a run passes the last set in updateContact, or when exec gets a mode of 0 or
     * less. phoneAuth is true only when app.phoneAuthError is 0.
     */
    protected void dataSyncCallback(boolean phoneAuth, String phoneNo, int mode) {
        //処理の終了時点に呼ばれるコールバックメソッド
    }

    /***
     * 処理実行
     * @param mode ： MODE_DOWN,MODE_UP,MODE_NEW
     * <br>１：サーバーダウンロード優先
     * <br>２：サーバーアップロード優先
     * <br>３：更新日優先
     */
    public void exec(int mode) {
        // Without a mineniaId the start page opens. Without a token the login dialog opens if a
        // login ID exists, otherwise the start page. None of these paths calls dataSyncCallback.
        this.mode = mode;
        if (TextUtils.isEmpty(app.mineniaId)) {
            // start-new-user
            openStartPage();
        } else if (TextUtils.isEmpty(app.token)) {
            // renew-token
            if (TextUtils.isEmpty(app.loginId)) {
                openStartPage();
            } else {
                openLoginDialog();
            }
        } else {
            if (mode > 0) {
                // update
                progressPause();
                // progressPause has just cleared progressAll, so it must be set again here or
                // progressStart shows no dialog.
                progressAll = true;
                isProgressShow = false;
                errorPhoneNo = null;
                progressStart();
                apiCk.req.setAuth(app);
                apiCk.execute();
            } else {
                // not-update
                dataSyncCallback(true, "", mode);
            }

        }
    }

    private void checkUpdate() {
        Log.d("UPDATE-CONPARE", "sv-uid:" + FormatUtils326.stringDateUTC(apiCk.res.mUserInfoUpdate) + " /ap-uid:"
                + FormatUtils326.stringDateUTC(app.uiUpdate));
        // User info is fetched again when the server reports no date (0), a date newer than the
        // cached one, or while the phone number is not verified.
        if (apiCk.res.mUserInfoUpdate == 0 || apiCk.res.mUserInfoUpdate > app.uiUpdate
                || app.phoneAuthError != 0) {

            // On success this stores the token and date, tracks phone verification and continues
            // through updatePict. On error the chain ends with a toast, and dataSyncCallback is
            // not called.
            final ApiGetUserInfo apiGetUI = new ApiGetUserInfo(mActivity, app.UA) {

                @Override
                protected void onApiResultOk() {
                    super.onApiResultOk();
                    DataSync.this.app.token = res.mToken;
                    DataSync.this.app.uiUpdate = res.mUpdate;
                    if (!TextUtils.isEmpty(res.mEmail)) {
                        DataSync.this.app.mailAuthWait = false;
                    }
                    // An unverified number raises the phoneAuthError count and is remembered,
                    // while a verified state resets both. Any other reply leaves errorPhoneNo
                    // unchanged.
                    if (!TextUtils.isEmpty(res.mPhone) && res.mPhoneAuth == 0) {
                        DataSync.this.app.phoneAuthError++;
                        DataSync.this.errorPhoneNo = res.mPhone;
                    } else if (res.mPhoneAuth == 1) {
                        DataSync.this.app.phoneAuthError = 0;
                        DataSync.this.errorPhoneNo = "";
                    }
                    DataSync.this.updatePict(res.mPfXlarge);
                }

                @Override
                protected void onApiResultError() {
                    super.onApiResultError();
                    DataSync.this.progressPause();
                    if (!TextUtils.isEmpty(res.mToken))
                        DataSync.this.app.token = res.mToken;
                    Toast.makeText(DataSync.this.app.getApplicationContext(), res.mErrorMsg, Toast.LENGTH_LONG).show();
                }
            };
            apiGetUI.progress = false;
            apiGetUI.req.setAuth(app);
            apiGetUI.execute();

        } else {
            updateContact(1);
        }
    }

    /**
     * faceUrl is saved even when it is empty. With a URL, the picture downloads to PICT_FILE, and
     * both success and failure continue at set 1, so a failed download only shows a toast.
     */
    private void updatePict(String pictUrl) {
        cdata.mSet.faceUrl = pictUrl;
        cdata.saveFaceUrl();
        if (!TextUtils.isEmpty(pictUrl)) {

            File f = app.getFileStreamPath(MyContactData.PICT_FILE);
            Downloader dwnImg = new Downloader(mActivity, pictUrl, f);
            dwnImg.callback(new DownloaderCallbackHandler() {

                @Override
                public void onDone(int statusCd) {
                    DataSync.this.updateContact(1);
                }

                @Override
                public void onFail(int statusCd, String response) {
                    Toast.makeText(DataSync.this.app.getApplicationContext(), R.string.pict_download_error, Toast.LENGTH_SHORT)
                    .show();
                    DataSync.this.updateContact(1);
                }
            });
            dwnImg.setDialogRequired(false, null);
            dwnImg.execute();
        } else {
            updateContact(1);
        }

    }

    /**
     * Cases fall through on purpose. When the server and stored dates are equal, or the mode
     * allows no transfer for the newer side, the next set is checked. Otherwise the matching
     * transfer runs and the switch breaks so the transfer callback can continue with the next set.
     */
    private void updateContact(int ckContactNo) {

        // Each set falls through to the next one when nothing needs syncing
        switch (ckContactNo) {
        case 1: {
            long appUpd = app.sp.getLong(KEY_MYCONTACT1_UPDATE, 0);
            Log.d("UPDATE-CONPARE", "sv-c1d:" + FormatUtils326.stringDateUTC(apiCk.res.mMyContact1Update) + " /ap-c1d:"
                    + FormatUtils326.stringDateUTC(appUpd));
            Log.d("LONG-VALUE", String.valueOf(apiCk.res.mMyContact1Update) + "/" + String.valueOf(appUpd));

            // Example: in MODE_UP with a server date of 200 and a local date of 100, the server is
            // newer. Only MODE_DOWN or MODE_NEW may download, so no break runs and control falls
            // into case 2.
            if (apiCk.res.mMyContact1Update > appUpd) {
                // Sv -> app
                if (mode == MODE_DOWN || mode == MODE_NEW) {
                    cdata.downloadFromSv(1);
                    break;
                }
            } else if (apiCk.res.mMyContact1Update < appUpd) {
                // app -> Sv
                if (mode == MODE_UP || mode == MODE_NEW) {
                    // The set is loaded from preferences into cdata before uploadToSv runs for the
                    // same number.
                    cdata.loadFromSp(1);
                    cdata.uploadToSv(1);
                    break;
                }
            }
        }
        case 2: {
            long appUpd = app.sp.getLong(KEY_MYCONTACT2_UPDATE, 0);
            Log.d("UPDATE-CONPARE", "sv-c2d:" + FormatUtils326.stringDateUTC(apiCk.res.mMyContact2Update) + " /ap-c2d:"
                    + FormatUtils326.stringDateUTC(appUpd));
            Log.d("LONG-VALUE", String.valueOf(apiCk.res.mMyContact2Update) + "/" + String.valueOf(appUpd));

            if (apiCk.res.mMyContact2Update > appUpd) {
                // Sv -> app
                if (mode == MODE_DOWN || mode == MODE_NEW) {
                    cdata.downloadFromSv(2);
                    break;
                }
            } else if (apiCk.res.mMyContact2Update < appUpd) {
                // app -> Sv
                if (mode == MODE_UP || mode == MODE_NEW) {
                    cdata.loadFromSp(2);
                    cdata.uploadToSv(2);
                    break;
                }
            }

        }
        case 3: {
            long appUpd = app.sp.getLong(KEY_MYCONTACT3_UPDATE, 0);
            Log.d("UPDATE-CONPARE", "sv-c3d:" + FormatUtils326.stringDateUTC(apiCk.res.mMyContact3Update) + " /ap-c3d:"
                    + FormatUtils326.stringDateUTC(appUpd));
            Log.d("LONG-VALUE", String.valueOf(apiCk.res.mMyContact3Update) + "/" + String.valueOf(appUpd));

            if (apiCk.res.mMyContact3Update > appUpd) {
                // Sv -> app
                if (mode == MODE_DOWN || mode == MODE_NEW) {
                    cdata.downloadFromSv(3);
                    break;
                }
            } else if (apiCk.res.mMyContact3Update < appUpd) {
                // app -> Sv
                if (mode == MODE_UP || mode == MODE_NEW) {
                    cdata.loadFromSp(3);
                    cdata.uploadToSv(3);
                    break;
                }
            }
        }

        // Reached after set 3, or directly when a callback passes a set number above 3.
        default:
            progressPause();

            boolean authCk;
            if (app.phoneAuthError == 0) {
                authCk = true;
            } else {
                authCk = false;
            }
            dataSyncCallback(authCk, errorPhoneNo, mode);
            break;
        }

    }

    /**
     * The login id falls back to the device phone number when none is stored. The hosting activity
     * receives the result under request code START_PAGE.
     */
    private void openStartPage() {

        String mSettingLoginId;
        if (TextUtils.isEmpty(app.loginId))
            mSettingLoginId = app.devicePhoneNo;
        else
            mSettingLoginId = app.loginId;

        Intent startParam = new Intent(mActivity, StartActivity.class);

        startParam.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startParam.putExtra(AppInfo.KEY_LOGIN_ID, mSettingLoginId);
        startParam.putExtra(StartActivity.KEY_MSG, app.getString(R.string.start_welcome));
        startParam.putExtra(StartActivity.KEY_APP_ID, APP_ID);
        startParam.putExtra(StartActivity.KEY_APP_VER, APP_VER);
        startParam.putExtra(StartActivity.KEY_GCM_ID, "");
        startParam.putExtra(StartActivity.KEY_LOG_FLAG, false);
        startParam.putExtra(StartActivity.KEY_COUNTRY_CD, app.simCountryCd);
        mActivity.startActivityForResult(startParam, START_PAGE);

    }

    /**
     * Uses the same login-id fallback as openStartPage. The result comes back under request code
     * LOGIN_DIALOG.
     */
    private void openLoginDialog() {

        String mSettingLoginId;
        if (TextUtils.isEmpty(app.loginId))
            mSettingLoginId = app.devicePhoneNo;
        else
            mSettingLoginId = app.loginId;

        Intent loginParam = new Intent(mActivity, LoginActivity.class);
        loginParam.putExtra(AppInfo.KEY_LOGIN_ID, mSettingLoginId);
        loginParam.putExtra(LoginActivity.KEY_APP_ID, APP_ID);
        loginParam.putExtra(LoginActivity.KEY_APP_VER, APP_VER);
        loginParam.putExtra(LoginActivity.KEY_GCM_ID, "");
        loginParam.putExtra(LoginActivity.KEY_LOG_FLAG, false);
        loginParam.putExtra(LoginActivity.KEY_COUNTRY_CD, app.simCountryCd);
        mActivity.startActivityForResult(loginParam, LOGIN_DIALOG);

    }

    /**
     * Shows at most one dialog per run. It needs progressAll set by exec, no dialog already shown,
     * and an activity that is not finishing.
     */
    public void progressStart() {
        Log.d("dSYNC-progressStart", "isPshow:" + String.valueOf(isProgressShow) + "/pAll:"
                + String.valueOf(progressAll) + "/finish:" + String.valueOf(mActivity.isFinishing()));
        if (!isProgressShow && progressAll && !mActivity.isFinishing()) {
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.com_minenia_linkle_api_conecting_msg));
            dialog.show();
            isProgressShow = true;
        }
    }

    /**
     * Dismisses any dialog and clears both flags, so later progressStart calls do nothing until
     * exec runs again.
     */
    public void progressPause() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        isProgressShow = false;
        progressAll = false;
    }

    /**
     * Hides the dialog, then cancels the token check and any contact transfer held by cdata.
     */
    public void cancel() {
        Log.d("dSync", "CANCEL");

        progressPause();
        apiCk.cancel();
        cdata.cancel();
    }

}
