/*
 * Lets the user browse folders on external storage, create new ones and confirm the shown folder.
 * The confirmed folder is returned as the "folder" extra with RESULT_OK and saved as a relative
 * path in the "sdio_choose_folder" preference. currentFolder is the shared state: onResume picks
 * the starting folder once, taps and the up button move it, and refreshList redraws the folder
 * list and path label from it. Only the OK button selects a folder; tapping one just opens it.
 */
package com.galtanix.commons.sdio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import com.galtanix.commons.ResourceIds.DrawableIds;
import com.galtanix.commons.ResourceIds.LayoutIds;
import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.ResourceIds.ViewIds;
import com.galtanix.commons.helper.DialogHelper;

/**
 *@hide
 */
public class ChooseFolderActivity extends Activity {

	private TextView label;
	private ListView folderList;
	private FileListAdapter adapter;
	private File currentFolder;
    /**
     * Holds the optional "default_path" intent extra, which names the folder to start in when no
     * folder has been saved yet.
     */
    private String defaultPath;

	public static File getDefaultFolder(Context context) {
		// Passing "/" makes the default the storage root itself.
		return getFolder(context, "/");		
	}

    /**
     * A saved preference wins over defaultFolderName. The default is written only when nothing is
     * saved yet, so a later call with another default still gets the stored value.
     */
    public static File getFolder(Context context, String defaultFolderName) {
		String folderName = PreferenceManager.getDefaultSharedPreferences(
				context).getString("sdio_choose_folder", null);
        if (folderName == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("sdio_choose_folder", defaultFolderName);
			editor.commit();
            folderName = defaultFolderName;
        }
		File file = new File(Environment.getExternalStorageDirectory(), folderName);
        // mkdirs runs whenever the resolved name equals the default and does not exist, so for
        // example "Backups" is created under the storage root on first use. Any other missing
        // folder falls back to the root.
        if (folderName.equals(defaultFolderName) && !file.exists()) {
	        file.mkdirs();
        }
		if (!file.exists() || !file.isDirectory()) {
			file = Environment.getExternalStorageDirectory();
		}

		return file;
	}

	private void setCurrentFolder(File folder) {
		if (checkStorageAvailable()) {
			this.currentFolder = folder;
			refreshList();
		}
	}

	private boolean checkStorageAvailable() {
		if (StorageUtils.isStorageMounted()) {
			return true;
		}
		DialogHelper.showMessage(this, StringIds.sdio_sd_unavailable,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		return false;
	}

	private void refreshList() {
		if (!currentFolder.exists() || !currentFolder.isDirectory()) {
			currentFolder = Environment.getExternalStorageDirectory();
		}

		// directoryFilter keeps only non-hidden directories, so plain files never appear here.
		File[] folders = currentFolder.listFiles(FileUtils.directoryFilter);
		if (folders != null) {
			adapter = new FileListAdapter(this, folders);
			adapter.sort(FileUtils.nameComparator);
		} else {
			adapter = null;
		}

		folderList.setAdapter(adapter);
		label.setText(StorageUtils.getDisplayPath(this, currentFolder));
	}

	private void showNewFolderDialog() {
		if (checkStorageAvailable()) {
			final EditText input = new EditText(this);
			input.setSingleLine();
			input.setHint("Folder name");
			input.selectAll();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(DrawableIds.sdio_folder);
			builder.setTitle(StringIds.sdio_make_new_folder);
			builder.setView(input);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String folderName = input.getText().toString();
							// Strips \ / : * ? " < > | and then trims, so " a/b? " becomes "ab"; a
							// name that ends up empty reopens the dialog.
							folderName = folderName.replaceAll(
									"[\\\\/:*?\"<>|]", "").trim();
							if (folderName.length() == 0) {
								showNewFolderDialog();
							} else {
								File folder = new File(currentFolder,
										folderName);
								// An existing name shows an error. If mkdir returns false, nothing
								// is shown and the list stays as it was.
								if (folder.exists()) {
									DialogHelper
											.showErrorMessage(
													ChooseFolderActivity.this,
													ChooseFolderActivity.this
															.getString(
																	StringIds.sdio_folder_exist,
																	folderName));
								} else if (folder.mkdir()) {
									refreshList();
								}
							}
						}
					});

			builder.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.sdio_choose_folder);

        defaultPath = getIntent().getStringExtra("default_path");

		label = (TextView) findViewById(ViewIds.sdio_choose_folder_label);
		folderList = (ListView) findViewById(ViewIds.sdio_choose_folder_list);
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (adapter != null) {
					File folder = adapter.getItem(position);
					setCurrentFolder(folder);
				}
			}
		});

		Button up = (Button) findViewById(ViewIds.sdio_choose_folder_up);
		up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String relativePath = StorageUtils
						.getRelativePath(currentFolder);
				// The up button stops at the storage root, whose relative path is "/".
				if (!relativePath.equals("/")) {
					setCurrentFolder(currentFolder.getParentFile());
				}
			}
		});

		Button make = (Button) findViewById(ViewIds.sdio_choose_folder_make);
		make.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNewFolderDialog();
			}
		});

		Button ok = (Button) findViewById(ViewIds.sdio_choose_folder_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ChooseFolderActivity.this);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Stores the confirmed folder relative to the storage root, which getFolder reads
				// on the next visit.
				editor.putString("sdio_choose_folder",
						StorageUtils.getRelativePath(currentFolder));
				editor.commit();

				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("folder", currentFolder);
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (checkStorageAvailable()) {
			if (currentFolder == null) {
                // defaultPath only matters while no folder is saved; after that, the stored
                // preference takes precedence inside getFolder.
                if (defaultPath != null) {
                    currentFolder = getFolder(this, defaultPath);
                } else {
				    currentFolder = getDefaultFolder(this);
                }
			}
			refreshList();
		}
	}
}
