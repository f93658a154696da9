package com.belvenix.business;

/**
 * Reads a camera ROM version string: two digits of camera type (Const.PREROM_*), four of version,
 * four of build. "0100060622" is version 6, build 622. A string that does not read gives -1.
 */
public class NVBusinessUtil {

	public static int getCameraRomVerNum(String romVersion) {
		return readDigits(romVersion, 2, 6);
	}

	public static int getCameraRomBuildNum(String romVersion) {
		return readDigits(romVersion, 6, 10);
	}

	private static int readDigits(String s, int from, int to) {
		if (s == null || s.length() < to) {
			return -1;
		}
		try {
			return Integer.parseInt(s.substring(from, to));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
