package com.belvenix.net.packet.app.resp;

import com.belvenix.net.Const;
import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The server's session answer, a JSON object: "sid" and "addr" ("ip:port" to connect to).
 */
public class ClientTCPTraAckPkt {
	public int sid;
	public NetviewAddrPair addr;

	public boolean decode(NetviewPacket packet) {
		if (packet.getType() != Const.NETVIEW_CLIENT_TCPTRAACK_PKT)
			return false;
		try {
			JSONObject jo = new JSONObject(new String(packet.getPayload(), StandardCharsets.UTF_8));
			sid = jo.getInt("sid");
			addr = NetviewAddrPair.getInstance(jo.getString("addr"));
		} catch (JSONException e) {
			return false;
		}
		return addr != null;
	}
}
