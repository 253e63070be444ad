package com.galtanix.wstotext.common.export;

import android.content.Context;

import com.galtanix.commons.emoji.EmojiTextFormatter;
import com.galtanix.commons.util.CsvEscaper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * A header row, then one record a message; the text is quoted with its line breaks inside.
 */
public class CsvExporter extends Exporter {
	public CsvExporter(Context context, File file) throws IOException {
		super(context, file);
		String[] columns = columns();
		for (int i = 0; i < columns.length; i++)
			writer.write((i == 0 ? "" : ",") + CsvEscaper.quote(columns[i]));
		writer.write(newLine);
	}

	public void writeMessage(Date date, int fromMe, String jid, String displayName,
			CharSequence messageText, boolean xmlEscapeEntities) throws IOException {
		writer.write(CsvEscaper.quote(dateFormat.format(date)) + ","
				+ CsvEscaper.quote(timeFormat.format(date)) + ","
				+ CsvEscaper.quote(direction(fromMe)) + "," + CsvEscaper.quote(jid) + ","
				+ CsvEscaper.quote(displayName) + ","
				+ EmojiTextFormatter.quoteWithNewlines(messageText) + newLine);
	}
}
