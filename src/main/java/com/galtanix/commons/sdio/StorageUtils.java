/*
 * Helpers that report whether external storage is mounted, optionally with a message to the user,
 * and that express paths relative to the storage root for display and for saved preferences.
 */
package com.galtanix.commons.sdio;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.helper.DialogHelper;

/**
 * Help functions for External Storage File I/O.
 * 
 *@hide
 */
public class StorageUtils {
	public static String getDisplayPath(Context context, File directory) {
		return context.getString(StringIds.sdio_sd_card)
				+ ":" + getRelativePath(directory);
	}

	public static String getRelativePath(File directory) {
		String folderPath = directory.getAbsolutePath();
		String sdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Assumes the directory lies under the storage root. The root prefix is cut off, a
		// trailing '/' is removed, and an empty result becomes "/", so "<root>/Music" gives
		// "/Music" and the root itself gives "/".
		folderPath = folderPath.substring(sdcardPath.length());
		if (folderPath.endsWith("/")) {
			folderPath = folderPath.substring(0, folderPath.length() - 1);
		}
		if (folderPath.length() == 0) {
			folderPath = "/";
		}
		return folderPath;
	}

	public static boolean isStorageMounted() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return false;
		}
		return true;
	}

	public static boolean checkStorage(Context context) {
		if (StorageUtils.isStorageMounted()) {
			return true;
		}
		DialogHelper.showMessage(context,
				StringIds.sdio_sd_unavailable);
		return false;
	}
}
