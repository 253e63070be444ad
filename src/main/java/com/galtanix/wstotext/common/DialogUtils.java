/*
 * Builds the app's shared dialogs and posts status messages to a UI Handler. The message helpers
 * only tag a Message with a what code and a payload; the receiving handler decides how to show it.
 * The about dialog is assembled in code as a scrolling vertical column of text lines and buttons,
 * titled with the app's version. Each of the three choice dialogs shows a single-choice list
 * preselected from a holder object. A tap writes the index, or the value mapped from it, back into
 * that holder and dismisses the dialog, so callers read the result from the holder and not from
 * the dialog.
 */
package com.galtanix.wstotext.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galtanix.commons.helper.IntentHelper;
import com.galtanix.commons.helper.MarketHelper;
import com.galtanix.wstotext.R;

public class DialogUtils {

	/**
	 * obtainMessage and sendMessage queue the text onto the handler's own thread, so a background
	 * thread can call this to hand text to the UI.
	 */
	public static void sendStringMessage(Handler uiHandler, String message) {
		// what = 1: text message for the UI handler
		Message msg = uiHandler.obtainMessage(1);
		msg.obj = message;
		uiHandler.sendMessage(msg);
	}

	public static void sendIntMessage(Handler handler, int stringId) {
		// what = 3: string resource id that the UI handler shows as a toast
		Message msg = handler.obtainMessage(3);
		// Only the resource id is sent, in arg1; the handler resolves it to text.
		msg.arg1 = stringId;
		handler.sendMessage(msg);
	}

	public static AlertDialog createAboutDialog(final Activity activity, int titleId,
			int iconId, final String upgradeUrl) {
		// Reads the theme's primary text colour so the first line matches the dialog theme; the
		// second argument to getColor is used if the attribute is absent.
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.textColorPrimary });

		LinearLayout ll = new LinearLayout(activity);
		LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(fill);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		wrap.gravity = Gravity.CENTER_HORIZONTAL;

		TextView tv;
		tv = new TextView(activity);
		tv.setLayoutParams(wrap);
		tv.setText("Copyright (c) 2017 Sample Apps");
		tv.setTextColor(a.getColor(0, 0xFFFFFF));
		tv.setTextSize(18);
		ll.addView(tv);

		// The TypedArray is recycled right after its single use and must not be read after this
		// point.
		a.recycle();

		// A fresh LayoutParams keeps the top margin off the first line. Every later view shares
		// this one object, so each of them gets the same margin and centring.
		wrap = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		wrap.gravity = Gravity.CENTER_HORIZONTAL;
		wrap.topMargin = 10;

		tv = new TextView(activity);
		tv.setLayoutParams(wrap);
		// WEB_URLS turns the address text into a tappable link.
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setText("www.sampleapps.example");
		tv.setTextSize(18);
		ll.addView(tv);
		
		tv = new TextView(activity);
		tv.setLayoutParams(wrap);
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setText("www.sampleapps.example/privacy/");
		tv.setTextSize(18);
		ll.addView(tv);

		Button b;
		
		// The upgrade button appears only when a URL is passed; passing null leaves it out.
		if (null != upgradeUrl) {
			b = new Button(activity);
			b.setLayoutParams(wrap);
			b.setText(activity.getString(R.string.upgrade));
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MarketHelper.openMarket(activity, upgradeUrl);
				}
			});
			ll.addView(b);
		}
		b = new Button(activity);
		b.setLayoutParams(wrap);
		b.setCompoundDrawablePadding(4);
		b.setCompoundDrawablesWithIntrinsicBounds(activity.getResources()
				.getDrawable(R.drawable.commons_star), null, null, null);
		b.setText(R.string.commons_rate_it);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MarketHelper.rateApp(activity);
			}
		});
		ll.addView(b);
		
		b = new Button(activity);
		b.setCompoundDrawablePadding(4);
		b.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(
				R.drawable.commons_fb), null, null, null);
		b.setLayoutParams(wrap);
		b.setText(R.string.commons_fb);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IntentHelper.startViewIntent(activity, "http://www.facebook.com/SampleApps");
			}
		});
		ll.addView(b);

		// The column is wrapped in a ScrollView so the buttons stay reachable when the screen is
		// too short to show everything.
		ScrollView sv = new ScrollView(activity);
		sv.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		sv.addView(ll);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(iconId);
		// If the package lookup fails the title is never set, and the dialog is still built, just
		// without a title.
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			builder.setTitle(activity.getString(titleId) + " "
					+ info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		builder.setView(sv);
		// A null listener means the Close button only dismisses the dialog.
		builder.setNeutralButton(R.string.commons_close, null);
		return builder.create();
	}

	public static AlertDialog createExportDialog(final Context context,
			final ExportType exportType, final Button summaryButton, int optionsId,
			boolean showCheckbox) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.export_to);
		// exportType.getValue() picks the preselected row. A tap stores the row index back into
		// the holder and refreshes the summary button from it before dismissing, so the button
		// shows the new choice right away.
		builder.setSingleChoiceItems(optionsId, exportType.getValue(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exportType.setValue(which);
				summaryButton.setText(exportType.getText());
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public static AlertDialog createFileTypeDialog(final Context context,
			final FileType fileType, int typeListStringId, final int fileTypesId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.file_type);
		// The shown list and the stored values come from two arrays that must line up by index;
		// for example, tapping row 2 of typeListStringId stores element 2 of fileTypesId.
		builder.setSingleChoiceItems(typeListStringId,
				fileType.getCheckedItem(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String fileTypes[] = context.getResources()
								.getStringArray(fileTypesId);
						fileType.setValue(fileTypes[which]);
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	public static AlertDialog createTypeFilterDialog(final Context context,
			final TypeFilter typeFilter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.filter_type);
		// Like the export dialog, this stores the tapped row index itself, not a mapped value.
		builder.setSingleChoiceItems(R.array.type_filter_keys,
				typeFilter.getType(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						typeFilter.setType(which);
						dialog.dismiss();
					}
				});
		return builder.create();
	}
}
