package com.belvenix.net.packet.nat;

import com.belvenix.net.packet.NetviewPacket;

public class UDPNATTaskTryPkt {
	public int sid;
	public String id;

	public NetviewPacket encode() {
		return null; // TODO
	}
}
