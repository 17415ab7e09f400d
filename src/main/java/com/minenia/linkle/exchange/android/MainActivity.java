/*
 * Hosts the main screen: a left-side sliding menu drawer with one content frame whose fragment is
 * swapped by page number, plus background data sync and new-friend checks. Lifecycle callbacks
 * forward start, pause and cancel to the static DataSync, FriendsData and exchange task objects. A
 * sync result or a side-menu click goes through setPage to pick and show the fragment and to set
 * the drawer state. Page and menu state live in static fields, written by onNewIntent,
 * onRestoreInstanceState and setPage and applied again on every onResume. Dialog results come back
 * through request codes handled in onPositiveButtonClicked.
 */
package com.minenia.linkle.exchange.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evrofen.lib.holodialog.HoloDialogFragment;
import com.evrofen.lib326.FormatUtils326;
import com.evrofen.lib326.Log;
import com.evrofen.lib326.ProgressAsyncTask;
import com.minenia.lib.AppInfo;
import com.minenia.lib.LoginActivity;
import com.minenia.lib.StartActivity;

import java.util.Locale;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class MainActivity extends SherlockFragmentActivity
implements LinkleExchangeConfig,WebAppInterface.OnWebViewCallBackListener,
SideMenuFragment.OnSideMenuClickListener,
SplashFragment.OpenSideMenuLitener,HoloDialogFragment.HoloDialogListener,
FriendsData.OnCheckNewFriendsListener{
	/**
	 * Request codes that onPositiveButtonClicked uses to tell the phone-auth dialog from the
	 * exchange-result dialog.
	 */
	private static final int HoloDialog_CD_PHONE_AUTH = 101;
	private static final int HoloDialog_CD_EXCHANGED = 102;

	private LinkleExchangeAppInfo app;
	private FragmentManager mFm = getSupportFragmentManager();
	private MenuDrawer mMenuDrawer;
	private SideMenuFragment mfg;
	/**
	 * Static, so every instance shares it; it is read in onResume and dsyncResult and written by
	 * setPage only when the fragment is really replaced.
	 */
	public static int mPage;
	public static int mMenuState;

	private static final String STATE_MENUDRAWER =
			"com.minenia.linkle.exchange.main.menuDrawer";
	/**
	 * Data Sync
	 */
	private static DataSync dSync;
	/**
	 * CheckNewFriends
	 */
	public static FriendsData friendsData;
	/**
	 * Static and set from outside this class; callBackCheckNewFrineds sets it to null, which stops
	 * onStart and onPause from forwarding to a finished task.
	 */
	public static ProgressAsyncTask<?,?> mExchangeTask;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (LinkleExchangeAppInfo) getApplication();
		app.UA = USER_AGENT;
		// The menu slides in behind the content from the left and can be dragged from anywhere in
		// the window; content and menu layouts must be set before the side menu fragment can be
		// found.
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		mMenuDrawer.setContentView(R.layout.activity_main);
		mMenuDrawer.setMenuView(R.layout.side_menu_frame);
		mfg = (SideMenuFragment)mFm.findFragmentById(R.id.side_menu_frame);
		mfg.sideMenuSetup(this, mMenuDrawer);
		mPage = 0;
		mMenuState = SIDE_MENU_NOACTION;
		// A sync time of zero makes the first onResume always start a sync, since the current time
		// minus 0 is far above 600000 ms.
		app.syncTime = 0;
		// Anonymous subclass that sends the result to dsyncResult, then stamps the sync time so
		// onResume waits ten minutes before the next sync, then saves auth data.
		dSync = new DataSync(app,this) {
			@Override
			protected void dataSyncCallback(boolean phoneAuth,String phoneNo
					,int mode){
				Log.d("phone-auth-check","errorAuth:" + phoneAuth +
						" / phoneNo:"+ phoneNo);
				MainActivity.this.dsyncResult(phoneAuth,phoneNo,mode);
				MainActivity.this.app.syncTime = System.currentTimeMillis();
				MainActivity.this.app.saveAuth();
			}
		};
		/**
		 * CheckNewFriends
		 */
		friendsData = new FriendsData(app,this);
	}

	@Override 
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		// Only stores the requested page and menu state; onResume, which runs after this, applies
		// them through setPage. With no MENU extra the drawer is set to open.
		mPage = intent.getIntExtra("PAGE", 0);
		mMenuState = intent.getIntExtra("MENU", SIDE_MENU_OPENED);
		Log.d("MAIN-ACTIVITY","onNewIntent !!!!!!!");
	}

	@Override
	protected void onStart(){
		super.onStart();
		if(dSync != null){
			dSync.progressStart();
		}
		if(mExchangeTask != null){
			mExchangeTask.onStart();
		}
		if(friendsData != null){
			friendsData.onStart();
		}
		setLang();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		mMenuDrawer.restoreState(inState.getParcelable(STATE_MENUDRAWER));
		mPage = inState.getInt("PAGE", 0);
		// The drawer was just restored from the bundle, so no menu action is set and the restored
		// state is kept.
		mMenuState = SIDE_MENU_NOACTION;
	}

	@Override
	protected void onResume(){
		super.onResume();
		getSupportActionBar().setHomeButtonEnabled(true);
		// Rebuilds the page on every resume, so the values from onNewIntent or a restored state
		// take effect here.
		setPage(mPage,mMenuState);
		Log.d("Main-Resume:","mPage:"+ mPage+ " /dSync null:"
				+ (dSync == null));
		// Sync check(10min)
		if(System.currentTimeMillis()- app.syncTime > 600000){
			dSync.exec(DataSync.MODE_NEW);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_MENUDRAWER, mMenuDrawer.saveState());
		outState.putInt("PAGE", mPage);
	}

	@Override
	protected void onPause(){
		if(mExchangeTask != null){
			mExchangeTask.onPause();
		}
		if(dSync != null){
			dSync.progressPause();
		}
		if(friendsData != null){
			friendsData.onPause();
		}
		// Auth data is written out before the activity leaves the foreground.
		app.saveAuth();
		super.onPause();
	}

	private void dsyncResult(boolean phoneAuth,String phoneNo,int mode){
		// mode greater than 0 means an automatic exchange; it is skipped on the start guide page.
		// On the splash page (0) the menu is opened as the next step.
		setPage(mPage,mMenuState);// for paging-parts
		if(phoneAuth){
			if(mode > 0 && mPage != SMI_START){//auto exchange
				// check exchange
				friendsData.checkNewFriends(FriendsData.NEW_LIST_SILENT);
				//next action
				if(mPage == 0){
					mMenuDrawer.openMenu();
				}
			}
		}else{
			// A dialog appears only when app.phoneAuthError is 1; any other failure value shows
			// nothing.
			phoneAlert(phoneNo);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mMenuDrawer.toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Fragment mfg;
		// Back is handled in order: close an open or opening drawer, then step back in a shown web
		// page, then in the keyword page, and only then the default action.
		int drawerState = mMenuDrawer.getDrawerState();
		if (drawerState == MenuDrawer.STATE_OPEN ||
				drawerState == MenuDrawer.STATE_OPENING) {
			mMenuDrawer.closeMenu();
			return;
		}

		mfg = mFm.findFragmentByTag("WEB");
		if(mfg!=null){//call for WebView - Go Back
			WebView wv = (WebView)mfg.getView().findViewById(R.id.web_view);
			if(wv!=null){
				if(wv.canGoBack()){
					wv.goBack();
				}else{
					// With no web history left, back opens the menu and does not leave the
					// activity.
					mMenuDrawer.openMenu();
				}
				return;
			}
		}

		// The keyword page is found by its tag, the page number as text, which setPage gives it.
		mfg = mFm.findFragmentByTag(String.valueOf(SMI_EXCHANGE));
		if(mfg!=null){
			if(mfg.getView().findViewById(R.id.lo_keyword1).getVisibility() ==
					View.VISIBLE){
				// if visible keyword list then open SideMenu
				mMenuDrawer.openMenu();
			}else{
				// else call back
				((KeywordFragment)mfg).viewBack();
			}
		}else{
			super.onBackPressed();
		}

	}

	/**
	 * after-menu-click-action & trigger
	 */
	@Override
	public void onSideMenuClick(int menuItem, int thisMenuState,int postMenuState){
		switch(menuItem){
		case SMI_MYCONTACT:// my contacts
			Intent mcIntent = new Intent(this, MyContactActivity.class);
			mcIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mcIntent.putExtra("MENU", postMenuState);
			startActivity(mcIntent);
			break;
		case SMI_SETTING:// setting
			Intent settingIntent = new Intent(this, SettingActivity.class);
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			settingIntent.putExtra(SettingActivity.KEY_PHONE_AUTH, false);
			startActivity(settingIntent);
			break;
		case SMI_QUIT:// exit
			MainActivity.this.finish();
			break;
		default:
			// Every item that does not start another activity or finish is shown in this
			// activity's content frame.
			setPage(menuItem,postMenuState);
		}
	}

	private void setPage(int type,int menuState){
		SherlockFragment fg;
		String mTag;
		Bundle fgBundle = new Bundle();
		// Only Japanese and Chinese keep their own language code in the page address; any other
		// device language, for example "fr", is replaced by "en".
		String lang = Locale.getDefault().getLanguage();
		if(!Locale.JAPANESE.toString().equals(lang) 
				&& !Locale.CHINESE.toString().equals(lang) ){
			lang = "en";
		}
		switch(type){
		case SMI_EXCHANGE:// Keyword
			fg = new KeywordFragment();
			mTag = String.valueOf(type);
			break;
		case SMI_SEND:// Send-Msg
			fg = new SendFragment();
			mTag = String.valueOf(type);
			break;
		case SMI_INFO:// info
			fgBundle.putString(WebViewFragment.KEY_ABS_LABEL, 
					getString(R.string.side_menu_info));
			fgBundle.putString(WebViewFragment.KEY_URL,
					"http://docs.example/0008/" + lang + "/info_ex.html?id="+ app.mineniaId);
			fg = new WebViewFragment();
			mTag = "WEB";
			fg.setArguments(fgBundle);
			break;
		case SMI_RECOMMEND:// recommend
			fgBundle.putString(WebViewFragment.KEY_ABS_LABEL,
					getString(R.string.side_menu_rcmd));
			fgBundle.putString(WebViewFragment.KEY_URL,
					"http://docs.example/0008/" + lang + "/recommend_ex.html?id="+ app.mineniaId);
			fg = new WebViewFragment();
			mTag = "WEB";
			fg.setArguments(fgBundle);
			break;
		case SMI_START:// start guide
			fgBundle.putString(WebViewFragment.KEY_ABS_LABEL, getString(R.string.web_start_guide_title));
			fgBundle.putString(WebViewFragment.KEY_URL,
					"http://docs.example/0008/" + lang + "/start_ex.html?id="+ app.mineniaId);
			fg = new WebViewFragment();
			mTag = "WEB";
			fg.setArguments(fgBundle);
			break;
		case SMI_QUIT:// exit
			finish();
			return;
		// Any unknown page number also gets the splash fragment, tagged with that number.
		case 0:// splash
		default:
			fg = new SplashFragment();
			mTag = String.valueOf(type);
		}

		// A web page already shown with the same address is kept, with its history.
		Fragment shown = mFm.findFragmentById(R.id.main_frame);
		// Only web pages carry a URL in their arguments. For non-web types fgBundle has no URL, so
		// the check finds no match and the fragment is always replaced; example: info shown and
		// info chosen again, same URL, no replacement and mPage unchanged.
		String shownUrl = shown == null || shown.getArguments() == null ? null
				: shown.getArguments().getString(WebViewFragment.KEY_URL);
		if(shownUrl == null || !shownUrl.equals(fgBundle.getString(WebViewFragment.KEY_URL))){
			FragmentTransaction ft = mFm.beginTransaction();
			ft.replace(R.id.main_frame, fg,mTag);
			ft.commit();
			mPage = type;
		}
		// The drawer state is always updated, even when the fragment was kept.
		mMenuState = mfg.sideMenuFinSet(mMenuDrawer,menuState);
	}

	private void setLang(){
		String langDevice = Locale.getDefault().getLanguage();
		String langSp = app.sp.getString(KEY_LANGUAGE, "");
		Log.d("Language","dev:"+langDevice+" sp:"+langSp+" ord:"
				+app.nameOrder);
		// Runs only when the device language differs from the stored one; a first run stores the
		// language with an empty default. Japanese and Chinese get name order "FG", all others
		// "GF".
		if(!(langDevice).equals(langSp)){
			if(Locale.JAPANESE.toString().equals(langDevice)){
				app.nameOrder = "FG";
			}else if(Locale.CHINESE.toString().equals(langDevice)){
				app.nameOrder = "FG";
			}else{
				app.nameOrder = "GF";
			}
			SharedPreferences.Editor ep = app.sp.edit();
			ep.putString(KEY_LANGUAGE, langDevice);
			ep.putString(AppInfo.KEY_NAME_ORDER, app.nameOrder);
			// commit writes synchronously, so the stored values are ready before the next read.
			ep.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case DataSync.START_PAGE:
			// return at WebView-Start-page
			Log.d("Main-Callback","req:START_PAGE res:"+resultCode);
			if(resultCode == StartActivity.RES_OK){
				app.mineniaId = data.getStringExtra(AppInfo.KEY_MINENIA_ID);
				app.token = data.getStringExtra(AppInfo.KEY_TOKEN);
				app.themeId = data.getIntExtra(AppInfo.KEY_THEME_ID, 0);
				app.loginId = data.getStringExtra(AppInfo.KEY_LOGIN_ID);
				app.saveAuth();
				// After a successful start-page login the start guide is shown with the menu
				// closed; any other result ends the activity.
				setPage(SMI_START,SIDE_MENU_CLOSED);//for paging-parts
			}else{
				MainActivity.this.finish();
			}
			break;
		case DataSync.LOGIN_DIALOG:
			// return at old login-bridge
			Log.d("Main-Callback","req:LOGIN_DIALOG res:"+resultCode);
			if(resultCode == LoginActivity.RES_OK){
				app.mineniaId = data.getStringExtra(AppInfo.KEY_MINENIA_ID);
				app.token = data.getStringExtra(AppInfo.KEY_TOKEN);
				app.themeId = data.getIntExtra(AppInfo.KEY_THEME_ID, 0);
				app.loginId = data.getStringExtra(AppInfo.KEY_LOGIN_ID);
				app.saveAuth();
				setPage(0,SIDE_MENU_OPENED);//for paging-parts
			}else{
				MainActivity.this.finish();
			}
			break;
		// Request code 1 matches the contact register started in showIniPage; afterwards the
		// contact list is brought forward with the menu closing.
		case 1:// return from my contact register
			Intent newIntent = new Intent(this, MyContactActivity.class);
			newIntent.putExtra("MENU", SIDE_MENU_CLOSING);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(newIntent);
			break;
		}
	}

	@Override
	public void onWebQuickStartCall() {
		showIniPage();
	}

	private void showIniPage(){
		// Load Register
		setPage(0,SIDE_MENU_NOACTION);
		// Each of the three stored values is read with ";" as its default and cut at its first
		// semicolon; example: a stored "0312;x" gives "0312", a missing key gives "". The sum is
		// empty only when all three parts are empty.
		String mCk = app.sp.getString(
				String.valueOf(1000),";").split(";",2)[0]
						+ app.sp.getString(String.valueOf(2000),";").split(";", 2)[0]
								+ app.sp.getString(String.valueOf(3000),";").split(";", 2)[0];
		//phone/mobile/fax null-> my contact register
		if(TextUtils.isEmpty(mCk)){
			Intent newIntent = new Intent(this, MyContactEditActivity.class);
			newIntent.putExtra("contact_no", 1);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// No history, so the register screen does not stay on the back stack; its result comes
			// back to onActivityResult with code 1.
			startActivityForResult(newIntent, 1);
		}else{
			//check exchanged friends
			friendsData.checkNewFriends(FriendsData.NEW_LIST_SILENT);
		}
	}

	@Override
	public void onOpenSideMenu(){
		mMenuDrawer.openMenu();
	}

	public void phoneAlert(String phoneNo){
		if(app.phoneAuthError==1){
			new HoloDialogFragment.Builder(this)
			.setTheme(HoloDialogFragment.THEME_LIGHT)
			.setMessage(getString(R.string.phone_auth_dialog_mag,
					FormatUtils326.e164toPhoneNo(phoneNo,app.simCountryCd)))
					.setCancelable(false)
					.setPositiveButtonText(R.string.phone_autn_ok)
					.setNegativeButtonText(R.string.phone_autn_cancel)
					.setRequestCode(HoloDialog_CD_PHONE_AUTH)
					.show(mFm, "PHONE_AUTH_ALERT");
		}
	}

	@Override
	public void callBackCheckNewFrineds(int saveCounter, int newCounter, String newNames, 
			int updCounter, String updNames){
		// The exchange is over, so the static task is cleared before the result dialog is shown.
		mExchangeTask = null;
		String msg;
		// When new or updated friends exist, the message lists the counts and names for each;
		// otherwise a single no-exchange message is shown.
		if(newCounter + updCounter > 0){
			msg = getString(R.string.keyword_exchanged_msg) + "\n\n" +
					getString(R.string.keyword_new_friends,newCounter) + "\n" 
					+ newNames  + "\n\n"
					+ getString(R.string.keyword_upd_friends,updCounter) + "\n"
					+ updNames  + "\n";
		}else{
			msg = getString(R.string.keyword_no_exchange_msg);
		}
		new HoloDialogFragment.Builder(this)
		.setTheme(HoloDialogFragment.THEME_LIGHT)
		.setTitle(R.string.keyword_exchanged_title)
		.setMessage(msg)
		.setCancelable(true)
		.setPositiveButtonText(android.R.string.ok)
		.setRequestCode(HoloDialog_CD_EXCHANGED)
		.show(mFm, "EXCHANGED");
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch(requestCode){
		case HoloDialog_CD_PHONE_AUTH:
			// Opens settings with the phone-auth flag true, unlike the side-menu entry, which
			// passes false.
			Intent settingIntent = new Intent(this, SettingActivity.class);
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			settingIntent.putExtra(SettingActivity.KEY_PHONE_AUTH, true);
			startActivity(settingIntent);
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	protected void onDestroy(){
		// dSync and friendsData are called without a null check; they are set in onCreate.
		dSync.cancel();
		friendsData.cancel();
		if(mExchangeTask != null){
			mExchangeTask.cancel(true);
		}
		super.onDestroy();
	}
}
