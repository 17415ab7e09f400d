package com.minenia.linkle.exchange.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Asks which phone the receiver of a mail uses and reports 0 iPhone, 1 Android, 2 keitai or 3 all
 * to the fragment that showed it.
 */
public class PhoneTypeDialogFragment extends SherlockDialogFragment {

	public interface PhoneTypeDialogListener {
		public void onPhoneTypeSelected(int type);
	}

	public static void show(FragmentActivity activity, Fragment target, int requestCode) {
		PhoneTypeDialogFragment dlg = new PhoneTypeDialogFragment();
		dlg.setTargetFragment(target, requestCode);
		dlg.show(activity.getSupportFragmentManager(), "PHONE_TYPE");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getSherlockActivity())
				.setTitle(R.string.phone_type_title)
				.setItems(R.array.phone_type, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PhoneTypeDialogListener) getTargetFragment()).onPhoneTypeSelected(which);
					}
				})
				.create();
	}
}
