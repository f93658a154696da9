package com.belvenix.business;

/**
 * A protocol error. Errors the camera reports carry its code; local ones have code 0.
 */
public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;
	private int code;

	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProtocolException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
