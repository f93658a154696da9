package com.belvenix.business;

/**
 * The camera's firmware, as CameraProtocol.readFirmwareInfo reads it.
 */
public class FirmwareInfo {
	private int major;
	private int minor;
	private int revision;
	private String type;
	private String date;

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
