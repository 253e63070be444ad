/*
 * Confirmation dialog for the address an export is mailed to. show first makes sure the user's own
 * address exists, going through EmailSetup when it does not, then picks the recipient and shows
 * it; OK dismisses the dialog and hands that address to the listener.
 */
package com.galtanix.mail;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Shows where the exported file is mailed to and reports it when the user confirms. The address
 * is the SMTP user name when authentication is on and it is an address, otherwise the user's own
 * address; that is also the sender, so when it is not set EmailSetup asks for it first.
 */
public class RecipientDialog extends Dialog {
	public static interface OnRecipientSelectedListener {
		void onRecipientSelected(String address);
	}

	private OnRecipientSelectedListener listener;
	private TextView text;
	/**
	 * Chosen anew on every show, so changed SMTP settings are picked up the next time.
	 */
	private String recipient;

	public RecipientDialog(Context context) {
		super(context);
		setTitle(R.string.mail_send_to);
		setContentView(R.layout.mail_recipient_dialog);
		text = (TextView)findViewById(R.id.mail_recipient_text);
		findViewById(R.id.mail_recipient_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onRecipientSelected(recipient);
				}
			}
		});
	}

	public void setOnRecipientSelectedListener(OnRecipientSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		if (TextUtils.isEmpty(MailUtils.getDefaultAddress(getContext()))) {
			EmailSetup setup = new EmailSetup(getContext());
			// The export waits for this dialog, so it can only end with an address.
			setup.setDismissable(false);
			setup.setListener(new EmailSetup.OnChangeListener() {
				public void onChanged(String address) {
					// Runs only after an address is stored, so this second show passes the check
					// and opens the dialog.
					show();
				}
			});
			setup.show();
			return;
		}
		String username = SmtpSettings.getUsername(getContext());
		// A user name that is an address is used only with auth on; otherwise, or with a plain
		// user name, the stored own address is the recipient.
		recipient = SmtpSettings.isAuthEnabled(getContext()) && MailUtils.isValidAddress(username)?
			username: MailUtils.getDefaultAddress(getContext());
		text.setText(getContext().getString(R.string.mail_to) + ": " + recipient);
		super.show();
	}
}
