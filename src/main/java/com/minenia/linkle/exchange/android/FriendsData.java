/*
 * Fetches the friend list from the server through ApiGetFriendList and writes each friend's up to
 * three contact sets into the device contacts provider, remembering the raw contact id written for
 * each set under the friend's address id. checkNewFriends stores the mode, sets the request date
 * and runs the request. onApiResultOk refreshes the token and either starts the saveFriends
 * background task or reports an empty result to the hosting Activity, which is cast to
 * OnCheckNewFriendsListener. For each set, saveToContactProvider refills the shared mSet, then
 * inserts or rewrites a contact whose rows are built by addData and cpoBuilder. The new and
 * updated counts and names build up in public fields and go to the listener when the task ends.
 */
package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.minenia.lib.AppInfo;
import com.minenia.lib.net.ApiCommonError;
import com.minenia.linkle.api.ApiGetFriendList;
import com.minenia.linkle.api.ContactData;
import com.minenia.linkle.api.FriendData;
import com.evrofen.lib326.Bitmap326;
import com.evrofen.lib326.FormatUtils326;
import com.evrofen.lib326.Log;
import com.evrofen.lib326.ProgressAsyncTask;
import com.evrofen.lib326.StringUtils326;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implementing LinkleExchangeConfig lets the class use its constants, such as USER_AGENT,
 * KEY_GET_FRIEND_DATE, KEY_ADDRESS_ID and the KEY_CELL1-style indexes into mSet.kind, without
 * qualification.
 */
public class FriendsData implements LinkleExchangeConfig {

	/**
	 * ALL_LIST sends a get date of 0. NEW_LIST sends the stored date of the last save.
	 * NEW_LIST_SILENT sends the same date but suppresses the callback when the server returns no
	 * friends.
	 */
	public final static int ALL_LIST = 0;
	public final static int NEW_LIST = 1;
	public final static int NEW_LIST_SILENT = 2;

	/**
	 * Set by checkNewFriends and read later in onApiResultOk, so it always reflects the most
	 * recent request.
	 */
	private int mode;

	/**
	 * Request and response holder. The save task reads its req.mGetDate and res fields after the
	 * call succeeds.
	 */
	public ApiGetFriendList apiGetFriendList;

	private Activity mActivity;
	private AppInfo app;
	/**
	 * Reused for every contact set. saveToContactProvider refills it, and addData, contactInsert
	 * and contactUpdate read it, so they must run within that same call before the next set is
	 * loaded.
	 */
	private ContactSetData mSet;

	/**
	 * Reset at the start of each save and incremented only when an insert or update batch
	 * succeeds.
	 */
	public int newCounter;
	public int updCounter;
	/**
	 * Newline-separated display names of the contacts created or rewritten, delivered together
	 * with the counters.
	 */
	public String newNames;
	public String updNames;

	/**
	 * ret is the number of contact sets saved, mInfo and upInfo are the new and updated contact
	 * counts, and the names strings list them one per line.
	 */
	public interface OnCheckNewFriendsListener {
		public void callBackCheckNewFrineds(int ret, int mInfo, String newNames, int upInfo, String updNames);
	}

