/*
 * Thin wrapper over Arrays.copyOfRange, which pads with zeros when to is past the source length.
 */
package com.belvenix.util.common;

import java.util.Arrays;

public class ArrayUtils {

	public static byte[] copyOfRange(byte[] src, int from, int to) {
		return Arrays.copyOfRange(src, from, to);
	}
}
