package com.galtanix.commons.sdio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Locale;

import com.galtanix.commons.util.StreamUtils;

/**
 *@hide
 */
public class FileUtils {
	/**
	 * Directories sort before files, then names compare case-insensitively in Locale.US so the
	 * order does not depend on the device locale.
	 */
	public static final Comparator<File> nameComparator = new Comparator<File>()   {
		public int compareFiles(File f1, File f2) {
			if (f1.isDirectory() && f2.isFile())
				// Directory first
				return -1;
			else if (f1.isFile() && f2.isDirectory())
				// Directory first
				return 1;
			else
				return f1.getName().toLowerCase(Locale.US)
						.compareTo(f2.getName().toLowerCase(Locale.US));
		}

        public int compare(File a, File b)
        {
            return compareFiles(a, b);
        }
	};
	
	/**
	 * Accepts visible directories only.
	 */
	public static final FileFilter directoryFilter = new FileFilter() {
	    public boolean accept(File file) {
	        return file.isDirectory() && !file.isHidden();
	    }
	};
	
	/**
	 * Get filename extension.
	 * 
	 * @param file
	 * @return The extension of the file name, to the right of the last '.'
	 */
	public static String getExtension(File file) {
		if (file != null) {
			String name = file.getName();
			// Uses the last dot: "a.tar.gz" gives "gz", "a." gives "", and a name without a dot
			// gives null.
			int i = name.lastIndexOf('.');
			if (i != -1) {
				return name.substring(i+1);
			}
		}
		return null;
	}

	/**
	 * Copy a file.
	 * 
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(src));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
		// Copies through an 8 KiB buffer.
		StreamUtils.copyStream(in, out, 8 * 1024);
	}

	/**
	 * Get filename base.
	 * 
	 * @param file
	 * @return Filename base up to last '.'
	 */
	public static String getBaseName(File file) {
		String base = null;
		if (file != null) {
			base = file.getName();
			// Cuts at the last dot: "a.tar.gz" gives "a.tar"; a name without a dot is returned
			// whole.
			int i = base.lastIndexOf('.');
			if (i != -1) {
				base = base.substring(0, i);
			}
		}
		return base;
	}

}
