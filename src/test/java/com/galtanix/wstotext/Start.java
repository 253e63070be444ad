/*
 * Starts the main activity under Robolectric with external storage marked mounted and lets it run
 * for a while. It then prints every alert dialog still showing and the text of the main screen's
 * rows to standard output. It asserts nothing, so it fails only if the start or a lookup throws.
 */
package com.galtanix.wstotext;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches the manifest's launcher activity under Robolectric, with the app's real
 * resources, and prints what the screen shows. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WStoTextActivity activity = Robolectric.buildActivity(WStoTextActivity.class).setup().get();
		// 50 rounds of idle plus a 40 ms sleep, about two seconds, give work on other threads time
		// to post back to the main looper.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also keeps dialogs that have been dismissed, so only those still
			// showing are printed.
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				System.out.println("[dialog] " + shadow.getTitle() + "\n" + shadow.getMessage());
			}
		}
		System.out.println("[screen] " + activity.getTitle());
		// Mixes the app's ids with the commons date-filter id. A view that is absent or not a
		// TextView prints "(missing)" instead of failing.
		int[] ids = { R.id.total_message, R.id.chat_filter_summary, com.galtanix.commons.ResourceIds.ViewIds.date_filter_summary,
				R.id.type_filter_summary, R.id.file_type_summary, R.id.export_type_summary, R.id.export_button, R.id.chat_history };
		for (int id : ids) {
			View view = activity.findViewById(id);
			// getResourceEntryName labels each line with the id's resource name.
			System.out.println(activity.getResources().getResourceEntryName(id) + ": "
					+ (view instanceof TextView ? ((TextView) view).getText() : "(missing)"));
		}
	}
}
