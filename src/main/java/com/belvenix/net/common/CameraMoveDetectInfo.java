package com.belvenix.net.common;

/**
 * One motion-detection record: its id on the server, when it happened (epoch milliseconds) and
 * the name of its capture in the S3 store.
 */
public class CameraMoveDetectInfo {
	private long id;
	private long time;
	private String captureUri;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getCaptureUri() {
		return captureUri;
	}

	public void setCaptureUri(String captureUri) {
		this.captureUri = captureUri;
	}
}
