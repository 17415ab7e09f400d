/*
 * Side-menu panel whose rows each report a click to the host activity as an item number plus two
 * drawer states, with helpers that size a MenuDrawer and move it between states. sideMenuPreSet
 * and sideMenuFinSet each take one such state and move the drawer to match it, with or without
 * animation. The host activity must implement OnSideMenuClickListener, since onAttach casts it.
 */
package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import net.simonvt.menudrawer.MenuDrawer;

public class SideMenuFragment extends SherlockFragment {

	/**
	 * Same values as the constants in OnSideMenuClickListener, so the states a click reports can
	 * be passed directly to the two set methods.
	 */
	private static final int SIDE_MENU_NOACTION = 0;
	private static final int SIDE_MENU_CLOSED = 1;
	private static final int SIDE_MENU_OPENED = 2;
	private static final int SIDE_MENU_CLOSING = 3;
	private static final int SIDE_MENU_OPENING = 4;

	private LinearLayout mMenuSend;
	private LinearLayout mMenuExchange;
	private LinearLayout mMenuMyContact;
	private LinearLayout mMenuSetting;
	private LinearLayout mMenuInfo;
	private LinearLayout mMenuRcmd;
	private LinearLayout mMenuQuit;
	
	/**
	 * Set in onAttach; every row's click calls it without a null check.
	 */
	OnSideMenuClickListener mListener;

	public interface OnSideMenuClickListener {
		/**
		 * Item numbers start at 1; SMI_START has no row in this panel.
		 */
		public static final int SMI_SEND 		= 1;
		public static final int SMI_EXCHANGE 	= 2;
		public static final int SMI_MYCONTACT 	= 3;
		public static final int SMI_SETTING 	= 4;
		public static final int SMI_INFO 		= 5;
		public static final int SMI_RECOMMEND 	= 6;
		public static final int SMI_QUIT 		= 7;
		public static final int SMI_START 		= 8;

		public static final int SIDE_MENU_NOACTION = 0;
		public static final int SIDE_MENU_CLOSED = 1;
		public static final int SIDE_MENU_OPENED = 2;
		public static final int SIDE_MENU_CLOSING = 3;
		public static final int SIDE_MENU_OPENING = 4;

