/*
 * Sends NetView request packets, each over a fresh TCP socket, and reads back one answer packet.
 * doJSONRequest turns key-value pairs into a JSON payload and hands it to doRequest; doTCPLan,
 * doTCPTra, doUDPNAT and doQueryHostingServer then decode that answer into an ack or an address.
 * The error field is overwritten by every doRequest, so it describes only the latest call.
 */
package com.belvenix.net.common;

import com.belvenix.net.Const;
import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.app.resp.ClientTCPLanAckPkt;
import com.belvenix.net.packet.app.resp.ClientTCPTraAckPkt;
import com.belvenix.net.packet.app.resp.ClientUDPNATAckPkt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request packet to a NetView server and reads its answer. A null address means the
 * default server, which setDefaultServer sets from the app's settings.
 */
public class RequestMaker {
	/**
	 * Read only in the constructor, so a later setDefaultServer call does not change RequestMaker
	 * instances already built.
	 */
	private static NetviewAddrPair defaultServer = null;
	private NetviewAddrPair server;
	private int error = 0;

	public static void setDefaultServer(String ip, int port) {
		defaultServer = new NetviewAddrPair(ip, port);
	}

	public RequestMaker(NetviewAddrPair server, boolean hosting) {
		// With a null server this falls back to defaultServer; if that is null too, every
		// doRequest fails with LOCAL_ERR_INVALID_REQUESTMAKER.
		this.server = server != null ? server : defaultServer;
	}

	/**
	 * The Const.LOCAL_ERR_* of the last doRequest that returned null.
	 */
	public int getError() {
		return error;
	}

	/**
	 * One connection per request; null when the server can't be reached or gives no answer.
	 */
	public NetviewPacket doRequest(NetviewPacket request) {
		if (server == null) {
			error = Const.LOCAL_ERR_INVALID_REQUESTMAKER;
			return null;
		}
		Socket socket = new Socket();
		try {
			// error is set before each step so that, when an IOException ends the call, it names
			// the step that failed: connect, send or receive.
			error = Const.LOCAL_ERR_NETWORK_EXCEPTION;
			socket.connect(new InetSocketAddress(server.addr, server.port), Const.NETVIEW_SOCKET_TIMEOUT);
			// The same timeout bounds the connect and each blocking read of the answer.
			socket.setSoTimeout(Const.NETVIEW_SOCKET_TIMEOUT);
			error = Const.LOCAL_ERR_SEND_FAILED;
			request.socketSend(socket.getOutputStream());
			error = Const.LOCAL_ERR_RECV_FAILED;
			NetviewPacket answer = NetviewPacket.socketRecv(socket.getInputStream());
			// A null answer means socketRecv found a head size out of range, so error stays
			// LOCAL_ERR_RECV_FAILED.
			if (answer != null)
				error = 0;
			return answer;
		} catch (IOException e) {
			return null;
		} finally {
			// The socket is closed on every path, and a failure to close is ignored so it cannot
			// replace the result.
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public NetviewAddrPair doQueryHostingServer(String cameraId) {
		NetviewPacket answer = doJSONRequest(Const.NETVIEW_SELECTHOSTINGSERVER_REQPKT, "camera", cameraId);
		// An answer of any other type, such as an error packet, gives null with error left at 0,
		// because doRequest did receive a packet.
		if (answer == null || answer.getType() != Const.NETVIEW_SELECTHOSTINGSERVER_ACKPKT)
			return null;
		return NetviewAddrPair.getInstance(new String(answer.getPayload(), StandardCharsets.UTF_8));
	}

	public ClientTCPLanAckPkt doTCPLan(String userid, String password, String cameraid, int taskType) {
		ClientTCPLanAckPkt ack = new ClientTCPLanAckPkt();
		NetviewPacket answer = doJSONRequest(Const.NETVIEW_CLIENT_TCPLANREQ_PKT, "user", userid, "pwd", password,
				"camera", cameraid, "task", taskType);
		// Null both when no packet came and when decode rejects it; only the first case sets
		// error.
		return answer != null && ack.decode(answer) ? ack : null;
	}

	public ClientTCPTraAckPkt doTCPTra(String userid, String password, String cameraid, int taskType) {
		ClientTCPTraAckPkt ack = new ClientTCPTraAckPkt();
		NetviewPacket answer = doJSONRequest(Const.NETVIEW_CLIENT_TCPTRAREQ_PKT, "user", userid, "pwd", password,
				"camera", cameraid, "task", taskType);
		return answer != null && ack.decode(answer) ? ack : null;
	}

	public ClientUDPNATAckPkt doUDPNAT(String userid, String password, String cameraid, int taskType, int nat) {
		ClientUDPNATAckPkt ack = new ClientUDPNATAckPkt();
		NetviewPacket answer = doJSONRequest(Const.NETVIEW_CLIENT_UDPNATREQ_PKT, "user", userid, "pwd", password,
				"camera", cameraid, "task", taskType, "nat", nat);
		return answer != null && ack.decode(answer) ? ack : null;
	}

	/**
	 * A request whose payload is a JSON object of the given keys and values, in UTF-8.
	 */
	public NetviewPacket doJSONRequest(int type, Object... keyValues) {
		JSONObject jo = new JSONObject();
		try {
			// keyValues alternate key and value, and each key must be a String; for example
			// ("camera", "X1", "task", 2) gives {"camera":"X1","task":2}.
			for (int i = 0; i < keyValues.length; i += 2)
				jo.put((String) keyValues[i], keyValues[i + 1]);
		} catch (JSONException e) {
			// put throws JSONException, for example on a null key or a non-finite double; nothing
			// is sent then.
			error = Const.LOCAL_ERR_UNKNOWN;
			return null;
		}
		return doRequest(new NetviewPacket(type, jo.toString().getBytes(StandardCharsets.UTF_8)));
	}
}
