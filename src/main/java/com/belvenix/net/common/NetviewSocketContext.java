/*
 * Read-only bundle of user, password and server address, all set in the constructor; taskType and
 * nat have no setter here, so they stay 0.
 */
package com.belvenix.net.common;

/**
 * What a NetViewSocket needs to reach a camera.
 */
public class NetviewSocketContext {
	private String userId;
	private String password;
	private String srvIp;
	private int srvPort;
	private int taskType;
	private int nat;

	public NetviewSocketContext(String userId, String password, String srvIp, int srvPort) {
		this.userId = userId;
		this.password = password;
		this.srvIp = srvIp;
		this.srvPort = srvPort;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getSrvIp() {
		return srvIp;
	}

	public int getSrvPort() {
		return srvPort;
	}

	public int getTaskType() {
		return taskType;
	}

	public int getNat() {
		return nat;
	}
}
