package com.belvenix.business;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One camera protocol packet: a type byte, the payload length as a big-endian int, then the
 * payload. Protocol.readPacket reads it back.
 */
public class ProtocolPacket {
	private int type;
	private byte[] payload = new byte[0];

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getData() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(type);
		dos.writeInt(payload.length);
		dos.write(payload);
		return baos.toByteArray();
	}
}
