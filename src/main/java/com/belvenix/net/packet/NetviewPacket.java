package com.belvenix.net.packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A NetviewPacketHead followed by head.size bytes of payload.
 */
public class NetviewPacket {

	public NetviewPacket(int type, byte[] payload) {
		// TODO
	}

	public int getType() {
		return 0; // TODO
	}

	public byte[] getPayload() {
		return null; // TODO
	}

	public byte[] getAllBytes() {
		return null; // TODO
	}

	public void socketSend(OutputStream out) throws IOException {
		// TODO
	}

	public static NetviewPacket socketRecv(InputStream in) throws IOException {
		return null; // TODO
	}
}
