// Starts every stand-in of stubs/ on loopback: the NetView server, its camera links, one standin.Camera per camera and the S3 store.
package standin;

import com.belvenix.net.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs once per JVM, whatever class loader (Robolectric sandbox) calls it: the system property
 * "standin.reset" holds the running server's reset.
 */
public class StandIns {
	private static final String KEY = "standin.reset";

	public static synchronized void startAll() {
		if (System.getProperties().get(KEY) != null)
			return;
		try {
			JSONObject data = load();
			NetViewServer server = new NetViewServer();
			Map<String, Camera> cameras = new HashMap<String, Camera>();
			JSONArray a = data.getJSONArray("cameras");
			for (int i = 0; i < a.length(); i++)
				cameras.put(a.getJSONObject(i).getString("id"), new Camera(a.getJSONObject(i)));
			server.start();
			TcpLink.start(server, cameras, Const.CONNECT_MODE_TCPLAN, "camera_tcp");
			TcpLink.start(server, cameras, Const.CONNECT_MODE_TCPTRAN, "relay");
			new UdpLink(server, cameras).start();
			new S3Store(data).start();
			System.getProperties().put(KEY, (Runnable) () -> {
				try {
					server.reset();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException("stand-ins did not start", e);
		}
	}

	/**
	 * Starts the stand-ins if need be and puts the server's state (accounts, cameras, shares,
	 * settings, motion records, push registrations) back as the data file has it.
	 */
	public static void reset() {
		startAll();
		((Runnable) System.getProperties().get(KEY)).run();
	}

	/** The data file: system property standin.data, else stubs/standin/netview-data.json. */
	public static JSONObject load() throws IOException, JSONException {
		String path = System.getProperty("standin.data", "stubs/standin/netview-data.json");
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws InterruptedException {
		startAll();
		Thread.currentThread().join();
	}
}
