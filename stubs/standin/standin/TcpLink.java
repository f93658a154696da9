// Stand-in camera links over TCP: the LAN camera listener (the app sends its sid first) and the transfer relay (TSTCPTraClientLoginPkt first), carrying type-41 packets to and from standin.Camera.
package standin;

import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.util.common.NetviewType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

public class TcpLink extends NetViewServer.Grant implements CameraSession {
	private final Socket socket;

	private TcpLink(NetViewServer.Grant g, Socket socket) {
		super(g);
		this.socket = socket;
	}

	/** Listens on the data file's port of that name for links of the given connect mode. */
	static void start(NetViewServer server, Map<String, Camera> cameras, int mode, String port) throws IOException {
		ServerSocket ss = new ServerSocket(server.port(port), 50, InetAddress.getByName(server.host()));
		StandIns.daemon(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					StandIns.daemon(() -> serve(server, cameras, mode, s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static void serve(NetViewServer server, Map<String, Camera> cameras, int mode, Socket s) {
		try {
			InputStream in = s.getInputStream();
			byte[] sid = new byte[4];
			if (mode == Const.CONNECT_MODE_TCPLAN) {
				new DataInputStream(in).readFully(sid);
			} else {
				NetviewPacket login = NetviewPacket.socketRecv(in);
				if (login != null && login.getType() == Const.NETVIEW_TRANSERVER_CLIENT_LOGIN_PKT && login.getPayload().length == 4)
					sid = login.getPayload();
			}
			NetViewServer.Grant g = server.claim(NetviewType.byte2int(sid), mode);
			if (g == null) {
				s.close();
				return;
			}
			if (mode == Const.CONNECT_MODE_TCPTRAN && g.task != Const.TASK_TYPE_LIVING)
				new NetviewPacket(Const.NETVIEW_NORMAL_TRAN_CHANNEL_CREATED_INFO_PKT, sid).socketSend(s.getOutputStream());
			TcpLink link = new TcpLink(g, s);
			Camera camera = cameras.get(g.camera);
			camera.open(link);
			try {
				NetviewPacket p;
				while ((p = NetviewPacket.socketRecv(in)) != null)
					if (p.getType() == Const.NETVIEW_PAYLOAD_DTPKT)
						camera.onMessage(link, p.getPayload());
			} catch (IOException e) {
			}
			link.close();
			camera.onClose(link);
		} catch (IOException e) {
		}
	}

	public synchronized void send(byte[] message) {
		try {
			new NetviewPacket(Const.NETVIEW_PAYLOAD_DTPKT, message).socketSend(socket.getOutputStream());
		} catch (IOException e) {
			close();
		}
	}

	public boolean isOpen() {
		return !socket.isClosed();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
