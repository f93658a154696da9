/*
 * A TransportChannel over a NetviewUdpnatSocket, always requesting a nat value of 0.
 */
package com.belvenix.net.common;

public class UDPChannel extends TransportChannel {

	public UDPChannel(String address, int port, String id, String localId, String password, int taskType) {
		super(new NetviewUdpnatSocket(localId, password, address, port, 0, taskType), address, port, id, localId);
	}

}
