package com.belvenix.net.common;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.app.resp.ClientTCPLanAckPkt;
import com.belvenix.net.packet.app.resp.ClientTCPTraAckPkt;
import com.belvenix.net.packet.app.resp.ClientUDPNATAckPkt;

/**
 * Sends one request packet to a NetView server and reads its answer. A null address means the
 * default server, which setDefaultServer sets from the app's settings.
 */
public class RequestMaker {

	public static void setDefaultServer(String ip, int port) {
		// TODO
	}

	public RequestMaker(NetviewAddrPair server, boolean hosting) {
		// TODO
	}

	public NetviewPacket doRequest(NetviewPacket request) {
		return null; // TODO
	}

	public NetviewAddrPair doQueryHostingServer(String cameraId) {
		return null; // TODO
	}

	public ClientTCPLanAckPkt doTCPLan(String userid, String password, String cameraid, int taskType) {
		return null; // TODO
	}

	public ClientTCPTraAckPkt doTCPTra(String userid, String password, String cameraid, int taskType) {
		return null; // TODO
	}

	public ClientUDPNATAckPkt doUDPNAT(String userid, String password, String cameraid, int taskType, int nat) {
		return null; // TODO
	}
}
