/*
 * Decodes a TCP LAN session answer, accepting only NETVIEW_CLIENT_TCPLANACK_PKT packets.
 */
package com.belvenix.net.packet.app.resp;

import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;

public class ClientTCPLanAckPkt extends SessionAckPkt {

	public boolean decode(NetviewPacket packet) {
		return decode(packet, Const.NETVIEW_CLIENT_TCPLANACK_PKT);
	}
}
