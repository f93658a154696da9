package com.belvenix.net.packet.nat;

import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.util.common.NetviewType;

import java.nio.charset.StandardCharsets;

/**
 * Asks the NAT helper for the camera's address: the sid, then the user id in UTF-8.
 */
public class UDPNATTaskTryPkt {
	public int sid;
	public String id;

	public NetviewPacket encode() {
		byte[] b = id.getBytes(StandardCharsets.UTF_8);
		byte[] payload = new byte[4 + b.length];
		NetviewType.int2byte(sid, payload, 0);
		NetviewType.memcpy(payload, 4, b, 0, b.length);
		return new NetviewPacket(Const.NETVIEW_UDPNAT_TASK_TRYPKT, payload);
	}
}
