/*
 * Holds a whole packet, head and payload, in one array. The constructor writes type and size into
 * the head through NetviewPacketHead and copies the payload after it; socketSend writes that array
 * and socketRecv rebuilds a packet from a stream.
 */
package com.belvenix.net.packet;

import com.belvenix.net.Const;
import com.belvenix.util.common.NetviewType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A NetviewPacketHead followed by head.size bytes of payload.
 */
public class NetviewPacket {
	private byte[] bytes;

	public NetviewPacket(int type, byte[] payload) {
		// The array is new, so the seqn, flag and crc bytes of the head stay 0.
		bytes = new byte[NetviewPacketHead.SIZE + payload.length];
		NetviewPacketHead head = new NetviewPacketHead(bytes);
		head.setHeadType(type);
		head.setHeadSize(payload.length);
		NetviewType.memcpy(bytes, NetviewPacketHead.SIZE, payload, 0, payload.length);
	}

	public int getType() {
		return new NetviewPacketHead(bytes).getHeadType();
	}

	public byte[] getPayload() {
		// subarray returns a new copy on each call, so changing it leaves the packet as it was.
		return NetviewType.subarray(bytes, NetviewPacketHead.SIZE, bytes.length - NetviewPacketHead.SIZE);
	}

	public byte[] getAllBytes() {
		// The live array, not a copy; writing into it changes the packet.
		return bytes;
	}

	public void socketSend(OutputStream out) throws IOException {
		out.write(bytes);
		out.flush();
	}

	/**
	 * Reads one whole packet; null when its head gives a size out of range.
	 */
	public static NetviewPacket socketRecv(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] h = new byte[NetviewPacketHead.SIZE];
		// readFully throws EOFException if the stream ends partway through the head or the
		// payload.
		din.readFully(h);
		NetviewPacketHead head = new NetviewPacketHead(h);
		// The size is checked before allocating, so a negative size or one above
		// NETVIEW_PAYLOAD_SIZE gives null and the payload is not read.
		if (head.getHeadSize() < 0 || head.getHeadSize() > Const.NETVIEW_PAYLOAD_SIZE)
			return null;
		byte[] payload = new byte[head.getHeadSize()];
		din.readFully(payload);
		return new NetviewPacket(head.getHeadType(), payload);
	}
}
