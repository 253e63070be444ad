/*
 * Checks for a connected network before network work and, when there is none, shows the user a
 * message instead.
 */
package com.galtanix.commons.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.helper.DialogHelper;

public class Connectivity {

	/**
	 * True when a network is connected. Otherwise the user is told so and false is returned.
	 */
	public static boolean isAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active; a network that is still
		// connecting also counts as unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		DialogHelper.showMessage(context, StringIds.commons_network_unavailable);
		return false;
	}
}
