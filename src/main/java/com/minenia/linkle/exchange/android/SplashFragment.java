package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The first page of MainActivity. Its button opens the side menu through the host activity.
 */
public class SplashFragment extends SherlockFragment {

	public interface OpenSideMenuLitener {
		public void onOpenSideMenu();
	}

	private OpenSideMenuLitener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (OpenSideMenuLitener) getSherlockActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fv = inflater.inflate(R.layout.fragment_splash, container, false);
		fv.findViewById(R.id.btn_splash_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onOpenSideMenu();
			}
		});
		return fv;
	}
}
