/*
 * Plain holder of one scanned network, filled through setters and read through getters, with no
 * checks on any value.
 */
package com.belvenix.business;

/**
 * One network the camera sees, as CameraProtocol.readWifiInfo reads it.
 */
public class WifiInfo {
	private String ssid;
	private String security;
	/**
	 * Stored as given; nothing here fixes its unit or range.
	 */
	private int signal;
	private boolean connected;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
