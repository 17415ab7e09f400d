/*
 * Holds one contact set in a ContactSetData buffer (mSet) and moves it between the server API,
 * that buffer, SharedPreferences and vCard text. Server calls go through three request objects
 * built in the constructor. Their result handlers store the returned token in app.token, update
 * mSet, and then call the empty hooks callbackApiToData or callbackDataToApi, which a subclass
 * overrides to react. loadFromSp fills mSet from storage, and saveToSp and deleteToSp write or
 * remove it, all under keys offset by the set number times 1000. makeVCard reads only mSet, so the
 * buffer must be loaded or downloaded first, and the public flags start and end decide whether the
 * card's header and footer are written.
 */
package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.minenia.lib.AppInfo;
import com.minenia.lib.net.ApiCommonError;
import com.minenia.linkle.api.ApiDeleteMyContact;
import com.minenia.linkle.api.ApiGetMyContact;
import com.minenia.linkle.api.ApiSetMyContact;
import com.evrofen.lib326.Log;
import com.evrofen.lib326.StringUtils326;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * クラス名 ：MyContactData
 * 
 * <pre>
 * 概要 　　：
 * 	連絡先データを管理する。
 * 　・通信（API）、一時データ、SPストレージ、vCardの間でデータを変換する。
 * </pre>
 * 
 */
public class MyContactData implements LinkleExchangeConfig {

    /**
     * Length of every per-item array in mSet (kind, vName, uDate, aFlag) as read by loadFromSp,
     * and also the number of line slots makeVCard fills, indexes 0 to 29.
     */
    public final static int MAX_ITEM = 30;

    /**
     * Approval flag values sent with each item; uploadToSv always sends AUTH_NOCK for the KEY_KIND
     * entry.
     */
    public final static int AUTH_WAIT = 0;// 承認待ち
    public final static int AUTH_OK = 1;// 承認済み
    public final static int AUTH_NOCK = 2;// 未承認

    /**
     * Passed to makeVCard(int) to pick the card variant, and every vcd helper switches on the same
     * value; an unknown value makes makeVCard(int) return null.
     */
    public final static int IPHONE_TYPE = 1;// iPhone用vCard
    public final static int ANDROID_TYPE = 2;// Android用vCard
    public final static int KEITAI_TYPE = 3;// 携帯用vCard

    /**
     * Charset names passed to QuotedPrintableCodec and written into the CHARSET parameter. The
     * Keitai one is uppercased with Locale.US before it is written, and iPhone cards carry no
     * CHARSET parameter at all.
     */
    public final static String IPHONE_CHARSET = "UTF-8";
    public final static String ANDROID_CHARSET = "UTF-8";
    public final static String KEITAI_CHARSET = "Shift_JIS";

    /**
     * File read with openFileInput by vcdFaceBase64; the photo is embedded only when mSet.faceUrl
     * is non-empty, but the bytes come from this file, not from that URL.
     */
    public final static String PICT_FILE = "myface.jpg";

    //---vCard設定用---------------------
    public final static String INTERNET = "INTERNET";
    /**
     * INTERNET is the EMAIL type passed to vcdEmail; CELL, FAX and VOICE are the TEL types passed
     * to vcdTel, written after any kind value.
     */
    public final static String CELL = "CELL";
    public final static String FAX = "FAX";
    public final static String VOICE = "VOICE";

    //---------------------------------
    private AppInfo app;
    //---------------------------------
    protected ContactSetData mSet;
    /**
     * Line terminator chosen by makeVCard for the current type; vcdFaceBase64 also uses it to fold
     * the photo, so it only holds the right value while makeVCard runs.
     */
    private String mNewLine;

    /**
     * When start is false makeVCard leaves out BEGIN, VERSION and the name lines; when end is
     * false it leaves out END. Both begin false, so a caller must set them to get a complete card.
     * progress is copied into each request just before it runs.
     */
    public boolean start;
    public boolean end;
    public boolean progress;

    //---------------------------------
    ApiGetMyContact apiGetMC;
    /**
     * The three request objects are created once in the constructor and reused on every call;
     * downloadFromSv, uploadToSv and deteleSv reset their auth and number before each execute.
     */
    private ApiSetMyContact apiSetMC;
    private ApiDeleteMyContact apiDelMC;

    //---------------------------------

    public MyContactData(AppInfo pApp, Activity pActivity) {
		super();
		app = pApp;
		// The buffer starts cleared; loadFromSp or a successful download replaces its contents.
		mSet = new ContactSetData();
		mSet.clear();
		start = false;
		end = false;
		progress = false;

		// On success the token is always replaced; on error it is replaced only when the server
		// sent a non-empty one. ERR_API_TOKEN closes the activity and skips the callback.
		apiGetMC = new ApiGetMyContact(pActivity,app.UA) {

		    @Override
		    protected void onApiResultOk() {
		    	super.onApiResultOk();
		    	// The new token is stored before the data is converted, so any request started
		    	// from callbackApiToData authenticates with it.
		    	app.token = res.mToken;
		    	Log.d("apiGetM", "RES OK");
		    	setApiToData();
		    }

		    @Override
		    protected void onApiResultError() {
		    	super.onApiResultError();
		    	Log.d("apiGetM", "RES ERROR");
		    	if (TextUtils.isEmpty(res.mToken) == false) {
		    		app.token = res.mToken;
		    	}
		    	Toast.makeText(pActivity, res.mErrorMsg, Toast.LENGTH_LONG).show();
		    	// For any other error the hook still runs, but mSet is left as it was before the
		    	// request, so the hook cannot assume new data arrived.
		    	if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
		    		pActivity.finish();
		    	} else {
		    		callbackApiToData();
		    	}
		    }
		};

