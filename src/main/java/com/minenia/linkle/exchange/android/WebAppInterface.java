package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Bridge exposed to page JavaScript.
 */
public class WebAppInterface {
	OnWebViewCallBackListener mListener;

	public interface OnWebViewCallBackListener {
		public void onWebQuickStartCall();
	}
	
	/** Instantiate the interface and set the listener */
	WebAppInterface(Activity parentActivity) {
		// The activity must implement OnWebViewCallBackListener, or the cast throws.
		mListener = (OnWebViewCallBackListener) parentActivity;
	}

	/** Called from the web page's JavaScript */
	@JavascriptInterface
	public void quickStartCall() {
		// JavaScript calls arrive on a WebView thread, not the main thread.
		mListener.onWebQuickStartCall();
	}
}
