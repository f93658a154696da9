/*
 * Base for session answers: each subclass passes its expected packet type to decode, which fills
 * sid and addr.
 */
package com.belvenix.net.packet.app.resp;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The server's session answer, a JSON object: "sid" and "addr" ("ip:port" to connect to).
 */
public abstract class SessionAckPkt {
	public int sid;
	public NetviewAddrPair addr;

	protected boolean decode(NetviewPacket packet, int type) {
		if (packet.getType() != type)
			return false;
		try {
			// A payload that is not JSON or lacks either key throws JSONException and gives false;
			// sid may already have been set by then.
			JSONObject jo = new JSONObject(new String(packet.getPayload(), StandardCharsets.UTF_8));
			sid = jo.getInt("sid");
			addr = NetviewAddrPair.getInstance(jo.getString("addr"));
		} catch (JSONException e) {
			return false;
		}
		// Succeeds only when the addr text produced a non-null address.
		return addr != null;
	}
}
