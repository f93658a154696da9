/*
 * A TransportChannel whose socket is a NetviewTcptraSocket built from localId, password, address,
 * port and taskType.
 */
package com.belvenix.net.common;

public class TransferChannel extends TransportChannel {

	public TransferChannel(String address, int port, String id, String localId, String password, int taskType) {
		super(new NetviewTcptraSocket(localId, password, address, port, taskType), address, port, id, localId);
	}

}
