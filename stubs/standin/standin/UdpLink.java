// Stand-in NAT helper and camera UDP endpoint: the helper answers a UDPNATTaskTryPkt with the endpoint's address, the endpoint does the 29/30 handshake, sends type-3 heartbeats and carries type-41 datagrams to and from standin.Camera.
package standin;

import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.NetviewPacketHead;
import com.belvenix.util.common.NetviewType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UdpLink {
	/** A session whose app has echoed no heartbeat for this long is closed. */
	private static final long SILENCE_MS = 10000;
	private final NetViewServer server;
	private final Map<String, Camera> cameras;
	/** Links the NAT helper has pointed at the endpoint, by sid, until the handshake ends. */
	private final Map<Integer, NetViewServer.Grant> pointed = new ConcurrentHashMap<Integer, NetViewServer.Grant>();
	private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<SocketAddress, Session>();
	private DatagramSocket endpoint;

	UdpLink(NetViewServer server, Map<String, Camera> cameras) {
		this.server = server;
		this.cameras = cameras;
	}

	void start() throws IOException {
		DatagramSocket helper = new DatagramSocket(new InetSocketAddress(server.host(), server.port("nat")));
		endpoint = new DatagramSocket(new InetSocketAddress(server.host(), server.port("camera_udp")));
		StandIns.daemon(() -> helper(helper));
		StandIns.daemon(this::endpoint);
		StandIns.daemon(this::heartbeat);
	}

	/** Answers a valid try with the endpoint's IPv4 address (little-endian) and port, as NetviewUdpnatSocket.getPeerInfo reads them. */
	private void helper(DatagramSocket helper) {
		byte[] buf = new byte[Const.NETVIEW_CMDPKT_SIZE];
		while (true) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				helper.receive(dp);
			} catch (IOException e) {
				return;
			}
			if (dp.getLength() < 20 || new NetviewPacketHead(buf).getHeadType() != Const.NETVIEW_UDPNAT_TASK_TRYPKT)
				continue;
			int sid = NetviewType.byte2int(NetviewType.subarray(buf, 16, 4));
			NetViewServer.Grant g = server.claim(sid, Const.CONNECT_MODE_UDP);
			if (g == null || !g.user.equals(new String(buf, 20, dp.getLength() - 20, StandardCharsets.UTF_8)))
				continue;
			pointed.put(sid, g);
			byte[] ip = endpoint.getLocalAddress().getAddress();
			int port = endpoint.getLocalPort();
			byte[] addr = { ip[3], ip[2], ip[1], ip[0], (byte) port, (byte) (port >> 8) };
			send(helper, new NetviewPacket(Const.NETVIEW_UDPNAT_TASK_ACKPKT, addr).getAllBytes(), dp.getSocketAddress());
		}
	}

	private void endpoint() {
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				endpoint.receive(dp);
			} catch (IOException e) {
				return;
			}
			NetviewPacketHead head = new NetviewPacketHead(buf);
			Session s = sessions.get(dp.getSocketAddress());
			if (s != null) {
				s.heard = System.currentTimeMillis();
				if (head.getHeadType() == Const.NETVIEW_PAYLOAD_DTPKT && dp.getLength() >= 16 + head.getHeadSize())
					cameras.get(s.camera).onMessage(s, NetviewType.subarray(buf, 16, head.getHeadSize()));
				continue;
			}
			if (dp.getLength() < 20)
				continue;
			int sid = NetviewType.byte2int(NetviewType.subarray(buf, 16, 4));
			NetViewServer.Grant g = pointed.get(sid);
			if (g == null)
				continue;
			if (head.getHeadType() == Const.NETVIEW_NATTRAV_REQPKT) {
				head.setHeadType(Const.NETVIEW_NATTRAV_ACKPKT);
				head.setHeadSize(4);
				send(endpoint, NetviewType.subarray(buf, 0, 20), dp.getSocketAddress());
			} else if (head.getHeadType() == Const.NETVIEW_NATTRAV_ACKPKT) {
				pointed.remove(sid);
				s = new Session(g, dp.getSocketAddress());
				sessions.put(s.app, s);
				cameras.get(s.camera).open(s);
			}
		}
	}

	private void heartbeat() {
		byte[] beat = new NetviewPacket(Const.NETVIEW_CLIENT_HTBEAT_PKT, new byte[0]).getAllBytes();
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			for (Session s : sessions.values()) {
				if (System.currentTimeMillis() - s.heard > SILENCE_MS)
					s.close();
				else
					send(endpoint, beat, s.app);
			}
		}
	}

	private static void send(DatagramSocket socket, byte[] b, SocketAddress to) {
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
		}
	}

	private class Session extends NetViewServer.Grant implements CameraSession {
		final SocketAddress app;
		volatile long heard = System.currentTimeMillis();
		private boolean open = true;

		Session(NetViewServer.Grant g, SocketAddress app) {
			super(g);
			this.app = app;
		}

		public void send(byte[] message) {
			if (open)
				UdpLink.send(endpoint, new NetviewPacket(Const.NETVIEW_PAYLOAD_DTPKT, message).getAllBytes(), app);
		}

		public boolean isOpen() {
			return open;
		}

		public void close() {
			synchronized (this) {
				if (!open)
					return;
				open = false;
			}
			sessions.remove(app);
			cameras.get(camera).onClose(this);
		}
	}
}
