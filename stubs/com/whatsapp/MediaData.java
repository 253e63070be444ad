/*
 * Stand-in for WhatsApp's media record, which the message store keeps serialized in
 * messages.thumb_image: only the member the app reads, the path of the media file.
 */
package com.whatsapp;

import java.io.File;
import java.io.Serializable;

public class MediaData implements Serializable {
	private static final long serialVersionUID = 1L;

	public File file;
}
