/*
 * Runs a three-step keyword exchange screen in which exactly one of loKeyword1, loKeyword2 and
 * loKeyword3 is visible after every transition. Step 1 takes a keyword, step 2 shows the server's
 * answer about it, and step 3 shows the done message. Next runs keywordCheck, whose
 * ApiKeywordCheck callback stores makeFlag and either moves to step 2 or raises an alert. OK runs
 * keywordExec, which saves the checked cards as a bit set and sends them through ApiKeywordExec
 * with the keyword kept in kwd, so it relies on a prior keywordCheck. Both helpers replace
 * app.token when an error reply carries one, and close the host activity on ERR_API_TOKEN.
 */
package com.minenia.linkle.exchange.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.minenia.lib.AppInfo;
import com.minenia.lib.net.ApiCommonError;
import com.minenia.linkle.api.ApiKeywordCheck;
import com.minenia.linkle.api.ApiKeywordExec;

public class KeywordFragment extends SherlockFragment implements LinkleExchangeConfig {
	/**
	 * Set in onAttach, which runs before onCreate; onCreate passes it to both API helpers.
	 */
	private Activity mActivity;

	// Parameter
	private LinearLayout loKeyword1, loKeyword2, loKeyword3;

	private Button btnKwNext, btnKwOk, btnKwCancel, btnKwDone;
	private EditText edKeyword;
	private TextView kwAlert, kwMsg2, kwAlert2, kwMsg3;
	/**
	 * mRd[i] and mSubject[i] belong to card i+1, which is bit 1, 2 or 4 in mSendCardNo.
	 */
	private RadioButton[] mRd;
	private String[] mSubject;
	/**
	 * mSendCardNo is the card bit set: onCreateView reads it from KEY_LAST_SEND, and keywordExec
	 * rebuilds it from the radio buttons. makeFlag holds mMakeFlag from the last successful check.
	 */
	private int mSendCardNo, makeFlag;
	/**
	 * Keyword stored by the last keywordCheck; the check callback puts it in messages and compares
	 * it with mMakingWord, and keywordExec sends it again.
	 */
	private String kwd;

	// API
	// Each instance has its own helpers, so their callbacks write into this instance's views.
	private ApiKeywordCheck apiKwdCheck;
	private ApiKeywordExec apiKwdExec;

	// AppInfo
	private AppInfo app;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast fails unless the application object extends AppInfo.
		this.mActivity = this.getSherlockActivity();
		this.app = (AppInfo) this.mActivity.getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// add for support action bar
		this.setHasOptionsMenu(true);

