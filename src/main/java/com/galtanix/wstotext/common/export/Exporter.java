package com.galtanix.wstotext.common.export;

import android.content.Context;

import com.galtanix.commons.util.StreamUtils;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.common.AppPreferences;
import com.galtanix.wstotext.common.writer.MessageExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;

/**
 * What the file formats share: a UTF-8 writer, the date and time formats, the new line and the
 * labels for sent and received messages, all as the settings say.
 */
public abstract class Exporter implements MessageExporter {
	protected final Context context;
	protected final OutputStream out;
	protected final Writer writer;
	protected final DateFormat dateFormat;
	protected final DateFormat timeFormat;
	protected final String newLine;

	/**
	 * Writes to the stream as it is, without a BOM (XlsxExporter's ZIP).
	 */
	protected Exporter(Context context, OutputStream out) throws IOException {
		this.context = context;
		this.out = out;
		this.writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		this.dateFormat = AppPreferences.getDateFormat(context);
		this.timeFormat = AppPreferences.getTimeFormat(context);
		this.newLine = AppPreferences.getNewLine(context);
	}

	/**
	 * Creates or replaces the text file, starting it with a BOM when the setting asks for one.
	 */
	protected Exporter(Context context, File file) throws IOException {
		this(context, new FileOutputStream(file));
		if (AppPreferences.isBomEnabled(context)) writer.write('\uFEFF');
	}

	protected String direction(int fromMe) {
		return context.getString(fromMe == 1 ? R.string.export_sent : R.string.export_received);
	}

	protected String[] columns() {
		return context.getResources().getStringArray(R.array.export_columns);
	}

	/**
	 * Writes what ends the file; called once by close.
	 */
	protected void finish() throws IOException {
	}

	public void close() {
		try {
			finish();
		} catch (IOException ignore) {
		} finally {
			StreamUtils.closeQuietly(writer);
		}
	}
}
