/*
 * A read-only screen for one stored contact set, which also sends taps to the hosting activity.
 * onAttach keeps the host activity and application. onCreate builds a MyContactData whose server
 * callback saves an update time in preferences and redraws the screen. onCreateView binds the
 * views and reads the set number from the fragment tag. Each onResume loads that set from
 * preferences, fills the views through setDataToView and shows the face picture through faceLoad.
 * setDataToView hides each empty row, and it hides a whole section header and its divider line
 * when every row in that section is empty.
 */
package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.minenia.lib.AppInfo;

import java.io.InputStream;

/**
 * Implements View.OnClickListener so the face image and every value TextView registered in
 * onCreateView report to onClick below. The KEY_ constants used unqualified in this class resolve
 * through the implemented config type.
 */
public class MyContactFragment extends SherlockFragment implements View.OnClickListener, LinkleExchangeConfig {
	
	/**
	 * The host, cast to MyContactActivity in onAttach. Its tab array, selectPict, editMyContact
	 * and openFileInput are all called from here. Attaching this fragment to any other activity
	 * type throws ClassCastException.
	 */
	private MyContactActivity mActivity;
	/**
	 * The application cast to AppInfo. It supplies the shared preferences (sp) written by the
	 * callback and the nameOrder used to build the full name and kana.
	 */
	private AppInfo app;
	/**
	 * One per fragment, so the callback below and the view code read this fragment's set.
	 */
	MyContactData data;
		
	/**
	 * Section headers. setDataToView hides a header together with its matching divider image when
	 * all rows under it are empty.
	 */
	private TextView mTxOrgSection;
	private TextView mTxTelSection;
	private TextView mTxNetSection;
	private TextView mTxAddressSection;
	private TextView mTxEmailSection;
	private TextView mTxMemoSection;
	private ImageView mImgFace;
	private ImageView mImgOrgLine;
	private ImageView mImgTelLine;
	private ImageView mImgNetLine;
	private ImageView mImgAddressLine;
	private ImageView mImgEmailLine;
	private ImageView mImgMemoLine;
	/**
	 * Row frames, each wrapping a label and a value. Each frame is hidden on its own when its
	 * value is empty.
	 */
	private LinearLayout mLlCell1Frame;
	private LinearLayout mLlCell2Frame;
	private LinearLayout mLlCell3Frame;
	private LinearLayout mLlDeskPhone1Frame;
	private LinearLayout mLlDeskPhone2Frame;
	private LinearLayout mLlFaxFrame;
	private LinearLayout mLlEmail1Frame;
	private LinearLayout mLlEmail2Frame;
	private LinearLayout mLlEmail3Frame;
	private LinearLayout mLlWebFrame;
	private LinearLayout mLlFacebookFrame;
	private LinearLayout mLlTwitterFrame;
	private LinearLayout mLlLineFrame;
	private LinearLayout mLlSkypeFrame;
	private LinearLayout mLlLinkedinFrame;
	private LinearLayout mLlMixiFrame;
	private LinearLayout mLlAddressFrame;
	
    /**
     * Value views and their label views. Only the value views and the name, organization and memo
     * views get click listeners. The label views get none, so tapping them does nothing.
     */
    private TextView mTxKana;
    private TextView mTxFullName;
    private TextView mTxNickName;
    private TextView mTxOrg;
    private TextView mTxDivision;
    private TextView mTxTitle;
    private TextView mTxCell1Label;
    private TextView mTxCell1;
    private TextView mTxCell2Label;
    private TextView mTxCell2;
    private TextView mTxCell3Label;
    private TextView mTxCell3;
    private TextView mTxDeskPhone1Label;
    private TextView mTxDeskPhone1;
    private TextView mTxDeskPhone2Label;
    private TextView mTxDeskPhone2;
    private TextView mTxFaxLabel;
    private TextView mTxFax;
    private TextView mTxEmail1Label;
    private TextView mTxEmail1;
    private TextView mTxEmail2Label;
    private TextView mTxEmail2;
    private TextView mTxEmail3Label;
    private TextView mTxEmail3;
    private TextView mTxWeb;
    private TextView mTxFacebook;
    private TextView mTxTwitter;
    private TextView mTxLine;
    private TextView mTxSkype;
    private TextView mTxLinkedin;
    private TextView mTxMixi;
    private TextView mTxAddressLabel;
    private TextView mTxAddress;
    private TextView mTxMemo;
    