		/**
		 * menuItemNo is one of the SMI_ values; preAction and postAction are state values such as
		 * SIDE_MENU_CLOSED.
		 */
		public void onSideMenuClick(int menuItemNo, int preAction,
				int postAction);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View fv = inflater.inflate(R.layout.fragment_side_menu, container,
                false);
        // setText(null) leaves the login name empty.
        TextView un = (TextView) fv.findViewById(R.id.loginName);
        String pns = null;
        un.setText(pns);
        mMenuSend = (LinearLayout) fv.findViewById(R.id.sideMenuSend);
        mMenuSend.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onSideMenuClick(
						OnSideMenuClickListener.SMI_SEND, 
						OnSideMenuClickListener.SIDE_MENU_CLOSED,
						OnSideMenuClickListener.SIDE_MENU_CLOSING);
			}
        });
        mMenuExchange = (LinearLayout) fv.findViewById(R.id.sideMenuExchange);
        mMenuExchange.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onSideMenuClick(
						OnSideMenuClickListener.SMI_EXCHANGE, 
						OnSideMenuClickListener.SIDE_MENU_CLOSED,
						OnSideMenuClickListener.SIDE_MENU_CLOSING);
			}
        });
        mMenuMyContact = (LinearLayout) fv.findViewById(R.id.sideMenuMyContact);
        mMenuMyContact.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onSideMenuClick(
						OnSideMenuClickListener.SMI_MYCONTACT, 
						OnSideMenuClickListener.SIDE_MENU_CLOSED,
						OnSideMenuClickListener.SIDE_MENU_CLOSING);
			}
        });
        mMenuSetting = (LinearLayout) fv.findViewById(R.id.sideMenuSetting);
        mMenuSetting.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the other rows, the settings row reports SIDE_MENU_OPENED as its first
				// state; all the others report SIDE_MENU_CLOSED.
				mListener.onSideMenuClick(
						OnSideMenuClickListener.SMI_SETTING, 
						OnSideMenuClickListener.SIDE_MENU_OPENED,
						OnSideMenuClickListener.SIDE_MENU_CLOSING);
			}
        });
        mMenuInfo = (LinearLayout) fv.findViewById(R.id.sideMenuInfo);
        mMenuInfo.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onSideMenuClick(
						OnSideMenuClickListener.SMI_INFO, 
						OnSideMenuClickListener.SIDE_MENU_CLOSED,
						OnSideMenuClickListener.SIDE_MENU_CLOSING);
			}
        });
        mMenuRcmd = (LinearLayout) fv.findViewById(R.id.sideMenuRcmd);
        mMenuRcmd.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onSideMenuClick(
						OnSideMenuClickListener.SMI_RECOMMEND, 
						OnSideMenuClickListener.SIDE_MENU_CLOSED,
						OnSideMenuClickListener.SIDE_MENU_CLOSING);
			}
        });
        mMenuQuit = (LinearLayout) fv.findViewById(R.id.sideMenuQuit);
        mMenuQuit.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onSideMenuClick(
						OnSideMenuClickListener.SMI_QUIT, 
						OnSideMenuClickListener.SIDE_MENU_CLOSED,
						OnSideMenuClickListener.SIDE_MENU_CLOSING);
			}
        });
        return fv;
    }

	public void sideMenuSetup(Activity parentActivity, MenuDrawer mMenuDrawer) {
		
		// The drawer width is the shorter screen side minus 48 dp, rounded. For example a 720 x
		// 1280 px screen at density 2.0 gives 48 * 2.0 + 0.5 = 96.5, cast to 96, so the menu is
		// 720 - 96 = 624 px.
		DisplayMetrics dm = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int menuSize = Math.min(dm.widthPixels, dm.heightPixels) - (int) (48 * dm.density + 0.5f);
		mMenuDrawer.setMenuSize(menuSize);
		
	}
	// 選單動作之前，先做選單狀態的設定
	public int sideMenuPreSet(MenuDrawer mMenuDrawer, int idx) {
		// CLOSED and OPENED snap the drawer to that state without animation and return
		// SIDE_MENU_NOACTION. CLOSING and OPENING snap it to the opposite end and return idx
		// unchanged. Example: CLOSING on a closed drawer opens it at once and returns CLOSING, and
		// sideMenuFinSet with CLOSING then sees it open and closes it with animation. Any other
		// idx leaves the drawer alone and is returned as given.
		int ds = mMenuDrawer.getDrawerState();
		switch (idx) {
		case SIDE_MENU_CLOSED:
			if ((ds == MenuDrawer.STATE_OPEN) || (ds == MenuDrawer.STATE_OPENING)) {
				mMenuDrawer.closeMenu(false);
			}
			return SIDE_MENU_NOACTION;
		case SIDE_MENU_OPENED:
			if ((ds == MenuDrawer.STATE_CLOSED) || (ds == MenuDrawer.STATE_CLOSING)) {
				mMenuDrawer.openMenu(false);
			}
			return SIDE_MENU_NOACTION;
		case SIDE_MENU_CLOSING:
			if ((ds == MenuDrawer.STATE_CLOSED) || (ds == MenuDrawer.STATE_CLOSING)) {
				mMenuDrawer.openMenu(false);
			}
			break;
		case SIDE_MENU_OPENING:
			if ((ds == MenuDrawer.STATE_OPENING) || (ds == MenuDrawer.STATE_OPEN)) {
				mMenuDrawer.closeMenu(false);
			}
			break;
		default:
			break;
		}
		return idx;
	}
	// 選單動作之後，完成選單狀態的設定
	public int sideMenuFinSet(MenuDrawer mMenuDrawer, int idx) {
		// CLOSED and OPENED snap the drawer without animation, as in sideMenuPreSet; CLOSING and
		// OPENING animate it closed or open, only when it is not already at or heading to that
		// end. It returns SIDE_MENU_NOACTION whatever idx was.
		int ds = mMenuDrawer.getDrawerState();
		switch (idx) {
		case SIDE_MENU_CLOSED:
			if ((ds == MenuDrawer.STATE_OPEN) || (ds == MenuDrawer.STATE_OPENING)) {
				mMenuDrawer.closeMenu(false);
			}
			break;
		case SIDE_MENU_OPENED:
			if ((ds == MenuDrawer.STATE_CLOSED) || (ds == MenuDrawer.STATE_CLOSING)) {
				mMenuDrawer.openMenu(false);
			}
			break;
		case SIDE_MENU_CLOSING:
			if ((ds == MenuDrawer.STATE_OPEN) || (ds == MenuDrawer.STATE_OPENING)) {
				mMenuDrawer.closeMenu(true);
			}
			break;
		case SIDE_MENU_OPENING:
			if ((ds == MenuDrawer.STATE_CLOSED) || (ds == MenuDrawer.STATE_CLOSING)) {
				mMenuDrawer.openMenu(true);
			}
			break;
		default:
			break;
		}
		return SIDE_MENU_NOACTION;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts the host activity; one that does not implement OnSideMenuClickListener throws
		// ClassCastException here.
		mListener = (OnSideMenuClickListener) getSherlockActivity();
	}

}
