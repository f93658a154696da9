// Stand-in NetView server on loopback: accounts, camera lists, sharing, settings, motion records, S3 token, push, hosting look-up and camera link set-up, from netview-data.json kept in memory.
package standin;

import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.util.common.NetviewType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.belvenix.net.common.NVClient.*;

public class NetViewServer {

	/** A camera link the server granted: what a transport's CameraSession reports. */
	public static class Grant {
		final String camera;
		final String user;
		final int task;
		final int mode;

		Grant(String camera, String user, int task, int mode) {
			this.camera = camera;
			this.user = user;
			this.task = task;
			this.mode = mode;
		}

		Grant(Grant g) {
			this(g.camera, g.user, g.task, g.mode);
		}

		public int taskType() {
			return task;
		}

		public int connectMode() {
			return mode;
		}
	}

	private static class Refusal extends Exception {
		final int code;

		Refusal(int code) {
			this.code = code;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Grant> grants = new HashMap<Integer, Grant>();
	private JSONObject data;
	private long loaded;
	private Map<String, String> passwords;
	private Map<String, JSONObject> cameras;
	private List<String[]> shares;
	/** udid -> {user, push registration id or null}; system property "standin.devices" holds it. */
	private final Map<String, String[]> devices = new ConcurrentHashMap<String, String[]>();
	/** user + camera id -> highest motion id the user has fetched */
	private Map<String, Long> fetched;

	public NetViewServer() throws IOException, JSONException {
		reset();
		System.getProperties().put("standin.devices", devices);
	}

	/** Reloads the data file, dropping every change. */
	public synchronized void reset() throws IOException, JSONException {
		data = StandIns.load();
		loaded = System.currentTimeMillis();
		passwords = new HashMap<String, String>();
		cameras = new LinkedHashMap<String, JSONObject>();
		shares = new ArrayList<String[]>();
		devices.clear();
		fetched = new HashMap<String, Long>();
		JSONArray a = data.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			passwords.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i).getString("password"));
		a = data.getJSONArray("cameras");
		for (int i = 0; i < a.length(); i++)
			cameras.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		a = data.getJSONArray("shares");
		for (int i = 0; i < a.length(); i++)
			shares.add(new String[] { a.getJSONObject(i).getString("camera"), a.getJSONObject(i).getString("to") });
	}

