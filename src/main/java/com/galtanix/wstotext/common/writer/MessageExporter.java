package com.galtanix.wstotext.common.writer;

import java.io.IOException;
import java.util.Date;

/**
 * One export file. ExportThread calls writeMessage once a row, then close in its finally block.
 */
public interface MessageExporter {
	/**
	 * @param fromMe 1 for a sent message, 0 for a received one.
	 * @param messageText the sanitized text, where a non-breaking space marks a line break.
	 * @param xmlEscapeEntities false when the text is already HTML markup.
	 */
	void writeMessage(Date date, int fromMe, String jid, String displayName,
			CharSequence messageText, boolean xmlEscapeEntities) throws IOException;

	void close();
}
