package com.belvenix.net.packet.app.resp;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;

public class ClientTCPTraAckPkt {
	public int sid;
	public NetviewAddrPair addr;

	public boolean decode(NetviewPacket packet) {
		return false; // TODO
	}
}