	public FriendsData(AppInfo appInfo, final Activity activity) {
		newCounter = 0;
		updCounter = 0;

		app = appInfo;
		mActivity = activity;
		// A single ContactSetData is created here and reused for every friend.
		mSet = new ContactSetData();

		apiGetFriendList = new ApiGetFriendList(mActivity, USER_AGENT) {
			@Override
			protected void onApiResultOk() {
				super.onApiResultOk();
				// The token from every successful response replaces the one held in app, so the
				// next request authenticates with it.
				FriendsData.this.app.token = res.mToken;
				// With no friends returned, no save task runs and the stored get date is left
				// unchanged.
				if (res.mAllCount > 0) {
					saveFriends();
				}
				else {
					if (FriendsData.this.mode != FriendsData.NEW_LIST_SILENT) {
						((OnCheckNewFriendsListener) FriendsData.this.mActivity).callBackCheckNewFrineds(0, 0, null, 0, null);
					}
				}
			}

			@Override
			protected void onApiResultError() {
				super.onApiResultError();
				// An error response only replaces the token when it actually carries one.
				if (!TextUtils.isEmpty(res.mToken)) FriendsData.this.app.token = res.mToken;
				Toast.makeText(activity, res.mErrorMsg, Toast.LENGTH_LONG).show();
				// A token error closes the hosting Activity after the message is shown.
				if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) FriendsData.this.mActivity.finish();
			}
		};
	}

	/**
	 * These pass the Activity's lifecycle and cancel calls through to the API task.
	 */
	public void onStart() {
		apiGetFriendList.onStart();
	}

	public void onPause() {
		apiGetFriendList.onPause();
	}

	public void cancel() {
		apiGetFriendList.cancel();
	}

	/**
	 * Example: with ALL_LIST, gDate stays 0 and the full list is requested. With NEW_LIST, gDate
	 * is the mMakeDate saved by the previous run, or 0 if there was no previous run.
	 */
	public void checkNewFriends(int mode) {
		this.mode = mode;
		long gDate = 0;
		if (mode == FriendsData.NEW_LIST || mode == FriendsData.NEW_LIST_SILENT) {
			gDate = app.sp.getLong(KEY_GET_FRIEND_DATE, 0);
		}
		// Authentication and date must be set on req before execute, because the request is built
		// from them.
		apiGetFriendList.req.setAuth(app);
		apiGetFriendList.req.setGetDate(gDate);

		apiGetFriendList.progress = true;
		apiGetFriendList.execute();
	}

	private void saveFriends() {
		ProgressAsyncTask<ApiGetFriendList, Integer> mSaveTask = new ProgressAsyncTask<ApiGetFriendList, Integer>(mActivity) {
			@Override
			protected Integer doInBackground(ApiGetFriendList... params) {
				// Counts every contact set that ended with a non-empty raw contact id, whether it
				// was inserted or updated.
				int saveCounter = 0;
				String crwId[];
				String face;
				int i = 0;
				// The date sent with the request is the threshold: a set is rewritten only if it
				// has no stored id or the server's update time for it is later than this date.
				long getDate = params[0].req.mGetDate;

				// Reset here, on the worker thread, because contactInsert and contactUpdate add to
				// these fields during this run.
				newCounter = 0;
				updCounter = 0;
				newNames = "";
				updNames = "";

				setProgressMessage(mActivity.getString(R.string.keyword_saving_msg));
				// Progress advances one step per friend, not per contact set.
				setProgressMax(apiGetFriendList.res.mAllCount);
				SharedPreferences.Editor ep = app.sp.edit();
				// The server's mMakeDate becomes the next request date, but only once commit runs
				// after the loop, so it is stored together with the new ids.
				ep.putLong(KEY_GET_FRIEND_DATE, params[0].res.mMakeDate);
				Log.d("RES.ALLCOUNT", String.valueOf(apiGetFriendList.res.mAllCount));

				if (params[0].res.mAllCount > 0) {
					for (FriendData fd: params[0].res.mFriendList) {
						String key = String.valueOf(fd.mFriendBase.mAddressId);
						// A positive face flag makes the friend's base id the face id that
						// setFaceUrl receives. Otherwise no photo row is built.
						if (fd.mFriendBase.mFaceFlag > 0) {
							face = fd.mFriendBase.mMineniaId;
						}
						else face = null;

						// The stored value holds three ';'-joined raw contact ids, one per set.
						// Index 0 to 2 pairs with mContactList1 to 3 and mContactSetUpdate[1] to
						// [3]. The default ';;' stands for a friend whose sets were never saved.
						crwId = StringUtils326.split(app.sp.getString(KEY_ADDRESS_ID + key, ";;"), ";", 3);
						if (fd.mContactList1 != null && fd.mContactList1.size() > 0) {
							Log.d("CSET1", "ADID:" + key + " /RCID:" + crwId[0] + " /SvDate:"
									+ FormatUtils326.stringDateUTC(fd.mFriendBase.mContactSetUpdate[1])
									+ " /ApDate:" + FormatUtils326.stringDateUTC(getDate));
							// Example: with getDate 1000, a stored id and mContactSetUpdate[1] of
							// 1200, the set is rewritten. With 900 it is skipped and the old id is
							// kept.
							if (TextUtils.isEmpty(crwId[0]) || fd.mFriendBase.mContactSetUpdate[1] > getDate) {
								// A failed save returns "". That empty id is stored, so the next
								// run sees it and tries again.
								crwId[0] = saveToContactProvider(fd.mContactList1, crwId[0], key, face);
								if (!TextUtils.isEmpty(crwId[0])) ++saveCounter;
							}
						}

						if (fd.mContactList2 != null && fd.mContactList2.size() > 0) {
							Log.d("CSET2", "ADID:" + key + " /RCID:" + crwId[1] + " /SvDate:"
									+ FormatUtils326.stringDateUTC(fd.mFriendBase.mContactSetUpdate[2])
									+ " /ApDate:" + FormatUtils326.stringDateUTC(getDate));
							if (TextUtils.isEmpty(crwId[1]) || fd.mFriendBase.mContactSetUpdate[2] > getDate) {
								crwId[1] = saveToContactProvider(fd.mContactList2, crwId[1], key, face);
								if (!TextUtils.isEmpty(crwId[1])) ++saveCounter;
							}
						}

						if (fd.mContactList3 != null && fd.mContactList3.size() > 0) {
							Log.d("CSET3", "ADID:" + key + " /RCID:" + crwId[2] + " /SvDate:"
									+ FormatUtils326.stringDateUTC(fd.mFriendBase.mContactSetUpdate[3])
									+ " /ApDate:" + FormatUtils326.stringDateUTC(getDate));
							if (TextUtils.isEmpty(crwId[2]) || fd.mFriendBase.mContactSetUpdate[3] > getDate) {
								crwId[2] = saveToContactProvider(fd.mContactList3, crwId[2], key, face);
								if (!TextUtils.isEmpty(crwId[2])) ++saveCounter;
							}
						}

						// Written back even when nothing changed, so the entry always holds the
						// current three ids.
						ep.putString(KEY_ADDRESS_ID + key, crwId[0] + ";" + crwId[1] + ";" + crwId[2]);
						Log.d("RESULT", key + "/" + crwId[0] + ";" + crwId[1] + ";" + crwId[2]);
						setProgress(++i);
					}
				}
				// A single commit after the loop writes the new get date and all id entries at
				// once.
				ep.commit();
				return saveCounter;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				((OnCheckNewFriendsListener) mActivity).callBackCheckNewFrineds(result, newCounter, newNames, updCounter, updNames);
			}
		};

		// Publishes the running task through MainActivity.mExchangeTask before starting it.
		MainActivity.mExchangeTask = mSaveTask;
		// The API object is passed as params[0], which is where doInBackground reads the request
		// date and the friend list.
		mSaveTask.execute(apiGetFriendList);
	}

	/**
	 * Returns the raw contact id that now holds this set, or "" if nothing was written. A set
	 * whose family and given names are both empty is skipped entirely.
	 */
	private String saveToContactProvider(List<ContactData> cdList, String cId, String key, String faceId) {
		mSet.contactListToSet(0, null, 0, cdList);
		mSet.setFaceUrl(faceId);

		String rawContactId = "";
		if (!TextUtils.isEmpty(mSet.familyName + mSet.givenName)) {
			// store network URLs without scheme
			if (!TextUtils.isEmpty(mSet.web)) mSet.web = mSet.web.replace("http://", "").replace("https://", "");
			if (!TextUtils.isEmpty(mSet.facebook)) mSet.facebook = "www.facebook.com/" + mSet.facebook.replace("http://", "").replace("www.facebook.com/", "");
			if (!TextUtils.isEmpty(mSet.twitter)) mSet.twitter = "twitter.com/" + mSet.twitter.replace("http://", "").replace("twitter.com/", "").replace("@", "");
			if (!TextUtils.isEmpty(mSet.linkedin)) {
				String[] s = mSet.linkedin.split("linkedin.com/in/", 2);
				if (s.length < 2) mSet.linkedin = "www.linkedin.com/in/" + mSet.linkedin;
				else mSet.linkedin = "www.linkedin.com/in/" + s[1];
			}

			//some other network url
			String ms = "";
			// Networks with no matching contact field go into the note as labelled lines, followed
			// by a blank line when there are any.
			if (!TextUtils.isEmpty(mSet.line)) ms += app.getResources().getString(R.string.mycontact_net_line_hint) + ":" + mSet.line + "\n";
			if (!TextUtils.isEmpty(mSet.mixi)) ms += app.getResources().getString(R.string.mycontact_net_mixi_hint) + ":" + mSet.mixi + "\n";
			if (!TextUtils.isEmpty(ms)) ms += "\n";

			mSet.memo = ms + mSet.memo + "\n";

			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			// The key passed into this footer is the same address id that linkleDataCheck later
			// searches for in the stored note. The time is the local save time.
			mSet.memo += "\n\n" + app.getResources().getString(R.string.linkle_auto_footer, key, sdf.format(date));

			// With no stored id a new contact is inserted. Otherwise contactUpdate decides whether
			// to rewrite it or insert a new one.
			if (TextUtils.isEmpty(cId)) {
				rawContactId = contactInsert();
			} else {
				rawContactId = contactUpdate(cId, key);
			}
			if (rawContactId == null) rawContactId = "";
		}

		return rawContactId;
	}

	/**
	 * Builds one batch whose first operation creates the raw contact. Every data row references
	 * that result through cpoBuilder, so the contact and its rows are written together, or the
	 * batch throws and "" is returned.
	 */
	public String contactInsert() {
		String rCtId = "";
		ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();

		// Index 0 of this batch must stay the raw contact insert, because both the back-references
		// and res[0] depend on it.
		cpos.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// A null id makes cpoBuilder back-reference result 0 for every row.
		addData(cpos, null);
		try {
			ContentProviderResult[] res = mActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpos);
			if (res != null && res[0] != null) {
				// The new raw contact id is the last segment of the returned URI.
				rCtId = res[0].uri.getLastPathSegment();
				newCounter++;
				newNames += mSet.fullName(app.nameOrder) + "\n";
				Log.d("NEW-CROW-ID", "URI added contact:" + res[0].uri + " / " + rCtId);
			}
		} catch (RemoteException e) {
			Log.d("ERR", e.getMessage());
			return "";
		} catch (OperationApplicationException e) {
			Log.d("ERR", e.getMessage());
			return "";
		}
		return rCtId;
	}

	/**
	 * Rewrites a stored contact only if its note carries this address id. If the note is missing
	 * or lacks the marker, a fresh contact is inserted and its new id is returned in place of the
	 * old one.
	 */
	public String contactUpdate(String rCtId, String addressId) {
		switch (linkleDataCheck(rCtId, addressId)) {
			case 0: //no note found
			case 1: //note without linkle marker
				return contactInsert();
			case 2: //linkle data
				ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
				// The delete comes first in the batch and removes every data row of the raw
				// contact. The inserts that follow then rebuild it, so on success the contact
				// holds only the new set.
				cpos.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] {rCtId})
						.build());
				addData(cpos, rCtId);
				try {
					mActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpos);
					// Counted as an update only after the batch succeeds. The same raw contact id
					// is returned.
					updCounter++;
					updNames += mSet.fullName(app.nameOrder) + "\n";
					Log.d("UPD-CROW-ID", rCtId + "/" + addressId);
					return rCtId;
				} catch (RemoteException e) {
					Log.d("ERR", e.getMessage());
					return "";
				} catch (OperationApplicationException e) {
					Log.d("ERR", e.getMessage());
					return "";
				}
		}
		return "";
	}

	/**
	 * Returns 0 when the raw contact has no note row, 1 when the first note lacks the marker with
	 * this address id, and 2 when it contains it. Only the first matching row is examined.
	 */
	private int linkleDataCheck(String rcId, String aId) {
		Cursor cursor = null;
		int res = 0;
		try {
			cursor = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] {ContactsContract.Data.DATA1},
					ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
							ContactsContract.Data.MIMETYPE + " = ?",
					new String[] {rcId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
					null);

			if (cursor.moveToFirst()) {
				String memo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
				// Example: with aId "12", a note containing "linkle:12" gives 2. Any other note
				// text gives 1.
				if (memo.indexOf("linkle:" + aId) >= 0) res = 2;
				else res = 1;
			}
		} finally {
			cursor.close();
		}
		Log.d("linkle-Data-check", "id:" + rcId + " " + String.valueOf(res));
		return res;
	}

	/**
	 * Appends one Data insert for each non-empty field of mSet, in the order name, organization,
	 * phones, e-mails, desk phones, fax, address, web links and IM. A note row is always added,
	 * then a photo if a face URL is set. An empty rCtId makes each row reference the raw contact
	 * created earlier in the same batch.
	 */
	private void addData(ArrayList<ContentProviderOperation> cpos, String rCtId) {
		ContentProviderOperation.Builder cpb;

		// Name
		if (!TextUtils.isEmpty(mSet.fullName(app.nameOrder))) {
			cpb = cpoBuilder(rCtId);
			cpb.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mSet.fullName(app.nameOrder));

			if (!TextUtils.isEmpty(mSet.familyName)) cpb.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, mSet.familyName);
			if (!TextUtils.isEmpty(mSet.givenName)) cpb.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, mSet.givenName);
			if (!TextUtils.isEmpty(mSet.familyKana)) cpb.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, mSet.familyKana);
			if (!TextUtils.isEmpty(mSet.givenKana)) cpb.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, mSet.givenKana);
			if (!TextUtils.isEmpty(mSet.additionalName)) cpb.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, mSet.additionalName);
			cpos.add(cpb.build());
		}

		//Organization
		if (!TextUtils.isEmpty(mSet.organization + mSet.division + mSet.title)) {
			cpb = cpoBuilder(rCtId);
			cpb.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			cpb.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);

			if (!TextUtils.isEmpty(mSet.organization)) cpb.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, mSet.organization);
			if (!TextUtils.isEmpty(mSet.division)) cpb.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, mSet.division);
			if (!TextUtils.isEmpty(mSet.title)) cpb.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, mSet.title);
			cpos.add(cpb.build());
		}

		// Phone
		int type;
		if (!TextUtils.isEmpty(mSet.cell1)) {
			// For cell numbers, "HOME" and any unknown kind both map to the mobile type, and
			// "WORK" maps to work mobile. Each number goes through e164toPhoneNo with the SIM
			// country code.
			if ("HOME".equals(mSet.kind[KEY_CELL1])) type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			else if ("WORK".equals(mSet.kind[KEY_CELL1])) type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
			else type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, FormatUtils326.e164toPhoneNo(mSet.cell1, app.simCountryCd))
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					.build());
		}
		if (!TextUtils.isEmpty(mSet.cell2)) {
			if ("HOME".equals(mSet.kind[KEY_CELL2])) type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			else if ("WORK".equals(mSet.kind[KEY_CELL2])) type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
			else type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, FormatUtils326.e164toPhoneNo(mSet.cell2, app.simCountryCd))
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					.build());
		}
		if (!TextUtils.isEmpty(mSet.cell3)) {
			if ("HOME".equals(mSet.kind[KEY_CELL3])) type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			else if ("WORK".equals(mSet.kind[KEY_CELL3])) type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
			else type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, FormatUtils326.e164toPhoneNo(mSet.cell3, app.simCountryCd))
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					.build());
		}

		// E-mail
		if (!TextUtils.isEmpty(mSet.email1)) {
			// E-mail kinds map "HOME", "WORK" and "CELL" to their types, and anything else to
			// other.
			if ("HOME".equals(mSet.kind[KEY_EMAIL1])) type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			else if ("WORK".equals(mSet.kind[KEY_EMAIL1])) type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			else if ("CELL".equals(mSet.kind[KEY_EMAIL1])) type = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			else type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, mSet.email1)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
					.build());
		}
		if (!TextUtils.isEmpty(mSet.email2)) {
			if ("HOME".equals(mSet.kind[KEY_EMAIL2])) type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			else if ("WORK".equals(mSet.kind[KEY_EMAIL2])) type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			else if ("CELL".equals(mSet.kind[KEY_EMAIL2])) type = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			else type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, mSet.email2)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
					.build());
		}
		if (!TextUtils.isEmpty(mSet.email3)) {
			if ("HOME".equals(mSet.kind[KEY_EMAIL3])) type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			else if ("WORK".equals(mSet.kind[KEY_EMAIL3])) type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			else if ("CELL".equals(mSet.kind[KEY_EMAIL3])) type = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			else type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, mSet.email3)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
					.build());
		}

		//desk-phone
		if (!TextUtils.isEmpty(mSet.deskPhone1)) {
			// Desk phones map "HOME" and "WORK" to the home and work types, and anything else to
			// other.
			if ("HOME".equals(mSet.kind[KEY_DESKPHONE1])) type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			else if ("WORK".equals(mSet.kind[KEY_DESKPHONE1])) type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			else type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, FormatUtils326.e164toPhoneNo(mSet.deskPhone1, app.simCountryCd))
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					.build());
		}
		if (!TextUtils.isEmpty(mSet.deskPhone2)) {
			if ("HOME".equals(mSet.kind[KEY_DESKPHONE2])) type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			else if ("WORK".equals(mSet.kind[KEY_DESKPHONE2])) type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			else type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, FormatUtils326.e164toPhoneNo(mSet.deskPhone2, app.simCountryCd))
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					.build());
		}

		//desk-fax
		if (!TextUtils.isEmpty(mSet.fax)) {
			// The fax kind picks the home fax, work fax or other fax type.
			if ("HOME".equals(mSet.kind[KEY_FAX])) type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
			else if ("WORK".equals(mSet.kind[KEY_FAX])) type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
			else type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, FormatUtils326.e164toPhoneNo(mSet.fax, app.simCountryCd))
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
					.build());
		}

		// address
		if (!TextUtils.isEmpty(mSet.country + mSet.postalCd + mSet.region + mSet.locality + mSet.street + mSet.extendAddress)) {
			// One postal row carries all six address parts, even those that are empty, once any
			// one of them is set.
			if ("HOME".equals(mSet.kind[KEY_ADDRESS])) type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
			else if ("WORK".equals(mSet.kind[KEY_ADDRESS])) type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
			else type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;

			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, mSet.extendAddress)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mSet.street)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, mSet.locality)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, mSet.region)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mSet.postalCd)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, mSet.country)
					.build());
		}

		// web
		if (!TextUtils.isEmpty(mSet.web)) {
			// The web, Facebook, Twitter and LinkedIn values each become a separate Website row
			// with no type, using the forms normalized in saveToContactProvider.
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, mSet.web)
					.build());
		}
		// facebook
		if (!TextUtils.isEmpty(mSet.facebook)){
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, mSet.facebook)
					.build());
		}
		// twitter
		if (!TextUtils.isEmpty(mSet.twitter)){
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, mSet.twitter)
					.build());
		}
		// linkedin
		if (!TextUtils.isEmpty(mSet.linkedin)){
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, mSet.linkedin)
					.build());
		}
		// SKYPE
		if (!TextUtils.isEmpty(mSet.skype)){
			// Skype is stored as an IM row with the Skype protocol.
			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA, mSet.skype)
					.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE)
					.build());
		}
		// MEMO
		cpos.add(cpoBuilder(rCtId)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, mSet.memo)
				.build());

		//image
		if (!TextUtils.isEmpty(mSet.faceUrl)) {
			// The image is downloaded and JPEG-encoded at full quality on the save task's
			// background thread, before the batch is applied.
			Bitmap image = Bitmap326.getBitmapFromURL(mSet.faceUrl);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			cpos.add(cpoBuilder(rCtId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray())
					.build());
		}
	}

	/**
	 * With no raw contact id, each row's RAW_CONTACT_ID is taken from result 0 of the same batch.
	 * With an id, the row is attached to that existing contact.
	 */
	private ContentProviderOperation.Builder cpoBuilder(String rawContactId) {
		if (TextUtils.isEmpty(rawContactId)) {
			return ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		}
		else {
			return ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		}
	}
}
