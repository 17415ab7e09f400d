/*
 * Lets the user pick up to three stored contact cards, turns them into vCard files and sends them.
 * Each send button calls vCardMake. vCardMake loads the checked cards, builds vCard text for each
 * requested phone type and writes one file per type. It then either attaches the files to an email
 * intent, or uploads them through ApiVcfUpload and shares the returned link by SMS, LINE or a
 * plain-text send. The email button first asks for a phone type through PhoneTypeDialogFragment,
 * whose answer returns in onPhoneTypeSelected. The checked cards are saved in shared preferences
 * as a bit mask, so the next view restores the same choice.
 */
package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.minenia.lib.AppInfo;
import com.minenia.lib.net.ApiCommonError;
import com.minenia.linkle.api.ApiVcfUpload;
import com.evrofen.lib326.FileUtils326;
import com.evrofen.lib326.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class SendFragment extends SherlockFragment 
	implements 
		LinkleExchangeConfig,
		PhoneTypeDialogFragment.PhoneTypeDialogListener {

	/**
	 * Send routes passed to vCardMake: SMS, LINE and MSG go through the upload, while EMAIL
	 * attaches the files directly.
	 */
	private final static int SEND_BY_SMS = 1;
	private final static int SEND_BY_EMAIL = 2;
	private final static int SEND_BY_LINE = 3;
	private final static int SEND_BY_MSG = 4;

	private AppInfo app;
	private Activity mActivity;

	private Button mBtnSms, mBtnEmail, mBtnLine, mBtnMsg;

	/**
	 * One radio button and one subject per stored card, index i for card i+1; both arrays are
	 * sized to 3 in onCreate.
	 */
	private RadioButton[] mRd;
	private String[] mSubject;
	/**
	 * Bit mask of checked cards: 1 for card 1, 2 for card 2, 4 for card 3, so 6 means cards 2 and
	 * 3. It defaults to 1 and is saved under KEY_LAST_SEND after each send.
	 */
	private int mSendCardNo;
	
	/**
	 * Bit mask of the file types requested in the last vCardMake: 1 iPhone, 2 Android, 4 KEITAI.
	 * sendCardByEmail switches on it.
	 */
	private int mFileCount;
	/**
	 * Files written by makeFile; each keeps its earlier value when its type is not requested, and
	 * is null when saving failed.
	 */
	private File mFileIphone;
	private File mFileAndroid;
	private File mFileKeitai;

	/**
	 * Each upload builds it anew, so its callback sends by the way chosen for that upload.
	 */
	private ApiVcfUpload apiVcfUp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The arrays are filled in onCreateView, which runs after onCreate.
		mRd = new RadioButton[3];
		mSubject = new String[3];
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = getSherlockActivity();
		// The application is cast to AppInfo; its preferences, token, name order and country code
		// are used throughout.
		app = (AppInfo) mActivity.getApplication();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fv = inflater.inflate(R.layout.fragment_send, container, false);

		getSherlockActivity().getSupportActionBar().setTitle(R.string.side_menu_send);
		
		mRd[0] = (RadioButton) fv.findViewById(R.id.rd_contact1);
		mRd[1] = (RadioButton) fv.findViewById(R.id.rd_contact2);
		mRd[2] = (RadioButton) fv.findViewById(R.id.rd_contact3);
		// Each card is stored under its own key, and the subject is the text before the first ';'.
		// The default ';' yields an empty subject, which hides that card's radio button below.
		mSubject[0] = app.sp.getString(String.valueOf(1000), ";").split(";", 2)[0];
		mSubject[1] = app.sp.getString(String.valueOf(2000), ";").split(";", 2)[0];
		mSubject[2] = app.sp.getString(String.valueOf(3000), ";").split(";", 2)[0];
		mSendCardNo = app.sp.getInt(KEY_LAST_SEND, 1);
		
        mBtnSms = (Button) fv.findViewById(R.id.btn_sms);
        mBtnSms.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				// SMS, LINE and MSG always request all three file types before uploading.
				vCardMake(SEND_BY_SMS, true, true, true);
        	}
        });
        
        mBtnEmail = (Button) fv.findViewById(R.id.btn_email);
        mBtnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
        		// Email asks for the recipient's phone type first; the choice comes back through
        		// onPhoneTypeSelected.
        		phoneDialogShow();
        	}
        });
        
        mBtnLine = (Button) fv.findViewById(R.id.btn_line);
        mBtnLine.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				vCardMake(SEND_BY_LINE, true, true, true);
        	}
        });

        mBtnMsg = (Button) fv.findViewById(R.id.btn_msg);
        mBtnMsg.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				vCardMake(SEND_BY_MSG, true, true, true);
        	}
        });
        
        // ck counts cards that have a subject, and reaches 0 only when none of the three is
        // stored.
        int ck = 3;
        for(int i=0; i<3; i++) {
        	mRd[i].setText(mSubject[i]);
        	if (TextUtils.isEmpty(mSubject[i])) {
        		mRd[i].setEnabled(false);
        		mRd[i].setVisibility(View.GONE);
        		ck--;
        	}
        }
        
        if (ck == 0) {
            Toast.makeText(getSherlockActivity(), R.string.err_no_contact,
                    Toast.LENGTH_SHORT).show();
        	// With no cards stored, opens the edit screen for card 1; onActivityResult handles
        	// request code 1 when it returns.
        	Intent intent = new Intent(getSherlockActivity(),
        			MyContactEditActivity.class);
			intent.putExtra("contact_no", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, 1);
        } else {
        	// Restores the saved mask. For 5: 5%2=1 checks card 1, 5%4=1 leaves card 2 unchecked,
        	// and 5%8=5 checks card 3.
        	if (mSendCardNo % 2 == 1) {
        		mRd[0].setChecked(true);
        	}
        	if (mSendCardNo % 4 >= 2) {
        		mRd[1].setChecked(true);
        	}
        	if (mSendCardNo % 8 >= 4) {
        		mRd[2].setChecked(true);
        	}
        }
		
        try {
        	// Only tests whether the package is installed; the returned info is unused.
        	app.getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
        }catch(PackageManager.NameNotFoundException e) {
        	// LINEがインストールされていないときはLINEボタンを非表示に
        	mBtnLine.setVisibility(View.GONE);
        }
        
		return fv;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Forwards the lifecycle to the current uploader, if an upload was started.
		if (apiVcfUp != null) {
			apiVcfUp.onStart();
		}
	}
	
	@Override
	public void onPause() {
		if (apiVcfUp != null) {
			apiVcfUp.onPause();
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see com.minenia.linkle.exchange.android.PhoneTypeDialogFragment.PhoneTypeDialogListener#onPhoneTypeSelected(int)
	 */
	@Override
	public void onPhoneTypeSelected(int type) {
		Log.d("PhonTypeSelectLitener-Receive", type);
		// Types 0, 1 and 2 each build a single file type (masks 1, 2 and 4). Type 3 builds iPhone
		// and Android files, plus KEITAI when simCountryCd is JP, giving mask 7 or else 3. Other
		// values do nothing.
		switch (type) {

		case 0:
			vCardMake(SEND_BY_EMAIL, true, false, false);
			break;

		case 1:
			vCardMake(SEND_BY_EMAIL, false, true, false);
			break;

		case 2:
			vCardMake(SEND_BY_EMAIL, false, false, true);
			break;

		case 3:
			if (app.simCountryCd.equals("JP")) {
				vCardMake(SEND_BY_EMAIL, true, true, true);
			} else {
				vCardMake(SEND_BY_EMAIL, true, true, false);
			}
			break;
		}
	}

	private void vCardMake(int sendBy, boolean makeIphone, boolean makeAndroid, boolean makeKeitai) {

		// Rebuilt from the checked radio buttons below, so the mask saved at the end matches what
		// was sent.
		mSendCardNo = 0;
		// Index 0 is unused; indices 1 to 3 match the vCard types passed to makeVCard and
		// makeFile.
		String[] vcardString = new String[4];
		vcardString[1] = "";
		vcardString[2] = "";
		vcardString[3] = "";

		// All three objects are created, but only those for checked cards are loaded from
		// preferences.
		MyContactData data1 = new MyContactData(app,
				getSherlockActivity());
		MyContactData data2 = new MyContactData(app,
				getSherlockActivity());
		MyContactData data3 = new MyContactData(app,
				getSherlockActivity());

		// odr[i] holds card number i+1 when that card is checked and 0 otherwise, so the loop
		// below appends cards in order 1, 2, 3 and skips unchecked ones.
		int[] odr = {0, 0, 0};
		String[] names = {"", "", ""};
		String[] orgs = {"", "", ""};
		
		if (mRd[0].isChecked()) {
			data1.loadFromSp(1);
			odr[0] = 1;
			names[0] = data1.mSet.fullName(app.nameOrder);
			orgs[0] = data1.mSet.fullOrg();
            mSendCardNo += 1;
			data1.start = true;
			data1.end = true;
		}
		if (mRd[1].isChecked()) {
			data2.loadFromSp(2);
			odr[1] = 2;
			names[1] = data2.mSet.fullName(app.nameOrder);
			orgs[0] = data2.mSet.fullOrg();
            mSendCardNo += 2;
			data2.start = true;
			data2.end = true;
		}
		if (mRd[2].isChecked()) {
			data3.loadFromSp(3);
			odr[2] = 3;
			names[2] = data3.mSet.fullName(app.nameOrder);
			orgs[0] = data3.mSet.fullOrg();
            mSendCardNo += 4;
			data3.start = true;
			data3.end = true;
		}
		
		// vcardString: 1 = iPhone, 2 = Android, 3 = 携帯
		for (int i=0; i<3 ; i++) {
			// Each type's text concatenates the vCards of all checked cards, so one file can hold
			// several cards.
			switch (odr[i]) {
				case 1:
					if (makeIphone) {
						vcardString[1] += data1.makeVCard(MyContactData.IPHONE_TYPE);
					}
					if (makeAndroid) {
						vcardString[2] += data1.makeVCard(MyContactData.ANDROID_TYPE);
					}
					if (makeKeitai) {
						vcardString[3] += data1.makeVCard(MyContactData.KEITAI_TYPE);
					}
					break;
				case 2:
					if (makeIphone) {
						vcardString[1] += data2.makeVCard(MyContactData.IPHONE_TYPE);
					}
					if (makeAndroid) {
						vcardString[2] += data2.makeVCard(MyContactData.ANDROID_TYPE);
					}
					if (makeKeitai) {
						vcardString[3] += data2.makeVCard(MyContactData.KEITAI_TYPE);
					}
					break;
				case 3:
					if (makeIphone) {
						vcardString[1] += data3.makeVCard(MyContactData.IPHONE_TYPE);
					}
					if (makeAndroid) {
						vcardString[2] += data3.makeVCard(MyContactData.ANDROID_TYPE);
					}
					if (makeKeitai) {
						vcardString[3] += data3.makeVCard(MyContactData.KEITAI_TYPE);
					}
					break;
				default:
					break;
			}
		}

		// Each bit is added whether or not makeFile returned a file; sendCardByEmail checks each
		// file for null itself.
		mFileCount = 0;
		if (makeIphone) {
			mFileIphone = makeFile(vcardString[1], MyContactData.IPHONE_TYPE);
			mFileCount += 1;
		}
		if (makeAndroid) {
			mFileAndroid = makeFile(vcardString[2], MyContactData.ANDROID_TYPE);
			mFileCount += 2;
		}
		if (makeKeitai) {
			mFileKeitai = makeFile(vcardString[3], MyContactData.KEITAI_TYPE);
			mFileCount += 4;
		}
		
		// Every caller here requests at least one type, so mFileCount is nonzero on each call.
		if (mFileCount != 0) {

            switch (sendBy) {

                case SEND_BY_SMS:
                        uploadVcf(sendBy);
                        break;

                case SEND_BY_EMAIL:
                        sendCardByEmail();
                        break;
                        
                case SEND_BY_LINE:
                    uploadVcf(sendBy);
                    break;

                // Any other route value falls back to the MSG upload.
                case SEND_BY_MSG:
                default:
                        uploadVcf(SEND_BY_MSG);
                        break;
            }
            
            // Saves the checked-card mask for the next onCreateView; commit writes it
            // synchronously.
            SharedPreferences.Editor ep = app.sp.edit();
            ep.putInt(KEY_LAST_SEND, mSendCardNo);
            ep.commit();
		}
	}
	
	/**
	 * Writes the vCard text to an app file for IPHONE_TYPE, ANDROID_TYPE or KEITAI_TYPE.
	 * Returns null for any other number, for empty text, or when saving fails.
	 */
	private File makeFile(String vcardString, int vcard) {
        File mFile = null;
        String fileName;
        String errName;
        Charset charset;

        // Each type picks its own file name, error-toast label and charset from MyContactData.
        switch (vcard) {
        case MyContactData.IPHONE_TYPE:
            fileName = VCARD_IPHONE_FILE;
            errName = "iPhone";
            charset = Charset.forName(MyContactData.IPHONE_CHARSET);
            break;
        case MyContactData.ANDROID_TYPE:
            fileName = VCARD_ANDROID_FILE;
            errName = "Android";
            charset = Charset.forName(MyContactData.ANDROID_CHARSET);
            break;
        case MyContactData.KEITAI_TYPE:
            fileName = VCARD_KEITAI_FILE;
            errName = "携帯電話";
            charset = Charset.forName(MyContactData.KEITAI_CHARSET);
            break;
        default:
            return null;
        }
        
		// Empty text skips saving, leaving mFile null so the error toast below is shown.
		if (!TextUtils.isEmpty(vcardString)) {
	        mFile = FileUtils326.AppFileSaveEx(getSherlockActivity(),
	        		fileName, vcardString, charset);
		}

        if (mFile == null) {
            String errmsg = getSherlockActivity().getString(R.string.err_make_card, errName);
            Toast.makeText(getSherlockActivity(), errmsg, Toast.LENGTH_SHORT).show();            
        }
        return mFile;
	}
	
	private void uploadVcf(final int sendBy) {

			// The callback captures sendBy and picks the send route once the server returns a URL.
			apiVcfUp = new ApiVcfUpload(mActivity, app.UA) {
				@Override
				protected void onApiResultOk() {
					super.onApiResultOk();
					// The response token replaces app.token on success, but on error only when a
					// non-empty token came back.
					app.token = res.mToken;
					switch (sendBy) {
						case SEND_BY_SMS:
							// Each route appends its own m parameter to the returned URL.
							sendCardBySMS(res.mUrl + "&m=s");
							break;
						case SEND_BY_LINE:
							sendCardByLine(res.mUrl + "&m=l");
							break;
						case SEND_BY_MSG:
							sendCardByMsg(res.mUrl + "&m=m");
							break;
					}
				}

				@Override
				protected void onApiResultError() {
					super.onApiResultError();
					if (!TextUtils.isEmpty(res.mToken)) {
						app.token = res.mToken;
					}
					Toast.makeText(getSherlockActivity(), res.mErrorMsg, Toast.LENGTH_LONG).show();
					// ERR_API_TOKEN closes the host activity after the toast.
					if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
						getSherlockActivity().finish();
					}
				}
			};

		apiVcfUp.req.setAuth(app);
		// 60 * 60 * 4 = 14400.
		apiVcfUp.req.setLimit(60 * 60 * 4); // 有効期限4時間
		// All three file fields are passed; on every upload path vCardMake has just rewritten each
		// of them.
		apiVcfUp.req.addFiles(mFileIphone, mFileAndroid, mFileKeitai);
		// Results arrive in the overridden onApiResultOk and onApiResultError above.
		apiVcfUp.execute();
		
	}
	
	private void sendCardBySMS(String vcfUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The SMS body carries only the URL; the chooser lets the user pick the messaging app.
		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("sms_body", vcfUrl);
		startActivity(Intent.createChooser(intent, getString(R.string.send_sms_app)));
	}

    private void sendCardByLine(String vcfUrl) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		try {
			String ue = URLEncoder.encode(vcfUrl + "\n" + getString(R.string.send_link_msg), "UTF-8");
			intent.setData(Uri.parse("line://msg/text/?" + ue));
			startActivity(intent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
	private void sendCardByMsg(String vcfUrl) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// ACTION_SEND with plain text lets any app that accepts shared text receive the link and
		// message.
		intent.putExtra(Intent.EXTRA_TEXT, vcfUrl + "\n" + 
				getString(R.string.send_link_msg));
		startActivity(intent);
	}

	private void sendCardByEmail() {

		Intent intent = new Intent();
		String mBody;
		String mSub = getString(R.string.send_mail_subject);
		intent.putExtra(Intent.EXTRA_SUBJECT, mSub);

		// The MIME type is text/x-vcard when that package is installed, and message/rfc822
		// otherwise.
		try {
			app.getPackageManager().getApplicationInfo(
					"jp.co.nttdocomo.carriermail",
					PackageManager.GET_META_DATA);
			intent.setType("text/x-vcard");
		} catch (PackageManager.NameNotFoundException e) {
			// docomoのクソアプリがインストールされていないときはメーラーをmessage/rfc822に
			intent.setType("message/rfc822");
		}
		
		// Cases follow the mask from vCardMake. Single types send one stream with ACTION_SEND, and
		// return without sending if that file is null. Combined masks use ACTION_SEND_MULTIPLE
		// with whichever files exist, so the list may be empty.
		switch (mFileCount) {
		case 1:
			// iPhone
			if (mFileIphone != null) {
				intent.setAction(Intent.ACTION_SEND);
				mBody = getString(R.string.send_email_body_iphone);
				intent.putExtra(Intent.EXTRA_TEXT, mBody);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFileIphone));
			} else {
				return;
			}
			break;
		case 2:
			// Android
			if (mFileAndroid != null) {
				intent.setAction(Intent.ACTION_SEND);
				mBody = getString(R.string.send_email_body_android);
				intent.putExtra(Intent.EXTRA_TEXT, mBody);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFileAndroid));
			} else {
				return;
			}
			break;
		case 3:
			// iPhone + Android
			mBody = getString(R.string.send_email_body_all);
			intent.putExtra(Intent.EXTRA_TEXT, mBody);
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> list_cde = new ArrayList<Uri>();
			if (mFileIphone != null) {
				list_cde.add(Uri.fromFile(mFileIphone));
			}
			if (mFileAndroid != null) {
				list_cde.add(Uri.fromFile(mFileAndroid));
			}
			intent.putExtra(Intent.EXTRA_STREAM, list_cde);
            break;
        case 4:
            // 携帯
            if (mFileKeitai != null) {
                intent.setAction(Intent.ACTION_SEND);
                mBody = getString(R.string.send_email_body_keitai);
                intent.putExtra(Intent.EXTRA_TEXT, mBody);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFileKeitai));
            } else {
                return;
            }
            break;
        case 5:
            // iPhone + 携帯
            mBody = getString(R.string.send_email_body_all);
            intent.putExtra(Intent.EXTRA_TEXT, mBody);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> list_cdf = new ArrayList<Uri>();
            if (mFileIphone != null) {
                list_cdf.add(Uri.fromFile(mFileIphone));
            }
            if (mFileKeitai != null) {
                list_cdf.add(Uri.fromFile(mFileKeitai));
            }
            intent.putExtra(Intent.EXTRA_STREAM, list_cdf);
            break;
        case 6:
            // android + 携帯
            mBody = getString(R.string.send_email_body_all);
            intent.putExtra(Intent.EXTRA_TEXT, mBody);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> list_de = new ArrayList<Uri>();
            if (mFileAndroid != null) {
                list_de.add(Uri.fromFile(mFileAndroid));
            }
            if (mFileKeitai != null) {
                list_de.add(Uri.fromFile(mFileKeitai));
            }
            intent.putExtra(Intent.EXTRA_STREAM, list_de);
            break;
        case 7:
            // すべて
            mBody = getString(R.string.send_email_body_all);
            intent.putExtra(Intent.EXTRA_TEXT, mBody);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> list_cdef = new ArrayList<Uri>();
            if (mFileIphone != null) {
                list_cdef.add(Uri.fromFile(mFileIphone));
            }
            if (mFileAndroid != null) {
                list_cdef.add(Uri.fromFile(mFileAndroid));
            }
            if (mFileKeitai != null) {
                list_cdef.add(Uri.fromFile(mFileKeitai));
            }
            intent.putExtra(Intent.EXTRA_STREAM, list_cdef);
            break;
        default:
			return;
		}

		startActivity(Intent.createChooser(intent, getString(R.string.send_email_app)));

	}

	public void phoneDialogShow() {
		// Passing this fragment as the listener routes the choice to onPhoneTypeSelected.
		PhoneTypeDialogFragment.show(getSherlockActivity(), this, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the edit screen opened when no card existed; MyContactActivity is brought
		// forward with the drawer closing.
		if (requestCode == 1) {
			Intent intent = new Intent(getSherlockActivity(),
					MyContactActivity.class);
			intent.putExtra("MENU", SideMenuFragment.OnSideMenuClickListener.SIDE_MENU_CLOSING);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		// This fragment's uploader is cancelled when it is destroyed.
		if (apiVcfUp != null) {
			apiVcfUp.cancel();
		}
		super.onDestroy();
	}
	
}
