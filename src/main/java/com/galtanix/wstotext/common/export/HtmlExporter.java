package com.galtanix.wstotext.common.export;

import android.content.Context;

import com.galtanix.commons.emoji.EmojiTextFormatter;
import com.galtanix.commons.util.XmlEscaper;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.common.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * A page with one table row a message. With emoji images on, emoji are written as numeric
 * character references.
 */
public class HtmlExporter extends Exporter {
	protected final boolean emojiImages;

	public HtmlExporter(Context context, File file, int rows) throws IOException {
		super(context, file);
		emojiImages = AppPreferences.isEmojiImageEnabled(context);
		writer.write("<!DOCTYPE html>" + newLine + "<html><head><meta charset=\"utf-8\"/><title>"
				+ XmlEscaper.escape(context.getString(R.string.app_name)) + "</title>"
				+ style() + "</head><body>" + newLine);
		writeHeader();
	}

	protected String style() {
		return "<style>td{vertical-align:top}img{max-width:320px}</style>";
	}

	protected void writeHeader() throws IOException {
		writer.write("<table border=\"1\"><tr>");
		for (String column : columns())
			writer.write("<th>" + XmlEscaper.escape(column) + "</th>");
		writer.write("</tr>" + newLine);
	}

	protected CharSequence html(CharSequence s, boolean xmlEscapeEntities) {
		return EmojiTextFormatter.toHtml(s, emojiImages, xmlEscapeEntities);
	}

	public void writeMessage(Date date, int fromMe, String jid, String displayName,
			CharSequence messageText, boolean xmlEscapeEntities) throws IOException {
		writer.write("<tr><td>" + XmlEscaper.escape(dateFormat.format(date)) + "</td><td>"
				+ XmlEscaper.escape(timeFormat.format(date)) + "</td><td>"
				+ XmlEscaper.escape(direction(fromMe)) + "</td><td>" + XmlEscaper.escape(jid)
				+ "</td><td>" + html(displayName, true) + "</td><td>"
				+ html(messageText, xmlEscapeEntities) + "</td></tr>" + newLine);
	}

	protected void finish() throws IOException {
		writer.write("</table>" + newLine + "</body></html>" + newLine);
	}
}
