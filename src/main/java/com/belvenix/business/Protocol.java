package com.belvenix.business;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Protocol {

	/**
	 * Reads the layout ProtocolPacket.getData writes. Input shorter than the head, or whose length
	 * field does not match the bytes that follow, is a ProtocolException.
	 */
	public static ProtocolPacket readPacket(byte[] data) throws ProtocolException {
		ProtocolPacket pkt = new ProtocolPacket();
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			pkt.setType(dis.readUnsignedByte());
			int len = dis.readInt();
			if (len != data.length - 5) {
				throw new ProtocolException("Corrupt packet: length " + len + " for " + (data.length - 5) + " bytes");
			}
			byte[] payload = new byte[len];
			dis.readFully(payload);
			pkt.setPayload(payload);
		} catch (IOException e) {
			throw new ProtocolException("Short packet", e);
		}
		return pkt;
	}

	/**
	 * The payload of a type 3 packet: the error code as a big-endian int, then the message.
	 */
	public static ProtocolException getException(byte[] payload) {
		if (payload.length < 4) {
			return new ProtocolException("Unknown camera error");
		}
		int code = (payload[0] & 0xff) << 24 | (payload[1] & 0xff) << 16 | (payload[2] & 0xff) << 8 | (payload[3] & 0xff);
		return new ProtocolException(code, new String(payload, 4, payload.length - 4, StandardCharsets.UTF_8));
	}
}