		// get data
		mRd = new RadioButton[3];
		mSubject = new String[3];
		apiKwdCheck = new ApiKeywordCheck(this.mActivity, USER_AGENT) {
			@Override
			protected void onApiResultOk() {
				super.onApiResultOk();
				// Stored before branching so the exec callback can choose between the join and
				// make texts later.
				makeFlag = res.mMakeFlag;
				// mMakeFlag 0 gives the make message for kwd and a move to step 2; a nonzero
				// mMakingFlag also shows the stop alert naming mMakingWord.
				if (res.mMakeFlag == 0) {
					if (res.mMakingFlag == 0) {
						kwMsg2.setText(getString(R.string.keyword_make_msg, kwd));
						kwAlert2.setVisibility(View.GONE);
					} else {
						kwMsg2.setText(getString(R.string.keyword_make_msg, kwd));
						kwAlert2.setText(getString(R.string.keyword_stop_msg, res.mMakingWord));
						kwAlert2.setVisibility(View.VISIBLE);
					}
					loKeyword1.setVisibility(View.GONE);
					loKeyword2.setVisibility(View.VISIBLE);
					loKeyword3.setVisibility(View.GONE);
				} else {
					// For any other mMakeFlag, when mMakingFlag is 1 and mMakingWord equals this
					// keyword, only kwAlert appears and step 1 stays; otherwise the join message
					// names mMaker and step 2 opens.
					if ((res.mMakingFlag == 1) && (kwd.equals(res.mMakingWord))) {
						kwAlert.setText(R.string.keyword_wmake_msg);
						kwAlert.setVisibility(View.VISIBLE);
					} else {
						kwMsg2.setText(getString(R.string.keyword_join_msg, kwd, res.mMaker));
						kwAlert2.setVisibility(View.GONE);
						loKeyword1.setVisibility(View.GONE);
						loKeyword2.setVisibility(View.VISIBLE);
						loKeyword3.setVisibility(View.GONE);
					}
				}
			}

			@Override
			protected void onApiResultError() {
				super.onApiResultError();

				// token
				if (!TextUtils.isEmpty(res.mToken)) {
					app.token = res.mToken;
				}
				Toast.makeText(KeywordFragment.this.getSherlockActivity(), res.mErrorMsg, Toast.LENGTH_LONG).show();
				// ERR_API_TOKEN closes the host activity after the toast.
				if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
					KeywordFragment.this.getSherlockActivity().finish();
				}
			}
		};
		apiKwdExec = new ApiKeywordExec(mActivity, USER_AGENT) {
			@Override
			protected void onApiResultOk() {
				super.onApiResultOk();
				// makeFlag 1 gives the join-done text, and any other value gives the make-done
				// text with kwd; both move to step 3.
				if (KeywordFragment.this.makeFlag == 1) {
					kwMsg3.setText(getString(R.string.keyword_join_done_msg));
				} else {
					kwMsg3.setText(getString(R.string.keyword_make_done_msg, kwd));
				}
				loKeyword1.setVisibility(View.GONE);
				loKeyword2.setVisibility(View.GONE);
				loKeyword3.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onApiResultError() {
				super.onApiResultError();

				// token
				if (!TextUtils.isEmpty(res.mToken)) {
					app.token = res.mToken;
				}
				Toast.makeText(KeywordFragment.this.getSherlockActivity(), res.mErrorMsg, Toast.LENGTH_LONG).show();
				if (res.mErrorCd == ApiCommonError.ERR_API_TOKEN) {
					KeywordFragment.this.getSherlockActivity().finish();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_keyword, container, false);

		this.getSherlockActivity().getSupportActionBar().setTitle(R.string.side_menu_exchange);

		// Every new view starts at step 1, with kwAlert hidden.
		loKeyword1 = (LinearLayout) view.findViewById(R.id.lo_keyword1);
		loKeyword1.setVisibility(View.VISIBLE);
		loKeyword2 = (LinearLayout) view.findViewById(R.id.lo_keyword2);
		loKeyword2.setVisibility(View.GONE);
		loKeyword3 = (LinearLayout) view.findViewById(R.id.lo_keyword3);
		loKeyword3.setVisibility(View.GONE);
		kwAlert = (TextView) view.findViewById(R.id.kw_alert);
		kwAlert.setVisibility(View.GONE);
		kwAlert2 = (TextView) view.findViewById(R.id.kw_alert2);
		kwMsg2 = (TextView) view.findViewById(R.id.kw_msg2);
		kwMsg3 = (TextView) view.findViewById(R.id.kw_msg3);

		edKeyword = (EditText) view.findViewById(R.id.ed_keyword);
		edKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Below Honeycomb the keyboard is toggled with SHOW_FORCED; later versions request
				// it for edKeyword with SHOW_IMPLICIT. Losing focus hides it from this view's
				// window.
				if (hasFocus) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
					} else {
						imm.showSoftInput(edKeyword, InputMethodManager.SHOW_IMPLICIT);
					}
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} else {
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
		// Next validates the keyword and sends it; the answer arrives in the apiKwdCheck callback.
		btnKwNext = (Button) view.findViewById(R.id.btn_kw_next);
		btnKwNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keywordCheck();
			}
		});

		// radio button to select CARD
		mRd[0] = (RadioButton) view.findViewById(R.id.rd_contact1);
		mRd[1] = (RadioButton) view.findViewById(R.id.rd_contact2);
		mRd[2] = (RadioButton) view.findViewById(R.id.rd_contact3);
		// shared
		mSubject[0] = app.sp.getString(String.valueOf(1000), ";").split(";", 2)[0];
		mSubject[1] = app.sp.getString(String.valueOf(2000), ";").split(";", 2)[0];
		mSubject[2] = app.sp.getString(String.valueOf(3000), ";").split(";", 2)[0];
		// Defaults to 1, so with no saved value only the first card starts checked.
		mSendCardNo = app.sp.getInt(KEY_LAST_SEND, 1);
		// Counts cards that have a subject; each empty subject disables and hides its radio button
		// and lowers the count.
		int contactCount = 3;
		for (int i = 0; i < 3; i++) {
			mRd[i].setText(mSubject[i]);
			if (TextUtils.isEmpty(mSubject[i])) {
				mRd[i].setEnabled(false);
				mRd[i].setVisibility(View.GONE);
				contactCount--;
			}
		}

		// check contact count
		if (contactCount == 0) {
			Toast.makeText(this.getSherlockActivity(), R.string.err_no_contact, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this.getSherlockActivity(), MyContactEditActivity.class);
			intent.putExtra("contact_no", KEY_CELL1);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, 1); // code == 1 get contacts
		} else {
			// update checked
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

		// OK sends the checked cards for the keyword from the last check.
		btnKwOk = (Button) view.findViewById(R.id.btn_kw_ok);
		btnKwOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keywordExec();
			}
		});
		btnKwCancel = (Button) view.findViewById(R.id.btn_kw_cancel);
		btnKwCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns to step 1 and hides kwAlert, but keeps the typed keyword.
				kwAlert.setVisibility(View.GONE);
				loKeyword2.setVisibility(View.GONE);
				loKeyword3.setVisibility(View.GONE);
				loKeyword1.setVisibility(View.VISIBLE);
			}
		});
		btnKwDone = (Button) view.findViewById(R.id.btn_kw_done);
		btnKwDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Done clears the keyword, returns to step 1 and makes the same NEW_LIST check as
				// the exchange-list menu item.
				edKeyword.setText(null);
				kwAlert.setVisibility(View.GONE);
				loKeyword2.setVisibility(View.GONE);
				loKeyword3.setVisibility(View.GONE);
				loKeyword1.setVisibility(View.VISIBLE);
				MainActivity.friendsData.checkNewFriends(FriendsData.NEW_LIST);
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Forwards the start to both helpers, and onPause forwards the pause before calling
		// super.onPause.
		if (apiKwdCheck != null) {
			apiKwdCheck.onStart();
		}
		if (apiKwdExec != null) {
			apiKwdExec.onStart();
		}
	}

	@Override
	public void onPause() {
		if (apiKwdCheck != null) {
			apiKwdCheck.onPause();
		}
		if (apiKwdExec != null) {
			apiKwdExec.onPause();
		}
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_keyword, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two list items ask the shared MainActivity.friendsData for new or all friends and
		// report the item as handled; any other item goes to the superclass.
		boolean flag = true;
		switch (item.getItemId()) {
		case R.id.menuGetExchangeList:
			MainActivity.friendsData.checkNewFriends(FriendsData.NEW_LIST);
			break;
		case R.id.menuGetExchangeAllList:
			MainActivity.friendsData.checkNewFriends(FriendsData.ALL_LIST);
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	private void keywordCheck() {
		kwd = edKeyword.getText().toString();
		// Accepts 1 to 64 characters, counted as UTF-16 units of the Java string; anything else
		// only shows a toast and sends nothing.
		if (TextUtils.isEmpty(kwd) || kwd.length() < 1 || kwd.length() > 64) {
			Toast.makeText(this.getSherlockActivity(), R.string.keyword_error, Toast.LENGTH_SHORT).show();
		} else {
			// Auth and keyword are set on the helper's request before each execute.
			apiKwdCheck.req.setAuth(app);
			apiKwdCheck.req.setKeyword(kwd);
			apiKwdCheck.execute();
		}
	}

	private void keywordExec() {
		// contact send
		mSendCardNo = 0;
		if (mRd[0].isChecked()) {
			mSendCardNo++;
		}
		if (mRd[1].isChecked()) {
			mSendCardNo += 2;
		}
		if (mRd[2].isChecked()) {
			mSendCardNo += 4;
		}
		// check send contact
		if (mSendCardNo == 0) {
			Toast.makeText(this.getSherlockActivity(), R.string.keyword_set_no_select, Toast.LENGTH_SHORT).show();
		} else {
			// save last send card no
			SharedPreferences.Editor editor = app.sp.edit();
			editor.putInt(KEY_LAST_SEND, mSendCardNo);
			editor.commit();
			apiKwdExec.req.setAuth(app);
			apiKwdExec.req.setKeyword(kwd);
			// The same three checked states go to the request as booleans.
			apiKwdExec.req.setContactSet(mRd[0].isChecked(), mRd[1].isChecked(), mRd[2].isChecked());
			apiKwdExec.execute();
		}
	}

	/**
	 * Returns to step 1 and, unlike Cancel, leaves kwAlert and the keyword as they are.
	 */
	public void viewBack() {
		loKeyword2.setVisibility(View.GONE);
		loKeyword3.setVisibility(View.GONE);
		loKeyword1.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the contact editor, including a cancel, opens MyContactActivity;
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
		if (requestCode == 1) { // contacts
			// update list
			Intent intent = new Intent(this.getSherlockActivity(), MyContactActivity.class);
			// Returning from the contact editor opens the contact list with the drawer closing.
			intent.putExtra("MENU", SideMenuFragment.OnSideMenuClickListener.SIDE_MENU_CLOSING);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// No null checks are needed here, because onCreate always builds both helpers.
		apiKwdCheck.cancel();
		apiKwdExec.cancel();
		super.onDestroy();
	}
}
