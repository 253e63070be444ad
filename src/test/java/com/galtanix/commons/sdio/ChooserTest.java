package com.galtanix.commons.sdio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.ResourceIds.ViewIds;
import com.galtanix.wstotext.SettingsTest;
import com.galtanix.wstotext.common.AppPreferences;
import com.galtanix.wstotext.common.SettingsOfficialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Taps the list entry with the given name. */
	private static void open(Activity chooser, int listId, String name) {
		ListView list = chooser.findViewById(listId);
		for (int i = 0; i < list.getCount(); i++)
			if (((File) list.getItemAtPosition(i)).getName().equals(name))
				list.performItemClick(null, i, 0);
	}

	private static String label(Activity chooser, int id) {
		return ((TextView) chooser.findViewById(id)).getText().toString();
	}

	/** Types a name into the new folder dialog and taps OK; gives the dialog shown then. */
	private static AlertDialog newFolder(ChooseFolderActivity chooser, String name) {
		chooser.findViewById(ViewIds.sdio_choose_folder_make).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void folderRowChoosesTheExportFolder() {
		ActivityController<SettingsOfficialActivity> settings = SettingsTest.openSettings();
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Docs/Old").mkdirs();
		SettingsTest.tap(settings.get(), "folder");
		ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		int label = ViewIds.sdio_choose_folder_label, list = ViewIds.sdio_choose_folder_list;
		assertEquals("SD card:/BackupTextForWhatsApp", label(chooser, label));
		chooser.findViewById(ViewIds.sdio_choose_folder_up).performClick();
		assertEquals("SD card:/", label(chooser, label));
		open(chooser, list, "Docs");
		assertEquals("SD card:/Docs", label(chooser, label));

		AlertDialog again = newFolder(chooser, " / ");
		assertEquals(app.getString(StringIds.sdio_make_new_folder), shadowOf(again).getTitle().toString());
		again.dismiss();
		AlertDialog refused = newFolder(chooser, "Old");
		assertEquals(app.getString(StringIds.sdio_folder_exist, "Old"), shadowOf(refused).getMessage().toString());
		assertNotSame(refused, newFolder(chooser, "New"));
		open(chooser, list, "New");
		assertEquals("SD card:/Docs/New", label(chooser, label));
		chooser.findViewById(ViewIds.sdio_choose_folder_ok).performClick();
		assertTrue(chooser.isFinishing());

		assertEquals(new File(root, "Docs/New"), ChooseFolderActivity.getFolder(app, "/BackupTextForWhatsApp"));
		settings.pause().resume();
		assertEquals("SD card:/Docs/New", settings.get().findPreference("folder").getSummary().toString());
	}

	@Test
	public void keyRowPicksTheKeyFile() throws Exception {
		ActivityController<SettingsOfficialActivity> settings = SettingsTest.openSettings();
		File key = new File(Environment.getExternalStorageDirectory(), "WhatsApp/key");
		key.getParentFile().mkdirs();
		Files.write(key.toPath(), new byte[158]);
		SettingsTest.tap(settings.get(), "wa_key");
		IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
		ChooseFileActivity chooser = Robolectric.buildActivity(ChooseFileActivity.class, started.intent).setup().get();
		open(chooser, ViewIds.sdio_choose_file_list, "WhatsApp");
		assertEquals("SD card:/WhatsApp", label(chooser, ViewIds.sdio_choose_file_label));
		open(chooser, ViewIds.sdio_choose_file_list, "key");
		assertTrue(chooser.isFinishing());

		settings.pause();
		shadowOf(settings.get()).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		settings.resume();
		assertEquals("/WhatsApp/key", settings.get().findPreference("wa_key").getSummary().toString());
		assertEquals(key, AppPreferences.getWaKeyFile(app));
	}
}