	public void start() throws IOException {
		ServerSocket ss = new ServerSocket(port("server"), 50, InetAddress.getByName(host()));
		StandIns.daemon(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					StandIns.daemon(() -> serve(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	String host() {
		return data.optString("host");
	}

	String address(String port) {
		return host() + ":" + port(port);
	}

	int port(String name) {
		return data.optJSONObject("ports").optInt(name);
	}

	/** The link granted under sid for this connect mode, once. */
	synchronized Grant claim(int sid, int mode) {
		Grant g = grants.get(sid);
		if (g == null || g.mode != mode)
			return null;
		return grants.remove(sid);
	}

	private void serve(Socket s) {
		try {
			NetviewPacket request = NetviewPacket.socketRecv(s.getInputStream());
			if (request != null)
				answer(request).socketSend(s.getOutputStream());
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	synchronized NetviewPacket answer(NetviewPacket request) {
		try {
			JSONObject q = new JSONObject(new String(request.getPayload(), StandardCharsets.UTF_8));
			String text = answer(request.getType(), q);
			return new NetviewPacket(request.getType() + 1, text.getBytes(StandardCharsets.UTF_8));
		} catch (Refusal r) {
			return new NetviewPacket(Const.NETVIEW_ERR_PKT, NetviewType.int2byte(r.code));
		} catch (JSONException e) {
			return new NetviewPacket(Const.NETVIEW_ERR_PKT, NetviewType.int2byte(RR_ERR_INVALID_PARAM));
		}
	}

	private String answer(int type, JSONObject q) throws Refusal, JSONException {
		if (type == Const.NETVIEW_SELECTHOSTINGSERVER_REQPKT) {
			camera(q);
			return address("server");
		}
		String user = q.getString("user");
		if (!passwords.containsKey(user))
			throw new Refusal(RR_ERR_USER_NOT_EXIST);
		if (!passwords.get(user).equals(q.getString("pwd")))
			throw new Refusal(RR_ERR_USER_PWD_NOT_MATCH);
		JSONObject cam;
		JSONArray list = new JSONArray(), motion;
		int i;
		switch (type) {
		case Const.NETVIEW_LOGIN_REQPKT:
			return "";
		case Const.NETVIEW_CLIENT_LOGIN2_REQPKT:
			// The device keeps its push registration while the same user signs in again.
			String[] device = devices.get(q.getString("udid"));
			if (device == null || !user.equals(device[0]))
				devices.put(q.getString("udid"), new String[] { user, null });
			return "";
		case Const.NETVIEW_CLIENT_REGPNS2_REQPKT:
			devices.put(q.getString("udid"), new String[] { user, q.getString("regid") });
			return "";
		case Const.NETVIEW_CLIENT_LOGOUT2_REQPKT:
			devices.remove(q.getString("udid"));
			return "";
		case Const.NETVIEW_MYCAM_LIST_REQPKT:
			for (JSONObject c : cameras.values())
				if (user.equals(c.optString("owner")))
					list.put(node(c, user, ""));
			return list.toString();
		case Const.NETVIEW_FRIENDCAM_LIST_REQPKT:
			for (String[] s : shares)
				if (s[1].equals(user))
					list.put(node(cameras.get(s[0]), user, user));
			return list.toString();
		case Const.NETVIEW_SHAREDCAM_LIST_REQPKT:
			for (String[] s : shares)
				if (user.equals(cameras.get(s[0]).optString("owner")))
					list.put(node(cameras.get(s[0]), user, s[1]));
			return list.toString();
		case Const.NETVIEW_ADDCAM_REQPKT:
			cam = camera(q);
			if (user.equals(cam.optString("owner")))
				throw new Refusal(RR_ERR_DEVICE_ALREADY_REGTO_THISUSER);
			if (cam.has("owner"))
				throw new Refusal(RR_ERR_DEVICE_ALREADY_REGTO_USER);
			cam.put("name", q.getString("name")).put("owner", user);
			return "";
		case Const.NETVIEW_REMOVE_MYCAM_REQPKT:
			cam = own(q, user);
			cam.remove("owner");
			for (i = shares.size() - 1; i >= 0; i--)
				if (shares.get(i)[0].equals(cam.getString("id")))
					shares.remove(i);
			return "";
		case Const.NETVIEW_REMOVE_FDCAM_REQPKT:
			i = share(camera(q).getString("id"), user);
			if (i < 0)
				throw new Refusal(RR_ERR_DEVICE_NOT_SHARE_TOYOU);
			shares.remove(i);
			return "";
		case Const.NETVIEW_SHARECAM_REQPKT:
			cam = own(q, user);
			String to = q.getString("to");
			if (!passwords.containsKey(to))
				throw new Refusal(RR_ERR_TARGET_NOT_EXIST);
			if (to.equals(user))
				throw new Refusal(RR_ERR_DEVICE_CANNOT_SHARE_TO_OWNER);
			if (share(cam.getString("id"), to) >= 0)
				throw new Refusal(RR_ERR_DEVICE_ALREADY_SHARETO_THISUSER);
			shares.add(new String[] { cam.getString("id"), to });
			return "";
		case Const.NETVIEW_RVKCAM_REQPKT:
			cam = own(q, user);
			i = share(cam.getString("id"), q.getString("to"));
			if (i < 0)
				throw new Refusal(RR_ERR_TARGET_NOT_EXIST);
			shares.remove(i);
			return "";
		case Const.NETVIEW_CLIENT_GETCAMERASETTING_REQPKT:
			return own(q, user).getJSONObject("setting").toString();
		case Const.NETVIEW_CLIENT_SETCAMERALOCALSETTING_REQPKT:
			own(q, user).getJSONObject("setting").put("local", q.getString("setting"));
			return "";
		case Const.NETVIEW_CLIENT_SETCAMERAPNSSETTING_REQPKT:
			own(q, user).getJSONObject("setting").put("pns", q.getString("setting"));
			return "";
		case Const.NETVIEW_CLIENT_GETMOVELIST_REQPKT:
			cam = seen(q, user);
			motion = cam.getJSONArray("motion");
			long from = q.getLong("from");
			for (i = 0; i < motion.length() && list.length() < q.getInt("amount"); i++) {
				JSONObject m = motion.getJSONObject(i);
				if (m.getLong("id") > from)
					list.put(new JSONArray().put(m.getLong("id")).put(loaded - m.getLong("ago") * 1000).put(m.getString("capture")));
			}
			if (list.length() > 0)
				fetched.put(user + cam.getString("id"), list.getJSONArray(list.length() - 1).getLong(0));
			return list.toString();
		case Const.NETVIEW_CLIENTSET_DELALERT_REQPKT:
			motion = own(q, user).getJSONArray("motion");
			for (i = 0; i < motion.length(); i++)
				if (motion.getJSONObject(i).getLong("id") == q.getLong("id")) {
					motion.remove(i);
					return "";
				}
			throw new Refusal(RR_ERR_TARGET_NOT_EXIST);
		case Const.NETVIEW_CLIENTGET_AWSTOKEN_REQPKT:
			JSONObject s3 = data.getJSONObject("s3");
			return list.put(s3.getString("access")).put(s3.getString("secret")).put(s3.getString("session"))
					.put(String.valueOf(System.currentTimeMillis() + s3.getLong("ttl") * 1000)).toString();
		case Const.NETVIEW_CLIENT_TCPLANREQ_PKT:
			return grant(q, user, Const.CONNECT_MODE_TCPLAN, "camera_tcp");
		case Const.NETVIEW_CLIENT_TCPTRAREQ_PKT:
			return grant(q, user, Const.CONNECT_MODE_TCPTRAN, "relay");
		case Const.NETVIEW_CLIENT_UDPNATREQ_PKT:
			return grant(q, user, Const.CONNECT_MODE_UDP, "nat");
		default:
			throw new Refusal(RR_ERR_CMD_NOT_SUPPORT);
		}
	}

	private JSONObject camera(JSONObject q) throws Refusal, JSONException {
		JSONObject cam = cameras.get(q.getString("camera"));
		if (cam == null)
			throw new Refusal(RR_ERR_DEVICE_NOT_EXIST);
		return cam;
	}

	private JSONObject own(JSONObject q, String user) throws Refusal, JSONException {
		JSONObject cam = camera(q);
		if (!user.equals(cam.optString("owner")))
			throw new Refusal(RR_ERR_DEVICE_USER_NOT_MATCH);
		return cam;
	}

	/** The camera if the user owns it or it is shared with the user. */
	private JSONObject seen(JSONObject q, String user) throws Refusal, JSONException {
		JSONObject cam = camera(q);
		if (!user.equals(cam.optString("owner")) && share(cam.getString("id"), user) < 0)
			throw new Refusal(RR_ERR_DEVICE_USER_NOT_MATCH);
		return cam;
	}

	private int share(String camera, String to) {
		for (int i = 0; i < shares.size(); i++)
			if (shares.get(i)[0].equals(camera) && shares.get(i)[1].equals(to))
				return i;
		return -1;
	}

	/** A ClientCameraNode array; the unread count is the motion records above the ones the user fetched. */
	private JSONArray node(JSONObject cam, String user, String toWho) throws JSONException {
		String id = cam.getString("id");
		JSONArray motion = cam.getJSONArray("motion");
		int unread = 0;
		for (int i = 0; i < motion.length(); i++)
			if (motion.getJSONObject(i).getLong("id") > (fetched.containsKey(user + id) ? fetched.get(user + id) : 0))
				unread++;
		return new JSONArray().put(id).put(cam.getString("name")).put(toWho).put(cam.getString("owner"))
				.put(cam.getBoolean("online")).put(unread).put(cam.getString("rom")).put(address("server")).put("").put("");
	}

	private String grant(JSONObject q, String user, int mode, String port) throws Refusal, JSONException {
		JSONObject cam = seen(q, user);
		if (!cam.getBoolean("online"))
			throw new Refusal(RR_ERR_DEVICE_OFFLINE);
		int sid;
		do
			sid = random.nextInt();
		while (sid == 0 || grants.containsKey(sid));
		grants.put(sid, new Grant(cam.getString("id"), user, q.getInt("task"), mode));
		return new JSONObject().put("sid", sid).put("addr", address(port)).toString();
	}
}
