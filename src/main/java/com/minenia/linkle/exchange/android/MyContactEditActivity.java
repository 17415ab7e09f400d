/*
 * Edits one of three stored contact sets, numbered 1 to 3, held in a MyContactData object shared
 * by the lifecycle methods and the save path. onCreate binds every view, wires each section label
 * to reveal rows that were hidden, and builds the data object with an upload callback. onStart
 * reads the set number from the intent, onResume loads that set from preferences and fills the
 * boxes through setDataToBox, which hides empty rows and dims fully empty sections. The save menu
 * item runs setBoxToData, then saveToSp, then uploadToSv, each step only if the one before
 * succeeded. The upload callback records the set's update time, sets RESULT_FIRST_USER and closes
 * the screen; every other way out leaves the result at RESULT_CANCELED.
 */
package com.minenia.linkle.exchange.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.minenia.lib.AppInfo;
import com.evrofen.lib.holodialog.HoloDialogFragment;

//
//Edit screen for one of the own contact sets
//
public class MyContactEditActivity extends SherlockFragmentActivity implements LinkleExchangeConfig, HoloDialogFragment.HoloDialogListener
{

	private EditText mEdSubject;		//EditText for Subject(visible name)
	private EditText mEdFamilyName;		//EditText for Family Name
	private EditText mEdGivenName;		//EditText for Given Name
	private EditText mEdFamilyKana;		//EditText for Family Name Pronunciation
	private EditText mEdGivenKana;		//EditText for Given Name Pronunciation
	private EditText mEdAdditionalName;	//EditText for AdditionalName
	private EditText mEdNickName;		//EditText for NickName
	private EditText mEdOrg;			//EditText for OrganizationName
	private EditText mEdDivision;		//EditText for OrganizationUnit
	private EditText mEdTitle;			//EditText for JobTitle

	private EditText mEdCell1;			//EditText for Cell1
	private EditText mEdCell2;			//EditText for Cell2
	private EditText mEdCell3;			//EditText for Cell3
	private EditText mEdDeskPhone1;		//EditText for DeskPhone1
	private EditText mEdDeskPhone2;		//EditText for DeskPhone2
	private EditText mEdFax;			//EditText for Fax

	private EditText mEdEmail1;			//EditText for Email1
	private EditText mEdEmail2;			//EditText for Email2
	private EditText mEdEmail3;			//EditText for Email3

	private EditText mEdWeb;			//EditText for Web
	private EditText mEdFacebook;		//EditText for Facebook
	private EditText mEdTwitter;		//EditText for Twitter
	private EditText mEdLine;			//EditText for Line
	private EditText mEdSkype;			//EditText for Skype
	private EditText mEdLinkedin;		//EditText for Linkedin
	private EditText mEdMixi;			//EditText for Mixi

	private EditText mEdPostalCd;		//EditText for PostalCode
	private EditText mEdCountry;		//EditText for Country Name
	private EditText mEdAdrRegion;		//EditText for Region
	private EditText mEdAdrLocality;	//EditText for Locality
	private EditText mEdAdrStreet;		//EditText for Street
	private EditText mEdAdrExtend;		//EditText for Extend Address

	private EditText mEdMemo;			//EditText for Memo

	private Spinner  mSpCell1;			//Spinner for Cell1
	private Spinner  mSpCell2;			//Spinner for Cell2
	private Spinner  mSpCell3;			//Spinner for Cell3
	private Spinner  mSpDeskPhone1;		//Spinner for DeskPhone1
	private Spinner  mSpDeskPhone2;		//Spinner for DeskPhone2
	private Spinner  mSpFax;			//Spinner for Fax
	private Spinner  mSpEmail1;			//Spinner for Email1
	private Spinner  mSpEmail2;			//Spinner for Email2
	private Spinner  mSpEmail3;			//Spinner for Email3
	private Spinner  mSpAddress;		//Spinner for Address

	private LinearLayout mLlAdditionalFrame;	//LinearLayout for AdditionalName Frame
	private LinearLayout mLlNickNameFrame;		//LinearLayout for NickName Frame
	private LinearLayout mLlOrgFrame;			//LinearLayout for Organization Frame
	private LinearLayout mLlTitleFrame;			//LinearLayout for JobTitle Frame
	private LinearLayout mLlAddressFrame;		//LinearLayout for Address Frame
	private LinearLayout mLlCell1Frame;			//LinearLayout for Cell1 Frame
	private LinearLayout mLlCell2Frame;			//LinearLayout for Cell2 Frame
	private LinearLayout mLlCell3Frame;			//LinearLayout for Cell3 Frame
	private LinearLayout mLlDeskPhone1Frame;	//LinearLayout for DeskPhone1 Frame
	private LinearLayout mLlDeskPhone2Frame;	//LinearLayout for DeskPhone2 Frame
	private LinearLayout mLlFaxFrame;			//LinearLayout for Fax Frame
	private LinearLayout mLlEmail1Frame;		//LinearLayout for Email1 Frame
	private LinearLayout mLlEmail2Frame;		//LinearLayout for Email2 Frame
	private LinearLayout mLlEmail3Frame;		//LinearLayout for Email3 Frame
	private LinearLayout mLlWebFrame;			//LinearLayout for Web Frame
	private LinearLayout mLlFacebookFrame;		//LinearLayout for Facebook Frame
	private LinearLayout mLlTwitterFrame;		//LinearLayout for Twitter Frame
	private LinearLayout mLlLineFrame;			//LinearLayout for Line Frame
	private LinearLayout mLlSkypeFrame;			//LinearLayout for Skype Frame
	private LinearLayout mLlLinkedinFrame;		//LinearLayout for Linkedin Frame
	private LinearLayout mLlMixiFrame;			//LinearLayout for Mixi Frame

	private TextView mNameSection;		//TextView for Label Name section
	private TextView mOrgSection;		//TextView for label Organization section
	private TextView mTelSection;		//TextView for label Tel section
	private TextView mEmailSection;		//TextView for label Email section
	private TextView mNetSection;		//TextView for label Net section
	private TextView mAddressSection;	//TextView for label Address section
	private TextView mMemoSection;		//TextView for label Memo section

	private FrameLayout mFlOrgSpace;		//Organization Name here
	private FrameLayout mFlTelSpace;		//Tel No here
	private FrameLayout mFlEmailSpace;		//Email here
	private FrameLayout mFlNetSpace;		//NetWork service here
	private FrameLayout mFlAddressSpace;	//Address here
	private FrameLayout mFlMemoSpace;		//Memo here

	/**
	 * Application object cast in onCreate; this class reads its sp preferences in the upload
	 * callback and its devicePhoneNo when cell numbers are saved.
	 */
	private AppInfo app;
	/**
	 * Number of the set being edited. onResume accepts only 1 to 3 and closes the screen for any
	 * other value, so both setBoxToData and the save chain can rely on that range.
	 */
	private int mContactNo;

