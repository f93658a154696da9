package com.belvenix.net.packet.tran;

import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.util.common.NetviewType;

/**
 * The app's first packet to the transfer relay: the sid the server gave.
 */
public class TSTCPTraClientLoginPkt {
	public int sid;

	public NetviewPacket encode() {
		return new NetviewPacket(Const.NETVIEW_TRANSERVER_CLIENT_LOGIN_PKT, NetviewType.int2byte(sid));
	}
}
