package com.belvenix.net.packet;

import com.belvenix.util.common.NetviewType;

/**
 * The 16-byte head at the start of the given array: type, size and seqn as little-endian ints,
 * then a 2-byte flag and a 2-byte crc. Setters write straight into the array.
 */
public class NetviewPacketHead {
	public static final int SIZE = 16;
	private byte[] buf;

	public NetviewPacketHead(byte[] buf) {
		this.buf = buf;
	}

	public int getHeadType() {
		return NetviewType.byte2int(NetviewType.subarray(buf, 0, 4));
	}

	public void setHeadType(int type) {
		NetviewType.int2byte(type, buf, 0);
	}

	public int getHeadSize() {
		return NetviewType.byte2int(NetviewType.subarray(buf, 4, 4));
	}

	public void setHeadSize(int size) {
		NetviewType.int2byte(size, buf, 4);
	}

	public void setHeadSeqn(int seqn) {
		NetviewType.int2byte(seqn, buf, 8);
	}

	public void setHeadFlag(int flag) {
		buf[12] = (byte) flag;
		buf[13] = (byte) (flag >> 8);
	}

	/**
	 * A null crc clears the two crc bytes.
	 */
	public void setHeadCrc(byte[] crc) {
		buf[14] = crc == null ? 0 : crc[0];
		buf[15] = crc == null ? 0 : crc[1];
	}
}