	/**
	 * Fallback used both when the intent has no "contact_no" extra and when the saved state has no
	 * "CONTACTNO" key.
	 */
	public static final int DEFAULT_CONTACT_NO = 1;
	/**
	 * One per copy of this screen, so the upload callback sees the set this screen edits.
	 */
	private MyContactData data = null;

	/***********************************************
	 * CREATING
	 ***********************************************
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	//Keep the soft keyboard hidden
		setContentView(R.layout.activity_edit_mycontact);

		this.setResult(RESULT_CANCELED);	//No data changed yet
		// The cast only succeeds if the application class is AppInfo or a subclass; otherwise a
		// ClassCastException ends onCreate.
		app = (AppInfo)this.getApplication();

		//Frame for each data
		mLlAdditionalFrame = (LinearLayout)findViewById(R.id.additional_name_frame);
		// The frames gathered here are hidden by setDataToBox when their value is empty and shown
		// again by the section label click handlers.
		mLlNickNameFrame = (LinearLayout)findViewById(R.id.nick_name_frame);
		mLlOrgFrame = (LinearLayout)findViewById(R.id.org_frame);
		mLlTitleFrame = (LinearLayout)findViewById(R.id.title_frame);
		mLlAddressFrame = (LinearLayout)findViewById(R.id.address_frame);
		mLlCell1Frame = (LinearLayout)findViewById(R.id.cell1_frame);
		mLlCell2Frame = (LinearLayout)findViewById(R.id.cell2_frame);
		mLlCell3Frame = (LinearLayout)findViewById(R.id.cell3_frame);
		mLlDeskPhone1Frame = (LinearLayout)findViewById(R.id.desk_phone1_frame);
		mLlDeskPhone2Frame = (LinearLayout)findViewById(R.id.desk_phone2_frame);
		mLlFaxFrame = (LinearLayout)findViewById(R.id.fax_frame);
		mLlEmail1Frame = (LinearLayout)findViewById(R.id.email1_frame);
		mLlEmail2Frame = (LinearLayout)findViewById(R.id.email2_frame);
		mLlEmail3Frame = (LinearLayout)findViewById(R.id.email3_frame);
		mLlWebFrame = (LinearLayout)findViewById(R.id.web_frame);
		mLlFacebookFrame = (LinearLayout)findViewById(R.id.facebook_frame);
		mLlTwitterFrame = (LinearLayout)findViewById(R.id.twitter_frame);
		mLlLineFrame = (LinearLayout)findViewById(R.id.line_frame);
		mLlSkypeFrame = (LinearLayout)findViewById(R.id.skype_frame);
		mLlLinkedinFrame = (LinearLayout)findViewById(R.id.linkedin_frame);
		mLlMixiFrame = (LinearLayout)findViewById(R.id.mixi_frame);

		//EditText of each BOX
		mEdSubject = (EditText)findViewById(R.id.ed_subject);
		mEdFamilyName = (EditText)findViewById(R.id.ed_family_name);
		mEdGivenName = (EditText)findViewById(R.id.ed_given_name);
		mEdFamilyKana = (EditText)findViewById(R.id.ed_family_kana);
		mEdGivenKana = (EditText)findViewById(R.id.ed_given_kana);
		mEdAdditionalName = (EditText)findViewById(R.id.ed_additional_name);
		mEdNickName = (EditText)findViewById(R.id.ed_nick_name);

		mEdOrg = (EditText)findViewById(R.id.ed_org);
		mEdDivision = (EditText)findViewById(R.id.ed_division);
		mEdTitle = (EditText)findViewById(R.id.ed_title);

		mEdCell1 = (EditText)findViewById(R.id.ed_cell1);
		mEdCell2 = (EditText)findViewById(R.id.ed_cell2);
		mEdCell3 = (EditText)findViewById(R.id.ed_cell3);
		mEdDeskPhone1 = (EditText)findViewById(R.id.ed_desk_phone1);
		mEdDeskPhone2 = (EditText)findViewById(R.id.ed_desk_phone2);
		mEdFax = (EditText)findViewById(R.id.ed_fax);

		mEdEmail1 = (EditText)findViewById(R.id.ed_email1);
		mEdEmail2 = (EditText)findViewById(R.id.ed_email2);
		mEdEmail3 = (EditText)findViewById(R.id.ed_email3);

		mEdWeb = (EditText)findViewById(R.id.ed_web);
		mEdFacebook = (EditText)findViewById(R.id.ed_facebook);
		mEdTwitter = (EditText)findViewById(R.id.ed_twitter);
		mEdLine = (EditText)findViewById(R.id.ed_line);
		mEdSkype = (EditText)findViewById(R.id.ed_skype);
		mEdLinkedin = (EditText)findViewById(R.id.ed_linkedin);
		mEdMixi = (EditText)findViewById(R.id.ed_mixi);

		mEdPostalCd = (EditText)findViewById(R.id.ed_postal_cd);
		mEdCountry = (EditText)findViewById(R.id.ed_country);
		mEdAdrRegion = (EditText)findViewById(R.id.ed_adr_region);
		mEdAdrLocality = (EditText)findViewById(R.id.ed_adr_locality);
		mEdAdrStreet = (EditText)findViewById(R.id.ed_adr_street);
		mEdAdrExtend = (EditText)findViewById(R.id.ed_adr_extend);

		mEdMemo = (EditText)findViewById(R.id.ed_memo);

		//Spiner for label
		ArrayAdapter<CharSequence> arCell = ArrayAdapter.createFromResource(this, R.array.mycontact_cell_label, R.layout.label_spinner);
		// The closed spinner uses label_spinner while the open list uses label_list; the same
		// pattern is set for each adapter below.
		arCell.setDropDownViewResource(R.layout.label_list);
		mSpCell1 = (Spinner)findViewById(R.id.sp_cell1);
		// One adapter serves all three cell spinners. Its array order must stay blank-kind, WORK,
		// OTHER at positions 0, 1, 2, because setDataToBox and setBoxToData translate kinds to and
		// from those fixed positions.
		mSpCell1.setAdapter(arCell);
		mSpCell2 = (Spinner)findViewById(R.id.sp_cell2);
		mSpCell2.setAdapter(arCell);
		mSpCell3 = (Spinner)findViewById(R.id.sp_cell3);
		mSpCell3.setAdapter(arCell);

		// Desk phone positions map to HOME, WORK and OTHER; position 0 is written as "HOME",
		// unlike the blank used for cells.
		ArrayAdapter<CharSequence> arPhone = ArrayAdapter.createFromResource(this, R.array.mycontact_desk_phone_label, R.layout.label_spinner);
		arPhone.setDropDownViewResource(R.layout.label_list);
		mSpDeskPhone1 = (Spinner)findViewById(R.id.sp_desk_phone1);
		mSpDeskPhone1.setAdapter(arPhone);
		mSpDeskPhone2 = (Spinner)findViewById(R.id.sp_desk_phone2);
		mSpDeskPhone2.setAdapter(arPhone);

		// The fax spinner uses the same three-position HOME, WORK, OTHER mapping as the desk
		// phones.
		ArrayAdapter<CharSequence> arFax = ArrayAdapter.createFromResource(this, R.array.mycontact_fax_label, R.layout.label_spinner);
		arFax.setDropDownViewResource(R.layout.label_list);
		mSpFax = (Spinner)findViewById(R.id.sp_fax);
		mSpFax.setAdapter(arFax);

		// The email array has four entries: blank, CELL, WORK, OTHER at positions 0 to 3, so its
		// indexes differ from the three-entry spinners.
		ArrayAdapter<CharSequence> arEmail = ArrayAdapter.createFromResource(this, R.array.mycontact_email_label, R.layout.label_spinner);
		arEmail.setDropDownViewResource(R.layout.label_list);
		mSpEmail1 = (Spinner)findViewById(R.id.sp_email1);
		mSpEmail1.setAdapter(arEmail);
		mSpEmail2 = (Spinner)findViewById(R.id.sp_email2);
		mSpEmail2.setAdapter(arEmail);
		mSpEmail3 = (Spinner)findViewById(R.id.sp_email3);
		mSpEmail3.setAdapter(arEmail);

		// Address positions map to HOME, WORK and OTHER, written into kind[KEY_ADDRESS], the slot
		// the address text also stamps.
		ArrayAdapter<CharSequence> arAdr = ArrayAdapter.createFromResource(this, R.array.mycontact_address_label, R.layout.label_spinner);
		arAdr.setDropDownViewResource(R.layout.label_list);
		mSpAddress = (Spinner)findViewById(R.id.sp_address);
		mSpAddress.setAdapter(arAdr);

		//TextView for label section
		mNameSection = (TextView)findViewById(R.id.name_section);
		mOrgSection = (TextView)findViewById(R.id.org_section);
		mTelSection = (TextView)findViewById(R.id.tel_section);
		mEmailSection = (TextView)findViewById(R.id.email_section);
		mNetSection = (TextView)findViewById(R.id.net_section);
		mAddressSection = (TextView)findViewById(R.id.address_section);
		mMemoSection = (TextView)findViewById(R.id.memo_section);

		// Each space frame gets the half_black background in setDataToBox when its whole section
		// is empty; the matching label click resets it to transparent.
		mFlOrgSpace = (FrameLayout)findViewById(R.id.org_space);
		mFlTelSpace = (FrameLayout)findViewById(R.id.tel_space);
		mFlEmailSpace = (FrameLayout)findViewById(R.id.email_space);
		mFlNetSpace = (FrameLayout)findViewById(R.id.net_space);
		mFlAddressSpace = (FrameLayout)findViewById(R.id.address_space);
		mFlMemoSpace = (FrameLayout)findViewById(R.id.memo_space);

		//ONCLICK EVENT for sections
		mNameSection.setOnClickListener(new View.OnClickListener() {
			// Each label click shows every row of its section, whether filled or not, and then
			// disables the label so the reveal runs only once. setDataToBox enables a label only
			// when it hid at least one row there. The name section has no space frame, so no
			// background is reset.
			@Override
			public void onClick(View v) {
				mLlAdditionalFrame.setVisibility(View.VISIBLE);
				mLlNickNameFrame.setVisibility(View.VISIBLE);
				v.setEnabled(false);
			}
		});

		mOrgSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlOrgFrame.setVisibility(View.VISIBLE);
				// Division is a bare EditText rather than a frame, so the box itself is shown,
				// matching how setDataToBox hides it.
				mEdDivision.setVisibility(View.VISIBLE);
				mLlTitleFrame.setVisibility(View.VISIBLE);
				v.setEnabled(false);
				// Clears the half_black dim that setDataToBox applies when organization, division
				// and title are all empty.
				mFlOrgSpace.setBackgroundResource(android.R.color.transparent);
			}
		});

		// Reveals all six phone rows: three cells, two desk phones and the fax.
		mTelSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlCell1Frame.setVisibility(View.VISIBLE);
				mLlCell2Frame.setVisibility(View.VISIBLE);
				mLlCell3Frame.setVisibility(View.VISIBLE);
				mLlDeskPhone1Frame.setVisibility(View.VISIBLE);
				mLlDeskPhone2Frame.setVisibility(View.VISIBLE);
				mLlFaxFrame.setVisibility(View.VISIBLE);
				v.setEnabled(false);
				mFlTelSpace.setBackgroundResource(android.R.color.transparent);
			}
		});

		// Reveals the three email rows and clears the section dim.
		mEmailSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlEmail1Frame.setVisibility(View.VISIBLE);
				mLlEmail2Frame.setVisibility(View.VISIBLE);
				mLlEmail3Frame.setVisibility(View.VISIBLE);
				v.setEnabled(false);
				mFlEmailSpace.setBackgroundResource(android.R.color.transparent);
			}
		});

		// Reveals all seven network service rows, the same seven that mNetCnt counts in
		// setDataToBox.
		mNetSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlWebFrame.setVisibility(View.VISIBLE);
				mLlFacebookFrame.setVisibility(View.VISIBLE);
				mLlTwitterFrame.setVisibility(View.VISIBLE);
				mLlLineFrame.setVisibility(View.VISIBLE);
				mLlSkypeFrame.setVisibility(View.VISIBLE);
				mLlLinkedinFrame.setVisibility(View.VISIBLE);
				mLlMixiFrame.setVisibility(View.VISIBLE);
				v.setEnabled(false);
				mFlNetSpace.setBackgroundResource(android.R.color.transparent);
			}
		});

		// The address has a single frame holding all six address boxes, so one visibility change
		// reveals them together.
		mAddressSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLlAddressFrame.setVisibility(View.VISIBLE);
				v.setEnabled(false);
				mFlAddressSpace.setBackgroundResource(android.R.color.transparent);
			}
		});

		// The memo has no frame; the EditText itself is shown, mirroring how setDataToBox hides
		// it.
		mMemoSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEdMemo.setVisibility(View.VISIBLE);
				v.setEnabled(false);
				mFlMemoSpace.setBackgroundResource(android.R.color.transparent);
			}
		});

		//After upload: store the update time of this set and close
		data = new MyContactData(app, this){
			@Override
			protected void callbackDataToApi(long timeMillis) {
				// The parent callback runs before the preference write and before the screen is
				// finished.
				super.callbackDataToApi(timeMillis);
				// The editor collects one long per set under KEY_MYCONTACTn_UPDATE; nothing is
				// stored until commit.
				SharedPreferences.Editor ep = MyContactEditActivity.this.app.sp.edit();
				// A positive timeMillis is stored as the set's update time. Zero or a negative
				// value falls back to mSet.update, which setBoxToData stamped locally. Example:
				// timeMillis 0 for set 2 stores mSet.update under KEY_MYCONTACT2_UPDATE.
				if(timeMillis > 0) {
					// A setNo outside 1 to 3 matches no case, so no key is written, yet commit,
					// the result and finish still run.
					switch(MyContactEditActivity.this.data.mSet.setNo) {
					case 1:
						ep.putLong(KEY_MYCONTACT1_UPDATE, timeMillis);
						break;
					case 2:
						ep.putLong(KEY_MYCONTACT2_UPDATE, timeMillis);
						break;
					case 3:
						ep.putLong(KEY_MYCONTACT3_UPDATE, timeMillis);
						break;
					}
					// commit writes synchronously, so the stored time is in place before finish
					// returns control to the caller.
					ep.commit();
					// RESULT_FIRST_USER replaces the RESULT_CANCELED set in onCreate and is the
					// only place the result changes; both branches end the screen the same way.
					MyContactEditActivity.this.setResult(RESULT_FIRST_USER);
					MyContactEditActivity.this.finish();
				} else{
					switch(MyContactEditActivity.this.data.mSet.setNo) {
					case 1:
						ep.putLong(KEY_MYCONTACT1_UPDATE, MyContactEditActivity.this.data.mSet.update);
						break;
					case 2:
						ep.putLong(KEY_MYCONTACT2_UPDATE, MyContactEditActivity.this.data.mSet.update);
						break;
					case 3:
						ep.putLong(KEY_MYCONTACT3_UPDATE, MyContactEditActivity.this.data.mSet.update);
						break;
					}
					ep.commit();
					MyContactEditActivity.this.setResult(RESULT_FIRST_USER);
					MyContactEditActivity.this.finish();
				}
			}
		};
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent lets the next getIntent call, such as the one in onStart,
		// see the new "contact_no" extra instead of the one the screen was first opened with.
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/***********************************************
	 * START
	 ***********************************************
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The data object is created at the end of onCreate, so this check only guards against
		// onCreate not having reached that point.
		if(data != null) {
			data.onStart();
		}

		// Runs on every start, so coming back from the stopped state reads the extra again. A
		// missing extra gives set 1.
		mContactNo = getIntent().getIntExtra("contact_no", DEFAULT_CONTACT_NO);
	}

	/***********************************************
	 * RESTORE INSTANCE STATE
	 ***********************************************
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// On recreation this runs after onStart, so the saved number overrides the value just read
		// from the intent.
		mContactNo = savedInstanceState.getInt("CONTACTNO", DEFAULT_CONTACT_NO);
	}

	/***********************************************
	 * RESUME
	 ***********************************************
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads the stored set and rewrites all boxes, replacing any text typed
		// before the pause. Any number outside 1 to 3 closes the screen without loading.
		if(mContactNo >= 1 && mContactNo <= 3) {
			data.loadFromSp(mContactNo);
			setDataToBox();
		} else {
			finish();
		}
	}

	/***********************************************
	 * SAVE INSTANCE STATE
	 ***********************************************
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The key must match the one read in onRestoreInstanceState; it is written before super so
		// it is part of the bundle the framework saves.
		outState.putInt("CONTACTNO", mContactNo);
		super.onSaveInstanceState(outState);
	}

	/***********************************************
	 * PAUSE
	 ***********************************************
	 */
	@Override
	protected void onPause() {
		if(data != null) {
			// The data object is paused before the activity's own pause work, the reverse of the
			// order used in onStart.
			data.onPause();
		}
		super.onPause();
	}
	/***********************************************
	 * SET Contact Data To Boxes
	 ***********************************************
	 */
	private void setDataToBox() {
		// Each counter starts at the number of rows in its section: 3 organization rows, 6 phone
		// rows, 3 email rows and 7 network rows. Every empty value takes one away, and 0 means the
		// whole section is hidden. Example: only cell1 set gives 6 - 5 = 1, so the phone section
		// is not dimmed.
		int mOrgCnt = 3, mTelCnt = 6, mEmailCnt = 3, mNetCnt = 7;

		// Values are copied first so boxes hold the stored text even where the rows are hidden
		// later.
		mEdSubject.setText(data.mSet.subject);
		mEdFamilyName.setText(data.mSet.familyName);
		mEdGivenName.setText(data.mSet.givenName);
		mEdFamilyKana.setText(data.mSet.familyKana);
		mEdGivenKana.setText(data.mSet.givenKana);
		mEdAdditionalName.setText(data.mSet.additionalName);
		mEdNickName.setText(data.mSet.nick);
		mEdOrg.setText(data.mSet.organization);
		mEdDivision.setText(data.mSet.division);
		mEdTitle.setText(data.mSet.title);
		mEdAdrExtend.setText(data.mSet.extendAddress);
		mEdAdrStreet.setText(data.mSet.street);
		mEdAdrLocality.setText(data.mSet.locality);
		mEdAdrRegion.setText(data.mSet.region);
		mEdPostalCd.setText(data.mSet.postalCd);
		mEdCountry.setText(data.mSet.country);

		mEdCell1.setText(data.mSet.cell1);
		mEdCell2.setText(data.mSet.cell2);
		mEdCell3.setText(data.mSet.cell3);
		mEdDeskPhone1.setText(data.mSet.deskPhone1);
		mEdDeskPhone2.setText(data.mSet.deskPhone2);
		mEdFax.setText(data.mSet.fax);

		mEdEmail1.setText(data.mSet.email1);
		mEdEmail2.setText(data.mSet.email2);
		mEdEmail3.setText(data.mSet.email3);

		// The web value is read through getWeb, matching the setWeb call used when saving, while
		// the other fields are read directly.
		mEdWeb.setText(data.mSet.getWeb());
		mEdFacebook.setText(data.mSet.facebook);
		mEdTwitter.setText(data.mSet.twitter);
		mEdLine.setText(data.mSet.line);
		mEdSkype.setText(data.mSet.skype);
		mEdLinkedin.setText(data.mSet.linkedin);
		mEdMixi.setText(data.mSet.mixi);
		mEdMemo.setText(data.mSet.memo);

		//Spinner
		if("WORK".equals(data.mSet.kind[KEY_CELL1])) {
			// The constant is on the left of equals, so a null kind falls to the else branch
			// instead of throwing. Any value other than WORK or OTHER, including blank, selects
			// position 0.
			mSpCell1.setSelection(1);
		} else if("OTHER".equals(data.mSet.kind[KEY_CELL1])) {
			mSpCell1.setSelection(2);
		} else {
			mSpCell1.setSelection(0);
		}

		if("WORK".equals(data.mSet.kind[KEY_CELL2])) {
			mSpCell2.setSelection(1);
		} else if("OTHER".equals(data.mSet.kind[KEY_CELL2])) {
			mSpCell2.setSelection(2);
		} else {
			mSpCell2.setSelection(0);
		}

		if("WORK".equals(data.mSet.kind[KEY_CELL3])) {
			mSpCell3.setSelection(1);
		} else if("OTHER".equals(data.mSet.kind[KEY_CELL3])) {
			mSpCell3.setSelection(2);
		} else {
			mSpCell3.setSelection(0);
		}

		if("WORK".equals(data.mSet.kind[KEY_DESKPHONE1])) {
			mSpDeskPhone1.setSelection(1);
		} else if("OTHER".equals(data.mSet.kind[KEY_DESKPHONE1])) {
			mSpDeskPhone1.setSelection(2);
		} else {
			mSpDeskPhone1.setSelection(0);
		}

		if("WORK".equals(data.mSet.kind[KEY_DESKPHONE2])) {
			mSpDeskPhone2.setSelection(1);
		} else if("OTHER".equals(data.mSet.kind[KEY_DESKPHONE2])) {
			mSpDeskPhone2.setSelection(2);
		} else {
			mSpDeskPhone2.setSelection(0);
		}

		if("WORK".equals(data.mSet.kind[KEY_FAX])) {
			mSpFax.setSelection(1);
		} else if("OTHER".equals(data.mSet.kind[KEY_FAX])) {
			mSpFax.setSelection(2);
		} else {
			mSpFax.setSelection(0);
		}

		// Email kinds have CELL at position 1, which moves WORK to 2 and OTHER to 3 compared with
		// the phone spinners.
		if("CELL".equals(data.mSet.kind[KEY_EMAIL1])) {
			mSpEmail1.setSelection(1);
		} else if("WORK".equals(data.mSet.kind[KEY_EMAIL1])) {
			mSpEmail1.setSelection(2);
		} else if("OTHER".equals(data.mSet.kind[KEY_EMAIL1])) {
			mSpEmail1.setSelection(3);
		} else {
			mSpEmail1.setSelection(0);
		}

		if("CELL".equals(data.mSet.kind[KEY_EMAIL2])) {
			mSpEmail2.setSelection(1);
		} else if("WORK".equals(data.mSet.kind[KEY_EMAIL2])) {
			mSpEmail2.setSelection(2);
		} else if("OTHER".equals(data.mSet.kind[KEY_EMAIL2])) {
			mSpEmail2.setSelection(3);
		} else {
			mSpEmail2.setSelection(0);
		}

		if("CELL".equals(data.mSet.kind[KEY_EMAIL3])) {
			mSpEmail3.setSelection(1);
		} else if("WORK".equals(data.mSet.kind[KEY_EMAIL3])) {
			mSpEmail3.setSelection(2);
		} else if("OTHER".equals(data.mSet.kind[KEY_EMAIL3])) {
			mSpEmail3.setSelection(3);
		} else {
			mSpEmail3.setSelection(0);
		}

		// A stored "HOME" or anything unrecognised selects position 0, which setBoxToData writes
		// back as "HOME".
		if("WORK".equals(data.mSet.kind[KEY_ADDRESS])) {
			mSpAddress.setSelection(1);
		} else if("OTHER".equals(data.mSet.kind[KEY_ADDRESS])) {
			mSpAddress.setSelection(2);
		} else {
			mSpAddress.setSelection(0);
		}

		//Visibility and Enabled
		boolean mNameFlag = false;
		// Each flag means its section has at least one hidden row, which decides whether the
		// section label stays clickable.
		boolean mOrgFlag = false;
		boolean mAddressFlag = false;
		boolean mTelFlag = false;
		boolean mEmailFlag = false;
		boolean mNetFlag = false;
		boolean mMemoFlag = false;

		// TextUtils.isEmpty is true for both null and an empty string, so either hides the row.
		if(TextUtils.isEmpty(data.mSet.additionalName)) {
			mLlAdditionalFrame.setVisibility(View.GONE);
			mNameFlag = true;
		}
		if(TextUtils.isEmpty(data.mSet.nick)) {
			mLlNickNameFrame.setVisibility(View.GONE);
			mNameFlag = true;
		}

		if(TextUtils.isEmpty(data.mSet.organization)) {
			// Only organization, division and title decrement mOrgCnt, so the organization space
			// is dimmed only when all three are empty.
			mLlOrgFrame.setVisibility(View.GONE);
			mOrgFlag = true;
			mOrgCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.division)) {
			mEdDivision.setVisibility(View.GONE);
			mOrgFlag = true;
			mOrgCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.title)) {
			mLlTitleFrame.setVisibility(View.GONE);
			mOrgFlag = true;
			mOrgCnt--;
		}

		// The address is judged by fullAddress as a whole: the frame is hidden only when the
		// combined address is empty, not per part.
		if(TextUtils.isEmpty(data.mSet.fullAddress())) {
			mLlAddressFrame.setVisibility(View.GONE);
			mAddressFlag = true;
		}

		// The phone rows are checked one by one; each empty value hides its frame and lowers
		// mTelCnt.
		if(TextUtils.isEmpty(data.mSet.cell1)) {
			mLlCell1Frame.setVisibility(View.GONE);
			mTelFlag = true;
			mTelCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.cell2)) {
			mLlCell2Frame.setVisibility(View.GONE);
			mTelFlag = true;
			mTelCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.cell3)) {
			mLlCell3Frame.setVisibility(View.GONE);
			mTelFlag = true;
			mTelCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.deskPhone1)) {
			mLlDeskPhone1Frame.setVisibility(View.GONE);
			mTelFlag = true;
			mTelCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.deskPhone2)) {
			mLlDeskPhone2Frame.setVisibility(View.GONE);
			mTelFlag = true;
			mTelCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.fax)) {
			mLlFaxFrame.setVisibility(View.GONE);
			mTelFlag = true;
			mTelCnt--;
		}

		if(TextUtils.isEmpty(data.mSet.email1)) {
			mLlEmail1Frame.setVisibility(View.GONE);
			mEmailFlag = true;
			mEmailCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.email2)) {
			mLlEmail2Frame.setVisibility(View.GONE);
			mEmailFlag = true;
			mEmailCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.email3)) {
			mLlEmail3Frame.setVisibility(View.GONE);
			mEmailFlag = true;
			mEmailCnt--;
		}

		// The web row uses getWeb here too, so emptiness is judged on the same value shown in the
		// box.
		if(TextUtils.isEmpty(data.mSet.getWeb())) {
			mLlWebFrame.setVisibility(View.GONE);
			mNetFlag = true;
			mNetCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.facebook)) {
			mLlFacebookFrame.setVisibility(View.GONE);
			mNetFlag = true;
			mNetCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.twitter)) {
			mLlTwitterFrame.setVisibility(View.GONE);
			mNetFlag = true;
			mNetCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.line)) {
			mLlLineFrame.setVisibility(View.GONE);
			mNetFlag = true;
			mNetCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.skype)) {
			mLlSkypeFrame.setVisibility(View.GONE);
			mNetFlag = true;
			mNetCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.linkedin)) {
			mLlLinkedinFrame.setVisibility(View.GONE);
			mNetFlag = true;
			mNetCnt--;
		}
		if(TextUtils.isEmpty(data.mSet.mixi)) {
			mLlMixiFrame.setVisibility(View.GONE);
			mNetFlag = true;
			mNetCnt--;
		}

		// An empty memo hides the EditText itself, since it has no separate frame.
		if(TextUtils.isEmpty(data.mSet.memo)) {
			mEdMemo.setVisibility(View.GONE);
			mMemoFlag = true;
		}

		// A label is enabled only when it has rows to reveal; a section with every row filled gets
		// a disabled label.
		mNameSection.setEnabled(mNameFlag);
		mOrgSection.setEnabled(mOrgFlag);
		mTelSection.setEnabled(mTelFlag);
		mEmailSection.setEnabled(mEmailFlag);
		mNetSection.setEnabled(mNetFlag);
		mAddressSection.setEnabled(mAddressFlag);
		mMemoSection.setEnabled(mMemoFlag);

		// The multi-row sections are dimmed only when their count reaches 0. Address and memo have
		// one row each, so their flag alone decides.
		if(mOrgCnt == 0) {
			mFlOrgSpace.setBackgroundResource(R.color.half_black);
		}
		if(mTelCnt == 0) {
			mFlTelSpace.setBackgroundResource(R.color.half_black);
		}
		if(mEmailCnt == 0) {
			mFlEmailSpace.setBackgroundResource(R.color.half_black);
		}
		if(mNetCnt == 0) {
			mFlNetSpace.setBackgroundResource(R.color.half_black);
		}
		if(mAddressFlag) {
			mFlAddressSpace.setBackgroundResource(R.color.half_black);
		}
		if(mMemoFlag) {
			mFlMemoSpace.setBackgroundResource(R.color.half_black);
		}
	}
	/***********************************************
	 * SET Boxes to Store Data
	 *
	 * @param contactNo	Contact set No (1 to 3)
	 ***********************************************
	 */
	private boolean setBoxToData(int contactNo) {
		// Becomes false for an invalid web value or a set number outside 1 to 3; the save path
		// then skips saving and upload.
		boolean rv = true;
		// One timestamp is used for every item changed in this pass and for mSet.update, so all of
		// them carry the same value.
		long itemUpd = System.currentTimeMillis();

		if(contactNo >= 1 && contactNo <= 3) {
			data.mSet.subject = mEdSubject.getText().toString();
			// A blank subject is replaced by the mycontact_subject resource formatted with the set
			// number. The subject gets no item time or auth flag.
			if(TextUtils.isEmpty(data.mSet.subject)) {
				data.mSet.subject = getResources().getString(R.string.mycontact_subject, contactNo);
			}

			// Family, given and additional names share the KEY_NAME slot, so a change to any of them
			// stamps that slot once.
			boolean upck = false;
			// Box text is compared with the stored value using String.equals; a stored null never
			// equals the box text, so it counts as a change even when the box is empty.
			if(!mEdFamilyName.getText().toString().equals(data.mSet.familyName)) {
				data.mSet.familyName = mEdFamilyName.getText().toString();
				upck = true;
			}
			if(!mEdGivenName.getText().toString().equals(data.mSet.givenName)) {
				data.mSet.givenName = mEdGivenName.getText().toString();
				upck = true;
			}
			if(!mEdAdditionalName.getText().toString().equals(data.mSet.additionalName)) {
				data.mSet.additionalName = mEdAdditionalName.getText().toString();
				upck = true;
			}
			// upck must be reset after each group; otherwise the next group would be stamped even
			// when none of its own fields changed.
			if(upck) {
				data.mSet.uDate[KEY_NAME] = itemUpd;
				data.mSet.aFlag[KEY_NAME] = MyContactData.AUTH_NOCK;
				upck = false;
			}

			if(!mEdFamilyKana.getText().toString().equals(data.mSet.familyKana)) {
				data.mSet.familyKana = mEdFamilyKana.getText().toString();
				upck = true;
			}
			if(!mEdGivenKana.getText().toString().equals(data.mSet.givenKana)) {
				data.mSet.givenKana = mEdGivenKana.getText().toString();
				upck = true;
			}
			// The two pronunciation fields share KEY_KANA, so a change to either stamps it once.
			if(upck) {
				data.mSet.uDate[KEY_KANA] = itemUpd;
				data.mSet.aFlag[KEY_KANA] = MyContactData.AUTH_NOCK;
				upck = false;
			}

			// The nickname also writes KEY_NAME, the slot used by the name group.
			if(!mEdNickName.getText().toString().equals(data.mSet.nick)) {
				data.mSet.nick = mEdNickName.getText().toString();
				data.mSet.uDate[KEY_NAME] = itemUpd;
				data.mSet.aFlag[KEY_NAME] = MyContactData.AUTH_NOCK;
			}

			if(!mEdOrg.getText().toString().equals(data.mSet.organization)) {
				data.mSet.organization = mEdOrg.getText().toString();
				upck = true;
			}
			if(!mEdDivision.getText().toString().equals(data.mSet.division)) {
				data.mSet.division = mEdDivision.getText().toString();
				upck = true;
			}
			// Organization and division share KEY_ORGANIZATION. Title has its own KEY_TITLE.
			if(upck) {
				data.mSet.uDate[KEY_ORGANIZATION] = itemUpd;
				data.mSet.aFlag[KEY_ORGANIZATION] = MyContactData.AUTH_NOCK;
				upck = false;
			}

			// The title has its own slot, so it is stamped directly without the shared flag.
			if(!mEdTitle.getText().toString().equals(data.mSet.title)) {
				data.mSet.title = mEdTitle.getText().toString();
				data.mSet.uDate[KEY_TITLE] = itemUpd;
				data.mSet.aFlag[KEY_TITLE] = MyContactData.AUTH_NOCK;
			}

			// The six address parts below feed one shared flag and are stamped together
			// afterwards.
			if(!mEdAdrExtend.getText().toString().equals(data.mSet.extendAddress)) {
				data.mSet.extendAddress = mEdAdrExtend.getText().toString();
				upck = true;
			}
			if(!mEdAdrStreet.getText().toString().equals(data.mSet.street)) {
				data.mSet.street = mEdAdrStreet.getText().toString();
				upck = true;
			}
			if(!mEdAdrLocality.getText().toString().equals(data.mSet.locality)) {
				data.mSet.locality = mEdAdrLocality.getText().toString();
				upck = true;
			}
			if(!mEdAdrRegion.getText().toString().equals(data.mSet.region)) {
				data.mSet.region = mEdAdrRegion.getText().toString();
				upck = true;
			}
			if(!mEdPostalCd.getText().toString().equals(data.mSet.postalCd)) {
				data.mSet.postalCd = mEdPostalCd.getText().toString();
				upck = true;
			}
			if(!mEdCountry.getText().toString().equals(data.mSet.country)) {
				data.mSet.country = mEdCountry.getText().toString();
				upck = true;
			}
			// All six address parts share KEY_ADDRESS, the same slot that holds the address kind.
			if(upck) {
				data.mSet.uDate[KEY_ADDRESS] = itemUpd;
				data.mSet.aFlag[KEY_ADDRESS] = MyContactData.AUTH_NOCK;
				upck = false;
			}

			//A cell number equal to the device's own number is flagged AUTH_OK, others AUTH_NOCK
			if(!mEdCell1.getText().toString().equals(data.mSet.cell1)) {
				data.mSet.cell1 = mEdCell1.getText().toString();
				data.mSet.uDate[KEY_CELL1] = itemUpd;
				// If devicePhoneNo is null, String.equals returns false and the flag is AUTH_NOCK.
				if(data.mSet.cell1.equals(app.devicePhoneNo)) {
					data.mSet.aFlag[KEY_CELL1] = MyContactData.AUTH_OK;
				} else {
					data.mSet.aFlag[KEY_CELL1] = MyContactData.AUTH_NOCK;
				}
			}
			if(!mEdCell2.getText().toString().equals(data.mSet.cell2)) {
				data.mSet.cell2 = mEdCell2.getText().toString();
				data.mSet.uDate[KEY_CELL2] = itemUpd;
				// Cell2 follows the same device-number comparison as cell1; the auth flag is
				// recomputed only when the number itself changed.
				if(data.mSet.cell2.equals(app.devicePhoneNo)) {
					data.mSet.aFlag[KEY_CELL2] = MyContactData.AUTH_OK;
				} else {
					data.mSet.aFlag[KEY_CELL2] = MyContactData.AUTH_NOCK;
				}
			}
			if(!mEdCell3.getText().toString().equals(data.mSet.cell3)) {
				data.mSet.cell3 = mEdCell3.getText().toString();
				data.mSet.uDate[KEY_CELL3] = itemUpd;
				if(data.mSet.cell3.equals(app.devicePhoneNo)) {
					data.mSet.aFlag[KEY_CELL3] = MyContactData.AUTH_OK;
				} else {
					data.mSet.aFlag[KEY_CELL3] = MyContactData.AUTH_NOCK;
				}
			}
			// Desk phones, fax, email and the later fields are always flagged AUTH_NOCK when they
			// change; only the cell numbers can become AUTH_OK.
			if(!mEdDeskPhone1.getText().toString().equals(data.mSet.deskPhone1)) {
				data.mSet.deskPhone1 = mEdDeskPhone1.getText().toString();
				data.mSet.uDate[KEY_DESKPHONE1] = itemUpd;
				data.mSet.aFlag[KEY_DESKPHONE1] = MyContactData.AUTH_NOCK;
			}
			if(!mEdDeskPhone2.getText().toString().equals(data.mSet.deskPhone2)) {
				data.mSet.deskPhone2 = mEdDeskPhone2.getText().toString();
				data.mSet.uDate[KEY_DESKPHONE2] = itemUpd;
				data.mSet.aFlag[KEY_DESKPHONE2] = MyContactData.AUTH_NOCK;
			}
			if(!mEdFax.getText().toString().equals(data.mSet.fax)) {
				data.mSet.fax = mEdFax.getText().toString();
				data.mSet.uDate[KEY_FAX] = itemUpd;
				data.mSet.aFlag[KEY_FAX] = MyContactData.AUTH_NOCK;
			}

			if(!mEdEmail1.getText().toString().equals(data.mSet.email1)) {
				data.mSet.email1 = mEdEmail1.getText().toString();
				data.mSet.uDate[KEY_EMAIL1] = itemUpd;
				data.mSet.aFlag[KEY_EMAIL1] = MyContactData.AUTH_NOCK;
			}
			if(!mEdEmail2.getText().toString().equals(data.mSet.email2)) {
				data.mSet.email2 = mEdEmail2.getText().toString();
				data.mSet.uDate[KEY_EMAIL2] = itemUpd;
				data.mSet.aFlag[KEY_EMAIL2] = MyContactData.AUTH_NOCK;
			}
			if(!mEdEmail3.getText().toString().equals(data.mSet.email3)) {
				data.mSet.email3 = mEdEmail3.getText().toString();
				data.mSet.uDate[KEY_EMAIL3] = itemUpd;
				data.mSet.aFlag[KEY_EMAIL3] = MyContactData.AUTH_NOCK;
			}

			// setWeb receives the text, timestamp and flag and decides the change itself. When it
			// returns false, a toast is shown and the remaining fields are still copied into mSet,
			// but the caller then skips saving.
			if(!data.mSet.setWeb(mEdWeb.getText().toString(), itemUpd, MyContactData.AUTH_NOCK)) {
				rv = false;
				Toast.makeText(this, R.string.err_web, Toast.LENGTH_LONG).show();
			}
			// The network service fields each stamp their own slot when their text changes.
			if(!mEdFacebook.getText().toString().equals(data.mSet.facebook)) {
				data.mSet.facebook = mEdFacebook.getText().toString();
				data.mSet.uDate[KEY_FACEBOOK] = itemUpd;
				data.mSet.aFlag[KEY_FACEBOOK] = MyContactData.AUTH_NOCK;
			}
			if(!mEdTwitter.getText().toString().equals(data.mSet.twitter)) {
				data.mSet.twitter = mEdTwitter.getText().toString();
				data.mSet.uDate[KEY_TWITTER] = itemUpd;
				data.mSet.aFlag[KEY_TWITTER] = MyContactData.AUTH_NOCK;
			}
			if(!mEdLine.getText().toString().equals(data.mSet.line)) {
				data.mSet.line = mEdLine.getText().toString();
				data.mSet.uDate[KEY_LINE] = itemUpd;
				data.mSet.aFlag[KEY_LINE] = MyContactData.AUTH_NOCK;
			}
			if(!mEdSkype.getText().toString().equals(data.mSet.skype)) {
				data.mSet.skype = mEdSkype.getText().toString();
				data.mSet.uDate[KEY_SKYPE] = itemUpd;
				data.mSet.aFlag[KEY_SKYPE] = MyContactData.AUTH_NOCK;
			}
			if(!mEdLinkedin.getText().toString().equals(data.mSet.linkedin)) {
				data.mSet.linkedin = mEdLinkedin.getText().toString();
				data.mSet.uDate[KEY_LINKEDIN] = itemUpd;
				data.mSet.aFlag[KEY_LINKEDIN] = MyContactData.AUTH_NOCK;
			}
			if(!mEdMixi.getText().toString().equals(data.mSet.mixi)) {
				data.mSet.mixi = mEdMixi.getText().toString();
				data.mSet.uDate[KEY_MIXI] = itemUpd;
				data.mSet.aFlag[KEY_MIXI] = MyContactData.AUTH_NOCK;
			}

			// The memo follows the same rule, with its own KEY_MEMO slot.
			if(!mEdMemo.getText().toString().equals(data.mSet.memo)) {
				data.mSet.memo = mEdMemo.getText().toString();
				data.mSet.uDate[KEY_MEMO] = itemUpd;
				data.mSet.aFlag[KEY_MEMO] = MyContactData.AUTH_NOCK;
			}

			// Spinner kinds are written every time, whether or not they changed, and never stamp
			// an item time or reset an auth flag. Position 0 writes an empty kind; any position
			// outside the listed cases falls through to OTHER.
			switch(mSpCell1.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_CELL1] = "";
				break;
			case 1:
				data.mSet.kind[KEY_CELL1] = "WORK";
				break;
			case 2:
			default:
				data.mSet.kind[KEY_CELL1] = "OTHER";
				break;
			}

			switch(mSpCell2.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_CELL2] = "";
				break;
			case 1:
				data.mSet.kind[KEY_CELL2] = "WORK";
				break;
			case 2:
			default:
				data.mSet.kind[KEY_CELL2] = "OTHER";
				break;
			}

			switch(mSpCell3.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_CELL3] = "";
				break;
			case 1:
				data.mSet.kind[KEY_CELL3] = "WORK";
				break;
			case 2:
			default:
				data.mSet.kind[KEY_CELL3] = "OTHER";
				break;
			}

			// Position 0 writes "HOME" here. Reading back, setDataToBox sends anything other than
			// WORK or OTHER to position 0, so the mapping round-trips.
			switch(mSpDeskPhone1.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_DESKPHONE1] = "HOME";
				break;
			case 1:
				data.mSet.kind[KEY_DESKPHONE1] = "WORK";
				break;
			case 2:
			default:
				data.mSet.kind[KEY_DESKPHONE1] = "OTHER";
				break;
			}

			switch(mSpDeskPhone2.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_DESKPHONE2] = "HOME";
				break;
			case 1:
				data.mSet.kind[KEY_DESKPHONE2] = "WORK";
				break;
			case 2:
			default:
				data.mSet.kind[KEY_DESKPHONE2] = "OTHER";
				break;
			}
			switch(mSpFax.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_FAX] = "HOME";
				break;
			case 1:
				data.mSet.kind[KEY_FAX] = "WORK";
				break;
			case 2:
			default:
				data.mSet.kind[KEY_FAX] = "OTHER";
				break;
			}

			// Email positions 0 to 3 map to blank, CELL, WORK and OTHER, the reverse of the lookup
			// in setDataToBox.
			switch(mSpEmail1.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_EMAIL1] = "";
				break;
			case 1:
				data.mSet.kind[KEY_EMAIL1] = "CELL";
				break;
			case 2:
				data.mSet.kind[KEY_EMAIL1] = "WORK";
				break;
			case 3:
			default:
				data.mSet.kind[KEY_EMAIL1] = "OTHER";
				break;
			}

			switch(mSpEmail2.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_EMAIL2] = "";
				break;
			case 1:
				data.mSet.kind[KEY_EMAIL2] = "CELL";
				break;
			case 2:
				data.mSet.kind[KEY_EMAIL2] = "WORK";
				break;
			case 3:
			default:
				data.mSet.kind[KEY_EMAIL2] = "OTHER";
				break;
			}

			switch(mSpEmail3.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_EMAIL3] = "";
				break;
			case 1:
				data.mSet.kind[KEY_EMAIL3] = "CELL";
				break;
			case 2:
				data.mSet.kind[KEY_EMAIL3] = "WORK";
				break;
			case 3:
			default:
				data.mSet.kind[KEY_EMAIL3] = "OTHER";
				break;
			}

			// The address kind shares slot KEY_ADDRESS with the address text, but writing it
			// changes only kind, not uDate or aFlag.
			switch(mSpAddress.getSelectedItemPosition()) {
			case 0:
				data.mSet.kind[KEY_ADDRESS] = "HOME";
				break;
			case 1:
				data.mSet.kind[KEY_ADDRESS] = "WORK";
				break;
			case 2:
			default:
				data.mSet.kind[KEY_ADDRESS] = "OTHER";
				break;
			}

			// The set-level update moves to itemUpd on every successful pass, even if no box
			// changed; the upload callback stores it when the server time is not positive.
			data.mSet.update = itemUpd;

		} else {
			// Reached only if the set number is outside 1 to 3. onResume already finishes the
			// screen in that case, so this is a fallback.
			Toast.makeText(this, "error contact no = " + contactNo, Toast.LENGTH_LONG).show();
			rv = false;
		}

		return rv;
	}

	/***********************************************
	 * Create OptionsMenu
	 ***********************************************
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies the menuSave item handled in onOptionsItemSelected.
		getSupportMenuInflater().inflate(R.menu.menu_edit_mycontact, menu);
		return true;
	}

	/***********************************************
	 * OptionsItem Selected
	 ***********************************************
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		switch(item.getItemId()) {
		// The screen is not closed here. On a full success it is closed later by the upload
		// callback; if an earlier step fails, the user stays on the screen.
		case R.id.menuSave:
			if(setBoxToData(mContactNo)) {
				if(data.saveToSp(mContactNo)) {
					data.uploadToSv(mContactNo);
				}
			}
			break;
		default:
			// Any other item, such as the home button, closes the screen at once with no
			// confirmation and nothing saved, leaving RESULT_CANCELED.
			finish();
			rv = super.onOptionsItemSelected(item);
			break;
		}
		return rv;
	}

	/***********************************************
	 * BackKey
	 ***********************************************
	 */
	@Override
	public void onBackPressed() {
		// Back does not close the screen directly but asks for confirmation. The dialog cannot be
		// dismissed without a button choice. The positive button carries the keep-editing text and
		// the negative one the leave text, and the two listener methods below follow that split.
		new HoloDialogFragment
			.Builder(this)
			.setTheme(HoloDialogFragment.THEME_LIGHT)
			.setMessage(R.string.myContact_edit_cancel)
			.setCancelable(false)
			.setPositiveButtonText(R.string.myContact_edit_cancel_ng)
			.setNegativeButtonText(R.string.myContact_edit_cancel_ok)
			.show(getSupportFragmentManager(), "EDIT_CANCEL_ALERT");
	}

	/*
	 * @see com.evrofen.lib.holodialog.HoloDialogFragment.HoloDialogListener#onPositiveButtonClicked(int)
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Keeping the screen open needs no action: nothing is saved or discarded, and the boxes
		// keep their text.
		return;
	}

	/*
	 * @see com.evrofen.lib.holodialog.HoloDialogFragment.HoloDialogListener#onNegativeButtonClicked(int)
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// Leaves without saving; the result is still RESULT_CANCELED from onCreate, since only the
		// upload callback changes it.
		this.finish();
	}

	/***********************************************
	 * ONDESTROY
	 *
	 ***********************************************
	 */
	@Override
	protected void onDestroy() {
		// No null check here, unlike onStart and onPause, so this relies on onCreate having
		// created the data object. It is cancelled before the activity's own teardown.
		data.cancel();
		super.onDestroy();
	}
}
