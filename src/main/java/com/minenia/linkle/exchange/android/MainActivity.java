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

import java.util.Locale;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class MainActivity extends SherlockFragmentActivity
implements LinkleExchangeConfig,WebAppInterface.OnWebViewCallBackListener,
SideMenuFragment.OnSideMenuClickListener,
SplashFragment.OpenSideMenuLitener,HoloDialogFragment.HoloDialogListener,
FriendsData.OnCheckNewFriendsListener{
	private static final int HoloDialog_CD_PHONE_AUTH = 101;
	private static final int HoloDialog_CD_EXCHANGED = 102;

	private LinkleExchangeAppInfo app;
	private FragmentManager mFm = getSupportFragmentManager();
	private MenuDrawer mMenuDrawer;
	private SideMenuFragment mfg;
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
	public static ProgressAsyncTask<?,?> mExchangeTask;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (LinkleExchangeAppInfo) getApplication();
		app.UA = "linkle-EXCHANGE/1.0.1 (Android)";
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		mMenuDrawer.setContentView(R.layout.activity_main);
		mMenuDrawer.setMenuView(R.layout.side_menu_frame);
		mfg = (SideMenuFragment)mFm.findFragmentById(R.id.side_menu_frame);
		mfg.sideMenuSetup(this, mMenuDrawer);
		mPage = 0;
		mMenuState = 0;
		app.syncTime = 0;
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
		mPage = intent.getIntExtra("PAGE", 0);
		mMenuState = intent.getIntExtra("MENU", 2);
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
		mMenuState = 0;
	}

	@Override
	protected void onResume(){
		super.onResume();
		getSupportActionBar().setHomeButtonEnabled(true);
		setPage(mPage,mMenuState);
		Log.d("Main-Resume:","mPage:"+ mPage+ " /dSync null:"
				+ (dSync == null));
		// Sync check(10min)
		if(System.currentTimeMillis()- app.syncTime > 600000){
			dSync.exec(3);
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
		app.saveAuth();
		super.onPause();
	}

	private void dsyncResult(boolean phoneAuth,String phoneNo,int mode){
		setPage(mPage,mMenuState);// for paging-parts
		if(phoneAuth){
			if(mode > 0 && mPage != 8){//auto exchange
				// check exchange
				friendsData.checkNewFriends(2);
				//next action
				if(mPage == 0){
					mMenuDrawer.openMenu();
				}
			}
		}else{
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
					mMenuDrawer.openMenu();
				}
				return;
			}
		}

		mfg = mFm.findFragmentByTag(String.valueOf(2));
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
		case 3:// my contacts
			Intent mcIntent = new Intent(this, MyContactActivity.class);
			mcIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mcIntent.putExtra("MENU", postMenuState);
			startActivity(mcIntent);
			break;
		case 4:// setting
			Intent settingIntent = new Intent(this, SettingActivity.class);
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			settingIntent.putExtra("phone_auth", false);
			startActivity(settingIntent);
			break;
		case 7:// exit
			MainActivity.this.finish();
			break;
		default:
			setPage(menuItem,postMenuState);
		}
	}

	private void setPage(int type,int menuState){
		SherlockFragment fg;
		String mTag;
		Bundle fgBundle = new Bundle();
		String lang = Locale.getDefault().getLanguage();
		if(!Locale.JAPANESE.toString().equals(lang) 
				&& !Locale.CHINESE.toString().equals(lang) ){
			lang = "en";
		}
		switch(type){
		case 2:// Keyword
			fg = new KeywordFragment();
			mTag = String.valueOf(type);
			break;
		case 1:// Send-Msg
			fg = new SendFragment();
			mTag = String.valueOf(type);
			break;
		case 5:// info
			fgBundle.putString("web_view_label", 
					getString(R.string.side_menu_info));
			fgBundle.putString("web_view_url",
					"http://docs.example/0008/" + lang + "/info_ex.html?id="+ app.mineniaId);
			fg = new WebViewFragment();
			mTag = "WEB";
			fg.setArguments(fgBundle);
			break;
		case 6:// recommend
			fgBundle.putString("web_view_label",
					getString(R.string.side_menu_rcmd));
			fgBundle.putString("web_view_url",
					"http://docs.example/0008/" + lang + "/recommend_ex.html?id="+ app.mineniaId);
			fg = new WebViewFragment();
			mTag = "WEB";
			fg.setArguments(fgBundle);
			break;
		case 8:// start guide
			fgBundle.putString("web_view_label", getString(R.string.web_start_guide_title));
			fgBundle.putString("web_view_url",
					"http://docs.example/0008/" + lang + "/start_ex.html?id="+ app.mineniaId);
			fg = new WebViewFragment();
			mTag = "WEB";
			fg.setArguments(fgBundle);
			break;
		case 7:// exit
			finish();
			return;
		case 0:// splash
		default:
			fg = new SplashFragment();
			mTag = String.valueOf(type);
		}

		// A web page already shown with the same address is kept, with its history.
		Fragment shown = mFm.findFragmentById(R.id.main_frame);
		String shownUrl = shown == null || shown.getArguments() == null ? null
				: shown.getArguments().getString("web_view_url");
		if(shownUrl == null || !shownUrl.equals(fgBundle.getString("web_view_url"))){
			FragmentTransaction ft = mFm.beginTransaction();
			ft.replace(R.id.main_frame, fg,mTag);
			ft.commit();
			mPage = type;
		}
		mMenuState = mfg.sideMenuFinSet(mMenuDrawer,menuState);
	}

	private void setLang(){
		String langDevice = Locale.getDefault().getLanguage();
		String langSp = app.sp.getString("lang", "");
		Log.d("Language","dev:"+langDevice+" sp:"+langSp+" ord:"
				+app.nameOrder);
		if(!(langDevice).equals(langSp)){
			if(Locale.JAPANESE.toString().equals(langDevice)){
				app.nameOrder = "FG";
			}else if(Locale.CHINESE.toString().equals(langDevice)){
				app.nameOrder = "FG";
			}else{
				app.nameOrder = "GF";
			}
			SharedPreferences.Editor ep = app.sp.edit();
			ep.putString("lang", langDevice);
			ep.putString("setting_order", app.nameOrder);
			ep.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 1001:
			// return at WebView-Start-page
			Log.d("Main-Callback","req:START_PAGE res:"+resultCode);
			if(resultCode == 1){
				app.mineniaId = data.getStringExtra("minenia_id");
				app.token = data.getStringExtra("token");
				app.themeId = data.getIntExtra("theme_id", 0);
				app.loginId = data.getStringExtra("login_id");
				app.saveAuth();
				setPage(8,1);//for paging-parts
			}else{
				MainActivity.this.finish();
			}
			break;
		case 1002:
			// return at old login-bridge
			Log.d("Main-Callback","req:LOGIN_DIALOG res:"+resultCode);
			if(resultCode == 1){
				app.mineniaId = data.getStringExtra("minenia_id");
				app.token = data.getStringExtra("token");
				app.themeId = data.getIntExtra("theme_id", 0);
				app.loginId = data.getStringExtra("login_id");
				app.saveAuth();
				setPage(0,2);//for paging-parts
			}else{
				MainActivity.this.finish();
			}
			break;
		case 1:// return from my contact register
			Intent newIntent = new Intent(this, MyContactActivity.class);
			newIntent.putExtra("MENU", 3);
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
		setPage(0,0);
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
			startActivityForResult(newIntent, 1);
		}else{
			//check exchanged friends
			friendsData.checkNewFriends(2);
		}
	}

	@Override
	public void onOpenSideMenu(){
		mMenuDrawer.openMenu();
	}

	public void phoneAlert(String phoneNo){
		if(app.phoneAuthError==1){
			new HoloDialogFragment.Builder(this)
			.setTheme(1)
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
		mExchangeTask = null;
		String msg;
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
		.setTheme(1)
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
			Intent settingIntent = new Intent(this, SettingActivity.class);
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			settingIntent.putExtra("phone_auth", true);
			startActivity(settingIntent);
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	protected void onDestroy(){
		dSync.cancel();
		friendsData.cancel();
		if(mExchangeTask != null){
			mExchangeTask.cancel(true);
		}
		super.onDestroy();
	}
}
