/*
 * Shows a message dialog with an OK button and an optional cancel button, and reports the clicked
 * button to a target fragment. Either constructor stores the message, the button texts and a
 * caller-chosen dialog id in the arguments bundle, as resource ids or as strings. onCreateDialog
 * reads them back through text() and builds an AlertDialog around an inflated layout. Clicks call
 * onMsgDialogClick with the button code and the stored id, so one listener can tell several
 * dialogs apart.
 */
package com.evrofen.lib326;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class MsgDialogFragment extends SherlockDialogFragment {
	
	private static final String KEY_ID = "DLG_ID";
	private static final String KEY_MESSAGE = "DLG_MESSAGE";
	private static final String KEY_OKBTN_TEXT = "DLG_OKBTNTXT";
	private static final String KEY_CANCELBTN_TEXT = "DLG_CANCELBTNTXT";
	
	public MsgDialogFragment() {
	}
	
	public MsgDialogFragment(int dlgMessage,int dlgBtnOK,int dlgBtnCancel,MsgDlgListener targetFragment,int dlgId){
		// The listener is stored through setTargetFragment, so a listener that is not a Fragment
		// is refused here rather than failing at the cast; null passes.
		if(targetFragment != null && !(targetFragment instanceof Fragment)){
			throw new RuntimeException("targetFragment is not Fragment");
		}
		// The ids are kept and read in onCreateDialog: this fragment is not attached yet, and the
		// listener may be null.
		Bundle args = new Bundle();
		args.putInt(KEY_MESSAGE, dlgMessage);
		// Button ids of zero or less are not stored, so text() later returns null for them; with
		// dlgBtnCancel 0 the dialog gets no cancel button.
		if(dlgBtnOK>0) args.putInt(KEY_OKBTN_TEXT,dlgBtnOK);
		if(dlgBtnCancel>0) args.putInt(KEY_CANCELBTN_TEXT,dlgBtnCancel);
		args.putInt(KEY_ID, dlgId);
		this.setArguments(args);
		this.setTargetFragment((Fragment) targetFragment,0);
	}

	public MsgDialogFragment(String dlgMessage,String dlgBtnOK,String dlgBtnCancel,MsgDlgListener targetFragment,int dlgId){
		if(targetFragment != null && !(targetFragment instanceof Fragment)){
			throw new RuntimeException("targetFragment is not Fragment");
		}
		Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, dlgMessage);
		args.putString(KEY_OKBTN_TEXT, dlgBtnOK);
		args.putString(KEY_CANCELBTN_TEXT,dlgBtnCancel);
		args.putInt(KEY_ID, dlgId);
		this.setArguments(args);
		this.setTargetFragment((Fragment) targetFragment,0);
	}
	
	public interface MsgDlgListener{
		public void onMsgDialogClick(int which,int dlgId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater inflater = getSherlockActivity().getLayoutInflater();
		
		final View dialogView = inflater.inflate(R.layout.fragment_dialog_msg, null, false);
		final TextView msg = (TextView)dialogView.findViewById(R.id.txvDialogMsg);
		msg.setText(text(KEY_MESSAGE));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		
		String cancelText = text(KEY_CANCELBTN_TEXT);
		// The cancel button is added only for non-empty text, so an empty or null string from the
		// string constructor also leaves it out.
		if(!TextUtils.isEmpty(cancelText))
			builder.setNegativeButton(cancelText, new OnClickListener() { 
					@Override public void onClick(DialogInterface dialog, int which){ 
					// With no listener the button only closes the dialog.
					if(getTargetFragment() != null)
					((MsgDlgListener) getTargetFragment()).onMsgDialogClick(which,MsgDialogFragment.this.getArguments().getInt(KEY_ID));
				}
			});
		
		String okText = text(KEY_OKBTN_TEXT);
		// The OK button is added unconditionally, whatever its text.
		builder.setPositiveButton(okText, new OnClickListener() { 
			@Override public void onClick(DialogInterface dialog, int which){ 
				if(getTargetFragment() != null)
				((MsgDlgListener) getTargetFragment()).onMsgDialogClick(which,MsgDialogFragment.this.getArguments().getInt(KEY_ID));
			}
		});
		builder.setView(dialogView);
		
		return builder.create();
	}

	/** A text given as a resource id is read here, once the dialog is attached. */
	private String text(String key) {
		Object value = this.getArguments().get(key);
		// Integer values come from the resource-id constructor and are resolved with getString;
		// anything else is taken as a String, and a missing key gives null.
		return value instanceof Integer ? getString((Integer) value) : (String) value;
	}
	
}
