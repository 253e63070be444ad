/*
 * Sends an export file by mail through a chain of dialogs. sendTo first requires configured SMTP
 * settings and network connectivity, then shows a recipient picker, then a dialog asking for the
 * file name. The confirmed name becomes a File in the given folder with the given extension, and
 * it is passed with the recipient to the FileSelectedListener. If the settings or network are
 * unavailable, or the user cancels the picker or the name dialog, the optional cancel listener is
 * called instead.
 */
package com.galtanix.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtanix.commons.net.Connectivity;

import java.io.File;

public class MailDialog {
	/**
	 * Receives the File built from the typed name and the recipient picked in the recipient
	 * dialog.
	 */
	public static interface FileSelectedListener {
		void onFileSelected(File file, String target);
	}
	
	private Context context;
	private File folder;
	private String extension;
	private LayoutInflater inflater;
	private AlertDialog dialog;
	private FileSelectedListener callback;
	private DialogInterface.OnCancelListener cancelListener;
	
	public MailDialog(Context context, File folder, String extension) {
		this.context = context;
		this.folder = folder;
		this.extension = extension;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public MailDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
		return this;
	}
	
	public MailDialog setCallback(FileSelectedListener callback) {
		this.callback = callback;
		return this;
	}
	
	/**
	 * Builds the name dialog for one recipient. The preset name is shown fully selected, so typing
	 * replaces it; it is null when the flow started through send.
	 */
	private void showDialog(final String target, String filename) {
		View dialogView = inflater.inflate(R.layout.mail_sendto_dialog, null);
		
		TextView text1 = (TextView)dialogView.findViewById(R.id.mail_sendto_dialog_text1);
		text1.setText(context.getString(R.string.mail_to) + ": " + target);
		
		TextView text2 = (TextView)dialogView.findViewById(R.id.mail_sendto_dialog_text2);
		text2.setText(context.getString(R.string.mail_file_name) + ":");
		
		final EditText input = (EditText)dialogView.findViewById(R.id.mail_sendto_dialog_file);
		input.setText(filename);
		input.selectAll();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_email);
		builder.setTitle(R.string.mail_send_to);
		builder.setView(dialogView);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					cancelListener.onCancel(dialog);
				}
			}
		});
		builder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK removes the characters \ / : * ? " < > | and trims the result, so "
					// chat:1 " becomes "chat1".
					String filename = input.getText()
						.toString()
						.replaceAll("[\\\\/:*?\"<>|]", "")
						.trim();
					input.setText(filename);
					// A name made only of removed characters, such as "///", also leads here.
					// Otherwise, with extension "txt", "notes" becomes notes.txt, while
					// "Notes.TXT" is kept as typed because only the typed name is lowercased for
					// the check.
					if (filename.length() == 0) {
						// empty name: start over without a preset file name
						MailDialog.this.send();
					} else {
						// return the specified file
						File file = filename
							.toLowerCase()
							.endsWith("." + extension)?
								new File(folder, filename):
								new File(folder, filename + "." + extension);
						if (callback != null) {
							callback.onFileSelected(file, target);
						}
					}
				}
			}
		);
		dialog = builder.create();
		dialog.show();
	}
	
	public void send() {
		sendTo(null);
	}
	
	public void sendTo(final String fileName) {
		// The settings check short-circuits: when SMTP is not configured, its message is shown and
		// connectivity is never queried. Either failure reports a cancel with a null dialog.
		if (SmtpSettings.ensureAvailable(context) && Connectivity.isAvailable(context)) {
			RecipientDialog recipientDialog = new RecipientDialog(context);
			recipientDialog.setCancelable(true);
			recipientDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (cancelListener != null) {
						cancelListener.onCancel(null);
					}
				}
			});
			recipientDialog.setOnRecipientSelectedListener(new RecipientDialog.OnRecipientSelectedListener() {
				public void onRecipientSelected(final String recipient) {
					// fileName is captured from this call, so the name dialog opens with the
					// caller's preset.
					showDialog(recipient, fileName);
				}
			});
			recipientDialog.show();
		} else {
			if (cancelListener != null) {
				cancelListener.onCancel(null);
			}
		}
	}
}
