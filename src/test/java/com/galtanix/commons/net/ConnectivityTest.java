package com.galtanix.commons.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.mail.MailDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	/** Sending by SMTP while no network is connected tells the user and ends the send. */
	@Test
	public void smtpSendWithoutNetworkTellsTheUser() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(Connectivity.isAvailable(activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mail_smtp_host", "localhost").commit();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		AtomicBoolean cancelled = new AtomicBoolean();
		new MailDialog(activity, activity.getCacheDir(), "txt").setOnCancelListener(d -> cancelled.set(true)).sendTo("wachat");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(StringIds.commons_network_unavailable), shadowOf(dialog).getMessage().toString());
		assertTrue(cancelled.get());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Connectivity.isAvailable(activity));
	}
}
