package com.belvenix.net.common;

/**
 * A data connection to a camera, set up through the hosting server at srvIp:srvPort.
 */
public abstract class NetViewSocket {
	protected String userid;
	protected String password;
	protected String srvIp;
	protected int srvPort;
	protected int taskType;
	protected String cameraid;

	public abstract boolean connect(String id);

	public abstract int send(byte[] buff);

	public abstract int recv(byte[] buff);

	public abstract void close();

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setSrvIp(String srvIp) {
		this.srvIp = srvIp;
	}

	public void setSrvPort(int srvPort) {
		this.srvPort = srvPort;
	}
}
