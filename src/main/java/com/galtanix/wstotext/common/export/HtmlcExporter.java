package com.galtanix.wstotext.common.export;

import android.content.Context;

import com.galtanix.commons.util.XmlEscaper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The compact chat layout: a heading whenever the chat changes, then one block a message with
 * its date and time and the text, which already starts with the sender's name.
 */
public class HtmlcExporter extends HtmlExporter {
	private String lastJid;

	public HtmlcExporter(Context context, File file, int rows) throws IOException {
		super(context, file, rows);
	}

	protected String style() {
		return "<style>div{margin:4px;padding:4px;border-radius:6px;background:#eee}"
				+ "div.s{margin-left:20%;background:#dcf8c6}small{color:#777}"
				+ "img{max-width:320px}</style>";
	}

	protected void writeHeader() {
	}

	public void writeMessage(Date date, int fromMe, String jid, String displayName,
			CharSequence messageText, boolean xmlEscapeEntities) throws IOException {
		if (!jid.equals(lastJid))
			writer.write("<h3>" + html(displayName, true) + " (" + XmlEscaper.escape(jid) + ")</h3>"
					+ newLine);
		lastJid = jid;
		writer.write("<div class=\"" + (fromMe == 1 ? "s" : "r") + "\"><small>"
				+ XmlEscaper.escape(dateFormat.format(date) + " " + timeFormat.format(date))
				+ "</small><br/>" + html(messageText, xmlEscapeEntities) + "</div>" + newLine);
	}

	protected void finish() throws IOException {
		writer.write("</body></html>" + newLine);
	}
}
