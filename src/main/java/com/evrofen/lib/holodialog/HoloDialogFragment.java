/*
 * Shows a dialog with an optional title, message, custom layout and up to two buttons, in a dark
 * or light style, and reports button clicks and cancellation by request code. The nested Builder
 * collects settings into its fields and also into an arguments Bundle, and show() creates the
 * fragment with that Bundle. When the framework creates the dialog, build() reads the Bundle back
 * into a fresh Builder, so the settings survive recreation of the fragment, and onCreateView asks
 * that Builder to inflate the content. Click listeners are not kept in the Bundle; build() makes
 * new ones that report to mListener and dismiss the dialog.
 */
package com.evrofen.lib.holodialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HoloDialogFragment extends DialogFragment {

	/**
	 * Implemented by the target fragment or, when there is none, by the host activity;
	 * onActivityCreated finds it with an instanceof check, so a host that implements neither
	 * interface receives nothing.
	 */
	public interface HoloDialogListener {
		public void onPositiveButtonClicked(int requestCode);

		public void onNegativeButtonClicked(int requestCode);
	}

	/**
	 * Called from onCancel, that is when the dialog is cancelled rather than dismissed; the two
	 * buttons call dismiss() and so never reach it.
	 */
	public interface HoloDialogCancelListener {
		public void onCancelled(int requestCode);
	}

	/**
	 * Only these two values are stored, because Builder.setTheme turns any other number into
	 * THEME_LIGHT.
	 */
	public static final int THEME_DARK = 0;
	public static final int THEME_LIGHT = 1;

	/**
	 * Keys of the arguments Bundle that Builder writes and the private getters below read back; a
	 * key must match exactly on both sides.
	 */
	protected static final String ARG_THEME = "theme";
	protected static final String ARG_CANCELABLE = "cancelable";
	protected static final String ARG_POSITIVE_BUTTON = "positive_button";
	protected static final String ARG_NEGATIVE_BUTTON = "negative_button";
	protected static final String ARG_NEUTRAL_BUTTON = "neutral_button";
	protected static final String ARG_MESSAGE = "message";
	protected static final String ARG_LAYOUT = "layout";
	protected static final String ARG_TITLE = "title";

	/**
	 * ARG_SPACING records whether the four padding values were given; when it is false, build()
	 * calls the one-argument setView and no padding is applied.
	 */
	protected static final String ARG_SPACING = "spacing";
	protected static final String ARG_SPC_LEFT = "spc_left";
	protected static final String ARG_SPC_TOP = "spc_top";
	protected static final String ARG_SPC_RIGHT = "spc_right";
	protected static final String ARG_SPC_BOTTOM = "spc_bottom";

	protected static final String ARG_REQUEST_CODE = "request_code";

	protected HoloDialogListener mListener;
	protected HoloDialogCancelListener mCancelListener;
	/**
	 * Rebuilt in onCreateDialog from the arguments and read by onCreateView, so it must be set
	 * before the view is created.
	 */
	protected Builder builder;
	/**
	 * Passed to both listeners so one host can tell several dialogs apart; onActivityCreated takes
	 * it from the target request code or from ARG_REQUEST_CODE.
	 */
	protected int mRequestCode;

	/**
	 * Fills the given Builder from getArguments() so a recreated fragment shows the same dialog.
	 * Text parts are copied only when non-empty, so an empty title or label leaves that part out;
	 * for example a positive label of "" adds no positive button.
	 */
	protected Builder build(Builder builder) {
		builder.setTheme(this.getDarkOrLightTheme());
		builder.setCancelable(this.getCancelable());

		// Copied here so the flag is also set when no layout exists and setView is skipped.
		builder.mViewSpacingSpecified = this.getViewSpacingSpecified();

		// A layout id of 0 means no custom view; it is also the default when ARG_LAYOUT is
		// missing.
		if (this.getLayoutId() != 0) {
			if (this.getViewSpacingSpecified()) {
				builder.setView(this.getLayoutId(),
						this.getViewSpacingLeft(),
						this.getViewSpacingTop(),
						this.getViewSpacingRight(),
						this.getViewSpacingBottom());
			} else {
				builder.setView(this.getLayoutId());
			}
		}

		if (!TextUtils.isEmpty(getTitle())) {
			builder.setTitle(this.getTitle());
		}

		if (!TextUtils.isEmpty(getMessage())) {
			builder.setMessage(this.getMessage());
		}

		if (!TextUtils.isEmpty(getPositiveButtonText())) {
			builder.setPositiveButtonText(
					this.getPositiveButtonText()).setPositiveButtonLitener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// mListener is null when neither the target fragment nor the activity
							// implements HoloDialogListener; the dialog still closes.
							if (mListener != null)
								mListener
										.onPositiveButtonClicked(HoloDialogFragment.this.mRequestCode);
							// dismiss() rather than cancel(), so a button press never reaches the
							// cancel listener.
							dismiss();
						}
					});
		}
		if (!TextUtils.isEmpty(getNegativeButtonText())) {
			builder.setNegativeButtonText(this.getNegativeButtonText())
					.setNegativeButtonLitener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mListener != null)
								mListener
										.onNegativeButtonClicked(HoloDialogFragment.this.mRequestCode);
							dismiss();
						}
					});
		}

		return builder;
	}

	/**
	 * Defaults to THEME_DARK. This getter and all below call getArguments() directly, so they need
	 * the Bundle that Builder.create attaches; a fragment with no arguments throws a
	 * NullPointerException here.
	 */
	private int getDarkOrLightTheme() {
		return getArguments().getInt(ARG_THEME, THEME_DARK);
	}

	/**
	 * Read back only for the new Builder; the fragment's own cancelable flag was already set by
	 * Builder.create.
	 */
	private boolean getCancelable() {
		return getArguments().getBoolean(ARG_CANCELABLE, false);
	}

	private String getMessage() {
		return getArguments().getString(ARG_MESSAGE);
	}

	private String getTitle() {
		return getArguments().getString(ARG_TITLE);
	}

	private String getPositiveButtonText() {
		return getArguments().getString(ARG_POSITIVE_BUTTON);
	}

	private String getNegativeButtonText() {
		return getArguments().getString(ARG_NEGATIVE_BUTTON);
	}

	private int getLayoutId() {
		return getArguments().getInt(ARG_LAYOUT, 0);
	}

	private boolean getViewSpacingSpecified() {
		return getArguments().getBoolean(ARG_SPACING, false);
	}

	private int getViewSpacingLeft() {
		return getArguments().getInt(ARG_SPC_LEFT, 0);
	}

	private int getViewSpacingTop() {
		return getArguments().getInt(ARG_SPC_TOP, 0);
	}

	private int getViewSpacingRight() {
		return getArguments().getInt(ARG_SPC_RIGHT, 0);
	}

	private int getViewSpacingBottom() {
		return getArguments().getInt(ARG_SPC_BOTTOM, 0);
	}

	/**
	 * Called by DialogFragment when the dialog is cancelled, for example by the back key when
	 * cancelable; super runs first, then the listener gets mRequestCode.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mCancelListener != null) {
			mCancelListener.onCancelled(mRequestCode);
		}
	}

	/**
	 * Builds the Builder from the arguments first, because the framework calls this method before
	 * onCreateView, which needs it. The Dialog gets only a style: THEME_LIGHT (1) is greater than
	 * THEME_DARK (0) and selects the light style; the content comes from onCreateView.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		builder = this.build(new Builder(getActivity()));
		if (builder.mTheme > THEME_DARK) {
			return new Dialog(getActivity(), R.style.SDL_Dialog_Light);
		} else {
			return new Dialog(getActivity(), R.style.SDL_Dialog);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// createView uses the Builder's fields as build() filled them, including the button
		// listeners that build() created.
		View view = builder.createView(inflater, container);
		// Hook for subclasses to find and wire views inside the custom layout; the base method
		// does nothing.
		setCustomViewEvent(view);
		return view;
	}

	/**
	 * For a retained fragment, clearing the dismiss message stops the dialog, torn down along with
	 * the view, from reporting a dismiss that would remove the fragment.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void setCustomViewEvent(View view) {
	}

	/**
	 * Listeners are resolved here, once the activity exists. A target fragment takes precedence:
	 * when one is set, the activity is not checked even if it implements the interfaces.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Fragment targetFragment = getTargetFragment();

		if (targetFragment != null) {
			if (targetFragment instanceof HoloDialogListener) {
				this.mListener = (HoloDialogListener) targetFragment;
			}
			if (targetFragment instanceof HoloDialogCancelListener) {
				this.mCancelListener = (HoloDialogCancelListener) targetFragment;
			}
			// With a target, the request code is the one Builder.create passed to
			// setTargetFragment.
			this.mRequestCode = this.getTargetRequestCode();
		} else {
			if (getActivity() instanceof HoloDialogListener) {
				this.mListener = (HoloDialogListener) getActivity();
			}
			if (getActivity() instanceof HoloDialogCancelListener) {
				this.mCancelListener = (HoloDialogCancelListener) getActivity();
			}
			// Without a target, the code comes from ARG_REQUEST_CODE written by
			// Builder.setRequestCode; it stays 0 if that was never called.
			Bundle args = getArguments();
			if (args != null) {
				this.mRequestCode = args.getInt(ARG_REQUEST_CODE, 0);
			}
		}
	}

	/**
	 * Each setter returns this for chaining and writes both a field and the matching argument. The
	 * fields serve createView, and the Bundle serves build() in a recreated fragment. Call show()
	 * to display the dialog.
	 */
	public static class Builder {
		/**
		 * Public; create() hands it to the fragment as its arguments, so any key put here reaches
		 * the fragment.
		 */
		public final Bundle mArguments = new Bundle();

		private Context mContext;
		/**
		 * Stays null unless setTargetFragment gets a non-null fragment; create() then sets it as
		 * target together with mRequestCode.
		 */
		private Fragment mTargetFragment = null;
		private int mRequestCode = 0;
		private int mTheme = THEME_DARK;
		private boolean mCancelable = false;
		private CharSequence mTitle = null;
		private CharSequence mMessage;
		private CharSequence mPositiveButtonText;
		private CharSequence mNegativeButtonText;

		private int mLayoutResId = 0;
		private boolean mViewSpacingSpecified;
		private int mViewSpacingLeft;
		private int mViewSpacingTop;
		private int mViewSpacingRight;
		private int mViewSpacingBottom;

		private Button vPositiveButton;
		/**
		 * Not stored in the arguments; build() sets them again on the rebuilt Builder.
		 */
		private View.OnClickListener mPositiveButtonListener;
		private View.OnClickListener mNegativeButtonListener;

		public Builder(Context context) {
			this.mContext = context;
		}

		/**
		 * Also sets mCancelable on the fragment itself, because DialogFragment's own flag decides
		 * whether the dialog can be cancelled.
		 */
		private HoloDialogFragment create() {
			HoloDialogFragment df = new HoloDialogFragment();
			df.setArguments(mArguments);
			df.setCancelable(mCancelable);
			if (mTargetFragment != null) {
				df.setTargetFragment(mTargetFragment, mRequestCode);
			}
			return df;
		}

		/**
		 * Creates a new fragment on each call, so calling show twice shows two dialogs.
		 */
		public void show(FragmentManager manager, String tag) {
			this.create().show(manager, tag);
		}

		/**
		 * A null argument is ignored, so a target once set cannot be cleared through this method.
		 */
		public Builder setTargetFragment(Fragment targetFragment) {
			if (targetFragment != null) {
				this.mTargetFragment = targetFragment;
			}
			return this;
		}

		/**
		 * Stored twice: the field feeds setTargetFragment in create(), and onActivityCreated reads
		 * the argument when there is no target.
		 */
		public Builder setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			mArguments.putInt(ARG_REQUEST_CODE, requestCode);
			return this;
		}

		public Builder setTheme(int LightOrDark) {
			// Any value other than THEME_DARK is stored as THEME_LIGHT.
			if (LightOrDark != THEME_DARK)
				LightOrDark = THEME_LIGHT;
			mTheme = LightOrDark;
			mArguments.putInt(ARG_THEME, LightOrDark);
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			mArguments.putBoolean(ARG_CANCELABLE, cancelable);
			return this;
		}

		/**
		 * The int overloads resolve the text through the context at once, so the Bundle holds the
		 * text and not the resource id.
		 */
		public Builder setTitle(int textId) {
			this.mTitle = mContext.getText(textId);
			mArguments.putCharSequence(ARG_TITLE, this.mTitle);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.mTitle = title;
			mArguments.putCharSequence(ARG_TITLE, title);
			return this;
		}

		public Builder setPositiveButtonText(int textId) {
			this.mPositiveButtonText = mContext.getText(textId);
			mArguments.putCharSequence(ARG_POSITIVE_BUTTON,
					this.mPositiveButtonText);
			return this;
		}

		public Builder setPositiveButtonText(CharSequence text) {
			this.mPositiveButtonText = text;
			mArguments.putCharSequence(ARG_POSITIVE_BUTTON, text);
			return this;
		}

		public Builder setNegativeButtonText(int textId) {
			this.mNegativeButtonText = mContext.getText(textId);
			mArguments.putCharSequence(ARG_NEGATIVE_BUTTON,
					this.mNegativeButtonText);
			return this;
		}

		public Builder setNegativeButtonText(CharSequence text) {
			this.mNegativeButtonText = text;
			mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, text);
			return this;
		}

		/**
		 * Listeners are not written to the Bundle; within this class only build() sets them.
		 */
		public Builder setPositiveButtonLitener(
				android.view.View.OnClickListener listener) {
			this.mPositiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButtonLitener(
				android.view.View.OnClickListener listener) {
			this.mNegativeButtonListener = listener;
			return this;
		}

		public Builder setMessage(int messageId) {
			this.mMessage = mContext.getText(messageId);
			mArguments.putCharSequence(ARG_MESSAGE, this.mMessage);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.mMessage = message;
			mArguments.putCharSequence(ARG_MESSAGE, message);
			return this;
		}

		/**
		 * Clears the spacing flag so an earlier call with padding does not leave its padding in
		 * effect; the old padding values stay in the Bundle but are ignored.
		 */
		public Builder setView(int layoutResId) {
			this.mLayoutResId = layoutResId;
			this.mViewSpacingSpecified = false;

			mArguments.putInt(ARG_LAYOUT, layoutResId);
			mArguments.putBoolean(ARG_SPACING, false);
			return this;
		}

		/**
		 * Padding values are passed unchanged to View.setPadding on the frame around the custom
		 * view, so they are in pixels.
		 */
		public Builder setView(int layoutResId, int viewSpacingLeft,
				int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
			this.mLayoutResId = layoutResId;
			this.mViewSpacingSpecified = true;
			this.mViewSpacingLeft = viewSpacingLeft;
			this.mViewSpacingTop = viewSpacingTop;
			this.mViewSpacingRight = viewSpacingRight;
			this.mViewSpacingBottom = viewSpacingBottom;

			mArguments.putInt(ARG_LAYOUT, layoutResId);
			mArguments.putBoolean(ARG_SPACING, true);
			mArguments.putInt(ARG_SPC_LEFT, viewSpacingLeft);
			mArguments.putInt(ARG_SPC_TOP, viewSpacingTop);
			mArguments.putInt(ARG_SPC_RIGHT, viewSpacingRight);
			mArguments.putInt(ARG_SPC_BOTTOM, viewSpacingBottom);
			return this;
		}

		/**
		 * Inflates the title layout as the root and appends the message, the custom view and the
		 * button panel, in that order, to its sdl__content LinearLayout. Each part is added only
		 * when its field is set.
		 */
		public View createView(LayoutInflater mInflater, ViewGroup mContainer) {
			View v = getDialogLayoutAndInitTitle(mInflater, mContainer);
			LinearLayout content = (LinearLayout) v
					.findViewById(R.id.sdl__content);

			if (mMessage != null) {
				View viewMessage = mInflater.inflate(
						R.layout.dialog_part_message, content, false);
				TextView tvMessage = (TextView) viewMessage
						.findViewById(R.id.sdl__message);
				tvMessage.setText(mMessage);
				content.addView(viewMessage);
			}

			if (mLayoutResId != 0) {
				// Inflated without a parent, so the layout parameters of the XML root are dropped;
				// the MATCH_PARENT parameters below replace them.
				View mView = LayoutInflater.from(mContext).inflate(
						mLayoutResId, null);
				FrameLayout customPanel = (FrameLayout) mInflater.inflate(
						R.layout.dialog_part_custom, content, false);
				FrameLayout custom = (FrameLayout) customPanel
						.findViewById(R.id.sdl__custom);
				custom.addView(mView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// Padding goes on the inner custom frame, so the custom view is inset by those
				// pixels within the panel.
				if (mViewSpacingSpecified) {
					custom.setPadding(mViewSpacingLeft, mViewSpacingTop,
							mViewSpacingRight, mViewSpacingBottom);
				}
				content.addView(customPanel);
			}

			addButtons(content, mInflater);

			return v;
		}

		/**
		 * Without a title, both the title text and its divider are hidden, so the content starts
		 * at the top.
		 */
		private View getDialogLayoutAndInitTitle(LayoutInflater mInflater,
				ViewGroup mContainer) {
			View v = mInflater.inflate(R.layout.dialog_part_title, mContainer,
					false);
			TextView tvTitle = (TextView) v.findViewById(R.id.sdl__title);
			View viewTitleDivider = v
					.findViewById(R.id.sdl__titleDivider);
			if (mTitle != null) {
				tvTitle.setText(mTitle);
			} else {
				tvTitle.setVisibility(View.GONE);
				viewTitleDivider.setVisibility(View.GONE);
			}
			return v;
		}

		/**
		 * Builds the panel only when at least one label exists. The negative button is added
		 * first, then a divider only if both buttons exist, then the positive button; with only a
		 * positive label the panel holds that one button.
		 */
		private void addButtons(LinearLayout llListDialog,
				LayoutInflater mInflater) {
			if ((this.mNegativeButtonText != null)
					|| (this.mPositiveButtonText != null)) {

				View viewButtonPanel = mInflater.inflate(
						R.layout.dialog_part_button_panel, llListDialog, false);
				LinearLayout llButtonPanel = (LinearLayout) viewButtonPanel
						.findViewById(R.id.dialog_button_panel);

				if (this.mNegativeButtonText != null) {
					Button btn = (Button) mInflater.inflate(
							R.layout.dialog_part_button, llButtonPanel, false);
					btn.setText(this.mNegativeButtonText);
					btn.setOnClickListener(this.mNegativeButtonListener);
					llButtonPanel.addView(btn);
				}

				if (this.mPositiveButtonText != null) {
					if (this.mNegativeButtonText != null) {
						this.addDivider(llButtonPanel, mInflater);
					}
					vPositiveButton = (Button) mInflater.inflate(
							R.layout.dialog_part_button, llButtonPanel, false);
					vPositiveButton.setText(this.mPositiveButtonText);
					vPositiveButton
							.setOnClickListener(this.mPositiveButtonListener);
					llButtonPanel.addView(vPositiveButton);
				}
				llListDialog.addView(viewButtonPanel);
			}
		}

		private void addDivider(ViewGroup parent, LayoutInflater mInflater) {
			// attachToRoot is true, so the separator is added straight into the button panel
			// between the two buttons.
			mInflater.inflate(R.layout.dialog_part_button_separator, parent,
					true);
		}

	}

}
