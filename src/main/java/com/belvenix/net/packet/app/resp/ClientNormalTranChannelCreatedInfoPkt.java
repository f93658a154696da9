package com.belvenix.net.packet.app.resp;

import com.belvenix.net.packet.NetviewPacket;

public class ClientNormalTranChannelCreatedInfoPkt {

	public boolean decode(NetviewPacket packet) {
		return false; // TODO
	}
}
