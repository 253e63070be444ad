package com.galtanix.wstotext.common.data;

import android.net.Uri;

import com.galtanix.commons.sdio.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the images of an HTML export into the folder <output base name>_files beside the output
 * file, and lists the copies so they can be shared or deleted with it.
 */
public class MediaExporter {
	public final List<File> exported = new ArrayList<File>();
	private final File folder;

	public MediaExporter(File output) {
		folder = new File(output.getParentFile(), FileUtils.getBaseName(output) + "_files");
	}

	/**
	 * @return an img element whose src is relative to the output file.
	 */
	public CharSequence exportImage(File image) throws IOException {
		folder.mkdirs();
		File copy = new File(folder, image.getName());
		FileUtils.copyFile(image, copy);
		if (!exported.contains(copy)) exported.add(copy);
		return "<img src=\"" + Uri.encode(folder.getName()) + "/" + Uri.encode(copy.getName()) + "\"/>";
	}

	/**
	 * Deletes the copies, and the folder once it is empty.
	 */
	public void deleteExported() {
		for (File file : exported)
			//noinspection ResultOfMethodCallIgnored
			file.delete();
		exported.clear();
		//noinspection ResultOfMethodCallIgnored
		folder.delete();
	}
}
