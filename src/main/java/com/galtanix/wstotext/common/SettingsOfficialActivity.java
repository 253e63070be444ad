/*
 * Settings screen built from settings_official on top of SettingsActivity, adding a "wa_key"
 * preference that picks a file through ChooseFileActivity. The picked file is stored with
 * AppPreferences. The summary shows the file's relative path, or a not-installed text once a
 * missing file has been cleared from the settings.
 */
package com.galtanix.wstotext.common;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.galtanix.commons.sdio.ChooseFileActivity;
import com.galtanix.commons.sdio.ChooseFolderActivity;
import com.galtanix.commons.sdio.StorageUtils;
import com.galtanix.wstotext.R;

import java.io.File;

public class SettingsOfficialActivity extends SettingsActivity {
	private Preference waKeyPreference;
	
	private void updateWaKeySummary() {
		File file = AppPreferences.getWaKeyFile(this);
		if (file != null && file.exists() && file.isFile()) {
			waKeyPreference.setSummary(StorageUtils.getRelativePath(file));
		} else {
			// A stored path that no longer points to an existing regular file is erased.
			AppPreferences.setWaKeyFile(this, null);
			waKeyPreference.setSummary(R.string.not_installed);
		}
	}
	
	@Override
	protected void refreshSettings() {
		folderPreference.setSummary(StorageUtils.getDisplayPath(this,
				ChooseFolderActivity.getFolder(this,
					"/BackupTextForWhatsApp")));
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			// Request code 2 matches the wa_key click listener. onActivityResult runs before
			// onResume, so updateWaKeySummary then shows the new file.
			case 2:
				if (resultCode == RESULT_OK) {
					AppPreferences.setWaKeyFile(this, (File)data.getSerializableExtra("file"));
				}
				break;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the id is in place when the base onCreate runs.
		this.setPreferencesResId(R.xml.settings_official);

		super.onCreate(savedInstanceState);
		
		waKeyPreference = findPreference("wa_key");
		waKeyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(SettingsOfficialActivity.this,
					ChooseFileActivity.class);
				startActivityForResult(intent, 2);
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// display the file path we are using
		updateWaKeySummary();
	}
}
