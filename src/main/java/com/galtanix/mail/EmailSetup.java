/*
 * Asks for and stores the user's own e-mail address, which getAddress reads back for other
 * classes. show opens a dialog prefilled with the stored address; OK trims and checks the text,
 * then either stores it and tells the listener or opens a fresh dialog with the rejected text and
 * another message. The loop ends only on a valid address or, when dismissable, a cancel.
 */
package com.galtanix.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the user's own e-mail address and stores it in the default shared preferences. An
 * invalid address is not stored: the dialog comes back saying so, with the text kept.
 */
public class EmailSetup {
	public static interface OnChangeListener {
		void onChanged(String address);
	}

	/**
	 * Shared preferences key; getAddress gives null until a valid address has been stored.
	 */
	private static final String KEY = "mail_address";

	private Context context;
	private boolean dismissable = true;
	private OnChangeListener listener;

	public EmailSetup(Context context) {
		this.context = context;
	}

	public static String getAddress(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getString(KEY, null);
	}

	/**
	 * When false the dialog has no cancel button and ignores back, so it ends only with a valid
	 * address.
	 */
	public void setDismissable(boolean dismissable) {
		this.dismissable = dismissable;
	}

	public void setListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public void show() {
		show(getAddress(context), R.string.mail_address_prompt);
	}

	private void show(String preset, int messageId) {
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setSingleLine();
		input.setText(preset);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_email);
		builder.setTitle(R.string.mail_address_title);
		builder.setMessage(messageId);
		builder.setView(input);
		builder.setCancelable(dismissable);
		builder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Trimmed before the check, so surrounding spaces are neither rejected nor
					// stored.
					String address = input.getText().toString().trim();
					if (MailUtils.isValidAddress(address)) {
						PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString(KEY, address)
							.commit();
						// The listener runs only after the commit, so getAddress already returns
						// the new address inside it.
						if (listener != null) {
							listener.onChanged(address);
						}
					} else {
						// Each retry builds a new dialog that reads dismissable again, so a setup
						// without cancel keeps none.
						show(address, R.string.mail_address_invalid);
					}
				}
			}
		);
		if (dismissable) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}
		builder.show();
	}
}
