package com.belvenix.net.packet.app.resp;

import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;

/**
 * The relay's word that the channel to the camera is up.
 */
public class ClientNormalTranChannelCreatedInfoPkt {

	public boolean decode(NetviewPacket packet) {
		return packet.getType() == Const.NETVIEW_NORMAL_TRAN_CHANNEL_CREATED_INFO_PKT;
	}
}
