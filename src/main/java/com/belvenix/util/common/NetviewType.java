/*
 * Converts between ints and little-endian bytes and copies arrays, for building and reading packet
 * heads and payloads.
 */
package com.belvenix.util.common;

/**
 * Byte helpers of the NetView wire format. Ints are little-endian.
 */
public class NetviewType {

	public static byte[] int2byte(int value) {
		byte[] b = new byte[4];
		int2byte(value, b, 0);
		return b;
	}

	public static void int2byte(int value, byte[] dst, int off) {
		// Low byte first: 0x12345678 is written as 78 56 34 12.
		dst[off] = (byte) value;
		dst[off + 1] = (byte) (value >> 8);
		dst[off + 2] = (byte) (value >> 16);
		dst[off + 3] = (byte) (value >> 24);
	}

	public static int byte2int(byte[] b) {
		// Each byte is masked with 0xff so that a negative byte does not sign-extend into the
		// higher bits.
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	/**
	 * Two little-endian bytes, read unsigned.
	 */
	public static int sbyte2int(byte[] b) {
		return (b[0] & 0xff) | (b[1] & 0xff) << 8;
	}

	public static void memcpy(byte[] dst, int dOff, byte[] src, int sOff, int len) {
		// Destination comes first here, the reverse of System.arraycopy's order.
		System.arraycopy(src, sOff, dst, dOff, len);
	}

	public static byte[] subarray(byte[] src, int off, int len) {
		// Always a new array, so the result shares nothing with src.
		byte[] b = new byte[len];
		System.arraycopy(src, off, b, 0, len);
		return b;
	}
}
