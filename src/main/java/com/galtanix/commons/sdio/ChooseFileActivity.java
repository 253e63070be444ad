/*
 * Lets the user browse external storage and pick one file, which is returned as the "file" extra
 * with RESULT_OK. currentDirectory is the shared state: onResume sets it from the saved folder
 * preference the first time, taps on folders and the up button move it, and refreshList redraws
 * the list and path label from it. Picking a file saves its folder so the next visit starts there.
 * An optional "extension_filter" string array from the launching intent limits which files are
 * listed.
 */
package com.galtanix.commons.sdio;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

import com.galtanix.commons.ResourceIds.LayoutIds;
import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.ResourceIds.ViewIds;
import com.galtanix.commons.helper.DialogHelper;

/**
 *@hide
 */
public class ChooseFileActivity extends Activity {

	private TextView label;
	private ListView fileList;
	private FileListAdapter adapter;
	private File currentDirectory;

	/**
	 * Stays null when no extensions were passed, in which case every entry is listed, hidden ones
	 * included.
	 */
	public FileFilter fileFilter;

	/**
	 * Reads the relative folder saved when a file was last picked, defaulting to "/". If that
	 * folder is gone or is not a directory, it falls back to the storage root.
	 */
	public static File getDefaultDirectory(Context context) {
		String defaultDir = PreferenceManager.getDefaultSharedPreferences(
				context).getString("sdio_choose_file_folder", "/");
		// One path string, as new File(root, "/") keeps a trailing '/' that listed paths repeat.
		File file = new File(Environment.getExternalStorageDirectory().getPath()
				+ defaultDir);
		if (!file.exists() || !file.isDirectory()) {
			file = Environment.getExternalStorageDirectory();
		}

		return file;
	}

	private void setCurrentDirectory(File directory) {
		// While storage is unmounted, navigation is ignored and a message is shown instead; its
		// button closes the activity.
		if (checkStorageAvailable()) {
			this.currentDirectory = directory;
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
		// Guards against a folder that was removed after it was chosen.
		if (!currentDirectory.exists() || !currentDirectory.isDirectory()) {
			currentDirectory = Environment.getExternalStorageDirectory();
		}

		File[] files;
		if (this.fileFilter != null) {
			files = currentDirectory.listFiles(this.fileFilter);
		} else {
			files = currentDirectory.listFiles();
		}
		// listFiles returns null when the directory cannot be read; a null adapter then shows an
		// empty list.
		if (files != null) {
			adapter = new FileListAdapter(this, files);
			adapter.sort(FileUtils.nameComparator);
		} else {
			adapter = null;
		}

		fileList.setAdapter(adapter);
		label.setText(StorageUtils.getDisplayPath(this, currentDirectory));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.sdio_choose_file);

		label = (TextView) findViewById(ViewIds.sdio_choose_file_label);
		fileList = (ListView) findViewById(ViewIds.sdio_choose_file_list);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (adapter != null) {
					File file = adapter.getItem(position);
					if (file.isDirectory()) {
						setCurrentDirectory(file);
					} else {
						SharedPreferences sharedPref = PreferenceManager
								.getDefaultSharedPreferences(ChooseFileActivity.this);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("sdio_choose_file_folder",
								StorageUtils
										.getRelativePath(currentDirectory));
						editor.commit();

						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putSerializable("file", file);
						i.putExtras(b);
						setResult(RESULT_OK, i);
						finish();
					}
				}
			}
		});

		Button up = (Button) findViewById(ViewIds.sdio_choose_file_up);
		up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String relativePath = StorageUtils
						.getRelativePath(currentDirectory);
				// The up button stops at the storage root, whose relative path is "/".
				if (!relativePath.equals("/")) {
					setCurrentDirectory(currentDirectory.getParentFile());
				}
			}
		});

		final String[] extensions = getIntent().getStringArrayExtra(
				"extension_filter");
		// File filter based only on extensions
		if (extensions != null && extensions.length > 0) {
			this.fileFilter = new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isHidden())
						return false;
					if (pathname.isDirectory())
						return true;				
					// Extensions are matched without a dot against the lowercased name, so "txt"
					// accepts "Notes.TXT", but an uppercase entry in the array never matches.
					// Directories always pass so the user can open them.
					for (String extension : extensions) {
						if (pathname.getName().toLowerCase()
								.endsWith("." + extension)) {
							return true;
						}
					}
					return false;
				}
			};
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (checkStorageAvailable()) {
			// The current folder is kept across pause and resume, so returning to the activity
			// stays in the same folder.
			if (currentDirectory == null) {
				currentDirectory = getDefaultDirectory(this);
			}
			refreshList();
		}
	}
}
