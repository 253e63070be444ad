/*
 * Adapts an array of files to list rows, each showing the file name beside a folder or file icon
 * chosen by isDirectory.
 */
package com.galtanix.commons.sdio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

import com.galtanix.commons.ResourceIds.DrawableIds;
import com.galtanix.commons.ResourceIds.LayoutIds;
import com.galtanix.commons.ResourceIds.ViewIds;

/**
 * An ArrayAdapter that shows files in a ListView.
 * 
 *@hide
 */
public class FileListAdapter extends ArrayAdapter<File> {
	private LayoutInflater inflater;

	/**
	 * @param context
	 * @param files
	 *            The array of files to show in the listbox.
	 */
	public FileListAdapter(Context context, File[] files) {
		// Resource id -1 is passed because getView inflates its own row layout instead of using
		// ArrayAdapter's default one.
		super(context, -1, files);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; only their icon and text are replaced below.
		if (convertView == null)
			convertView = inflater.inflate(LayoutIds.sdio_file, parent, false);

		File file = this.getItem(position);

		TextView label = (TextView) convertView
				.findViewById(ViewIds.sdio_file_label);
		label.setCompoundDrawablesWithIntrinsicBounds(
				file.isDirectory() ? DrawableIds.sdio_folder
						: DrawableIds.sdio_file, 0, 0, 0);
		label.setText(file.getName());

		return convertView;
	}
}
