/*
 * Asks the user for a file name in a fixed directory and reports the resulting file to a
 * SaveListener, appending the configured extension when the name lacks it. The dialog is built
 * anew on each show and kept in a field so the overwrite confirmation can bring it back when the
 * user declines. Cancelling the dialog, or finding storage unmounted before it opens, goes to the
 * optional cancel listener instead.
 */
package com.galtanix.commons.sdio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import com.galtanix.commons.ResourceIds.LayoutIds;
import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.ResourceIds.ViewIds;

/**
 * Save As Dialog.
 * 
 *@hide
 */
public class SaveAsDialog {
	private Context context;
	private LayoutInflater inflater;
	private File directory;
	private String extension;
	private SaveListener saveListener;
	private DialogInterface.OnCancelListener cancelListener;
	/**
	 * Holds the latest dialog created by showWithName; declining or cancelling an overwrite
	 * re-shows it.
	 */
	private AlertDialog dialog;

	/**
	 * Callback interface.
	 */
	public interface SaveListener {
		/**
		 * File was chosen.
		 * @param file
		 * @param overwrite Indicates that the file already exist and the user
		 * was asked if it could be overwritten.
		 */
		public void onFileChosen(File file, boolean overwrite);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param directory Directory to save file in.
	 * @param extension Extension of the file.
	 */
	public SaveAsDialog(Context context, File directory, String extension) {
		this.context = context;
		this.directory = directory;
		this.extension = extension;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Yes reports the file with overwrite set to true; No or Back re-shows the name dialog.
	 */
	private void showOverwriteConfirm(Context context, final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(context.getString(StringIds.sdio_file_exist,
				file.getName()));
		builder.setTitle(StringIds.sdio_confirm_save_as);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				dialog.show();
			}
		});
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SaveAsDialog.this.dialog.show();
					}
				});
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (saveListener != null) {
							saveListener.onFileChosen(file, true);
						}
					}
				});

		builder.show();
	}

	/**
	 * Set cancel callback.
	 * @param listener
	 * @return this Object.
	 */
	public SaveAsDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
		this.cancelListener = listener;
		return this;
	}

	/**
	 * Set callback.
	 * @param listener
	 * @return this Object.
	 */
	public SaveAsDialog setSaveListener(SaveListener listener) {
		this.saveListener = listener;
		return this;
	}

	/**
	 * Show dialog.
	 * @return Indicates if the dialog will be shown.
	 */
	public boolean show() {
		return showWithName(null);
	}

	/**
	 * Show dialog with a default file name.
	 * @param fileName
	 * @return Indicates if the dialog will be shown.
	 */
	public boolean showWithName(String fileName) {
		// When storage is unmounted, a message is shown and the cancel listener is called with a
		// null dialog, so listeners must accept null.
		if (!StorageUtils.checkStorage(context)) {
			if (cancelListener != null) {
				cancelListener.onCancel(null);
			}
			return false;
		}

		View view = inflater.inflate(LayoutIds.sdio_saveas_dialog, null);

		TextView text1 = (TextView) view
				.findViewById(ViewIds.sdio_saveas_dialog_text1);
		text1.setText(StorageUtils.getDisplayPath(context, directory));

		TextView text2 = (TextView) view
				.findViewById(ViewIds.sdio_saveas_dialog_text2);
		text2.setText(context.getString(StringIds.sdio_file_name) + ":");

		final EditText fileInput = (EditText) view
				.findViewById(ViewIds.sdio_saveas_dialog_file);
		fileInput.setText(fileName);
		fileInput.selectAll();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setTitle(StringIds.sdio_save_as);

		builder.setView(view);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				if (cancelListener != null) {
					cancelListener.onCancel(dialogInterface);
				}
			}
		});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String filename = fileInput.getText().toString();
						filename = filename.replaceAll("[\\\\/:*?\"<>|]", "")
								.trim();
						// Writing the cleaned name back means the field shows it if the dialog is
						// re-shown after an overwrite is declined.
						fileInput.setText(filename);
						// An empty name opens a fresh dialog with an empty field through show().
						if (filename.length() == 0) {
							show();
						} else {
							File file;
							// The match ignores the name's case, so with extension "txt", "report"
							// becomes "report.txt" and "Report.TXT" is kept as is.
							if (filename.toLowerCase().endsWith(
									"." + extension)) {
								file = new File(directory, filename);
							} else {
								file = new File(directory, filename + "."
										+ extension);
							}
							// Existing files go through the confirmation first; new files are
							// reported at once with overwrite set to false.
							if (file.exists()) {
								showOverwriteConfirm(context, file);
							} else {
								if (saveListener != null) {
									saveListener
											.onFileChosen(file, false);
								}
							}
						}
					}
				});

		dialog = builder.create();
		dialog.show();

		// True means only that the dialog was shown; the chosen file arrives later through the
		// listener.
		return true;
	}
}
