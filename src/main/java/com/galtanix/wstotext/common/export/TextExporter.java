package com.galtanix.wstotext.common.export;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * One line a message: date, time, sent or received, name (number): text. Line breaks in the
 * text use the new-line setting.
 */
public class TextExporter extends Exporter {
	public TextExporter(Context context, File file) throws IOException {
		super(context, file);
	}

	public void writeMessage(Date date, int fromMe, String jid, String displayName,
			CharSequence messageText, boolean xmlEscapeEntities) throws IOException {
		writer.write(dateFormat.format(date) + " " + timeFormat.format(date) + " "
				+ direction(fromMe) + " " + displayName + " (" + jid + "): "
				+ messageText.toString().replace("\u00a0", newLine) + newLine);
	}
}
