package com.belvenix.net.packet.tran;

import com.belvenix.net.packet.NetviewPacket;

public class TSTCPTraClientLoginPkt {
	public int sid;

	public NetviewPacket encode() {
		return null; // TODO
	}
}
