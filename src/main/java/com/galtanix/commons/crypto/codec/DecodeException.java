package com.galtanix.commons.crypto.codec;

/**
 * Thrown by TextCodec.decode for text that is not a valid encoding.
 */
public class DecodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecodeException(Throwable cause) {
		super(cause);
	}
}
