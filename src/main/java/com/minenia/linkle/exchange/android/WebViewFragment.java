package com.minenia.linkle.exchange.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

@SuppressLint("JavascriptInterface") 

public class WebViewFragment extends SherlockFragment implements
		LinkleExchangeConfig {

	public WebView webView;
	private SherlockFragmentActivity mActivity;

	public static final String KEY_URL 		= "web_view_url";
	public static final String KEY_ABS_LABEL = "web_view_label";
	private String mUrl;

	public WebViewFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fv = inflater.inflate(R.layout.fragment_webview,
				container, false);
		webView = (WebView) fv.findViewById(R.id.web_view);
		// overlay vertical scrollbar of WebView
		webView.setVerticalScrollbarOverlay(true);
		// enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// Every load skips the cache and goes to the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient( new MyWebViewClient());
		// mActivity is set in onAttach, which runs before onCreateView, so the bridge gets the
		// activity. Page scripts reach it as linkleCard. Before Jelly Bean MR1 a script could reach
		// every public method of the bridge through reflection, so it is added only from MR1 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new WebAppInterface(mActivity), "linkleCard");
		}
		// setLayerType exists only from Honeycomb on, so older versions skip the software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The arguments must be set and must carry KEY_URL and KEY_ABS_LABEL.
		mUrl = getArguments().getString(KEY_URL);
		
		webView.loadUrl(mUrl);
		mActivity.getSupportActionBar().setTitle(getArguments().getString(KEY_ABS_LABEL));
		return fv;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = getSherlockActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only this exact host stays in the WebView. Other hosts, and URLs with no host such
            // as mailto:, are handed to another app.
            Uri uri = Uri.parse(url);
            if ("docs.example".equals(uri.getHost())) {
               // This is my web site, so do not override; let my WebView load the page
               return false;
            }
            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app on the phone opens this link; the page stays as it is
            }
            return true;
		}
	}

}
