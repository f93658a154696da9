/*
 * A TransportChannel over a NetviewTcplanSocket that logs in with localId as its user id.
 */
package com.belvenix.net.common;

public class TCPChannel extends TransportChannel {
	
	public TCPChannel(String address, int port, String id, String localId, String password, int taskType) {
		super(new NetviewTcplanSocket(localId, password, address, port, taskType), address, port, id, localId);
	}
	
	
}
