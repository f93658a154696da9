/*
 * Write-only holder: each firmware field is set through its setter, and the class has no getters.
 */
package com.belvenix.business;

/**
 * The camera's firmware, as CameraProtocol.readFirmwareInfo reads it.
 */
public class FirmwareInfo {
	private int major;
	private int minor;
	private int revision;
	private String type;
	/**
	 * Kept as the text it was given, not parsed into a date.
	 */
	private String date;

	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
