/*
 * Checked exception carrying only a message, with no cause or code.
 */
package com.belvenix.net.common;

public class NetViewException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetViewException(String message) {
		super(message);
	}
}