		// Same token and error handling as the get request. The hook receives the server's update
		// value on success and 0 on any non-token error, so a hook sees 0 after a failed write.
		apiSetMC = new ApiSetMyContact(pActivity,app.UA) {
		    @Override
		    protected void onApiResultOk() {
		    	super.onApiResultOk();
		    	app.token = res.mToken;
		    	callbackDataToApi(res.mUpdate);
		    }

		    @Override
		    protected void onApiResultError() {
		    	super.onApiResultError();
		    	if (TextUtils.isEmpty(res.mToken) == false) {
		    		app.token = res.mToken;
		    	}
		    	Toast.makeText(pActivity, res.mErrorMsg, Toast.LENGTH_LONG).show();
		    	if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
		    		pActivity.finish();
		    	} else {
		    		callbackDataToApi(0);
		    	}
		    }
		};

		apiDelMC = new ApiDeleteMyContact(pActivity,app.UA) {

		    @Override
		    protected void onApiResultOk() {
		    	super.onApiResultOk();
		    	app.token = res.mToken;
		    	// After a server delete, mSet is cleared and only setNo is restored from the
		    	// request, because deleteToSp takes that number and reads subject and update from
		    	// the now cleared buffer before the hook gets the server's update value.
		    	mSet.clear();
		    	mSet.setNo = req.getSetNo();
		    	deleteToSp(mSet.setNo);
		    	
		    	callbackDataToApi(res.mUpdate);
		    }

		    @Override
		    protected void onApiResultError() {
		    	super.onApiResultError();
		    	if (TextUtils.isEmpty(res.mToken) == false) {
		    		app.token = res.mToken;
		    	}
		    	Toast.makeText(pActivity, res.mErrorMsg, Toast.LENGTH_LONG).show();
		    	if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
		    		pActivity.finish();
		    	} else {
		    		callbackDataToApi(0);
		    	}
		    }
		};
	}	
    // --------------------------------------------------------------------------
    // Http通信 ＆ 変換処理
    // --------------------------------------------------------------------------

    public void downloadFromSv(int contactNo) {
    	// 連絡先を取得
    	apiGetMC.progress = progress;
    	// Nothing is returned here; the reply reaches setApiToData through the success handler in
    	// the constructor, or the error branch there.
    	apiGetMC.req.setAuth(app);
    	apiGetMC.req.setNo(contactNo);
    	apiGetMC.execute();
    }

    /**
     * Called only from the success handler. Takes the set number from the request rather than the
     * response, replaces mSet's contents with the set name, update value and item list from the
     * reply, and then fires the hook.
     */
    private void setApiToData() {
    	// API取得データを一時データに変換
    	mSet.contactListToSet(apiGetMC.req.getSetNo(), apiGetMC.res.mSetName,
    			apiGetMC.res.mUpdate, apiGetMC.res.mDataList);
    	callbackApiToData();
    }

    /**
     * Does nothing here; a subclass overrides it to act after a download ends, whether it
     * succeeded or failed with a non-token error.
     */
    protected void callbackApiToData() {
    }

    public void uploadToSv(int contactNo) {

    	// 連絡先を更新
    	apiSetMC.progress = progress;
    	apiSetMC.req.setAuth(app);
    	apiSetMC.req.setNo(contactNo);
    	apiSetMC.req.mSetName = mSet.subject;
    	// Every item is rebuilt from mSet on each call: clearData empties the previous request's
    	// list, then one entry per key is added with its display name, value, approval flag and
    	// update time taken from the arrays at that same key.
    	apiSetMC.req.clearData();

    	apiSetMC.req.addData(KEY_CELL1, mSet.vName[KEY_CELL1], mSet.cell1,
    			mSet.aFlag[KEY_CELL1], mSet.uDate[KEY_CELL1]);
    	apiSetMC.req.addData(KEY_CELL2, mSet.vName[KEY_CELL2], mSet.cell2,
    			mSet.aFlag[KEY_CELL2], mSet.uDate[KEY_CELL2]);
    	apiSetMC.req.addData(KEY_CELL3, mSet.vName[KEY_CELL3], mSet.cell3,
    			mSet.aFlag[KEY_CELL3], mSet.uDate[KEY_CELL3]);

    	apiSetMC.req.addData(KEY_EMAIL1, mSet.vName[KEY_EMAIL1], mSet.email1,
    			mSet.aFlag[KEY_EMAIL1], mSet.uDate[KEY_EMAIL1]);
    	apiSetMC.req.addData(KEY_EMAIL2, mSet.vName[KEY_EMAIL2], mSet.email2,
    			mSet.aFlag[KEY_EMAIL2], mSet.uDate[KEY_EMAIL2]);
    	apiSetMC.req.addData(KEY_EMAIL3, mSet.vName[KEY_EMAIL3], mSet.email3,
    			mSet.aFlag[KEY_EMAIL3], mSet.uDate[KEY_EMAIL3]);

    	apiSetMC.req.addData(KEY_FACEBOOK, mSet.vName[KEY_FACEBOOK], mSet.facebook,
    			mSet.aFlag[KEY_FACEBOOK], mSet.uDate[KEY_FACEBOOK]);
    	apiSetMC.req.addData(KEY_TWITTER, mSet.vName[KEY_TWITTER], mSet.twitter,
    			mSet.aFlag[KEY_TWITTER], mSet.uDate[KEY_TWITTER]);
    	apiSetMC.req.addData(KEY_LINE, mSet.vName[KEY_LINE], mSet.line,
    			mSet.aFlag[KEY_LINE], mSet.uDate[KEY_LINE]);
    	apiSetMC.req.addData(KEY_SKYPE, mSet.vName[KEY_SKYPE], mSet.skype,
    			mSet.aFlag[KEY_SKYPE], mSet.uDate[KEY_SKYPE]);
    	apiSetMC.req.addData(KEY_LINKEDIN, mSet.vName[KEY_LINKEDIN], mSet.linkedin,
    			mSet.aFlag[KEY_LINKEDIN], mSet.uDate[KEY_LINKEDIN]);
    	apiSetMC.req.addData(KEY_MIXI, mSet.vName[KEY_MIXI], mSet.mixi,
    			mSet.aFlag[KEY_MIXI], mSet.uDate[KEY_MIXI]);

    	// Multi-part fields are joined with ";" in the same layout saveToSp uses; family "Yamada",
    	// given "Taro", an empty additional name and nick "Tom" give "Yamada;Taro;;Tom".
    	apiSetMC.req.addData(KEY_NAME, mSet.vName[KEY_NAME], mSet.familyName + ";" + mSet.givenName + ";" + 
    			mSet.additionalName + ";" + mSet.nick, mSet.aFlag[KEY_NAME], mSet.uDate[KEY_NAME]);
    	apiSetMC.req.addData(KEY_KANA, mSet.vName[KEY_KANA], mSet.familyKana + ";" + mSet.givenKana,
    			mSet.aFlag[KEY_KANA], mSet.uDate[KEY_KANA]);

    	apiSetMC.req.addData(KEY_DESKPHONE1, mSet.vName[KEY_DESKPHONE1], mSet.deskPhone1,
    			mSet.aFlag[KEY_DESKPHONE1], mSet.uDate[KEY_DESKPHONE1]);
    	apiSetMC.req.addData(KEY_DESKPHONE2, mSet.vName[KEY_DESKPHONE2], mSet.deskPhone2,
    			mSet.aFlag[KEY_DESKPHONE2], mSet.uDate[KEY_DESKPHONE2]);
    	apiSetMC.req.addData(KEY_FAX, mSet.vName[KEY_FAX], mSet.fax,
    			mSet.aFlag[KEY_FAX], mSet.uDate[KEY_FAX]);

    	// The address starts with an empty first part, so seven parts are sent as
    	// ";ext;street;locality;region;postal;country"; loadFromSp reads the same layout and skips
    	// index 0.
    	apiSetMC.req.addData(KEY_ADDRESS, mSet.vName[KEY_ADDRESS], ";" + mSet.extendAddress + ";" + mSet.street + 
    			";" + mSet.locality + ";" + mSet.region + ";" + mSet.postalCd + ";" + 
    			mSet.country, mSet.aFlag[KEY_ADDRESS], mSet.uDate[KEY_ADDRESS]);

    	apiSetMC.req.addData(KEY_ORGANIZATION, mSet.vName[KEY_ORGANIZATION], mSet.organization + ";" + mSet.division,
    			mSet.aFlag[KEY_ORGANIZATION], mSet.uDate[KEY_ORGANIZATION]);
    	apiSetMC.req.addData(KEY_TITLE, mSet.vName[KEY_TITLE], mSet.title,
    			mSet.aFlag[KEY_TITLE], mSet.uDate[KEY_TITLE]);
    	apiSetMC.req.addData(KEY_WEB, mSet.vName[KEY_WEB], mSet.web,
    			mSet.aFlag[KEY_WEB], mSet.uDate[KEY_WEB]);

    	apiSetMC.req.addData(KEY_MEMO, mSet.vName[KEY_MEMO], mSet.memo,
    			mSet.aFlag[KEY_MEMO], mSet.uDate[KEY_MEMO]);

    	// KEY_KIND carries the whole kind list together with the set-level update value. It has an
    	// empty name and a fixed flag of AUTH_NOCK.
    	apiSetMC.req.addData(KEY_KIND, "", mSet.getKindString(), AUTH_NOCK, mSet.update);

    	apiSetMC.execute();
    }

    /**
     * Does nothing here; a subclass overrides it. It runs after an upload or delete, with the
     * server's update value on success or 0 on a non-token error.
     */
    protected void callbackDataToApi(final long update) {
    }

    /**
     * When the server delete succeeds, the handler in the constructor also removes the local copy
     * through deleteToSp.
     */
    public void deteleSv(int contactNo) {
    	// 連絡先をサーバから削除
    	apiDelMC.progress = progress;
    	apiDelMC.req.setAuth(app);
    	apiDelMC.req.setNo(contactNo);
    	apiDelMC.execute();
    }

    // --------------------------------------------------------------------------
    // SharedPreferences ⇔ 一時データ(mSet) 変換処理
    // --------------------------------------------------------------------------

    // SPストレージ → 一時データ取得
    public void loadFromSp(int contactNo) {
    	// Clears the buffer and records the number before reading, so every field reflects this
    	// set alone.
    	mSet.clear();
    	mSet.setNo = contactNo;

    	// SharedPreferencesから連絡先を取得
    	int no1000 = contactNo * 1000;

    	// Keys are the decimal string of contactNo * 1000 plus the item constant, so set 2 uses
    	// 2000 plus each constant and the three sets share one preferences file without clashing
    	// while the constants stay below 1000. The default of MAX_ITEM - 1 semicolons is an empty
    	// list with MAX_ITEM fields, so the array has an entry for every key even when nothing was
    	// saved.
    	mSet.kind = StringUtils326.split(app.sp.getString(String.valueOf(
    			no1000 + KEY_KIND), StringUtils326.repeat(";",
    	    			MAX_ITEM - 1)), ";", MAX_ITEM);
    	mSet.vName = StringUtils326.split(app.sp.getString(String.valueOf(
    			no1000 + KEY_VNAME), StringUtils326.repeat(";",
    	    			MAX_ITEM - 1)), ";", MAX_ITEM);

    	mSet.uDate = StringUtils326.splitLong(app.sp.getString(String.valueOf(
    			no1000 + KEY_CONTACT_UPDATE), StringUtils326.repeat(";",
    	    			MAX_ITEM - 1)), ";", MAX_ITEM);
    	mSet.aFlag = StringUtils326.splitInt(app.sp.getString(String.valueOf(
    			no1000 + KEY_AUTH_FLAG), StringUtils326.repeat(";",
    	    			MAX_ITEM - 1)), ";", MAX_ITEM);

    	// 未設定の種別にはデフォルトをセット
    	if ((TextUtils.isEmpty(mSet.kind[KEY_CELL2]))) {
    		// Only these slots get defaults; CELL1, EMAIL1, LINE and the others keep an empty
    		// kind, which vcdTel and vcdEmail treat as no kind parameter.
    		mSet.kind[KEY_CELL2] = "WORK";
    	}
    	if ((TextUtils.isEmpty(mSet.kind[KEY_CELL3]))) {
    		mSet.kind[KEY_CELL3] = "OTHER";
    	}

    	if ((TextUtils.isEmpty(mSet.kind[KEY_DESKPHONE1]))) {
    		mSet.kind[KEY_DESKPHONE1] = "HOME";
    	}
    	if ((TextUtils.isEmpty(mSet.kind[KEY_DESKPHONE2]))) {
    		mSet.kind[KEY_DESKPHONE2] = "WORK";
    	}
    	if ((TextUtils.isEmpty(mSet.kind[KEY_FAX]))) {
    		mSet.kind[KEY_FAX] = "HOME";
    	}

    	if ((TextUtils.isEmpty(mSet.kind[KEY_EMAIL2]))) {
    		mSet.kind[KEY_EMAIL2] = "CELL";
    	}
    	if ((TextUtils.isEmpty(mSet.kind[KEY_EMAIL3]))) {
    		mSet.kind[KEY_EMAIL3] = "WORK";
    	}

    	if ((TextUtils.isEmpty(mSet.kind[KEY_ADDRESS]))) {
    		mSet.kind[KEY_ADDRESS] = "HOME";
    	}

    	// When no subject was saved, the default is the mycontact_subject resource formatted with
    	// the set number.
    	mSet.subject = app.sp.getString(
    			String.valueOf(no1000 + KEY_SUBJECT), app.getResources().getString(
    					R.string.mycontact_subject, contactNo));
    	// KEY_FACE is shared by all contact numbers, not offset by no1000.
    	mSet.faceUrl = app.sp.getString(String.valueOf(KEY_FACE), null);
    	// null -> 顔画像未設定

    	// 名前(漢字)データの設定
    	String[] mNames = StringUtils326.split(app.sp.getString(String.valueOf(no1000 + KEY_NAME), ";;;"), ";", 4);
    	// Each default is the empty joined form with as many parts as the split limit: four name
    	// parts, two kana, two organization and seven address parts.
    	mSet.familyName = mNames[0];
    	mSet.givenName = mNames[1];
    	mSet.additionalName = mNames[2];
    	mSet.nick = mNames[3];

    	// 名前(フリガナ)データの設定
    	String[] mKana = StringUtils326.split(app.sp.getString(String.valueOf(no1000 + KEY_KANA), ";"), ";", 2);
    	mSet.familyKana = mKana[0];
    	mSet.givenKana = mKana[1];

    	String[] mOrganizations = StringUtils326.split(app.sp.getString(String.valueOf(no1000 + KEY_ORGANIZATION), ";"), ";", 2);
    	mSet.organization = mOrganizations[0];
    	mSet.division = mOrganizations[1];

    	String[] mAddress = StringUtils326.split(app.sp.getString(String.valueOf(no1000 + KEY_ADDRESS), ";;;;;;"), ";", 7);
    	// Index 0 is the empty leading part written by saveToSp and uploadToSv, and is ignored.
    	mSet.extendAddress = mAddress[1];
    	mSet.street = mAddress[2];
    	mSet.locality = mAddress[3];
    	mSet.region = mAddress[4];
    	mSet.postalCd = mAddress[5];
    	mSet.country = mAddress[6];

    	mSet.title = app.sp.getString(String.valueOf(no1000 + KEY_TITLE), "");

    	mSet.cell1 = app.sp.getString(String.valueOf(no1000 + KEY_CELL1), "");
    	mSet.cell2 = app.sp.getString(String.valueOf(no1000 + KEY_CELL2), "");
    	mSet.cell3 = app.sp.getString(String.valueOf(no1000 + KEY_CELL3), "");

    	mSet.deskPhone1 = app.sp.getString(String.valueOf(no1000 + KEY_DESKPHONE1), "");
    	mSet.deskPhone2 = app.sp.getString(String.valueOf(no1000 + KEY_DESKPHONE2), "");
    	mSet.fax = app.sp.getString(String.valueOf(no1000 + KEY_FAX), "");

    	mSet.email1 = app.sp.getString(String.valueOf(no1000 + KEY_EMAIL1), "");
    	mSet.email2 = app.sp.getString(String.valueOf(no1000 + KEY_EMAIL2), "");
    	mSet.email3 = app.sp.getString(String.valueOf(no1000 + KEY_EMAIL3), "");
    	mSet.web = app.sp.getString(String.valueOf(no1000 + KEY_WEB), "");

    	mSet.facebook = app.sp.getString(String.valueOf(no1000 + KEY_FACEBOOK), "");
    	mSet.twitter = app.sp.getString(String.valueOf(no1000 + KEY_TWITTER), "");
    	mSet.line = app.sp.getString(String.valueOf(no1000 + KEY_LINE), "");
    	mSet.skype = app.sp.getString(String.valueOf(no1000 + KEY_SKYPE), "");
    	mSet.linkedin = app.sp.getString(String.valueOf(no1000 + KEY_LINKEDIN), "");
    	mSet.mixi = app.sp.getString(String.valueOf(no1000 + KEY_MIXI), "");
    	mSet.memo = app.sp.getString(String.valueOf(no1000 + KEY_MEMO), "");

    	switch (contactNo) {
    	case 1:
    		// The set-level update value lives under three fixed keys instead of the no1000
    		// scheme; any number other than 1 to 3 gets 0.
    		mSet.update = app.sp.getLong(KEY_MYCONTACT1_UPDATE, 0);
    		break;
    	case 2:
    		mSet.update = app.sp.getLong(KEY_MYCONTACT2_UPDATE, 0);
    		break;
    	case 3:
    		mSet.update = app.sp.getLong(KEY_MYCONTACT3_UPDATE, 0);
    		break;
    	default:
    		mSet.update = 0;
    		break;
    	}
    }

    // 一時データ → SPストレージ  保存
    public boolean saveToSp(int contactNo) {
    	boolean result = false;
    	// Only sets 1 to 3 are stored; any other number shows an error toast and returns false
    	// without writing anything.
    	if ((contactNo >= 1) && (contactNo <= 3)) {
    		// A name is required: when both family and given names are empty, a toast is shown and
    		// nothing is saved.
    		if (TextUtils.isEmpty(mSet.familyName + mSet.givenName)) {
    			Toast.makeText(app.getApplicationContext(),
    					R.string.err_must_name, Toast.LENGTH_SHORT).show();
    		} else {
    			// ローマ字が入っている場合はフリガナに登録しておく。
    			if (TextUtils.isEmpty(mSet.familyKana)) {
    				// A name made only of ASCII letters, digits, spaces and hyphens is copied into
    				// an empty reading field; family name "Smith" fills familyKana with "Smith",
    				// while a name with any other character leaves it empty.
    				if (mSet.familyName.matches("^[a-zA-Z0-9 -]+$")) {
    					mSet.familyKana = mSet.familyName;
    				}
    			}
    			if (TextUtils.isEmpty(mSet.givenKana)) {
    				if (mSet.givenName.matches("^[a-zA-Z0-9 -]+$")) {
    					mSet.givenKana = mSet.givenName;
    				}
    			}

    			// The default subject is written back into mSet as well, so the buffer and the
    			// stored value match.
    			if (TextUtils.isEmpty(mSet.subject)) {
    				mSet.subject = app.getResources().getString(
    						R.string.mycontact_subject, contactNo);
    			}

    			// All values are staged in one editor and written together by the commit at the
    			// end.
    			SharedPreferences.Editor ep = app.sp.edit();
    			int no1000 = contactNo * 1000;

    			ep.putString(String.valueOf(no1000 + KEY_SUBJECT), mSet.subject);
    			// These joined layouts must match the splits and part counts in loadFromSp, or
    			// fields will shift on the next load.
    			ep.putString(String.valueOf(no1000 + KEY_NAME), mSet.familyName + ";"
    					+ mSet.givenName + ";" + mSet.additionalName + ";"
    					+ mSet.nick);
    			ep.putString(String.valueOf(no1000 + KEY_KANA), mSet.familyKana + ";"
    					+ mSet.givenKana);
    			ep.putString(String.valueOf(no1000 + KEY_ORGANIZATION), mSet.organization
    					+ ";" + mSet.division);
    			ep.putString(String.valueOf(no1000 + KEY_TITLE), mSet.title);

    			ep.putString(String.valueOf(no1000 + KEY_ADDRESS), ";" + mSet.extendAddress + ";"
    					+ mSet.street + ";" + mSet.locality + ";" + mSet.region
    					+ ";" + mSet.postalCd + ";" + mSet.country);
    			ep.putString(String.valueOf(no1000 + KEY_CELL1), mSet.cell1);
    			ep.putString(String.valueOf(no1000 + KEY_CELL2), mSet.cell2);
    			ep.putString(String.valueOf(no1000 + KEY_CELL3), mSet.cell3);

    			ep.putString(String.valueOf(no1000 + KEY_EMAIL1), mSet.email1);
    			ep.putString(String.valueOf(no1000 + KEY_EMAIL2), mSet.email2);
    			ep.putString(String.valueOf(no1000 + KEY_EMAIL3), mSet.email3);

    			ep.putString(String.valueOf(no1000 + KEY_DESKPHONE1), mSet.deskPhone1);
    			ep.putString(String.valueOf(no1000 + KEY_DESKPHONE2), mSet.deskPhone2);
    			ep.putString(String.valueOf(no1000 + KEY_FAX), mSet.fax);

    			ep.putString(String.valueOf(no1000 + KEY_WEB), mSet.web);

    			ep.putString(String.valueOf(no1000 + KEY_FACEBOOK), mSet.facebook);
    			ep.putString(String.valueOf(no1000 + KEY_TWITTER), mSet.twitter);
    			ep.putString(String.valueOf(no1000 + KEY_LINE), mSet.line);
    			ep.putString(String.valueOf(no1000 + KEY_SKYPE), mSet.skype);
    			ep.putString(String.valueOf(no1000 + KEY_LINKEDIN), mSet.linkedin);
    			ep.putString(String.valueOf(no1000 + KEY_MIXI), mSet.mixi);
    			ep.putString(String.valueOf(no1000 + KEY_MEMO), mSet.memo);

    			// Array fields are stored as joined strings built by ContactSetData and read back
    			// by the split calls in loadFromSp.
    			ep.putString(String.valueOf(no1000 + KEY_KIND), mSet.getKindString());

    			ep.putString(String.valueOf(no1000 + KEY_CONTACT_UPDATE), mSet.getUDateString());
    			ep.putString(String.valueOf(no1000 + KEY_AUTH_FLAG), mSet.getAFlagString());
    			ep.putString(String.valueOf(no1000 + KEY_VNAME), mSet.getVNameString());

    			Log.d("SAVE-CSET-UPDATE", "SET" + String.valueOf(contactNo) + ":"
    					+ String.valueOf(mSet.update));
    			// The update value goes under the fixed per-set key that loadFromSp reads.
    			switch (contactNo) {
    			case 1:
    				ep.putLong(KEY_MYCONTACT1_UPDATE, mSet.update);
    				break;
    			case 2:
    				ep.putLong(KEY_MYCONTACT2_UPDATE, mSet.update);
    				break;
    			case 3:
    				ep.putLong(KEY_MYCONTACT3_UPDATE, mSet.update);
    				break;
    			}

    			ep.commit();
    			result = true;
    		}
    	} else {
    		Toast.makeText(app.getApplicationContext(),
    				"error contact no = " + contactNo, Toast.LENGTH_SHORT)
    				.show();
    	}

    	return result;
    }

    // SPストレージから連絡先を削除
    public boolean deleteToSp(int contactNo) {
    	boolean result = false;
    	// Same 1 to 3 range as saveToSp; out of range shows a toast and returns false.
    	if ((contactNo >= 1) && (contactNo <= 3)) {
    		result = true;

    		// Fills the buffer's subject with the default even though the stored subject is
    		// removed below; a later load falls back to the same default.
    		if (TextUtils.isEmpty(mSet.subject)) {
    			mSet.subject = app.getResources().getString(
    					R.string.mycontact_subject, contactNo);
    		}

    		SharedPreferences.Editor ep = app.sp.edit();
    		int no1000 = contactNo * 1000;

    		// Removes every per-set key that saveToSp writes; KEY_FACE is shared by all sets and
    		// is left in place.
    		ep.remove(String.valueOf(no1000 + KEY_SUBJECT));
    		ep.remove(String.valueOf(no1000 + KEY_NAME));
    		ep.remove(String.valueOf(no1000 + KEY_KANA));
    		ep.remove(String.valueOf(no1000 + KEY_ORGANIZATION));
    		ep.remove(String.valueOf(no1000 + KEY_TITLE));
    		ep.remove(String.valueOf(no1000 + KEY_ADDRESS));
    		ep.remove(String.valueOf(no1000 + KEY_CELL1));
    		ep.remove(String.valueOf(no1000 + KEY_CELL2));
    		ep.remove(String.valueOf(no1000 + KEY_CELL3));
    		ep.remove(String.valueOf(no1000 + KEY_EMAIL1));
    		ep.remove(String.valueOf(no1000 + KEY_EMAIL2));
    		ep.remove(String.valueOf(no1000 + KEY_EMAIL3));
    		ep.remove(String.valueOf(no1000 + KEY_DESKPHONE1));
    		ep.remove(String.valueOf(no1000 + KEY_DESKPHONE2));
    		ep.remove(String.valueOf(no1000 + KEY_FAX));
    		ep.remove(String.valueOf(no1000 + KEY_WEB));
    		ep.remove(String.valueOf(no1000 + KEY_FACEBOOK));
    		ep.remove(String.valueOf(no1000 + KEY_TWITTER));
    		ep.remove(String.valueOf(no1000 + KEY_LINE));
    		ep.remove(String.valueOf(no1000 + KEY_SKYPE));
    		ep.remove(String.valueOf(no1000 + KEY_LINKEDIN));
    		ep.remove(String.valueOf(no1000 + KEY_MIXI));
    		ep.remove(String.valueOf(no1000 + KEY_MEMO));

    		ep.remove(String.valueOf(no1000 + KEY_KIND));

    		ep.remove(String.valueOf(no1000 + KEY_CONTACT_UPDATE));
    		ep.remove(String.valueOf(no1000 + KEY_AUTH_FLAG));
    		ep.remove(String.valueOf(no1000 + KEY_VNAME));

    		// The update key is written rather than removed, so the set keeps a change value after
    		// deletion; when called from the delete handler, mSet has just been cleared, so the
    		// stored value is whatever clear left there.
    		switch (contactNo) {
    		case 1:
    			ep.putLong(KEY_MYCONTACT1_UPDATE, mSet.update);
    			break;
    		case 2:
    			ep.putLong(KEY_MYCONTACT2_UPDATE, mSet.update);
    			break;
    		case 3:
    			ep.putLong(KEY_MYCONTACT3_UPDATE, mSet.update);
    			break;
    		}

    		ep.commit();
    	} else {
    		Toast.makeText(app.getApplicationContext(),
    				"error contact no = " + contactNo, Toast.LENGTH_SHORT)
    				.show();
    	}

    	return result;
    }

    /**
     * Writes KEY_FACE, which is shared by every contact number.
     */
    public void saveFaceUrl() {
    	// SPに連絡先の顔のURLを追加保存
    	SharedPreferences.Editor ep = app.sp.edit();
    	// Only the URL is stored here; the image itself is read from PICT_FILE when a card is
    	// built.
    	ep.putString(String.valueOf(KEY_FACE), mSet.faceUrl);
    	ep.commit();
    }

    // iPhone用vCard作成およびAndroid用vCard作成

    //--- 種別に応じたvCard作成 --------------------
    public String makeVCard(int type) {
    	// iPhone gets a version 3 card in UTF-8 without quoted-printable; Android gets version 2.1
    	// in UTF-8 with quoted-printable; Keitai gets 2.1 in Shift_JIS without it, except for
    	// NOTE; any other type returns null.
    	String result = null;
    	switch (type) {
    	case IPHONE_TYPE:
    		result = makeVCard(3, IPHONE_CHARSET, false, type);
    		break;
    	case ANDROID_TYPE:
    		result = makeVCard(2, ANDROID_CHARSET, true, type);
    		break;
    	case KEITAI_TYPE:
    		result = makeVCard(2, KEITAI_CHARSET, false, type);
    		break;
    	}
    	return result;
    }

    //--- バージョン・文字コード指定のvCard作成 --------------------
    public String makeVCard(int version, String charset, boolean QPencode, int type) {

    	// One slot per possible line; empty slots are dropped when the card is joined.
    	String[] vcd = new String[MAX_ITEM];

    	String rv = "";
    	String sp = "";//: Separator(:or;)
    	String charSet = "";
    	String qpEncode = "";
    	QuotedPrintableCodec qp = null;
    	QuotedPrintableCodec qpK = null;

    	if (type == ANDROID_TYPE) {
    		charSet = ";CHARSET=" + charset;
    	}

    	if (type == KEITAI_TYPE) {
    		charSet = ";CHARSET=" + charset.toUpperCase(Locale.US);
    	}

    	if (QPencode) {
    		qpEncode = ";ENCODING=QUOTED-PRINTABLE";
    		qp = new QuotedPrintableCodec(charset);
    	}
    	// sp is the text between a property name and its value: ":" for iPhone,
    	// ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:" for the Android call from makeVCard(int),
    	// and ";CHARSET=SHIFT_JIS:" for Keitai. qp stays null without quoted-printable, and the
    	// helpers use that to fall back to cccEscape.
    	sp = charSet + qpEncode + ":";

    	// 携帯用vCard(Shift JIS)作成で日本語はすべてQuotedPrintableCodecになるので;ENCODING=QUOTED-PRINTABLEを強制追加
    	qpK = new QuotedPrintableCodec(charset);
    	// spK and qpK always include quoted-printable and are used only for the Keitai NOTE.
    	String spK = charSet + ";ENCODING=QUOTED-PRINTABLE:";

    	// mNewLine must be set before the helpers run, because vcdFaceBase64 folds the photo with
    	// it.
    	switch (type) {
    	case IPHONE_TYPE:
    		mNewLine = "\r\r\n";
    		break;
    	case ANDROID_TYPE:
    		mNewLine = "\r\n";
    		break;
    	case KEITAI_TYPE:
    		mNewLine = "\r\n";
    		break;
    	default:
    		mNewLine = "\n";
    		break;
    	}

    	if (start) {

    		//--- vCard識別ヘッダー  -----------------
    		vcd[0] = "BEGIN:VCARD";
    		// Any version below 3 is labelled 2.1, so both Android and Keitai cards say
    		// VERSION:2.1.
    		if (version < 3) {
    			vcd[1] = "VERSION:2.1";
    		} else {
    			vcd[1] = "VERSION:3.0";
    		}

    		//--- 氏名（Nフィールド）-----------------
    		vcd[2] = vcdN(sp, qp, type);
    		// The name lines are filled only when start is set; the lines after them are filled
    		// regardless.
    		vcd[3] = vcdFN(sp, qp);
    		vcd[4] = vcdNick(sp, qp, type);
    		vcd[5] = vcdXPFirst(sp, qp, type);
    		vcd[6] = vcdXPLast(sp, qp, type);
    		vcd[7] = vcdSortString(sp, version, type);
    	} else {
    		vcd[0] = "";
    		vcd[1] = "";
    		vcd[2] = "";
    		vcd[3] = "";
    		vcd[4] = "";
    		vcd[5] = "";
    		vcd[6] = "";
    		vcd[7] = "";
    	}

    	//----------------------
    	vcd[8] = vcdOrg(sp, qp, version);
    	vcd[9] = vcdTitle(sp, qp);
    	vcd[10] = vcdAdr(sp, qp);
    	vcd[11] = vcdUrl(type);

    	vcd[12] = vcdTel(mSet.cell1, mSet.kind[KEY_CELL1], CELL, type);
    	vcd[13] = vcdTel(mSet.cell2, mSet.kind[KEY_CELL2], CELL, type);
    	vcd[14] = vcdTel(mSet.cell3, mSet.kind[KEY_CELL3], CELL, type);

    	vcd[15] = vcdTel(mSet.deskPhone1, mSet.kind[KEY_DESKPHONE1], VOICE, type);
    	vcd[16] = vcdTel(mSet.deskPhone2, mSet.kind[KEY_DESKPHONE2], VOICE, type);
    	vcd[17] = vcdTel(mSet.fax, mSet.kind[KEY_FAX], FAX, type);

    	vcd[18] = vcdEmail(mSet.email1, mSet.kind[KEY_EMAIL1], INTERNET, type);
    	vcd[19] = vcdEmail(mSet.email2, mSet.kind[KEY_EMAIL2], INTERNET, type);
    	vcd[20] = vcdEmail(mSet.email3, mSet.kind[KEY_EMAIL3], INTERNET, type);

    	vcd[21] = vcdLine(type);
    	vcd[22] = vcdSkype(type);
    	vcd[23] = vcdFacebook(type);
    	vcd[24] = vcdTwitter(type);

    	vcd[25] = vcdLinkedin(sp, qp, type);
    	vcd[26] = vcdMixi(type);

    	// Keitai's NOTE always uses quoted-printable, even though its other lines do not.
    	if (type == KEITAI_TYPE) {
    		vcd[27] = vcdNote(spK, qpK, type);
    	} else {
    		vcd[27] = vcdNote(sp, qp, type);
    	}

    	vcd[28] = vcdFaceBase64(type);

    	if (end) {
    		vcd[29] = "END:VCARD";
    	} else {
    		vcd[29] = "";
    	}

    	// Joins non-empty slots in index order, each followed by mNewLine, so field order is fixed
    	// by the slot numbers above.
    	for (String s : vcd) {
    		if (TextUtils.isEmpty(s) == false) {
    			rv += s + mNewLine;
    		}
    	}

    	return rv;

    }

    /**
     * Keitai puts family and given name, separated by a space, in the first part and leaves the
     * other four empty, as in "N:Yamada Taro;;;;"; other types give "family;given;additional;;".
     * Each part is quoted-printable encoded when qp is set, otherwise escaped with cccEscape.
     */
    private String vcdN(String sp, QuotedPrintableCodec qp, final int type) {

    	String rv = "N" + sp;

    	if (qp != null) {
    		try {
    			if (type == KEITAI_TYPE) {
    				rv += qp.encode(mSet.familyName + " " + mSet.givenName) + ";;;;";
    			} else {
    				rv += qp.encode(mSet.familyName) + ";" + qp.encode(mSet.givenName) + ";"
    						+ qp.encode(mSet.additionalName) + ";;";
    			}
    		} catch (EncoderException e) {
    			e.printStackTrace();
    		}
    	} else {
    		if (type == KEITAI_TYPE) {
    			rv += cccEscape(mSet.familyName) + " " + cccEscape(mSet.givenName) + ";;;;";
    		} else {
    			rv += cccEscape(mSet.familyName) + ";" + cccEscape(mSet.givenName) + ";"
    					+ cccEscape(mSet.additionalName) + ";;";
    		}
    	}

    	return rv;
    }

    /**
     * The full name comes from mSet.fullName using app.nameOrder; an encoder failure drops the
     * line.
     */
    private String vcdFN(String sp, QuotedPrintableCodec qp) {

    	String rv = "FN" + sp;

    	if (qp != null) {
    		try {
    			rv += qp.encode(mSet.fullName(app.nameOrder));
    		} catch (EncoderException e) {
    			e.printStackTrace();
    			rv = "";
    		}
    	} else {
    		rv += cccEscape(mSet.fullName(app.nameOrder));
    	}

    	return rv;
    }

    /**
     * The property name depends on type: NICKNAME for iPhone, an X-ANDROID-CUSTOM nickname item
     * with a fixed trailing part for Android, and X-NICKNAME for Keitai; no line is written when
     * nick is empty.
     */
    private String vcdNick(String sp, QuotedPrintableCodec qp, int type) {

    	String rv = "";

    	if ((TextUtils.isEmpty(mSet.nick)) == false) {
    		switch (type) {
    		case IPHONE_TYPE:
    			rv = "NICKNAME" + sp;
    			break;
    		case ANDROID_TYPE:
    			rv = "X-ANDROID-CUSTOM" + sp + "vnd.android.cursor.item/nickname;";
    			break;
    		case KEITAI_TYPE:
    			rv = "X-NICKNAME" + sp;
    			break;
    		default:
    			return rv;
    		}

    		if (qp != null) {
    			try {
    				rv += qp.encode(mSet.nick);
    				if (type == ANDROID_TYPE) {
    					// The quoted-printable branch appends the trailing part in encoded form,
    					// the plain branch in plain form.
    					rv += ";=31;;;;;;;;;;;;;";
    				}
    			} catch (EncoderException e) {
    				e.printStackTrace();
    				rv = "";
    			}
    		} else {
    			rv += cccEscape(mSet.nick);
    			if (type == ANDROID_TYPE) {
    				rv += ";1;;;;;;;;;;;;;";
    			}
    		}
    	}

    	return rv;
    }

    private String vcdXPFirst(String sp, QuotedPrintableCodec qp, int type) {
    	String rv = "";

    	// Readings are written for iPhone and Android only; Keitai carries its reading in the
    	// SOUND line from vcdSortString.
    	if (((TextUtils.isEmpty(mSet.givenKana)) == false) && (type != KEITAI_TYPE)) {

    		rv = "X-PHONETIC-FIRST-NAME" + sp;

    		if (qp != null) {
    			try {
    				rv += qp.encode(mSet.givenKana);
    			} catch (EncoderException e) {
    				e.printStackTrace();
    				rv = "";
    			}
    		} else {
    			rv += cccEscape(mSet.givenKana);
    		}
    	}

    	return rv;
    }

    /**
     * Same rules as vcdXPFirst, applied to the family-name reading.
     */
    private String vcdXPLast(String sp, QuotedPrintableCodec qp, int type) {
    	String rv = "";

    	if (((TextUtils.isEmpty(mSet.familyKana)) == false) && (type != KEITAI_TYPE)) {

    		rv = "X-PHONETIC-LAST-NAME" + sp;

    		if (qp != null) {
    			try {
    				rv += qp.encode(mSet.familyKana);
    			} catch (EncoderException e) {
    				e.printStackTrace();
    				rv = "";
    			}
    		} else {
    			rv += cccEscape(mSet.familyKana);
    		}
    	}

    	return rv;
    }

    private String vcdSortString(String sp, int version, int type) {
    	String rv = "";
    	// Below version 3 only Keitai gets a line: SOUND;X-IRMC-N with the full reading passed
    	// through kanaZenToHan, followed by four empty parts. At version 3 every type but iPhone
    	// gets SORT-STRING, but makeVCard(int) asks for version 3 only for iPhone, so that branch
    	// is reached only through a direct call to the four-argument overload.
    	if (version < 3) {
    		if (type == KEITAI_TYPE) {
    			rv = "SOUND;X-IRMC-N" + sp
    					+ StringUtils326.kanaZenToHan(mSet.fullKana(app.nameOrder))
    					+ ";;;;";
    		}
    	} else {if (type != IPHONE_TYPE) {
    			rv = "SORT-STRING" + sp + mSet.fullKana(app.nameOrder);

    		}
    	}

    	return rv;
    }

    private String vcdOrg(String sp, QuotedPrintableCodec qp, int version) {

    	String rv = "";

    	// Written when either organization or division is set. Below version 3 both go into one
    	// part joined by a space; at version 3 they are two parts, "org;division".
    	if (((TextUtils.isEmpty(mSet.organization)) == false)
    			|| ((TextUtils.isEmpty(mSet.division)) == false)) {

    		rv = "ORG" + sp;

    		if (qp != null) {
    			try {
    				if (version < 3) {
    					rv += qp.encode(mSet.organization + " " + mSet.division);
    				} else {
    					rv += qp.encode(mSet.organization) + ";"
    							+ qp.encode(mSet.division);
    				}
    			} catch (EncoderException e) {
    				e.printStackTrace();
    				rv = "";
    			}
    		} else {
    			if (version < 3) {
    				rv += cccEscape(mSet.organization + " " + mSet.division);
    			} else {
    				rv += cccEscape(mSet.organization) + ";"
    						+ cccEscape(mSet.division);
    			}
    		}
    	}

    	return rv;
    }

    private String vcdTitle(String sp, QuotedPrintableCodec qp) {
    	String rv = "";

    	if ((TextUtils.isEmpty(mSet.title)) == false) {

    		rv = "TITLE" + sp;

    		if (qp != null) {
    			try {
    				rv += qp.encode(mSet.title);
    			} catch (EncoderException e) {
    				e.printStackTrace();
    				rv = "";
    			}
    		} else {
    			rv += cccEscape(mSet.title);
    		}
    	}

    	return rv;
    }

    private String vcdAdr(String sp, QuotedPrintableCodec qp) {

    	String rv = "";

    	// Skipped when fullAddress is empty. A non-empty address kind becomes a parameter, so an
    	// iPhone card gets "ADR;HOME:" followed by an empty first part, then extended address,
    	// street, locality, region, postal code and country.
    	if ((TextUtils.isEmpty(mSet.fullAddress())) == false) {

    		rv = "ADR";

    		if ((TextUtils.isEmpty(mSet.kind[KEY_ADDRESS])) == false) {
    			rv += ";" + mSet.kind[KEY_ADDRESS];
    		}

    		rv += sp;

    		if (qp != null) {
    			try {
    				rv += ";" + qp.encode(mSet.extendAddress) + ";" + qp.encode(mSet.street)
    						+ ";" + qp.encode(mSet.locality) + ";" + qp.encode(mSet.region)
    						+ ";" + qp.encode(mSet.postalCd)
    						+ ";" + qp.encode(mSet.country);
    			} catch (EncoderException e) {
    				e.printStackTrace();
    				rv = "";
    			}
    		} else {
    			rv += ";" + cccEscape(mSet.extendAddress) + ";"
    					+ cccEscape(mSet.street) + ";" + cccEscape(mSet.locality)
    					+ ";" + cccEscape(mSet.region) + ";"
    					+ cccEscape(mSet.postalCd) + ";"
    					+ cccEscape(mSet.country);
    		}
    	}

    	return rv;
    }

    /**
     * The kind and type are joined differently per type; cell "090-1234" with kind HOME gives
     * "TEL;type=HOME;type=CELL:090-1234" for iPhone, "TEL;HOME;CELL:090-1234" for Android and
     * "TEL;HOME,CELL:090-1234" for Keitai. The value is only escaped, never quoted-printable
     * encoded.
     */
    private String vcdTel(String value, String kindType, String telType, int type) {

    	String rv = "";

    	if (TextUtils.isEmpty(value) == false) {
    		rv = "TEL;";
    		switch (type) {
    		case IPHONE_TYPE:
    			if ((TextUtils.isEmpty(kindType)) == false) {
    				rv += "type=" + kindType + ";";
    			}
    			rv += "type=" + telType + ":" + cccEscape(value);
    			break;
    		case ANDROID_TYPE:
    			if ((TextUtils.isEmpty(kindType)) == false) {
    				rv += kindType + ";";
    			}
    			rv += telType + ":" + cccEscape(value);
    			break;
    		case KEITAI_TYPE:
    			if ((TextUtils.isEmpty(kindType)) == false) {
    				rv += kindType + ",";
    			}
    			rv += telType + ":" + cccEscape(value);
    			break;
    		}
    	}

    	return rv;
    }

    /**
     * The type comes before the kind here; with kind CELL, iPhone gives
     * "EMAIL;type=INTERNET;type=CELL:", Android "EMAIL;INTERNET;CELL:" and Keitai
     * "EMAIL;INTERNET,CELL:", each followed by the escaped address.
     */
    private String vcdEmail(String value, String kindType, String emailType, int type) {

    	String rv = "";

    	if (TextUtils.isEmpty(value) == false) {

    		rv = "EMAIL;";
    		switch (type) {
    		case IPHONE_TYPE:
    			rv += "type=" + emailType;
    			if ((TextUtils.isEmpty(kindType)) == false) {
    				rv += ";type=" + kindType;
    			}
    			rv += ":" + cccEscape(value);
    			break;
    		case ANDROID_TYPE:
    			rv += emailType;
    			if ((TextUtils.isEmpty(kindType)) == false) {
    				rv += ";" + kindType;
    			}
    			rv += ":" + cccEscape(value);
    			break;
    		case KEITAI_TYPE:
    			rv += emailType;
    			if ((TextUtils.isEmpty(kindType)) == false) {
    				rv += "," + kindType;
    			}
    			rv += ":" + cccEscape(value);
    			break;
    		}
    	}

    	return rv;
    }

    private String vcdUrl(int type) {
    	String rv = "";

    	String url = mSet.web.replace("http://", "").replace("https://", "");

    	if ((TextUtils.isEmpty(url)) == false) {

    		rv = "URL";
    		switch (type) {
    		case IPHONE_TYPE:
    			rv += ":" + cccEscape(url);
    			break;
    		case ANDROID_TYPE:
    			rv += ":" + cccEscape(url);
    			break;
    		case KEITAI_TYPE:
    			rv += ":" + cccEscape(url);
    			break;
    		}
    	}

    	return rv;
    }

    private String vcdSkype(int type) {

    	String rv = "";

    	// iPhone uses an IMPP entry with service type Skype; Android and Keitai use
    	// X-SKYPE-USERNAME.
    	if (TextUtils.isEmpty(mSet.skype) == false) {
    		switch (type) {
    		case IPHONE_TYPE:
    			rv = "IMPP;X-SERVICE-TYPE=Skype;OTHER:" + cccEscape(mSet.skype);
    			break;
    		case ANDROID_TYPE:
    			rv = "X-SKYPE-USERNAME:" + cccEscape(mSet.skype);
    			break;
    		case KEITAI_TYPE:
    			rv = "X-SKYPE-USERNAME:" + cccEscape(mSet.skype);
    			break;
    		}
    	}

    	return rv;
    }

    private String vcdFacebook(int type) {

    	String rv = "";

    	if (TextUtils.isEmpty(mSet.facebook) == false) {
    		String fbuser = cccEscape(mSet.facebook.replace("http://", "").replace(
					"www.facebook.com/", ""));

    		switch (type) {
    		case IPHONE_TYPE:
    			rv = "X-SOCIALPROFILE;type=facebook;x-user=" + fbuser + ":http://www.facebook.com/" + fbuser;
    			break;
    		case ANDROID_TYPE:
    			rv = "URL:www.facebook.com/" + fbuser;
    			break;
    		case KEITAI_TYPE:
    			rv = "URL:www.facebook.com/" + fbuser;
    			break;
    		}
    	}

    	return rv;
    }

    private String vcdTwitter(int type) {

    	String rv = "";

    	if (TextUtils.isEmpty(mSet.twitter) == false) {

    		// Also drops every "@", so "@taro" becomes "taro" before it is used in the profile
    		// line or URL.
    		String twuser = cccEscape(mSet.twitter.replace("http://", "").replace(
    				"twitter.com/", "").replace("@", ""));

    		switch (type) {
    		case IPHONE_TYPE:
    			rv = "X-SOCIALPROFILE;type=twitter;x-user=" + twuser + ":http://twitter.com/" + twuser;
    			break;
    		case ANDROID_TYPE:
    			rv = "URL:twitter.com/" + twuser;
    			break;
    		case KEITAI_TYPE:
    			rv = "URL:twitter.com/" + twuser;
    			break;
    		}
    	}

    	return rv;
    }

    private String vcdLinkedin(String sp, QuotedPrintableCodec qp, int type) {

    	String rv = "";

    	if (TextUtils.isEmpty(mSet.linkedin) == false) {

    		String user;
    		String url;
    		String[] s = mSet.linkedin.split("linkedin.com/in/", 2);
    		if (s.length < 2) {
    			user = mSet.linkedin;
    			url = "www.linkedin.com/in/" + mSet.linkedin;
    		} else {
    			user = s[1];
    			url = "www.linkedin.com/in/" + s[1];
    		}

    		if (qp != null) {
    			try {
    				user = qp.encode(user);
    				url = qp.encode(url);
    			} catch (EncoderException e) {
    				e.printStackTrace();
    				return rv;
    			}
    		} else {
    			user = cccEscape(user);
    			url = cccEscape(url);
    		}

    		switch (type) {
    		case IPHONE_TYPE:
    			rv = "X-SOCIALPROFILE;type=linkedin;x-user=" + user + ":http://" + url;
    			break;
    		case ANDROID_TYPE:
    			rv = "URL" + sp + url;
    			break;
    		case KEITAI_TYPE:
    			rv = "URL" + sp + url;
    			break;
    		}
    	}

    	return rv;
    }

    private String vcdLine(int type) {

    	String rv = "";

    	// Written only for iPhone; other types put LINE into NOTE. HOME and WORK kinds become a
    	// type parameter; any other kind, including empty, gives a grouped item1 entry plus an
    	// X-ABLabel line, joined by a bare LF inside the same slot.
    	if ((type == IPHONE_TYPE) && (TextUtils.isEmpty(mSet.line) == false)) {
    		if ("HOME".equals(mSet.kind[KEY_LINE])) {
    			rv = "IMPP;X-SERVICE-TYPE=LINE;type=HOME:x-apple:" + mSet.line;
    		} else if ("WORK".equals(mSet.kind[KEY_LINE])) {
    			rv = "IMPP;X-SERVICE-TYPE=LINE;type=WORK:x-apple:" + mSet.line;
    		} else {
    			rv = "item1.IMPP;X-SERVICE-TYPE=LINE:x-apple:" + mSet.line
    					+ "\nitem1.X-ABLabel:_$!<Other>!$_";

    		}
    	}

    	return rv;
    }

    private String vcdMixi(int type) {

    	String rv = "";

    	// iPhone only, with the value written unescaped; other types carry mixi in NOTE.
    	if ((type == IPHONE_TYPE) && (TextUtils.isEmpty(mSet.mixi) == false)) {
    		rv = "X-SOCIALPROFILE;type=mixi keyword;x-user=" + mSet.mixi + ":x-apple:"
    				+ mSet.mixi;
    	}

    	return rv;
    }

    /**
     * Builds a PHOTO line that holds the URL text itself instead of embedded image data.
     */
    private String vcdFaceUrl(int type) {
    	String rv = "";

    	String faceUrl = mSet.faceUrl;

    	if (TextUtils.isEmpty(faceUrl) == false) {
    		switch (type) {
    		case IPHONE_TYPE:
    			rv += "PHOTO;TYPE=JPEG:" + cccEscape(faceUrl);
    			break;
    		case ANDROID_TYPE:
    			rv += "PHOTO;JPEG:" + cccEscape(faceUrl);
    			break;
    		case KEITAI_TYPE:
    			rv += "PHOTO;JPEG:" + cccEscape(faceUrl);
    			break;
    		}
    	}

    	return rv;
    }

    private String vcdFaceBase64(int type) {
    	// 顔画像ファイルをBase64に変換してPHOTOフィールドを作成
    	String rv = "";

    	// faceUrl only acts as a switch here; the image is decoded from PICT_FILE and recompressed
    	// as JPEG at quality 100 before Base64 encoding without line wraps.
    	if ((TextUtils.isEmpty(mSet.faceUrl)) == false) {
    		String faceB64 = "";
    		InputStream input = null;
    		try {
    			// A missing file or an image that cannot be decoded throws before rv is touched,
    			// so the card then gets no PHOTO line.
    			input = app.openFileInput(PICT_FILE);
    			Bitmap bitmap = BitmapFactory.decodeStream(input);
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    			faceB64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

    			switch (type) {
    			case IPHONE_TYPE:
    				faceB64 = "PHOTO;ENCODING=b;TYPE=JPEG:" + faceB64;
    				break;
    			case ANDROID_TYPE:
    				faceB64 = "PHOTO;ENCODING=BASE64;JPEG:" + faceB64;
    				break;
    			case KEITAI_TYPE:
    				faceB64 = "PHOTO;ENCODING=BASE64;JPEG:" + faceB64;
    				break;
    			}

    			// 先頭行は75文字、継続行は半角空白＋74文字ごとに改行する
    			int j = faceB64.length();

    			int b1, b2;
    			// The first line holds 75 characters and each continuation line a space plus 74.
    			// For 200 characters: 0 to 75 and a line break, then " " plus 75 to 149 and a line
    			// break, then " " plus 149 to 200, and a final line break.
    			if (j > 0) {
    				b1 = 75;
    				if (b1 >= j) {
    					b2 = j;
    					rv += faceB64.substring(0, b2);
    				} else {
    					b2 = b1;
    					rv += faceB64.substring(0, b2) + mNewLine;
    				}
    				while (b1 < j) {
    					b2 = b1 + 74;
    					if (b2 >= j) {
    						b2 = j;
    						rv += " " + faceB64.substring(b1, b2);
    					} else {
    						rv += " " + faceB64.substring(b1, b2) + mNewLine;
    					}
    					b1 += 74;
    				}
    				rv += mNewLine;
    			}
    		} catch (Exception e) {
    			// 顔画像の読み込みに失敗したときは何も出力しない
    			e.printStackTrace();
    		} finally {
    			// ストリームを閉じる
    			try {
    				// The stream is closed whether or not decoding succeeded, and a failure while
    				// closing is ignored.
    				if (input != null) {
    					input.close();
    				}
    			} catch (Exception e) {
    			}
    		}
    	}

    	return rv;
    }

    private String vcdNote(String sp, QuotedPrintableCodec qp, int type) {

    	String rv = "NOTE" + sp;
    	String ms = "";

    	// For Android and Keitai, the LINE and mixi IDs go here with their hint labels, because no
    	// other line carries them for those types.
    	if (type != IPHONE_TYPE) {
    		if ((TextUtils.isEmpty(mSet.line)) == false) {
    			ms += app.getResources().getString(R.string.mycontact_net_line_hint)
    					+ ":" + mSet.line + "\n";
    		}
    		if ((TextUtils.isEmpty(mSet.mixi)) == false) {
    			ms += app.getResources().getString(R.string.mycontact_net_mixi_hint)
    					+ ":" + mSet.mixi + "\n";
    		}
    	}

    	if ((TextUtils.isEmpty(mSet.memo)) == false) {
    		ms += mSet.memo + "\n";
    	}

    	// A closing line from the linkle_pr resource with the current time as "yyyy-MM-dd HH:mm"
    	// is always added, so NOTE is never empty and appears on every card unless encoding fails.
    	Date date = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    	ms += "\n" + app.getResources().getString(R.string.linkle_pr,
				sdf.format(date));

    	// Newlines in the note are encoded by qp, or turned into a literal backslash and n by
    	// cccEscape.
    	if (qp != null) {
    		try {
    			rv += qp.encode(ms);
    		} catch (EncoderException e) {
    			e.printStackTrace();
    			rv = "";
    		}
    	} else {
    		rv += cccEscape(ms);
    	}

    	return rv;
    }

    /**
     * vCardで使われる文字のエスケープ.
     * <p>
     * ",", ";", ":", 改行 をそれぞれ \, \; \: \n に変換する.
     * 
     * @param base
     *            エスケープ対象の文字列
     * @return エスケープされた文字列
     */
    private String cccEscape(String base) {
    	// The replacements are escaped twice, once for Java and once because replaceAll treats a
    	// backslash in the replacement specially; "a,b;c" becomes "a\,b\;c", and each newline
    	// becomes a backslash followed by n.
    	return base.replaceAll(",", "\\\\,").replaceAll(";", "\\\\;").replaceAll(
    			":", "\\\\:").replaceAll("\\n", "\\\\n");
    }

    /**
     * Lifecycle calls are passed on to all three request objects.
     */
    public void onStart() {
    		apiGetMC.onStart();
    		apiSetMC.onStart();
    		apiDelMC.onStart();
    }
    public void onPause() {
    		apiGetMC.onPause();
    		apiSetMC.onPause();
    		apiDelMC.onPause();
    }

    
    /**
     * Forwards cancel to all three request objects at once.
     */
    public void cancel() {
    		apiGetMC.cancel();
    		apiSetMC.cancel();
    		apiDelMC.cancel();
    }


}