    /**
     * The set number parsed from the fragment tag. onResume passes it to loadFromSp, so it chooses
     * which stored set this fragment shows.
     */
    private int mContactNo;
    
	@Override
    public void onAttach (Activity mAct) {
		super.onAttach(mAct);
	    // Takes the activity from getSherlockActivity rather than the mAct parameter. Both refer
	    // to the activity being attached.
	    this.mActivity = (MyContactActivity) getSherlockActivity();
	    // Must be set before onCreate, because the MyContactData constructor receives app and the
	    // callback reads app.sp. The fragment lifecycle always calls onAttach before onCreate.
	    this.app = (AppInfo) mActivity.getApplication();
	}		
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Anonymous subclass that hooks callbackDataToApi. It runs the superclass behaviour first.
		// Only when serverUpdate is above zero does it store the time under the key for this set
		// and redraw. Zero or a negative value changes nothing here. Example: setNo 2 with
		// serverUpdate 1500 puts 1500 under KEY_MYCONTACT2_UPDATE, commits, then calls
		// setDataToView.
		this.data = new MyContactData(app,mActivity) {
			@Override
			protected void callbackDataToApi(long serverUpdate) {
				super.callbackDataToApi(serverUpdate);
				SharedPreferences.Editor ep = MyContactFragment.this.app.sp.edit();
				if (serverUpdate > 0){
					// Reads setNo through the outer data field, which holds this same anonymous
					// object once the assignment in onCreate has finished. A setNo other than 1, 2
					// or 3 matches no case, so nothing is stored, but the commit and the redraw
					// still run.
					switch (MyContactFragment.this.data.mSet.setNo) {
					case 1:  ep.putLong(KEY_MYCONTACT1_UPDATE, serverUpdate);
					break;
					case 2:  ep.putLong(KEY_MYCONTACT2_UPDATE, serverUpdate);
					break;
					case 3:  ep.putLong(KEY_MYCONTACT3_UPDATE, serverUpdate);
					}
					// commit writes synchronously, so the stored time is on disk before the screen
					// is redrawn.
					ep.commit();
					MyContactFragment.this.setDataToView();
				}
			}
		};
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_disp_mycontact, container, false);
        
		mTxOrgSection       = (TextView)v.findViewById(R.id.org_section);       
		mTxTelSection       = (TextView)v.findViewById(R.id.tel_section);       
		mTxNetSection       = (TextView)v.findViewById(R.id.net_section);       
		mTxAddressSection   = (TextView)v.findViewById(R.id.address_section);   
		mTxEmailSection     = (TextView)v.findViewById(R.id.email_section);     
		mTxMemoSection      = (TextView)v.findViewById(R.id.memo_section);      
		mImgFace            = (ImageView)v.findViewById(R.id.img_face);   
		mImgFace.setOnClickListener(this);
		mImgOrgLine         = (ImageView)v.findViewById(R.id.org_line);         
		mImgTelLine         = (ImageView)v.findViewById(R.id.tel_line);         
		mImgNetLine         = (ImageView)v.findViewById(R.id.net_line);         
		mImgAddressLine     = (ImageView)v.findViewById(R.id.address_line);     
		mImgEmailLine       = (ImageView)v.findViewById(R.id.email_line);       
		mImgMemoLine        = (ImageView)v.findViewById(R.id.memo_line);        
        // Frames are looked up but get no click listener. Taps on the empty space of a row reach
        // onClick only through the value view inside it.
        mLlCell1Frame       = (LinearLayout)v.findViewById(R.id.cell1_frame);       
        mLlCell2Frame       = (LinearLayout)v.findViewById(R.id.cell2_frame);       
        mLlCell3Frame       = (LinearLayout)v.findViewById(R.id.cell3_frame);       
        mLlDeskPhone1Frame  = (LinearLayout)v.findViewById(R.id.desk_phone1_frame); 
        mLlDeskPhone2Frame  = (LinearLayout)v.findViewById(R.id.desk_phone2_frame); 
        mLlFaxFrame         = (LinearLayout)v.findViewById(R.id.fax_frame);         
        mLlEmail1Frame      = (LinearLayout)v.findViewById(R.id.email1_frame);      
        mLlEmail2Frame      = (LinearLayout)v.findViewById(R.id.email2_frame);      
        mLlEmail3Frame      = (LinearLayout)v.findViewById(R.id.email3_frame);      
        mLlWebFrame         = (LinearLayout)v.findViewById(R.id.web_frame);         
        mLlFacebookFrame    = (LinearLayout)v.findViewById(R.id.facebook_frame);    
        mLlTwitterFrame     = (LinearLayout)v.findViewById(R.id.twitter_frame);     
        mLlLineFrame        = (LinearLayout)v.findViewById(R.id.line_frame);        
        mLlSkypeFrame       = (LinearLayout)v.findViewById(R.id.skype_frame);       
        mLlLinkedinFrame    = (LinearLayout)v.findViewById(R.id.linkedin_frame);    
        mLlMixiFrame        = (LinearLayout)v.findViewById(R.id.mixi_frame);        
        mLlAddressFrame     = (LinearLayout)v.findViewById(R.id.address_frame);     
        
        mTxKana             = (TextView)v.findViewById(R.id.tx_kana);
        mTxKana.setOnClickListener(this);
        mTxFullName         = (TextView)v.findViewById(R.id.tx_full_name);
        mTxFullName.setOnClickListener(this);
        mTxNickName         = (TextView)v.findViewById(R.id.tx_nick_name);
        mTxNickName.setOnClickListener(this);
        mTxOrg              = (TextView)v.findViewById(R.id.tx_org);
        mTxOrg.setOnClickListener(this);
        mTxDivision         = (TextView)v.findViewById(R.id.tx_division);
        mTxDivision.setOnClickListener(this);
        mTxTitle            = (TextView)v.findViewById(R.id.tx_title);
        mTxTitle.setOnClickListener(this);
        mTxCell1Label       = (TextView)v.findViewById(R.id.tx_cell1_label);
        mTxCell1            = (TextView)v.findViewById(R.id.tx_cell1);
        mTxCell1.setOnClickListener(this);
        mTxCell2Label       = (TextView)v.findViewById(R.id.tx_cell2_label);
        mTxCell2            = (TextView)v.findViewById(R.id.tx_cell2);
        mTxCell2.setOnClickListener(this);
        mTxCell3Label       = (TextView)v.findViewById(R.id.tx_cell3_label);
        mTxCell3            = (TextView)v.findViewById(R.id.tx_cell3);
        mTxCell3.setOnClickListener(this);
        mTxDeskPhone1Label  = (TextView)v.findViewById(R.id.tx_desk_phone1_label);
        mTxDeskPhone1       = (TextView)v.findViewById(R.id.tx_desk_phone1);
        mTxDeskPhone1.setOnClickListener(this);
        mTxDeskPhone2Label  = (TextView)v.findViewById(R.id.tx_desk_phone2_label);
        mTxDeskPhone2       = (TextView)v.findViewById(R.id.tx_desk_phone2);
        mTxDeskPhone2.setOnClickListener(this);
        mTxFaxLabel         = (TextView)v.findViewById(R.id.tx_fax_label);
        mTxFax              = (TextView)v.findViewById(R.id.tx_fax);
        mTxFax.setOnClickListener(this);
        mTxEmail1Label      = (TextView)v.findViewById(R.id.tx_email1_label);
        mTxEmail1           = (TextView)v.findViewById(R.id.tx_email1);
        mTxEmail1.setOnClickListener(this);
        mTxEmail2Label      = (TextView)v.findViewById(R.id.tx_email2_label);
        mTxEmail2           = (TextView)v.findViewById(R.id.tx_email2);
        mTxEmail2.setOnClickListener(this);
        mTxEmail3Label      = (TextView)v.findViewById(R.id.tx_email3_label);
        mTxEmail3           = (TextView)v.findViewById(R.id.tx_email3);
        mTxEmail3.setOnClickListener(this);
        mTxWeb              = (TextView)v.findViewById(R.id.tx_web);
        mTxWeb.setOnClickListener(this);
        mTxFacebook         = (TextView)v.findViewById(R.id.tx_facebook);
        mTxFacebook.setOnClickListener(this);
        mTxTwitter          = (TextView)v.findViewById(R.id.tx_twitter);
        mTxTwitter.setOnClickListener(this);
        mTxLine             = (TextView)v.findViewById(R.id.tx_line);
        mTxLine.setOnClickListener(this);
        mTxSkype            = (TextView)v.findViewById(R.id.tx_skype);
        mTxSkype.setOnClickListener(this);
        mTxLinkedin         = (TextView)v.findViewById(R.id.tx_linkedin);
        mTxLinkedin.setOnClickListener(this);
        mTxMixi             = (TextView)v.findViewById(R.id.tx_mixi);
        mTxMixi.setOnClickListener(this);
        mTxAddressLabel     = (TextView)v.findViewById(R.id.tx_address_label);
        mTxAddress          = (TextView)v.findViewById(R.id.tx_address);
        mTxAddress.setOnClickListener(this);
        mTxMemo             = (TextView)v.findViewById(R.id.tx_memo);
        mTxMemo.setOnClickListener(this);
		
		// The fragment must be added with a numeric tag such as "1". A null or non-numeric tag
		// makes Integer.parseInt throw NumberFormatException and view creation fails.
		String mTag = getTag();
		mContactNo = Integer.parseInt(mTag);
        	
		return v;
	}
	
	@Override
	public void onStart () {
		super.onStart();
		// Forwards the start event to data. The null check skips the call if onCreate never
		// assigned data.
		if (data != null) data.onStart();
	}
	
	//resumeでデータ読み込みと表示設定
	@Override
	public void onResume () {
		super.onResume();
        // Load comes first because setDataToView and faceLoad both read data.mSet. Reloading on
        // every resume also shows changes made in the edit screen after returning to this one.
        data.loadFromSp(mContactNo);
        setDataToView();
	    faceLoad();
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Nothing extra is saved, because onResume rebuilds the whole screen from preferences.
		super.onSaveInstanceState(outState);
	}
		
	@Override
	public void onPause () {
		super.onPause();
		// Forwards the pause event to data, with the same null check as onStart.
		if (data != null) data.onPause();
	}

	public void setDataToView() {
		// Writes the set's subject onto its tab. setNo 1 to 3 maps to tab indexes 0 to 2. A setNo
		// outside the tab array's range throws ArrayIndexOutOfBoundsException.
		mActivity.tab[data.mSet.setNo-1].setText(data.mSet.subject);
		
		String[] cellLabel = getResources().getStringArray(R.array.mycontact_cell_label);
		// A cell that is neither WORK nor OTHER, including null, gets label 0.
		if ("WORK".equals(data.mSet.kind[KEY_CELL1])) 
			mTxCell1Label.setText(cellLabel[1]);
		else if ("OTHER".equals(data.mSet.kind[KEY_CELL1])) 
			mTxCell1Label.setText(cellLabel[2]);
		else mTxCell1Label.setText(cellLabel[0]);
		// Same mapping as cell 1. The cell label array needs at least three entries.
		if ("WORK".equals(data.mSet.kind[KEY_CELL2])) 
			mTxCell2Label.setText(cellLabel[1]);
		else if ("OTHER".equals(data.mSet.kind[KEY_CELL2])) 
			mTxCell2Label.setText(cellLabel[2]);
		else mTxCell2Label.setText(cellLabel[0]);
		if ("WORK".equals(data.mSet.kind[KEY_CELL3])) 
			mTxCell3Label.setText(cellLabel[1]);
		else if ("OTHER".equals(data.mSet.kind[KEY_CELL3])) 
			mTxCell3Label.setText(cellLabel[2]);
		else mTxCell3Label.setText(cellLabel[0]);
		// The desk-phone order differs from the cell order. HOME maps to 0, WORK maps to 1, and
		// anything else, null included, falls to index 2. So the default is the last entry here,
		// not the first.
		String[] dpLabel = getResources().getStringArray(R.array.mycontact_desk_phone_label);
		if ("HOME".equals(data.mSet.kind[KEY_DESKPHONE1])) 
			mTxDeskPhone1Label.setText(dpLabel[0]);
		else if ("WORK".equals(data.mSet.kind[KEY_DESKPHONE1])) 
			mTxDeskPhone1Label.setText(dpLabel[1]);
		else mTxDeskPhone1Label.setText(dpLabel[2]);
		if ("HOME".equals(data.mSet.kind[KEY_DESKPHONE2])) 
			mTxDeskPhone2Label.setText(dpLabel[0]);
		else if ("WORK".equals(data.mSet.kind[KEY_DESKPHONE2])) 
			mTxDeskPhone2Label.setText(dpLabel[1]);
		else mTxDeskPhone2Label.setText(dpLabel[2]);
		// The fax labels use the desk-phone scheme: HOME maps to 0, WORK maps to 1, anything else
		// to 2.
		String[] faxLabel = getResources().getStringArray(R.array.mycontact_fax_label);
		if ("HOME".equals(data.mSet.kind[KEY_FAX])) 
			mTxFaxLabel.setText(faxLabel[0]);
		else if ("WORK".equals(data.mSet.kind[KEY_FAX])) 
			mTxFaxLabel.setText(faxLabel[1]);
		else mTxFaxLabel.setText(faxLabel[2]);
        // Email uses four entries. The default is 0, CELL is 1, WORK is 2 and OTHER is 3, so the
        // email label array must hold at least four strings.
        String[] emailLabel = getResources().getStringArray(R.array.mycontact_email_label);
		if ("CELL".equals(data.mSet.kind[KEY_EMAIL1])) 
			mTxEmail1Label.setText(emailLabel[1]);
		else if ("WORK".equals(data.mSet.kind[KEY_EMAIL1])) 
			mTxEmail1Label.setText(emailLabel[2]);
		else if ("OTHER".equals(data.mSet.kind[KEY_EMAIL1])) 
			mTxEmail1Label.setText(emailLabel[3]);
		else mTxEmail1Label.setText(emailLabel[0]);
		if ("CELL".equals(data.mSet.kind[KEY_EMAIL2])) 
			mTxEmail2Label.setText(emailLabel[1]);
		else if ("WORK".equals(data.mSet.kind[KEY_EMAIL2])) 
			mTxEmail2Label.setText(emailLabel[2]);
		else if ("OTHER".equals(data.mSet.kind[KEY_EMAIL2])) 
			mTxEmail2Label.setText(emailLabel[3]);
		else mTxEmail2Label.setText(emailLabel[0]);
		if ("CELL".equals(data.mSet.kind[KEY_EMAIL3])) 
			mTxEmail3Label.setText(emailLabel[1]);
		else if ("WORK".equals(data.mSet.kind[KEY_EMAIL3])) 
			mTxEmail3Label.setText(emailLabel[2]);
		else if ("OTHER".equals(data.mSet.kind[KEY_EMAIL3])) 
			mTxEmail3Label.setText(emailLabel[3]);
		else mTxEmail3Label.setText(emailLabel[0]);
        // The address label follows the desk-phone scheme, with any unknown kind shown as entry 2.
        String[] adrLabel = getResources().getStringArray(R.array.mycontact_address_label);
		if ("HOME".equals(data.mSet.kind[KEY_ADDRESS])) 
			mTxAddressLabel.setText(adrLabel[0]);
		else if ("WORK".equals(data.mSet.kind[KEY_ADDRESS])) 
			mTxAddressLabel.setText(adrLabel[1]);
		else 
			mTxAddressLabel.setText(adrLabel[2]);
		
		// When the name is empty, the name view shows a placeholder instead, so that row is never
		// hidden. The kana and nickname views get their raw values, possibly empty.
		String mfullName = data.mSet.fullName(app.nameOrder);
		if(TextUtils.isEmpty(mfullName)) 
			mfullName = this.getResources().getString(R.string.mycontact_no_data);
		mTxFullName.setText(mfullName);
		mTxKana.setText(data.mSet.fullKana(app.nameOrder));
		mTxNickName.setText(data.mSet.nick);
		// ck counts the rows hidden in the current section. The section hides only when ck equals
		// that section's row count. Example: organization empty, division "Sales" and title empty
		// gives ck 2, so the organization header stays visible.
		int ck = 0;
		mTxOrg.setText(data.mSet.organization);
		mTxDivision.setText(data.mSet.division);
		mTxTitle.setText(data.mSet.title);
		if (TextUtils.isEmpty(data.mSet.organization)) 
		{ mTxOrg.setVisibility(View.GONE); ck++;} 
			else mTxOrg.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.division)) 
		{ mTxDivision.setVisibility(View.GONE); ck++;} 
			else mTxDivision.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.title)) 
		{ mTxTitle.setVisibility(View.GONE); ck++;}
			else mTxTitle.setVisibility(View.VISIBLE);
		if(ck == 3) 
		{mTxOrgSection.setVisibility(View.GONE); mImgOrgLine.setVisibility(View.GONE);}
		else 
		{mTxOrgSection.setVisibility(View.VISIBLE); mImgOrgLine.setVisibility(View.VISIBLE);}
		
		// The phone section counts six rows (three cells, two desk phones and fax), so it hides
		// only at ck 6.
		ck = 0;
		mTxCell1.setText(data.mSet.cell1);
		mTxCell2.setText(data.mSet.cell2);
		mTxCell3.setText(data.mSet.cell3);
		mTxDeskPhone1.setText(data.mSet.deskPhone1);
		mTxDeskPhone2.setText(data.mSet.deskPhone2);
		mTxFax.setText(data.mSet.fax);
		if (TextUtils.isEmpty(data.mSet.cell1)) 
		{mLlCell1Frame.setVisibility(View.GONE); ck++;} 
			else mLlCell1Frame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.cell2)) 
		{mLlCell2Frame.setVisibility(View.GONE); ck++;} 
			else mLlCell2Frame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.cell3)) 
		{mLlCell3Frame.setVisibility(View.GONE); ck++;} 
			else mLlCell3Frame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.deskPhone1)) 
		{mLlDeskPhone1Frame.setVisibility(View.GONE); ck++;} 
			else mLlDeskPhone1Frame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.deskPhone2)) 
		{mLlDeskPhone2Frame.setVisibility(View.GONE); ck++;}
			else mLlDeskPhone2Frame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.fax)) 
		{mLlFaxFrame.setVisibility(View.GONE); ck++;}
			else mLlFaxFrame.setVisibility(View.VISIBLE);
		if(ck == 6) 
		{mTxTelSection.setVisibility(View.GONE); mImgTelLine.setVisibility(View.GONE);}
		else 
		{mTxTelSection.setVisibility(View.VISIBLE); mImgTelLine.setVisibility(View.VISIBLE);}
		
		// The email section has three rows, so it hides only at ck 3.
		ck = 0;
		mTxEmail1.setText(data.mSet.email1);
		mTxEmail2.setText(data.mSet.email2);
		mTxEmail3.setText(data.mSet.email3);
		if (TextUtils.isEmpty(data.mSet.email1)) 
		{mLlEmail1Frame.setVisibility(View.GONE); ck++;} 
			else mLlEmail1Frame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.email2)) 
		{mLlEmail2Frame.setVisibility(View.GONE); ck++;} 
			else mLlEmail2Frame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.email3)) 
		{mLlEmail3Frame.setVisibility(View.GONE); ck++;}
			else mLlEmail3Frame.setVisibility(View.VISIBLE);
		if(ck == 3) 
		{mTxEmailSection.setVisibility(View.GONE); mImgEmailLine.setVisibility(View.GONE);}
		else 
		{mTxEmailSection.setVisibility(View.VISIBLE); mImgEmailLine.setVisibility(View.VISIBLE);}
		
		// The net section has seven rows, web plus six account fields, so it hides only at ck 7.
		// The web value comes from getWeb(), not from a field, and the visibility test below calls
		// it again.
		ck = 0;
		mTxWeb.setText(data.mSet.getWeb());
		mTxFacebook.setText(data.mSet.facebook);
		mTxTwitter.setText(data.mSet.twitter);
		mTxLine.setText(data.mSet.line);
		mTxSkype.setText(data.mSet.skype);
		mTxLinkedin.setText(data.mSet.linkedin);
		mTxMixi.setText(data.mSet.mixi);
		
		if (TextUtils.isEmpty(data.mSet.getWeb())) 
		{mLlWebFrame.setVisibility(View.GONE); ck++;}
			else mLlWebFrame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.facebook)) 
		{mLlFacebookFrame.setVisibility(View.GONE); ck++;}
			else mLlFacebookFrame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.twitter)) 
		{mLlTwitterFrame.setVisibility(View.GONE); ck++;}
			else mLlTwitterFrame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.line)) 
		{mLlLineFrame.setVisibility(View.GONE); ck++;}
			else mLlLineFrame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.skype)) 
		{mLlSkypeFrame.setVisibility(View.GONE); ck++;}
			else mLlSkypeFrame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.linkedin)) 
		{mLlLinkedinFrame.setVisibility(View.GONE); ck++;}
			else mLlLinkedinFrame.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(data.mSet.mixi)) 
		{mLlMixiFrame.setVisibility(View.GONE); ck++;}
			else mLlMixiFrame.setVisibility(View.VISIBLE);
		if(ck == 7) 
		{mTxNetSection.setVisibility(View.GONE); mImgNetLine.setVisibility(View.GONE);}
		else 
		{mTxNetSection.setVisibility(View.VISIBLE); mImgNetLine.setVisibility(View.VISIBLE);}
		
		// The address is a single composed string. Its frame, header and divider are toggled
		// together without a counter.
		String mAddress = data.mSet.fullAddress();
		mTxAddress.setText(mAddress);
		if (TextUtils.isEmpty(mAddress)) 
		{mLlAddressFrame.setVisibility(View.GONE); mTxAddressSection.setVisibility(View.GONE); mImgAddressLine.setVisibility(View.GONE);} 
			else 
		{mLlAddressFrame.setVisibility(View.VISIBLE); mTxAddressSection.setVisibility(View.VISIBLE); mImgAddressLine.setVisibility(View.VISIBLE);}

		// The memo has no frame. The memo view itself is hidden along with its header and divider.
		mTxMemo.setText(data.mSet.memo);
		if (TextUtils.isEmpty(data.mSet.memo)) 
		{mTxMemo.setVisibility(View.GONE); mTxMemoSection.setVisibility(View.GONE); mImgMemoLine.setVisibility(View.GONE);}
			else 
		{mTxMemo.setVisibility(View.VISIBLE); mTxMemoSection.setVisibility(View.VISIBLE); mImgMemoLine.setVisibility(View.VISIBLE);}
	}
	
	public void faceLoad() {
		// faceUrl is only tested for emptiness. The picture itself is read from the local file
		// MyContactData.PICT_FILE. An empty faceUrl shows the default drawable without touching
		// the file.
		if (TextUtils.isEmpty(data.mSet.faceUrl)) {
			mImgFace.setImageResource(R.drawable.user_default_pic);
		//ファイルから読み出し、失敗時はデフォルト画像
		} else {
			InputStream input = null;
			try {
				// openFileInput reads from the app's private files directory. A missing file
				// throws FileNotFoundException, which the catch below turns into the default
				// picture.
				input = mActivity.openFileInput(MyContactData.PICT_FILE);
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				mImgFace.setImageBitmap(bitmap);
			} catch(Exception e){
				mImgFace.setImageResource(R.drawable.user_default_pic);
			}finally{
				// Closes the stream on every path. An error from close is ignored because the
				// image has already been set by then.
				if (input != null) try{input.close();}catch(Exception e){}
				}			
		}
	}
	
	public void onClick(View v) {
		// View does not override equals, so these tests compare identity against the bound fields.
		// A tap on the face opens the picture picker in the activity.
		if (v.equals(mImgFace)) {
			mActivity.selectPict();
		}else if (v.equals(mTxFullName) || v.equals(mTxKana) || v.equals(mTxNickName) ||
			      v.equals(mTxOrg) || v.equals(mTxDivision) || v.equals(mTxTitle) ||
			      v.equals(mTxCell1) || v.equals(mTxCell2) || v.equals(mTxCell3) ||
			      v.equals(mTxDeskPhone1) || v.equals(mTxDeskPhone2) || v.equals(mTxFax) ||
			      v.equals(mTxEmail1) || v.equals(mTxEmail2) || v.equals(mTxEmail3) ||
			      v.equals(mTxWeb) || v.equals(mTxFacebook) || v.equals(mTxTwitter) ||
			      v.equals(mTxLine) || v.equals(mTxSkype) || v.equals(mTxLinkedin) ||
			      v.equals(mTxMixi) || v.equals(mTxAddress) || v.equals(mTxMemo)
				) { 
			// Every listed value view opens the same edit screen, whichever field was tapped.
			mActivity.editMyContact();
		}
	}

	@Override
	public void onDestroy() {
		// Calls data.cancel() before the superclass teardown runs. There is no null check here,
		// because onCreate assigns data before onDestroy can be called.
		data.cancel();
		super.onDestroy();
	}
}
